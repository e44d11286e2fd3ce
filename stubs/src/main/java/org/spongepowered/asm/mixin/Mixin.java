// Stand-in for Mixin's @Mixin: only what TinyMeMod uses.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a mixin class; value names the classes it is merged into. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface Mixin {
    /**
     * Required here; Mixin's own value defaults to empty.
     */
    Class<?>[] value();
}
