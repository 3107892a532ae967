package com.meldenix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-only winter visuals: grey fog, drifting ash motes around the camera
 * and falling debris streaks.
 */
@EventBusSubscriber(modid = "meldenix", value = Dist.CLIENT)
public final class WinterFx {

  private static float shown;

  private WinterFx() {}

  /** Current faded strength: 0 = clear sky, 1 = full. */
  static float strength() {
    return shown;
  }

  @SubscribeEvent
  public static void onClientTick(final ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    if (level == null || mc.isPaused()) return;
    // Night by the clock, for the lights and skies that change after dark.
    long time = level.getDayTime() % 24000L;
    DayNight.set(time >= 13000L && time < 23000L);

    // fade the shown strength towards the target
    shown += (ClientWar.winter() - shown) * 0.01f;
    if (Math.abs(ClientWar.winter() - shown) < 0.002f) shown = ClientWar.winter();

    RandomSource r = level.random;
    Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
    long now = level.getGameTime();

    debrisTick(r, cam, now);

    if (shown < 0.02f) return;

    // grey ash motes drifting around the camera
    float raw = shown * 3f;
    int flakes = (int) raw + (r.nextFloat() < raw % 1f ? 1 : 0);
    for (int i = 0; i < flakes; i++) {
      Vec3 p = cam.add((r.nextDouble() - 0.5) * 30, 5 + r.nextDouble() * 8, (r.nextDouble() - 0.5) * 30);
      WarFx.puffs.add(
          new WarFx.Puff(
              p,
              now,
              180,
              0.04,
              0.07,
              r.nextBoolean() ? 0xB8B4AE : 0x8A8580,
              -0.06,
              (r.nextDouble() - 0.5) * 0.008 + 0.004,
              (r.nextDouble() - 0.5) * 0.008,
              0.75f));
    }
  }

  /** Debris falling from the sky as slanted meteor streaks, more of them at night. */
  private static void debrisTick(RandomSource r, Vec3 cam, long now) {
    float d = ClientWar.debris();
    if (d < 0.01f) return;
    float raw = d * (DayNight.isNight() ? 1.6f : 0.7f);
    int falls = (int) raw + (r.nextFloat() < raw % 1f ? 1 : 0);
    for (int i = 0; i < falls; i++) {
      double a = r.nextDouble() * Math.PI * 2;
      double dist = 12 + r.nextDouble() * 55;
      Vec3 from = cam.add(Math.cos(a) * dist, 30 + r.nextDouble() * 35, Math.sin(a) * dist);
      double h = r.nextDouble() * Math.PI * 2;
      // about one in twenty is a big fireball, the rest are faint streaks
      boolean big = r.nextFloat() < 0.05f;
      double len = big ? 26 + r.nextDouble() * 18 : 10 + r.nextDouble() * 14;
      Vec3 dir = new Vec3(Math.cos(h), -0.30 - r.nextDouble() * 0.35, Math.sin(h)).normalize();
      int life = big ? 60 : 26 + r.nextInt(14);
      Vec3 to = from.add(dir.scale(len));
      int col = big ? 0xFFD090 : (r.nextBoolean() ? 0xFFF0D8 : 0xD0E4FF);
      WarFx.meteors.add(new WarFx.Meteor(from, to, now, life, col, big ? 0.7 : 0.28, big));
      if (big) {
        // smoke puffs strung along the trail
        for (int k = 1; k <= 6; k++) {
          double f = k / 7.0;
          WarFx.puffs.add(
              new WarFx.Puff(from.add(dir.scale(len * f)), now + (long) (life * f), 160, 0.30, 1.6,
                  0x8A8680, 0.002, 0.003, 0.001, 0.35f));
        }
      }
    }
  }

  @SubscribeEvent
  public static void onFogColor(final ViewportEvent.ComputeFogColor event) {
    if (shown < 0.01f) return;
    // blend the fog towards ash grey (0.46/0.43/0.39)
    float k = shown * 0.8f;
    float dark = 1f - 0.35f * shown; // and darken it
    event.setRed((event.getRed() * (1 - k) + 0.46f * k) * dark);
    event.setGreen((event.getGreen() * (1 - k) + 0.43f * k) * dark);
    event.setBlue((event.getBlue() * (1 - k) + 0.39f * k) * dark);
  }

  @SubscribeEvent
  public static void onFog(final ViewportEvent.RenderFog event) {
    if (shown < 0.01f) return;
    float far = event.getFarPlaneDistance();
    float target = Math.max(48f, far * 0.35f);
    float newFar = far + (target - far) * shown * 0.75f;
    event.setFarPlaneDistance(newFar);
    event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), newFar * 0.05f));
    // canceling makes the changed distances take effect
    event.setCanceled(true);
  }
}
