package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Stand-in for NeoForge's {@code @EventBusSubscriber}: the loader registers the class's static
 * {@code @SubscribeEvent} methods. Each goes to the mod bus if its event is a mod-bus event, else to the game
 * bus, unless {@link #bus} names one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides to register on. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The mod the subscriber belongs to (empty: the mod in the same place). */
    String modid() default "";

    /** An explicit bus; none means by event type. */
    Bus[] bus() default {};

    /** The two buses. */
    enum Bus {
        GAME, MOD
    }
}
