// Stand-in for Mixin's CallbackInfoReturnable: only what TinyMeMod uses.
package org.spongepowered.asm.mixin.injection.callback;

/** Passed to an injection handler in a method that returns a value; setting the value cancels the method. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable) {
        super(name, cancellable);
    }

    public void setReturnValue(R returnValue) {
        this.cancel();
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return this.returnValue;
    }
}
