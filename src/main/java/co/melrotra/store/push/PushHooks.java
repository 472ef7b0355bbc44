package co.melrotra.store.push;

/**
 * Static hooks only; prepare() has an empty body, so register() runs unchanged.
 */
public abstract class PushHooks {

    /** Called before each channel is created in register(). */
    public static void prepare() {
    }
}
