package co.melrotra.store.agent;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * File store under a root directory with optional encryption backed by Android Keystore.
 *
 * <p>{@link #readText} decrypts (AES/GCM) and {@link #writeText} optionally encrypts, using a
 * key that is kept in the Keystore. Encrypted files use the format
 * {@code nopos-enc1:<ivBase64>.<ciphertextBase64>}; text without that marker is returned as-is.</p>
 */
final class EncryptedFileStore {
  private static final String KEY_ALIAS = "nopos-agent-files";
  private static final String PREFIX = "nopos-enc1:";

  private final File rootDir;

  EncryptedFileStore(File rootDir) {
    this.rootDir = rootDir;
    rootDir.mkdirs();
  }

  /** Resolve a data-relative path, refusing upward traversal (".." segments). */
  File resolve(String path) {
    // Backslashes are normalised first so "..\\x" is rejected too. "a/../b" throws, and
    // "/agent.log" lands directly under rootDir.
    String p = path.replace('\\', '/');
    for (String part : p.split("/")) {
      if (part.equals("..")) throw new IllegalArgumentException("bad path: " + path);
    }
    return new File(rootDir, p.startsWith("/") ? p.substring(1) : p);
  }

  private static SecretKey getOrCreateKey()
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
             IOException, UnrecoverableEntryException, NoSuchProviderException, InvalidAlgorithmParameterException {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // The AndroidKeyStore must be loaded (with null) before aliases can be queried.
    ks.load(null);
    if (ks.containsAlias(KEY_ALIAS)) {
      KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null);
      return entry.getSecretKey();
    }
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // The key material stays inside the Keystore. Only GCM without padding is permitted for it.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build();
    kg.init(spec);
    return kg.generateKey();
  }

  private static String encrypt(String plaintext)
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
             UnrecoverableEntryException, NoSuchProviderException,
             InvalidAlgorithmParameterException, NoSuchPaddingException,
             InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher generates a fresh one for every write. The IV is then stored
    // alongside the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
    byte[] iv = cipher.getIV();
    byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(iv, Base64.NO_WRAP) + "."
        + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
  }

  private static String decrypt(String data)
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
             UnrecoverableEntryException, NoSuchProviderException,
             InvalidAlgorithmParameterException, NoSuchPaddingException,
             InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
    // Without a '.' the index is -1 and substring throws. readText reports that as null.
    int dot = data.indexOf('.');
    byte[] iv = Base64.decode(data.substring(0, dot), Base64.NO_WRAP);
    byte[] ciphertext = Base64.decode(data.substring(dot + 1), Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag is checked in doFinal. A modified file or a different key throws instead of
    // returning text.
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
    return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
  }

  /** Read full file into a UTF-8 string. */
  static String readFile(File f) throws IOException {
    try (FileInputStream in = new FileInputStream(f)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      // Decoding happens once after the full read, so multi-byte UTF-8 characters split across
      // buffers stay intact.
      return out.toString("UTF-8");
    }
  }

  boolean exists(String path) {
    return resolve(path).exists();
  }

  void makeDir(String path) {
    resolve(path).mkdirs();
  }

  /** Read a text file, or null if it does not exist or cannot be read. Transparently decrypts;
   *  files without the encryption marker are returned as-is. */
  String readText(String path) {
    File f = resolve(path);
    if (!f.isFile()) return null;
    try {
      String raw = readFile(f);
      // Any read, key or tag failure returns null, so a corrupt or undecryptable file looks the
      // same as a missing one.
      return raw.startsWith(PREFIX) ? decrypt(raw.substring(PREFIX.length())) : raw;
    } catch (Exception e) {
      return null;
    }
  }

  /** Delete a file if it exists; missing files are not an error. */
  void delete(String path) {
    resolve(path).delete();
  }

  /**
   * Create or overwrite a text file, encrypting when {@code encrypt} is true. Parent directories
   * are created as needed. The write goes through a temp file and a rename so a crash
   * mid-write does not truncate or corrupt the target.
   */
  void writeText(String path, String content, boolean encrypt)
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
             UnrecoverableEntryException, NoSuchProviderException,
             InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeyException,
             IllegalBlockSizeException, BadPaddingException {
    File f = resolve(path);
    f.getParentFile().mkdirs();
    // Encryption runs before the temp file is opened, so a Keystore failure leaves no temp file
    // behind.
    String data = encrypt ? (PREFIX + encrypt(content)) : content;
    // The temp file sits next to the target so the rename stays within one directory.
    File tmp = new File(f.getPath() + ".tmp");
    try (FileOutputStream o = new FileOutputStream(tmp)) {
      o.write(data.getBytes(StandardCharsets.UTF_8));
      o.getFD().sync(); // flush the bytes to storage before the rename commits them
    }
    // If the target won't be replaced by the rename, drop it and rename again; should even that
    // fail, surface it.
    if (!tmp.renameTo(f)) {
      //noinspection ResultOfMethodCallIgnored
      f.delete();
      // Between the delete and this rename the target is absent. The temp file still holds the new
      // content.
      if (!tmp.renameTo(f)) throw new IOException("could not replace " + path);
    }
  }
}
