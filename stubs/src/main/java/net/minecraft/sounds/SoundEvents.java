/*
 * Holds a few vanilla sound constants as plain records; unlike Minecraft, which defines every
 * vanilla sound and registers each in the sound event registry, of here only builds the record and
 * registers nothing.
 */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's {@code SoundEvents}: the vanilla sounds the mod plays (held directly or by holder, as in the game). */
public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    public static final SoundEvent BEACON_ACTIVATE = of("block.beacon.activate");
    public static final SoundEvent BEACON_AMBIENT = of("block.beacon.ambient");
    public static final SoundEvent BEACON_POWER_SELECT = of("block.beacon.power_select");
    public static final SoundEvent EVOKER_HURT = of("entity.evoker.hurt");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = of("entity.firework_rocket.blast");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = of("entity.firework_rocket.large_blast");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = of("entity.firework_rocket.launch");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE_FAR = of("entity.firework_rocket.twinkle_far");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = new Holder.Reference<>(of("entity.generic.explode"));
    public static final SoundEvent GENERIC_SPLASH = of("entity.generic.splash");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = of("entity.lightning_bolt.impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = of("entity.lightning_bolt.thunder");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = new Holder.Reference<>(of("block.note_block.pling"));
    public static final SoundEvent PHANTOM_SWOOP = of("entity.phantom.swoop");
    public static final SoundEvent PILLAGER_HURT = of("entity.pillager.hurt");
    public static final Holder.Reference<SoundEvent> RAID_HORN = new Holder.Reference<>(of("event.raid.horn"));
    public static final SoundEvent SHULKER_SHOOT = of("entity.shulker.shoot");
    public static final SoundEvent VILLAGER_CELEBRATE = of("entity.villager.celebrate");
    public static final SoundEvent VILLAGER_HURT = of("entity.villager.hurt");
    public static final SoundEvent VINDICATOR_HURT = of("entity.vindicator.hurt");
    public static final SoundEvent WARDEN_SONIC_BOOM = of("entity.warden.sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = of("entity.warden.sonic_charge");

    private SoundEvents() {}

    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
