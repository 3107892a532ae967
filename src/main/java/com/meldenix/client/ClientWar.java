/*
 * Keeps the latest war state for client rendering. Battles, fronts, zones, and winter and debris
 * levels are replaced wholesale on each update. Effect events instead build up across updates,
 * each stamped with the world tick it arrived at. effects(now) prunes expired ones by their
 * per-kind lifetime before returning the rest, and clear resets everything.
 */
package com.meldenix.client;

import com.meldenix.civ.CivSavedData;
import com.meldenix.network.WarPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/** Live active-war overlay and battlefront markers near the player. */
public final class ClientWar {

    private ClientWar() {}

    /** A war effect being played, timed from the world tick it arrived at. */
    public record ActiveEffect(WarPayload.Effect effect, long start) {
        public int duration() {
            // Lifetimes in ticks per effect kind; unknown kinds last 700.
            return switch (effect.kind()) {
                case CivSavedData.Effect.SKIRMISH -> 320;
                case CivSavedData.Effect.CAPTURE -> 240;
                case CivSavedData.Effect.NUKE_TEST -> 1840;
                case CivSavedData.Effect.NUKE_LAUNCH -> 2060;
                case CivSavedData.Effect.ORBITAL -> 420;
                case CivSavedData.Effect.ORBITAL_BATTLE -> 320;
                case CivSavedData.Effect.ORBITAL_SALVO -> 430;
                case CivSavedData.Effect.ORBITAL_LASER -> 535;
                default -> 700;
            };
        }
    }

    private static List<WarPayload.Battle> battles = List.of();
    private static List<WarPayload.BorderFront> fronts = List.of();
    private static List<WarPayload.Zone> zones = List.of();
    private static float winter;
    private static int winterYears;
    private static float debris;
    private static int debrisYears;
    private static final List<ActiveEffect> effects = new ArrayList<>();

    public static void update(WarPayload payload) {
        battles = List.copyOf(payload.battles());
        fronts = List.copyOf(payload.fronts());
        zones = List.copyOf(payload.zones());
        winter = payload.winter();
        winterYears = payload.winterYears();
        debris = payload.debris();
        debrisYears = payload.debrisYears();
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, effects are stamped at tick 0 and are pruned on the first
        // effects() call once the tick passes their lifetime.
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        for (WarPayload.Effect e : payload.effects()) effects.add(new ActiveEffect(e, now));
        while (effects.size() > 24) effects.remove(0);
    }

    public static List<WarPayload.Battle> battles() {
        return battles;
    }

    public static List<WarPayload.BorderFront> fronts() {
        return fronts;
    }

    /** Zones sent by the server. */
    public static List<WarPayload.Zone> zones() {
        return zones;
    }

    /** Nuclear winter strength sent by the server. */
    public static float winter() {
        return winter;
    }

    public static int winterYears() {
        return winterYears;
    }

    public static float debris() {
        return debris;
    }

    public static int debrisYears() {
        return debrisYears;
    }

    /** Drops effects whose world-tick lifetime is spent and returns the rest. */
    public static List<ActiveEffect> effects(long now) {
        // Expiry happens only here, and the caller gets the internal mutable list, not a copy.
        effects.removeIf(e -> now - e.start() > e.duration());
        return effects;
    }

    public static void clear() {
        battles = List.of();
        fronts = List.of();
        zones = List.of();
        winter = 0;
        winterYears = 0;
        debris = 0;
        debrisYears = 0;
        effects.clear();
    }
}
