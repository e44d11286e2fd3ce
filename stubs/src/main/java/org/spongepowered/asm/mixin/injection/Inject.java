// Stand-in for Mixin's @Inject: only what TinyMeMod uses.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Calls the annotated handler from the named target methods at the given point. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface Inject {
    String[] method();

    At at();

    boolean cancellable() default false;
}
