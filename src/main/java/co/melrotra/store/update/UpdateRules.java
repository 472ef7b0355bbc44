/*
 * Static, stateless checks for in-app updates: classify the installer, compare normalized string
 * sets, match SHA-256 hex digests, compare two long values and hex-encode bytes.
 */
package co.melrotra.store.update;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Pure Play/direct-install policy helpers for in-app updates.
 */
public abstract class UpdateRules {
    public enum InstallSource {
        PLAY,
        DIRECT,
        NONE,
    }

    public static InstallSource installSourceOf(
        String installingPackage,
        boolean declaresInstallPermission
    ) {
        // Only this exact installer package counts as PLAY; otherwise the install-permission flag
        // decides between DIRECT and NONE.
        if ("com.android.vending".equals(installingPackage)) return InstallSource.PLAY;
        if (declaresInstallPermission) return InstallSource.DIRECT;
        return InstallSource.NONE;
    }

    public static boolean sameNormalizedSet(Collection<String> expected, Collection<String> actual) {
        // Null or empty input on either side returns false, so two empty collections never match.
        if (expected == null || actual == null || expected.isEmpty() || actual.isEmpty()) return false;
        // Entries are trimmed, lowercased and deduplicated first, so [" AB", "cd", "cd"] matches
        // ["ab", "CD"].
        return normalizeSet(expected).equals(normalizeSet(actual));
    }

    public static boolean isSha256Match(String expected, String actual) {
        if (expected == null || actual == null) return false;
        String normalizedExpected = expected.trim().toLowerCase(Locale.ROOT);
        String normalizedActual = actual.trim().toLowerCase(Locale.ROOT);
        // Only expected is checked for shape: after trimming and lowercasing it must be exactly 64
        // hex digits, and actual must then equal it.
        return normalizedExpected.length() == 64
            && normalizedExpected.matches("[0-9a-f]{64}")
            && normalizedExpected.equals(normalizedActual);
    }

    public static boolean isGreaterThan(long candidate, long installed) {
        return candidate > installed;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff" and 10 becomes
            // "0a", giving two characters per byte.
            result.append(String.format(Locale.ROOT, "%02x", value));
        }
        return result.toString();
    }

    private static Set<String> normalizeSet(Collection<String> values) {
        Set<String> normalized = new HashSet<>();
        for (String value : values) {
            // Null entries are skipped rather than added.
            if (value != null) normalized.add(value.trim().toLowerCase(Locale.ROOT));
        }
        return normalized;
    }
}
