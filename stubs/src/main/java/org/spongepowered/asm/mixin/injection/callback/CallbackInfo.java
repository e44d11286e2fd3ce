// Stand-in for Mixin's CallbackInfo: only what TinyMeMod uses.
package org.spongepowered.asm.mixin.injection.callback;

/** Passed to an injection handler in a void method; a cancellable handler may cancel the rest of the method. */
public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public void cancel() {
        if (!this.cancellable) throw new IllegalStateException("The injection into " + this.name + " is not cancellable");
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }
}
