// Stand-in for FML's @EventBusSubscriber (the loader cannot be had here): classes whose listeners the host registers.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** Sides on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    /** Kept for old code; events are routed by their type (mod bus for IModBusEvent). */
    @Deprecated
    Bus bus() default Bus.GAME;

    enum Bus { GAME, MOD }
}
