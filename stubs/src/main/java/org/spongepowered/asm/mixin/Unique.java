// Stand-in for Mixin's @Unique: only what TinyMeMod uses.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a mixin field that is added to the target class as it is. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface Unique {
}
