// Stand-in for Mixin's @At: only what TinyMeMod uses.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Where an injection goes: "HEAD" (start of the method) or "TAIL" (before each return). */
@Target({})
@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();
}
