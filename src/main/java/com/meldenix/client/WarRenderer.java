/*
 * Draws the client-side war scene at one render stage: troops, vehicles, ships, aircraft and
 * munitions as lit box models, then smoke, fire, beams and other glows as translucent
 * camera-facing shapes, then flag poles over active effects. onRenderLevel reads the shared
 * collections in ClientWar, WarFx, VignetteDirector and StrikeFx, culls most items by camera
 * distance against WarDirector's NEAR, MID and FAR ranges, and fills one buffer type at a time,
 * ending each batch before the next type opens. Solid builds opaque models from axis-aligned boxes
 * under a pose pushed for each model, while Glow writes flat fans, strips and discs in world space
 * from the camera's left and up vectors. A second handler shakes the camera angles while
 * WarDirector.shake is large enough.
 */
package com.meldenix.client;

import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.Flag;
import com.meldenix.civ.Tactic;
import com.meldenix.network.WarPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Subscribed on the client side only; both handlers are static and the class has no fields, so
 * every frame is built again from the shared collections it reads.
 */
@EventBusSubscriber(modid = "meldenix", value = Dist.CLIENT)
public final class WarRenderer {

    /**
     * Not instantiated; drawing goes through static methods and the Solid and Glow helpers created
     * inside each call.
     */
    private WarRenderer() {
    }

    /**
     * Entry point for the world pass; the three render types are filled and ended in a fixed order
     * (solid models, smoke, glows), then flags, all inside one pushed pose that is popped at the
     * end.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages in each frame, so acting on one stage draws each
        // shape once; AFTER_PARTICLES places this pass after particles.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a client level there is nothing to sample light or ground height from, so
        // nothing is drawn.
        if (level == null) {
            return;
        }
        // Whole game ticks, used for effect lookups; the animation clock below adds the partial
        // tick on top of this.
        long tickNow = level.getGameTime();
        // Cheap emptiness test over every source read below, so a frame with no war activity
        // pushes no pose and opens no buffer.
        boolean anything = !ClientWar.battles().isEmpty()
                || !ClientWar.fronts().isEmpty()
                || !WarFx.explosions.isEmpty()
                || !WarFx.puffs.isEmpty()
                || !WarFx.fires.isEmpty()
                || !WarFx.aircraft.isEmpty()
                || !ClientWar.effects(tickNow).isEmpty()
                || !ClientWar.zones().isEmpty()
                || !WarFx.tracers.isEmpty()
                || !WarFx.meteors.isEmpty()
                || !WarFx.flashes.isEmpty()
                || !WarFx.beams.isEmpty()
                || !WarFx.ships.isEmpty()
                || !WarFx.shells.isEmpty()
                || !WarFx.missiles.isEmpty()
                || !WarFx.bombs.isEmpty()
                || !WarFx.interceptors.isEmpty()
                || !VignetteDirector.units().isEmpty();
        if (!anything) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        // Example: game time 1200 with a partial tick of 0.25 gives time 1200.25; every position
        // and fade formula below uses this fractional clock so motion stays smooth between ticks.
        double time = tickNow + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        // Pushed once here and popped once at the end; with the camera position subtracted, all
        // later shapes can be given in plain world coordinates.
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);

        // One shared buffer source; each render type is flushed with endBatch before the next is
        // fetched, so layers are drawn in the order they appear here.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Read once per frame; it changes smoke tint, whether explosion clouds appear, glow
        // strengths, aircraft lights and searchlights.
        boolean night = DayNight.isNight();

        // Every Solid model in this pass shares this one entitySolid type and texture, with each
        // box's color carried in its vertices.
        RenderType solid = RenderType.entitySolid(TrafficRenderer.WHITE);
        Solid s = new Solid(pose, buffers.getBuffer(solid), level);
        for (WarPayload.Battle b : ClientWar.battles()) {
            // Only siege battles get forces around a city; other battles are drawn through
            // WarDirector.fields below.
            if (!b.siege()) {
                continue;
            }
            WarDirector.Siege siege = WarDirector.siege(b, cam);
            // Forces appear only within MID; within NEAR the near flag raises the squad count from
            // 4 to 7 on each side.
            if (siege.dist() < WarDirector.MID) {
                drawSiegeForces(s, level, siege, time, siege.dist() < WarDirector.NEAR);
            }
        }
        for (WarDirector.Field field : WarDirector.fields(cam)) {
            if (field.dist() < WarDirector.MID) {
                // Same distance gate for open-field battles; near is passed on to
                // WarDirector.squads and also allows the hovering helicopter.
                drawFieldForces(s, level, field, time, field.dist() < WarDirector.NEAR);
            }
        }
        for (WarFx.Ship ship : WarFx.ships) {
            Vec3 p = ship.pos(time);
            // Squared distances avoid a square root; ships beyond FAR are skipped.
            if (p.distanceToSqr(cam) > WarDirector.FAR * WarDirector.FAR) {
                continue;
            }
            s.ship(ship, p, ship.heading(time), time);
        }
        for (VignetteDirector.Unit u : VignetteDirector.units()) {
            // Dead units vanish from view, except tanks and APCs, which stay on the field as
            // wrecks.
            if (u.dead && u.kind != VignetteDirector.Unit.TANK && u.kind != VignetteDirector.Unit.APC) {
                continue;
            }
            Vec3 flat = u.flat(time);
            if (flat.distanceToSqr(cam) > WarDirector.MID * WarDirector.MID) {
                continue;
            }
            // The unit's path is flat, so its height is looked up from the ground at the current x
            // and z.
            Vec3 p = WarDirector.ground(level, flat.x, flat.z);
            Vec3 h = u.heading(time);
            // A unit with an aim point faces it; otherwise it faces along its heading, using the
            // same atan2(-z, x) yaw rule as face().
            float yaw = u.aim != null ? face(p, u.aim) : (float) Math.atan2(-h.z, h.x);
            // A negative stoppedSince means no stop has been recorded; a stopped or arrived unit
            // gets time 0 below, which freezes its bob, stride and turret sway at a fixed pose.
            boolean moving = u.stoppedSince < 0 && !u.arrived(time);
            switch (u.kind) {
                case VignetteDirector.Unit.TANK -> {
                    if (u.dead) {
                        s.wreck(p, yaw);
                    } else {
                        s.tank(p, yaw, u.color, u.era, 7, moving ? time : 0);
                    }
                }
                case VignetteDirector.Unit.APC -> {
                    if (u.dead) {
                        s.wreck(p, yaw);
                    } else {
                        s.apc(p, yaw, u.color, u.era, time);
                    }
                }
                case VignetteDirector.Unit.TRUCK -> s.truck(p, yaw, u.color, u.era);
                case VignetteDirector.Unit.AT_TEAM -> {
                    s.infantry(p, yaw, u.color, u.era, 3, 0);
                    // The sandbag wall sits 0.25 ahead of the team, since (cos yaw, 0, -sin yaw)
                    // is the forward direction for a yaw built by face().
                    s.sandbags(p.add(Math.cos(yaw) * 0.25, 0, -Math.sin(yaw) * 0.25), yaw);
                }
                // Towed guns are drawn turned half a turn from the unit's yaw.
                case VignetteDirector.Unit.TOWED_GUN -> s.gun(p, yaw + (float) Math.PI, u.era);
                // Infantry and any other kind fall here; trail times 7, truncated, becomes the
                // squad index that shifts soldier placement, so a trail of 0.5 gives index 3.
                default -> s.infantry(p, yaw, u.color, u.era, (int) (u.trail * 7), moving ? time : 0);
            }
        }
        for (ClientWar.ActiveEffect e : ClientWar.effects(tickNow)) {
            // Only capital-fall effects draw launchers here, and only for 320 ticks after the
            // effect starts.
            if (e.effect().kind() != CivSavedData.Effect.CAPITAL_FALL || time - e.start() > 320) {
                continue;
            }
            // The effect position is a packed block position; adding 0.5 centers the point on the
            // block.
            BlockPos cp = BlockPos.of(e.effect().pos());
            Vec3 c = new Vec3(cp.getX() + 0.5, cp.getY() + 0.1, cp.getZ() + 0.5);
            for (int k = 0; k < 3; k++) {
                Vec3 p = WarDirector.capitalLauncher(level, c, k);
                // Each of the three launchers is turned toward the capital and drawn with era 2
                // regardless of the effect's sides.
                s.launcher(p, face(p, c), 2);
            }
        }
        for (WarFx.Aircraft a : WarFx.aircraft) {
            // Aircraft not yet launched are skipped, then anything beyond FAR is culled.
            if (time < a.start) {
                continue;
            }
            Vec3 p = a.pos(time);
            if (p.distanceToSqr(cam) > WarDirector.FAR * WarDirector.FAR) {
                continue;
            }
            s.aircraft(a, p, a.heading(time), time);
        }
        for (WarFx.Missile m : WarFx.missiles) {
            // Dead missiles and missiles not yet launched are skipped; t is flight progress from 0
            // at launch to 1 at arrival.
            if (m.dead || time < m.start) {
                continue;
            }
            double t = (time - m.start) / m.duration;
            // Past arrival the missile is no longer drawn.
            if (t > 1) {
                continue;
            }
            Vec3 p = m.at(t);
            // Direction from a slightly later point on the path
            Vec3 q = m.at(Math.min(1, t + 0.02));
            // Example: at t 0.5 the body points toward at(0.52); at t exactly 1 both points are
            // at(1), the direction is zero and missile() draws nothing.
            s.missile(p, q.subtract(p));
        }

        // Bombs reuse the missile shape, pointed along their fall
        for (WarFx.Bomb b : WarFx.bombs) {
            // Bombs are positioned by absolute time, and the point one tick later gives the
            // direction of their fall.
            Vec3 p = b.at(time);
            Vec3 q = b.at(time + 1);
            s.missile(p, q.subtract(p));
        }
        // Strike warheads
        StrikeFx.drawSolid(s::warhead, time, cam);
        // Solids are flushed before any translucent layer so smoke and glows are blended over
        // finished model geometry.
        buffers.endBatch(solid);

        // debugQuads takes position and color only, which is all Glow writes for each vertex.
        RenderType smokeType = RenderType.debugQuads();
        Glow smoke = new Glow(pose, buffers.getBuffer(smokeType), camera);

        // Far puffs first so nearer smoke lies on top
        List<WarFx.Puff> puffs = new ArrayList<>(WarFx.puffs);
        // The copy leaves the shared list's order untouched; the negated squared distance sorts
        // farthest first.
        puffs.sort(Comparator.comparingDouble(p -> -p.pos().distanceToSqr(cam)));
        for (WarFx.Puff p : puffs) {
            // Age runs from 0 at spawn to 1 at the end of the puff's life; puffs outside that
            // range are skipped.
            double age = (time - p.start()) / p.life();
            if (age < 0 || age > 1) {
                continue;
            }
            // Drift grows linearly with elapsed ticks, while the rise term is damped by 1 -
            // 0.4·age, so at the end of life the rise rate is 60 percent of its start.
            Vec3 at = p.pos()
                    .add(p.driftX() * (time - p.start()), p.rise() * (time - p.start()) * (1 - age * 0.4),
                            p.driftZ() * (time - p.start()));
            // The square root makes puffs grow fast at first: at age 0.25 the size is already
            // halfway from size0 to size1.
            double size = p.size0() + (p.size1() - p.size0()) * Math.sqrt(age);
            // Fade in, then out with age; close to the camera fade instead of popping
            float alpha = (float) (p.alpha() * (age < 0.1 ? age / 0.1 : 1 - (age - 0.1) / 0.9));
            // Near-camera fade: at distance 2 from a puff of size 1, near is 2 / 3.5 ≈ 0.57, so
            // alpha is multiplied by about 0.33.
            double near = at.distanceTo(cam) / (size * 3 + 0.5);
            if (near < 1) {
                alpha *= (float) (near * near);
            }
            int shade = p.shade();
            if (night) {
                // Darken smoke at night and tint low puffs reddish
                double low = Math.max(0, 1 - (at.y - p.pos().y) / 4);
                // Example for shade 0x808080 with low 1: red becomes 38.4 + 22 → 60, green 38.4 +
                // 8 → 46, blue 43.52 → 43; each channel is capped at 255.
                int r = (int) (((shade >> 16) & 0xff) * 0.3 + 22 * low);
                int gr = (int) (((shade >> 8) & 0xff) * 0.3 + 8 * low);
                int bl = (int) ((shade & 0xff) * 0.34);
                shade = Math.min(255, r) << 16 | Math.min(255, gr) << 8 | Math.min(255, bl);
            }
            smoke.blob(at, size, shade, alpha);
        }
        // Explosion clouds, skipped at night
        for (WarFx.Explosion x : night ? List.<WarFx.Explosion>of() : WarFx.explosions) {
            double t = (time - x.start()) / x.duration();
            // Only the first 60 percent of an explosion's duration gets a cloud.
            if (t < 0 || t > 0.6) {
                continue;
            }
            // Example at t 0.25: radius is size × (0.35 + 0.65 × 0.5) = 0.675 × size and alpha is
            // 0.9 × (1 - 0.25/0.6) ≈ 0.53; the color switches from the first hex value to the
            // second at t 0.2.
            double r = x.size() * (0.35 + 0.65 * Math.sqrt(t));
            float a = (float) (0.9 * (1 - t / 0.6));
            smoke.blob(x.pos().add(0, r * 0.25, 0), r * 1.1, t < 0.2 ? 0xFFD070 : 0xF07020, a);
        }
        // StrikeFx smoke joins the same batch through the adapter, so it blends the same way as
        // the puffs above.
        StrikeFx.drawSmoke(sink(smoke), time, night, cam);
        buffers.endBatch(smokeType);

        // Glowing effects are drawn over the smoke
        RenderType glowType = RenderType.lightning();
        // Opened only after the smoke batch has ended, so these shapes are drawn over the smoke.
        Glow g = new Glow(pose, buffers.getBuffer(glowType), camera);
        drawGlows(g, level, time, night, cam);
        StrikeFx.drawGlow(sink(g), time, night, cam);
        buffers.endBatch(glowType);

        // Flags over the effect positions
        for (ClientWar.ActiveEffect e : ClientWar.effects(tickNow)) {
            drawFlagSwap(pose, buffers, level, e, time);
        }

        // Matches the push at the start; leaving it out would corrupt the pose stack for later
        // rendering.
        pose.popPose();
    }

    /** Adapts a Glow to StrikeFx's sink interface. */
    private static StrikeFx.Sink sink(Glow g) {
        // Each method forwards its arguments unchanged, so StrikeFx shapes look the same as this
        // class's own glows and smoke.
        return new StrikeFx.Sink() {
            @Override
            public void blob(Vec3 c, double size, int color, float alpha) {
                g.blob(c, size, color, alpha);
            }

            @Override
            public void billboard(Vec3 c, double size, int color, float alpha) {
                g.billboard(c, size, color, alpha);
            }

            @Override
            public void beam(Vec3 a, Vec3 b, double widthA, double widthB, int color, float alphaA, float alphaB) {
                g.beam(a, b, widthA, widthB, color, alphaA, alphaB);
            }

            @Override
            public void ring(Vec3 c, double radius, double width, int color, float alpha) {
                g.ring(c, radius, width, color, alpha);
            }

            @Override
            public void groundGlow(Vec3 c, double radius, int color, float alpha) {
                g.groundGlow(c, radius, color, alpha);
            }
        };
    }

    /** Yaw that turns a model standing at from toward to. */
    private static float face(Vec3 from, Vec3 to) {
        // Example: from the origin to (0, 0, 1) gives atan2(-1, 0) = -π/2, and a Y rotation by
        // -π/2 turns the model's +x front toward +z.
        return (float) Math.atan2(-(to.z - from.z), to.x - from.x);
    }

    // --- Open-field battle: both sides facing each other --------------------------
    private static void drawFieldForces(Solid s, ClientLevel level, WarDirector.Field f, double time, boolean near) {
        // Draws both sides of an open-field battle, each facing a point 1.3 into the other side;
        // side 0 and side 1 run the same steps with their own era, color and tactic.
        int n = WarDirector.squads(f, near);
        for (int side = 0; side < 2; side++) {
            int era = f.era(side);
            int color = f.color(side);
            Tactic tactic = Tactic.of(f.tactic(side));
            // The facing target is the same for every model on a side, so the whole line turns
            // toward one spot in the enemy's ranks.
            Vec3 enemy = f.at(level, 1 - side, 1.3, 0);
            // 2n + 1 squads per side, indexed from -n to n; adding side × 31 to the index keeps
            // the two sides' soldier layouts from matching.
            for (int i = -n; i <= n; i++) {
                Vec3 p = WarDirector.squad(level, f, side, i, n, time);
                s.infantry(p, face(p, enemy), color, era, i + side * 31, time);
            }
            if (tactic == Tactic.FORTIFY) {
                for (int i = -n; i <= n; i++) {
                    // One wall per squad slot, 1.15 into the side's own position, spread sideways
                    // from -width to +width in steps of width/n.
                    Vec3 p = f.at(level, side, 1.15, i * f.width() / n);
                    s.sandbags(p, face(p, enemy));
                }
            }
            // Tanks start at era 1; five per side at slots -2 to 2, with the index offset by side
            // × 5.
            if (era >= 1) {
                for (int k = -2; k <= 2; k++) {
                    Vec3 p = WarDirector.tankPos(level, f, side, k, time);
                    s.tank(p, face(p, enemy), color, era, k + side * 5, time);
                }
            }
            for (int g = 0; g < WarDirector.batteries(f, side); g++) {
                Vec3 p = WarDirector.batteryPos(level, f, side, g);
                s.gun(p, face(p, enemy), era);
            }
            // Launchers and a SAM need era 2 or above and are left out when the field is a border;
            // AIR_DEFENSE adds two more SAMs at ±0.6 of the width.
            if (era >= 2 && !f.border()) {
                for (int k = 0; k < 2; k++) {
                    Vec3 p = WarDirector.fieldLauncher(level, f, side, k);
                    s.launcher(p, face(p, enemy), era);
                }
                Vec3 sam = f.at(level, side, 7, 0.8);
                s.sam(sam, face(sam, enemy));
                if (tactic == Tactic.AIR_DEFENSE) {
                    Vec3 sam2 = f.at(level, side, 6, -f.width() * 0.6);
                    Vec3 sam3 = f.at(level, side, 6, f.width() * 0.6);
                    s.sam(sam2, face(sam2, enemy));
                    s.sam(sam3, face(sam3, enemy));
                }
            }
            // Only exactly era 2 gets the helicopter, and only when near; it sways sideways by up
            // to 2 and bobs 3 ± 0.2 blocks above the ground.
            if (era == 2 && near && !f.border()) {
                // Helicopter hovering behind the line
                Vec3 p = f.at(level, side, 5, 2 * Math.sin(time * 0.01 + side))
                        .add(0, 3 + Math.sin(time * 0.05) * 0.2, 0);
                s.heli(p, face(p, enemy), color, time);
            }
        }
    }

    // --- Siege: attackers outside the city, defenders on its edge -----------------
    private static void drawSiegeForces(Solid s, ClientLevel level, WarDirector.Siege siege, double time,
            boolean near) {
        // Draws a siege: attacker artillery, launchers, tanks and squads outside the city,
        // defender squads, walls, counterattack tanks and air-defence posts at its edge, with
        // counts and placement chosen by each side's tactic and era.
        WarPayload.Battle b = siege.b();
        int aEra = b.attackerEra();
        int dEra = b.defenderEra();
        Tactic ta = Tactic.of(b.tacticA());
        Tactic td = Tactic.of(b.tacticD());
        Vec3 city = siege.city();
        // BARRAGE raises the attacker's gun count from 4 to 7.
        int guns = ta == Tactic.BARRAGE ? 7 : 4;
        for (int g = 0; g < guns; g++) {
            // Guns sit in staggered rows: distance 9, plus 1.5 on odd guns, plus 2 for guns 4 and
            // up; lateral (g mod 4 - 1.5) × 1.6. Example: gun 0 is at 9 and -2.4, gun 5 at 12.5
            // and -0.8.
            Vec3 p = siege.outside(level, 9 + g % 2 * 1.5 + g / 4 * 2, (g % 4 - 1.5) * 1.6);
            s.gun(p, face(p, city), aEra);
        }
        if (aEra >= 2) {
            for (int k = 0; k < 2; k++) {
                Vec3 p = WarDirector.siegeLauncher(level, siege, k);
                s.launcher(p, face(p, city), aEra);
            }
        }
        if (aEra >= 1) {
            for (int k = -2; k <= 2; k++) {
                // ASSAULT tanks surge between 0.9 and 1.9 outside the city, each with its own
                // phase; otherwise they hold at 2.5.
                double extra = ta == Tactic.ASSAULT ? 0.9 + Math.abs(Math.sin(time * 0.008 + k)) : 2.5;
                // Flanking tanks swing around the outer ends
                Vec3 p = ta == Tactic.FLANK && Math.abs(k) == 2
                        ? siege.around(level, siege.approach() + Math.signum(k) * 1.6, siege.radius() + 1.5)
                        : siege.outside(level, extra, k * siege.radius() * 0.45);
                // Each tank passes k as its index, so turret sway differs along the line.
                s.tank(p, face(p, city), b.attackerColor(), aEra, k, time);
            }
        }
        // Pairs of squads per side: 15 when near, 9 otherwise.
        int n = near ? 7 : 4;
        for (int i = -n; i <= n; i++) {
            Vec3 a = WarDirector.siegeSquad(level, siege, true, i, n, time);
            Vec3 d = WarDirector.siegeSquad(level, siege, false, i, n, time);
            s.infantry(a, face(a, city), b.attackerColor(), aEra, i, time);
            // Each defender squad faces its matching attacker squad; index + 40 keeps its soldier
            // layout apart from the attackers'.
            s.infantry(d, face(d, a), b.defenderColor(), dEra, i + 40, time);
            if (td == Tactic.FORTIFY) {
                // Walls are spread along the edge from approach - 0.75 to approach + 0.75, just
                // inside the radius.
                Vec3 bag = siege.around(level, siege.approach() + i * 0.75 / n, siege.radius() - 0.2);
                s.sandbags(bag, face(bag, a));
            }
        }
        // Counterattack tanks need COUNTER and a defender era of at least 1; they move in and out
        // between 0.4 and 0.8 inside the radius and face a point 8 outside.
        if (td == Tactic.COUNTER && dEra >= 1) {
            for (int k = -1; k <= 1; k++) {
                Vec3 p = siege.around(level, siege.approach() + k * 0.4,
                        siege.radius() - 0.4 - Math.abs(Math.sin(time * 0.008 + k)) * 0.4);
                s.tank(p, face(p, siege.outside(level, 8, 0)), b.defenderColor(), dEra, k + 20, time);
            }
        }
        // Air-defence posts on the city edge, by the defender's era
        int posts = td == Tactic.AIR_DEFENSE ? 4 : 2;
        for (int k = 0; k < posts; k++) {
            // Posts 0 and 1 sit at ∓0.5 radius across the approach, 0.4 from the edge; posts 2 and
            // 3 at ∓0.85 radius, 1.4 from the edge.
            double lat = (k % 2 == 0 ? -1 : 1) * siege.radius() * (k < 2 ? 0.5 : 0.85);
            Vec3 p = siege.edge(level, k < 2 ? 0.4 : 1.4, lat);
            // Era picks the post model; at era 0 no post is drawn, though the loop still runs.
            if (dEra >= 3) {
                s.laserTower(p, time);
            } else if (dEra == 2) {
                s.ciws(p, face(p, siege.outside(level, 10, 0)), time);
            } else if (dEra == 1) {
                s.aaGun(p, face(p, siege.outside(level, 10, 0)));
            }
        }
        // SAM sites need defender era 2 or above; AIR_DEFENSE adds a second on the other side.
        if (dEra >= 2) {
            Vec3 p = siege.edge(level, siege.radius() * 0.9, 0.5);
            s.sam(p, face(p, siege.outside(level, 10, 0)));
            if (td == Tactic.AIR_DEFENSE) {
                Vec3 q = siege.edge(level, siege.radius() * 0.6, -siege.radius() * 0.5);
                s.sam(q, face(q, siege.outside(level, 10, 0)));
            }
        }
    }

    /**
     * Fills the glow buffer in a fixed order: shells, missile flames, interceptors, tracers,
     * meteors, beams, flashes, fireballs, fires, aircraft lights, searchlights and effect lights;
     * later shapes are drawn over earlier ones.
     */
    private static void drawGlows(Glow g, ClientLevel level, double time, boolean night, Vec3 cam) {
        // Shells: streak plus a bright head, styled by kind
        for (WarFx.Shell sh : WarFx.shells) {
            double t = (time - sh.start) / sh.duration;
            // Shells outside their flight window are skipped, as are shells whose from and to are
            // the same object.
            if (t < 0 || t > 1 || sh.from == sh.to) {
                continue;
            }
            Vec3 head = sh.at(t);
            // Howitzer streaks trail 6 percent of the flight behind the head, all other kinds 25
            // percent; the tail is clamped at the launch point.
            Vec3 tail = sh.at(Math.max(0, t - (sh.kind == WarFx.Shell.HOWITZER ? 0.06 : 0.25)));
            switch (sh.kind) {
                case WarFx.Shell.TANK -> {
                    g.beam(tail, head, 0.01, 0.03, 0xFFD060, 0.1f, 0.95f);
                    g.billboard(head, 0.08, 0xFFF0A0, 0.9f);
                }
                case WarFx.Shell.RAIL -> {
                    g.beam(tail, head, 0.02, 0.05, 0x80F0FF, 0.2f, 1f);
                    g.billboard(head, 0.2, 0xC0FFFF, 0.9f);
                }
                // Cannon shots show only a dim head, with no streak.
                case WarFx.Shell.CANNON -> g.billboard(head, 0.06, 0xFF9040, 0.5f);
                default -> {
                    g.beam(tail, head, 0.01, 0.035, 0xFFB040, 0.05f, 0.85f);
                    g.billboard(head, 0.1, 0xFFF0B0, 0.95f);
                }
            }
        }
        // Missile exhaust flames behind the body
        for (WarFx.Missile m : WarFx.missiles) {
            if (m.dead || time < m.start) {
                continue;
            }
            double t = (time - m.start) / m.duration;
            if (t > 1) {
                continue;
            }
            Vec3 p = m.at(t);
            // The flame sits behind the body: half again the step from the current point back to
            // the point 1.5 percent of the flight earlier.
            Vec3 back = m.at(Math.max(0, t - 0.015));
            Vec3 flame = back.add(back.subtract(p).scale(0.5));
            // Three layered billboards: a flickering orange flame, a small white-hot core and a
            // faint wide halo.
            g.billboard(flame, 0.22 + 0.05 * Math.sin(time * 3), 0xFF9030, 0.85f);
            g.billboard(flame, 0.1, 0xFFFFE0, 1f);
            g.billboard(flame, 0.6, 0xFF6020, 0.18f);
        }
        for (WarFx.Interceptor i : WarFx.interceptors) {
            // Interceptors are drawn at their stored previous and current points, with no time
            // window or distance check here.
            g.beam(i.prev, i.pos, 0.02, 0.04, 0xFFE0C0, 0.2f, 0.9f);
            g.billboard(i.pos, 0.16, 0xFFFFFF, 0.95f);
            g.billboard(i.pos, 0.45, 0xFFC080, 0.25f);
        }
        for (WarFx.Tracer tr : WarFx.tracers) {
            double t = (time - tr.start()) / tr.duration();
            if (t < 0 || t > 1) {
                continue;
            }
            // Tracers move linearly from from to to; the tail lags 0.3 of the path behind the
            // head, clamped at the start.
            Vec3 head = tr.from().add(tr.to().subtract(tr.from()).scale(t));
            Vec3 tail = tr.from().add(tr.to().subtract(tr.from()).scale(Math.max(0, t - 0.3)));
            g.beam(tail, head, tr.width() * 0.4, tr.width(), tr.color(), 0.1f, 1f);
            g.billboard(head, tr.width() * 2.2, 0xFFFFFF, 0.7f);
        }
        for (WarFx.Meteor m : WarFx.meteors) {
            double t = (time - m.start()) / m.duration();
            if (t < 0 || t > 1) {
                continue;
            }
            // Fades in over the first 12 percent; out stays 1 until t 0.55, then falls linearly
            // and is smoothed by out²(3 - 2·out).
            double fadeIn = Math.min(1, t / 0.12);
            double out = t < 0.55 ? 1 : 1 - (t - 0.55) / 0.45;
            out = out * out * (3 - 2 * out);
            float alpha = (float) (fadeIn * out);
            // Slightly accelerating travel; the tail shortens as it fades
            double move = t * (1.15 - 0.15 * t);
            Vec3 path = m.to().subtract(m.from());
            Vec3 head = m.from().add(path.scale(move));
            // Tail length is 0.32 of the path at full strength and shrinks to 0.32 × 0.35 as out
            // reaches 0.
            Vec3 tail = m.from().add(path.scale(Math.max(0, move - 0.32 * (0.35 + 0.65 * out))));
            // Color heats toward orange over the flight
            double k = Math.min(1, t * 1.3);
            int r0 = (m.color() >> 16) & 0xff;
            int g0 = (m.color() >> 8) & 0xff;
            int b0 = m.color() & 0xff;
            int color = (int) (r0 + (255 - r0) * k * 0.3) << 16 | (int) (g0 + (120 - g0) * k * 0.8) << 8
                    | (int) (b0 + (50 - b0) * k * 0.9);
            double w = m.width() * (0.45 + 0.55 * out);
            g.beam(tail, head, w * 0.3, w, color, 0f, 0.9f * alpha);
            g.billboard(head, w * 2.6, color, 0.8f * alpha);
            g.billboard(head, w * 1.1, 0xFFFFFF, 0.9f * alpha * (float) out);
            // Big meteors get a swelling flare in the last 20 percent: its size grows from w to 7w
            // while its alpha falls from 0.5 to 0.
            if (m.big() && t > 0.8) {
                g.billboard(head, w * 6 * (t - 0.8) / 0.2 + w, 0xFFB060, 0.5f * (float) ((1 - t) / 0.2));
            }
        }
        for (WarFx.Beam beam : WarFx.beams) {
            double t = (time - beam.start()) / beam.duration();
            if (t < 0 || t > 1) {
                continue;
            }
            // A fixed point is used if present; otherwise the target's position is looked up each
            // frame, and the beam is skipped when that lookup returns null.
            Vec3 to = beam.point() != null ? beam.point() : WarDirector.targetPos(beam.target(), (long) time);
            if (to == null) {
                continue;
            }
            // Pulse varies between 0.6 and 1 about four radians per tick.
            float pulse = (float) (0.8 + 0.2 * Math.sin(time * 4));
            // Three nested strips: a thin white core, the colored main beam and a faint halo three
            // times as wide.
            g.beam(beam.from(), to, beam.width() * 0.3, beam.width() * 0.3, 0xFFFFFF, 0.95f * pulse, 0.95f * pulse);
            g.beam(beam.from(), to, beam.width(), beam.width(), beam.color(), 0.55f * pulse, 0.55f * pulse);
            g.beam(beam.from(), to, beam.width() * 3, beam.width() * 3, beam.color(), 0.15f, 0.15f);
            g.billboard(to, beam.width() * 6, beam.color(), 0.7f);
            g.billboard(beam.from(), beam.width() * 4, beam.color(), 0.6f);
        }
        for (WarFx.Flash f : WarFx.flashes) {
            double age = time - f.start();
            // Flashes last 4 ticks and shrink linearly; a flash aged 2 ticks is drawn at half
            // size.
            if (age < 0 || age > 4) {
                continue;
            }
            float fade = (float) (1 - age / 4);
            g.billboard(f.pos(), f.size() * fade, f.color(), 0.95f);
            g.billboard(f.pos(), f.size() * 3 * fade, f.color(), 0.25f);
        }
        // Fireballs: flash, core cooling through the colors, swirling lobes, halo and ground light
        for (WarFx.Explosion x : WarFx.explosions) {
            double t = (time - x.start()) / x.duration();
            if (t < 0 || t > 1) {
                continue;
            }
            // Same radius rule as the smoke cloud, so the fireball and its cloud grow together.
            double r = x.size() * (0.35 + 0.65 * Math.sqrt(t));
            float fade = (float) (1 - t);
            // A white flash four times the explosion size covers the first 10 percent and fades
            // out over it.
            if (t < 0.1) {
                g.billboard(x.pos(), x.size() * 4, 0xFFFFF0, (float) (0.7 * (1 - t / 0.1)));
            }
            // The core color steps through time bands: white below t 0.12, pale yellow below 0.3,
            // the explosion's own color below 0.55, then a deep red.
            int core = t < 0.12 ? 0xFFFFFF : t < 0.3 ? 0xFFF0A0 : t < 0.55 ? x.color() : 0xC03010;
            g.billboard(x.pos(), r, core, fade);
            g.billboard(x.pos(), r * 0.55, 0xFFFFE0, 0.9f * fade * fade);
            for (int k = 0; k < 4; k++) {
                // Four lobes circle the center at 0.6 radians per tick, spaced 1.6 radians apart
                // and drifting upward by 0.25r × t.
                double a = time * 0.6 + k * 1.6;
                g.billboard(x.pos()
                        .add(Math.cos(a) * r * 0.4, Math.sin(a * 1.3) * r * 0.3 + r * 0.25 * t,
                                Math.sin(a) * r * 0.4), r * 0.75, k % 2 == 0 ? 0xFFC050 : x.color(), 0.55f * fade);
            }
            g.billboard(x.pos(), r * 2.6, x.color(), 0.35f * fade);
            g.billboard(x.pos(), r * 5.5, x.color(), 0.12f * fade);
            // Ground glow is brighter at night, 0.5 against 0.3, before fading with t.
            g.groundGlow(x.pos().add(0, 0.02, 0), x.size() * 3, 0xFF9040, (night ? 0.5f : 0.3f) * fade);
            if (x.ground()) {
                // Ground bursts get an expanding shock ring reaching 4.5 × size at the end;
                // explosions of size 1.2 and above add a thinner white ring reaching 7 × size.
                g.ring(x.pos().add(0, 0.03, 0), x.size() * 4.5 * t, 0.1 + x.size() * 0.15, 0xFFE0A0,
                        0.75f * fade);
                if (x.size() >= 1.2) {
                    g.ring(x.pos().add(0, 0.04, 0), x.size() * 7 * t, 0.06, 0xFFFFFF, 0.4f * fade);
                }
            }
        }
        // Fires: flickering flames plus a ground glow, faded in and out over their lifetime
        for (WarFx.Fire f : WarFx.fires) {
            if (f.pos().distanceToSqr(cam) > WarDirector.FAR * WarDirector.FAR) {
                continue;
            }
            // A seed from the fire's position gives each fire its own flicker phase and flame
            // layout, steady from frame to frame.
            double seed = f.pos().x * 13.1 + f.pos().z * 7.7;
            // Fades in over 20 ticks and out over the last 60: 10 ticks after start gives 0.5, as
            // does 30 ticks before until.
            float fade = (float) Math.min(1, Math.min((time - f.start()) / 20, (f.until() - time) / 60));
            if (fade <= 0f) {
                continue;
            }
            for (int k = 0; k < 4; k++) {
                // flick runs from 0 to 1 and drives each flame's height and size separately.
                double flick = Math.sin(time * 0.9 + seed + k * 2.3) * 0.5 + 0.5;
                Vec3 p = f.pos()
                        .add(Math.cos(seed + k * 1.7) * f.size() * 0.5, f.size() * (0.3 + 0.5 * flick) * 0.6,
                                Math.sin(seed + k * 1.7) * f.size() * 0.5);
                g.billboard(p, f.size() * (0.5 + 0.4 * flick), k % 2 == 0 ? 0xFF7A20 : 0xFFC040, 0.75f * fade);
            }
            g.billboard(f.pos().add(0, f.size() * 0.3, 0), f.size() * 2.5, 0xFF5010, (night ? 0.3f : 0.15f) * fade);
            g.groundGlow(f.pos().add(0, 0.02, 0), f.size() * 3, 0xFF6020, (night ? 0.35f : 0.15f) * fade);
        }
        // Engine glows and blinking night lights on aircraft
        for (WarFx.Aircraft a : WarFx.aircraft) {
            // Grounded aircraft show no engine or lights, and aircraft not yet launched are
            // skipped.
            if (time < a.start || a.down) {
                continue;
            }
            Vec3 p = a.pos(time);
            Vec3 h = a.heading(time);
            // Drones and era 3 and above get a small cyan glow 0.3 behind the center; era 2 an
            // orange one, 0.9 behind on bombers and 0.5 on others; lower eras get none.
            if (a.kind == WarFx.Aircraft.DRONE || a.era >= 3) {
                g.billboard(p.subtract(h.scale(0.3)), 0.12, 0x60DFFF, 0.9f);
            } else if (a.era >= 2) {
                g.billboard(p.subtract(h.scale(a.kind == WarFx.Aircraft.BOMBER ? 0.9 : 0.5)), 0.15, 0xFFA040, 0.8f);
            }
            // The red night light blinks on for 15 ticks and off for 15.
            if (night && (long) time / 15 % 2 == 0) {
                g.billboard(p.add(0, 0.1, 0), 0.06, 0xFF2020, 1f);
            }
        }
        // Sweeping searchlights over nearby besieged cities at night
        for (WarPayload.Battle b : ClientWar.battles()) {
            if (!b.siege()) {
                continue;
            }
            WarDirector.Siege siege = WarDirector.siege(b, cam);
            // Searchlights only at night and only for sieges within MID.
            if (!night || !(siege.dist() < WarDirector.MID)) {
                continue;
            }
            for (int k = 0; k < 3; k++) {
                // Three lights with bases spaced 2.1 radians apart at 0.6 of the city radius; each
                // tip circles 8 blocks out and 20 up, and the strip widens from 0.05 to 0.8 while
                // fading to nothing.
                double angle = time * 0.02 + k * 2.1;
                Vec3 base = siege.city()
                        .add(Math.cos(k * 2.1) * siege.radius() * 0.6, 0.3, Math.sin(k * 2.1) * siege.radius() * 0.6);
                Vec3 top = base.add(Math.cos(angle) * 8, 20, Math.sin(angle) * 8);
                g.beam(base, top, 0.05, 0.8, 0xFFF4C0, 0.2f, 0f);
            }
        }
        // Truncating the clock gives the same whole tick as tickNow.
        for (ClientWar.ActiveEffect e : ClientWar.effects((long) time)) {
            WarPayload.Effect fx = e.effect();
            BlockPos p = BlockPos.of(fx.pos());
            Vec3 c = new Vec3(p.getX() + 0.5, p.getY() + 0.4, p.getZ() + 0.5);
            double t = time - e.start();
            if (fx.kind() == CivSavedData.Effect.SKIRMISH && t < 280) {
                // Pulsing light alternating between the two colors
                float pulse = (float) Math.abs(Math.sin(t * 0.35));
                int color = (int) (t / 9) % 2 == 0 ? WarDirector.brighten(fx.colorA())
                        : WarDirector.brighten(fx.colorB());
                // Full strength until 60 ticks before the 280-tick end: at t 250 the fade is 0.5.
                float fade = (float) Math.min(1, (280 - t) / 60);
                g.billboard(c, 1.2 + 0.8 * pulse, color, (0.35f + 0.5f * pulse) * fade);
                g.billboard(c, 3.5 + pulse, color, 0.15f * fade);
                g.groundGlow(c.add(0, -0.35, 0), 3f + pulse, color, 0.3f * fade);
            } else if (fx.kind() == CivSavedData.Effect.CAPITAL_FALL && t < 420) {
                // Capital falls glow for 420 ticks, fading linearly from the start: at t 210 the
                // fade is 0.5.
                float fade = (float) Math.max(0, 1 - t / 420);
                g.billboard(c.add(0, 1, 0), 4 + Math.sin(t * 0.2) * 0.6, 0xFF6020, 0.25f * fade);
                g.groundGlow(c, 6, 0xFF5010, 0.3f * fade);
            }
        }
    }

    // --- Flag pole with a waving flag over the effect position -------------------
    private static void drawFlagSwap(PoseStack pose, MultiBufferSource.BufferSource buffers, ClientLevel level,
            ClientWar.ActiveEffect e, double time) {
        // Raises or swaps a flag on a pole over an effect. Skirmishes and kinds at or above
        // NUKE_TEST get nothing; capital falls keep the old flag, lower it and raise the new one,
        // while other kinds raise the new flag from tick 100 to 200.
        WarPayload.Effect fx = e.effect();
        if (fx.kind() == CivSavedData.Effect.SKIRMISH || fx.kind() >= CivSavedData.Effect.NUKE_TEST) {
            return;
        }
        double t = time - e.start();
        BlockPos p = BlockPos.of(fx.pos());
        double baseY = p.getY() + 1;
        double poleH = 1.2;
        Flag flag;
        double height;
        if (fx.kind() == CivSavedData.Effect.CAPITAL_FALL) {
            // Old flag stays, is lowered, then the new one is raised
            if (t < 300) {
                flag = fx.flagA();
                height = 1;
            } else if (t < 450) {
                flag = fx.flagA();
                height = 1 - (t - 300) / 150;
            } else {
                flag = fx.flagB();
                height = Math.min(1, (t - 450) / 150);
            }
        } else {
            flag = fx.flagB();
            // Clamped to 0..1: height is 0 until tick 100, 0.5 at tick 150 and 1 from tick 200 on.
            height = Math.min(1, Math.max(0, (t - 100) / 100));
        }
        RenderType solid = RenderType.entitySolid(TrafficRenderer.WHITE);
        Solid s = new Solid(pose, buffers.getBuffer(solid), level);
        // The pole is a 0.02-block-wide box rising poleH from one block above the effect position,
        // lit from the world at its base.
        s.boxAt(p.getX() + 0.5, baseY, p.getZ() + 0.5, -0.01f, 0.01f, 0f, (float) poleH, -0.01f, 0.01f, 0xD0D0D0);
        // The pole's batch is ended here, before the flag's own type is fetched from the shared
        // buffers.
        buffers.endBatch(solid);
        // A missing flag leaves the bare pole.
        if (flag == null) {
            return;
        }
        // Cutout with no culling shows the flag from both sides without a reverse winding.
        RenderType type = RenderType.entityCutoutNoCull(FlagTextures.get(flag));
        VertexConsumer c = buffers.getBuffer(type);
        PoseStack.Pose last = pose.last();
        // height 0 puts the top at baseY + 0.25, so the 0.24-tall flag bottoms out 0.01 above the
        // base; height 1 puts it at baseY + 1.2, the pole's top.
        double top = baseY + 0.25 + (poleH - 0.25) * height;
        // Full brightness regardless of world light.
        int light = 0xF000F0;
        int seg = 6;
        // Strips along the flag, waving more toward the free end
        for (int i = 0; i < seg; i++) {
            double t0 = (double) i / seg;
            double t1 = (double) (i + 1) / seg;
            // The wave amplitude scales with t0, so the edge at the pole stays still and the free
            // end swings up to 0.03.
            double w0 = Math.sin(time * 0.25 - t0 * 5) * 0.03 * t0;
            double w1 = Math.sin(time * 0.25 - t1 * 5) * 0.03 * t1;
            // The flag spans x from 0.51 to 0.87 in six strips; u follows t along it, and v runs 0
            // at the top to 1 at the bottom.
            float x0 = (float) (p.getX() + 0.51 + t0 * 0.36);
            float x1 = (float) (p.getX() + 0.51 + t1 * 0.36);
            float z0 = (float) (p.getZ() + 0.5 + w0);
            float z1 = (float) (p.getZ() + 0.5 + w1);
            float yTop = (float) top;
            float yBottom = (float) (top - 0.24);
            flagVertex(c, last, x0, yTop, z0, (float) t0, 0f, light);
            flagVertex(c, last, x0, yBottom, z0, (float) t0, 1f, light);
            flagVertex(c, last, x1, yBottom, z1, (float) t1, 1f, light);
            flagVertex(c, last, x1, yTop, z1, (float) t1, 0f, light);
        }
        buffers.endBatch(type);
    }

    /**
     * Writes one flag vertex in the fixed entity format: white color so the texture shows
     * unchanged, no overlay, the given light and a +z normal.
     */
    private static void flagVertex(VertexConsumer c, PoseStack.Pose last, float x, float y, float z, float u, float v,
            int light) {
        c.addVertex(last, x, y, z).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(last, 0f, 0f, 1f);
    }

    /**
     * Builds opaque models from boxes into the buffer it was given. begin pushes the pose, moves
     * to a point, turns by yaw about the vertical axis, scales and samples light there; end pops
     * it, so each begin needs one end. Box coordinates run f along the facing (x), u up (y) and s
     * across (z), all multiplied by the scale.
     */
    private static final class Solid {

        private final PoseStack pose;
        private final VertexConsumer consumer;
        /**
         * Packed light for non-emissive boxes; begin and boxAt set it from the world, missile and
         * warhead set it to full, and it keeps its last value until one of these runs again.
         */
        private int light;

        Solid(PoseStack pose, VertexConsumer consumer, ClientLevel level) {
            this.pose = pose;
            this.consumer = consumer;
            this.level = level;
        }

        private final ClientLevel level;

        /**
         * Translate, then rotate, then scale: the model turns about its own origin, and scaling
         * last shrinks only the box coordinates, not the placement. Light is sampled at the
         * unscaled world point.
         */
        void begin(Vec3 p, float yaw, float scale) {
            pose.pushPose();
            pose.translate(p.x, p.y, p.z);
            pose.mulPose(Axis.YP.rotation(yaw));
            pose.scale(scale, scale, scale);
            light = lightAt(level, p);
        }

        /** Packed light at the spot. */
        static int lightAt(ClientLevel level, Vec3 p) {
            // Lifting by 0.1 makes a point lying on a block's top surface sample the space above
            // it rather than the block itself.
            BlockPos at = BlockPos.containing(p.x, p.y + 0.1, p.z);
            int a = LevelRenderer.getLightColor(level, at);
            // Take the stronger of feet and head
            int b = LevelRenderer.getLightColor(level, at.above());
            // Each half of the packed value is compared on its own: a 0x00A00030 and b 0x00500070
            // give 0x00A00070.
            return Math.max(a & 0xffff, b & 0xffff) | Math.max(a >>> 16, b >>> 16) << 16;
        }

        /**
         * Scale 2 is used by guns, CIWS, AA guns, SAMs, laser towers and helicopters.
         */
        void begin(Vec3 p, float yaw) {
            begin(p, yaw, 2f);
        }

        /**
         * No push here, so the turn stays in effect until end() and every later box in the model
         * inherits it.
         */
        void rotate(float yaw) {
            pose.mulPose(Axis.YP.rotation(yaw));
        }

        void end() {
            pose.popPose();
        }

        // --- Squad: 3 little soldiers by era ------------------------------------------
        void infantry(Vec3 p, float yaw, int color, int era, int index, double time) {
            if (WarDirector.wet(level, p)) {
                return; // nothing drawn in water
            }
            // Uniform shades from the team color
            int uniform = darken(color, 0.75f);
            int dark = darken(color, 0.45f);
            // Troop block scale
            float scale = 5.2f;
            // Three soldiers on a 0.17-block circle at angles k × 2.1 + index, about a third of a
            // turn apart; the index turns the triangle so neighboring squads differ.
            for (int k = 0; k < 3; k++) {
                Vec3 q = p.add(Math.cos(k * 2.1 + index) * 0.17, 0, Math.sin(k * 2.1 + index) * 0.17);
                // Small bob while walking
                double bob = Math.max(0, Math.sin(time * 0.25 + index * 1.7 + k * 2.3)) * 0.004;
                // At scale 5.2 a box height of 0.022 becomes about 0.11 blocks.
                begin(q.add(0, bob, 0), yaw, scale);
                // Era 0 and era 3 have their own models; every other era falls to the rifleman.
                switch (era) {
                    case 0 -> {
                        // Musketeer: body, head, hat, musket
                        box(-0.004f, 0.004f, 0f, 0.022f, -0.004f, 0.004f, uniform, false);
                        box(-0.003f, 0.003f, 0.022f, 0.029f, -0.003f, 0.003f, 0xD8B890, false);
                        box(-0.004f, 0.004f, 0.029f, 0.031f, -0.004f, 0.004f, dark, false);
                        box(0.006f, 0.008f, 0f, 0.040f, -0.001f, 0.001f, 0x8A7A60, false);
                    }
                    case 3 -> {
                        // Foot: legs striding, body armor, glowing visor
                        double step = Math.sin(time * 0.2 + index + k) * 0.003;
                        box(-0.006f, -0.002f, 0f, 0.022f + (float) step, -0.005f, 0.005f, 0xD8DDE2, false);
                        box(0.002f, 0.006f, 0f, 0.022f - (float) step, -0.005f, 0.005f, 0xD8DDE2, false);
                        box(-0.009f, 0.009f, 0.022f, 0.036f, -0.008f, 0.008f, uniform, false);
                        // Emissive boxes ignore the sampled light and are drawn at full
                        // brightness.
                        box(0.009f, 0.011f, 0.029f, 0.033f, -0.005f, 0.005f, 0x60DFFF, true);
                    }
                    default -> {
                        // Rifleman: legs, body, head, helmet, rifle
                        box(-0.004f, 0.004f, 0f, 0.012f, -0.0035f, 0.0035f, dark, false);
                        box(-0.0045f, 0.0045f, 0.012f, 0.024f, -0.0045f, 0.0045f, uniform, false);
                        box(-0.003f, 0.003f, 0.024f, 0.029f, -0.003f, 0.003f, 0xD8B890, false);
                        box(-0.0045f, 0.0045f, 0.028f, 0.032f, -0.0045f, 0.0045f, era == 1 ? 0x5A5040 : 0x3A4A2A, false);
                        box(0.004f, 0.016f, 0.016f, 0.019f, -0.001f, 0.001f, 0x2A2A2A, false);
                    }
                }
                end();
            }
        }

        // Sandbag wall: two layers
        void sandbags(Vec3 p, float yaw) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            // Same 5.2 scale as the infantry, so the wall matches the troops.
            begin(p, yaw, 5.2f);
            box(-0.008f, 0.004f, 0f, 0.007f, -0.030f, 0.030f, 0xB8A070, false);
            box(-0.006f, 0.002f, 0.007f, 0.012f, -0.026f, 0.026f, 0xA89060, false);
            end();
        }

        // --- Tank: hull + turret with a team-colored band ---------------------------
        void tank(Vec3 p, float yaw, int color, int era, int index, double time) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            float big = 3.2f;
            int mark = darken(color, 0.85f);
            // Era 3 hovers 0.05 above the ground with a small bob phased by index and returns
            // early; every other era uses the ground models below.
            if (era == 3) {
                // Hover tank: hull, glowing underside, swiveling turret
                begin(p.add(0, 0.05 + Math.sin(time * 0.1 + index) * 0.006, 0), yaw, big);
                box(-0.050f, 0.050f, 0f, 0.020f, -0.030f, 0.030f, 0xE0E6EA, false);
                box(-0.045f, 0.045f, -0.004f, 0f, -0.026f, 0.026f, 0x60DFFF, true);
                // The turret sways up to 0.2 radians each way; the hull is already drawn, so only
                // the turret and barrel turn.
                rotate((float) Math.sin(time * 0.03 + index) * 0.2f);
                box(-0.018f, 0.018f, 0.020f, 0.032f, -0.016f, 0.016f, darken(color, 0.9f), false);
                box(0.018f, 0.070f, 0.024f, 0.030f, -0.003f, 0.003f, 0x60DFFF, true);
                end();
                return;
            }
            begin(p, yaw, big);
            // Era 1 has a fixed turret; any other era below 3 gets the tracked hull with a swaying
            // turret.
            if (era == 1) {
                // Early tank: boxy hull, small turret and gun
                box(-0.050f, 0.050f, 0f, 0.030f, -0.025f, 0.025f, 0x5A6040, false);
                box(-0.030f, 0f, 0.030f, 0.033f, -0.026f, 0.026f, mark, false);
                box(-0.020f, 0.020f, 0.030f, 0.042f, -0.014f, 0.014f, 0x4A5034, false);
                box(0f, 0.040f, 0.034f, 0.038f, -0.002f, 0.002f, 0x2A2A2A, false);
            } else {
                // Hull
                box(-0.050f, 0.050f, 0f, 0.022f, -0.028f, 0.028f, 0x6A6A58, false);
                box(-0.055f, 0.055f, 0f, 0.008f, -0.031f, 0.031f, 0x2A2A2A, false); // tracks
                // Turret + barrel
                rotate((float) Math.sin(time * 0.03 + index) * 0.2f); // scanning turret
                box(-0.020f, 0.020f, 0.022f, 0.036f, -0.018f, 0.018f, 0x5E5E4E, false);
                box(-0.021f, 0.021f, 0.030f, 0.033f, -0.019f, 0.019f, mark, false);
                box(0.020f, 0.075f, 0.026f, 0.032f, -0.003f, 0.003f, 0x3A3A3A, false);
            }
            end();
        }

        // --- Field gun ------------------------------------------------------------
        void gun(Vec3 p, float yaw, int era) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            // Default scale 2; unlike other vehicles, the gun's colors do not depend on a team.
            begin(p, yaw);
            switch (era) {
                case 0 -> {
                    // Cannon on its carriage
                    box(-0.030f, 0.020f, 0f, 0.020f, -0.015f, 0.015f, 0x6B4A2A, false);
                    box(-0.010f, 0.050f, 0.016f, 0.028f, -0.006f, 0.006f, 0x2A2A2A, false);
                }
                case 3 -> {
                    // Energy cannon: hull + glowing barrel
                    box(-0.040f, 0.030f, 0f, 0.020f, -0.022f, 0.022f, 0xD8DDE2, false);
                    box(-0.020f, 0.080f, 0.020f, 0.030f, -0.008f, 0.008f, 0xB8C0C8, false);
                    box(-0.020f, 0.080f, 0.022f, 0.028f, -0.009f, -0.007f, 0x60DFFF, true);
                }
                default -> {
                    // Artillery: raised barrel on a mount
                    box(-0.035f, 0.025f, 0f, 0.020f, -0.020f, 0.020f, era == 1 ? 0x5A6040 : 0x6A6A58,
                            false);
                    // The extra push keeps the 0.6-radian barrel tilt off the rest of the model,
                    // and the pop restores the mount's pose before end().
                    pose.pushPose();
                    pose.mulPose(Axis.ZP.rotation(0.6f));
                    box(0f, 0.075f, 0.010f, 0.018f, -0.004f, 0.004f, 0x3A3A30, false);
                    pose.popPose();
                }
            }
            end();
        }

        // --- Warships: hull from the ship's length, era-colored --------------------
        // x along the keel, z across; heading comes with the pose.
        void ship(WarFx.Ship sh, Vec3 p, Vec3 h, double time) {
            // Scale 1, so the ship's length and all box extents are in blocks.
            float yaw = (float) Math.atan2(-h.z, h.x);
            begin(p, yaw, 1f);
            double sink = sh.sinkProgress(time);
            if (sink > 0) {
                // The hull tilts as it sinks
                pose.mulPose(Axis.XP.rotation((float) (sink * 0.7)));
                pose.mulPose(Axis.ZP.rotation((float) (sink * 0.3)));
            }
            float len = (float) sh.length();
            float half = len / 2;
            int era = sh.era;
            // Three palettes: era 0, era 3 and above, and the eras between.
            int hull = era == 0 ? 0x6B4A2A : era >= 3 ? 0xD8DDE2 : 0x646A72;
            int deck = era == 0 ? 0xA88458 : era >= 3 ? 0xB8C0C8 : 0x52585F;
            int top = era == 0 ? 0x8A6A40 : era >= 3 ? 0xE8ECF0 : 0x7A8088;
            int band = sh.color & 0xFFFFFF;
            boolean carrier = sh.kind == WarFx.Ship.CARRIER || sh.kind == WarFx.Ship.DRONE_CARRIER;
            // Hull half-width by kind: 0.26 for both carrier kinds, 0.17 for battleships, 0.13 for
            // frigates and 0.12 for everything else.
            float w = carrier ? 0.26f
                    : sh.kind == WarFx.Ship.BATTLESHIP ? 0.17f : sh.kind == WarFx.Ship.FRIGATE ? 0.13f : 0.12f;
            // Hull profile: midship, tapering bow, stern
            box(-half + 0.12f, half - 0.18f, -0.08f, 0.10f, -w, w, hull, false);
            box(half - 0.18f, half - 0.06f, -0.06f, 0.10f, -w * 0.65f, w * 0.65f, hull, false);
            box(half - 0.06f, half, -0.04f, 0.10f, -w * 0.3f, w * 0.3f, hull, false);
            box(-half, -half + 0.12f, -0.06f, 0.10f, -w * 0.85f, w * 0.85f, hull, false);
            // Deck, and a band in the ship's color
            box(-half + 0.10f, half - 0.20f, 0.10f, 0.115f, -w * 0.94f, w * 0.94f, deck, false);
            // The band sticks out 0.003 past the hull so its faces do not coincide with the hull's
            // and flicker.
            box(-half + 0.12f, half - 0.20f, 0.07f, 0.085f, -w - 0.003f, w + 0.003f, band, false);
            if (era >= 3) {
                // Glowing belt on late-era hulls
                box(-half + 0.14f, half - 0.22f, 0.02f, 0.030f, -w - 0.004f, w + 0.004f, 0x60DFFF, true);
            }
            // The default branch catches both carrier kinds and any kind not listed above.
            switch (sh.kind) {
                case WarFx.Ship.FRIGATE -> {
                    // Sailing ship: two masts with sails, pennant, gunports
                    for (int k = 0; k < 2; k++) {
                        float mx = k == 0 ? 0.18f : -0.20f;
                        box(mx - 0.012f, mx + 0.012f, 0.115f, 0.85f, -0.012f, 0.012f, 0x5A3A20, false);
                        box(mx - 0.010f, mx + 0.010f, 0.30f, 0.55f, -0.15f, 0.15f, 0xEDE6D6, false);
                        box(mx - 0.010f, mx + 0.010f, 0.58f, 0.78f, -0.11f, 0.11f, 0xEDE6D6, false);
                    }
                    box(0.18f, 0.32f, 0.78f, 0.84f, -0.004f, 0.004f, band, false);
                    // Seven dark gunports, 0.10 apart, from -0.3 to 0.3 along the keel, just
                    // outside both hull sides.
                    for (int g = -3; g <= 3; g++) { // gunport line
                        box(g * 0.10f - 0.015f, g * 0.10f + 0.015f, 0.03f, 0.06f,
                                -w - 0.006f, w + 0.006f, 0x1A1410, false);
                    }
                }
                case WarFx.Ship.BATTLESHIP -> {
                    // Superstructure, three twin turrets, mast
                    box(-0.25f, 0.20f, 0.115f, 0.28f, -0.10f, 0.10f, top, false);
                    box(-0.08f, 0.06f, 0.28f, 0.48f, -0.06f, 0.06f, top, false);
                    box(-0.20f, -0.10f, 0.28f, 0.42f, -0.04f, 0.04f, 0x3A3A3E, false);
                    // Two turrets forward and one aft; dir points each pair of barrels away from
                    // midship.
                    float[] turrets = { 0.62f, 0.38f, -0.55f };
                    for (float tx : turrets) {
                        box(tx - 0.09f, tx + 0.09f, 0.115f, 0.19f, -0.07f, 0.07f, top, false);
                        float dir = tx > 0 ? 1 : -1;
                        box(tx, tx + dir * 0.28f, 0.15f, 0.17f, -0.045f, -0.025f, 0x3A3A3E, false);
                        box(tx, tx + dir * 0.28f, 0.15f, 0.17f, 0.025f, 0.045f, 0x3A3A3E, false);
                    }
                    box(-0.02f, 0f, 0.48f, 0.70f, -0.008f, 0.008f, 0x3A3A3E, false); // mast
                    box(0f, 0.10f, 0.62f, 0.68f, -0.003f, 0.003f, band, false); // pennant
                }
                case WarFx.Ship.CRUISER, WarFx.Ship.DESTROYER -> {
                    // Superstructure, mast and flag; the cruiser is the larger hull
                    boolean cruiser = sh.kind == WarFx.Ship.CRUISER;
                    float sx = cruiser ? 0.22f : 0.16f;
                    box(-sx, sx * 0.6f, 0.115f, cruiser ? 0.30f : 0.25f, -0.08f, 0.08f, top, false);
                    box(-0.04f, 0.04f, cruiser ? 0.30f : 0.25f, cruiser ? 0.52f : 0.42f,
                            -0.008f, 0.008f, 0x3A3A3E, false); // mast
                    box(0f, 0.08f, cruiser ? 0.46f : 0.37f, cruiser ? 0.50f : 0.41f,
                            -0.002f, 0.002f, band, false); // flag
                    // Eras 0 and 1 carry gun turrets; later eras carry flat deck mounts, and era 3
                    // and above add a glowing rail barrel forward.
                    if (era <= 1) {
                        // Gun turret fore, and aft on the larger hull
                        float tx = half - 0.32f;
                        box(tx - 0.07f, tx + 0.07f, 0.115f, 0.17f, -0.05f, 0.05f, top, false);
                        box(tx, tx + 0.20f, 0.14f, 0.155f, -0.012f, 0.012f, 0x3A3A3E, false);
                        if (cruiser) {
                            box(-half + 0.25f, -half + 0.39f, 0.115f, 0.17f, -0.05f, 0.05f, top, false);
                            box(-half + 0.05f, -half + 0.32f, 0.14f, 0.155f, -0.012f, 0.012f, 0x3A3A3E, false);
                        }
                    } else {
                        // Flat deck mounts instead of turrets
                        float vx = half - 0.38f;
                        box(vx - 0.10f, vx + 0.10f, 0.115f, 0.125f, -0.07f, 0.07f, 0x2E3238, false);
                        if (cruiser) {
                            box(-half + 0.18f, -half + 0.36f, 0.115f, 0.125f, -0.07f, 0.07f, 0x2E3238, false);
                        }
                        box(sx * 0.6f - 0.01f, sx * 0.6f + 0.005f, 0.17f, 0.27f, -0.06f, 0.06f, 0x8A9098, false);
                        if (era >= 3) {
                            float gx = half - 0.25f;
                            box(gx, gx + 0.28f, 0.14f, 0.16f, -0.012f, 0.012f, 0xC8D0D8, false); // rail barrel
                            box(gx + 0.02f, gx + 0.27f, 0.162f, 0.168f, -0.006f, 0.006f, 0x60DFFF, true);
                        }
                    }
                }
                case WarFx.Ship.RAILSHIP -> {
                    // Superstructure with a long glowing rail and a mast
                    box(-0.35f, 0.15f, 0.115f, 0.28f, -0.08f, 0.08f, top, false);
                    box(0.15f, half + 0.25f, 0.16f, 0.19f, -0.018f, 0.018f, 0xC8D0D8, false); // rail
                    box(0.18f, half + 0.24f, 0.192f, 0.20f, -0.008f, 0.008f, 0x60DFFF, true);
                    box(-0.10f, -0.02f, 0.28f, 0.45f, -0.008f, 0.008f, 0xC8D0D8, false); // mast
                    box(-0.02f, 0.06f, 0.40f, 0.44f, -0.002f, 0.002f, band, false);
                }
                default -> {
                    // Carrier: flight deck, deck stripe, island, aircraft on deck
                    int flight = era >= 3 ? 0xC0C8D0 : 0x3E4248;
                    // The flight deck overhangs 0.06 on the -s side and only 0.03 on the +s side,
                    // where the island sits.
                    box(-half + 0.02f, half - 0.02f, 0.115f, 0.15f, -w - 0.06f, w + 0.03f, flight, false);
                    box(-half + 0.10f, half - 0.12f, 0.151f, 0.155f, -0.005f, 0.005f,
                            era >= 3 ? 0x60DFFF : 0xE8E8E8, era >= 3);
                    box(-0.25f, 0.10f, 0.15f, 0.42f, w - 0.06f, w + 0.02f, top, false); // island
                    box(-0.12f, -0.08f, 0.42f, 0.58f, w - 0.03f, w - 0.01f, 0x3A3A3E, false); // mast
                    box(-0.12f, -0.02f, 0.53f, 0.57f, w - 0.022f, w - 0.018f, band, false);
                    // Four parked aircraft 0.42 apart along the deck, alternating 0.12 across;
                    // carriers get cross-shaped planes and drone carriers small blocks with a
                    // glowing strip.
                    for (int k = 0; k < 4; k++) { // aircraft on deck
                        float px = -half + 0.35f + k * 0.42f;
                        float pz = -w + 0.08f + (k % 2) * 0.12f;
                        if (sh.kind == WarFx.Ship.CARRIER) {
                            box(px - 0.06f, px + 0.06f, 0.155f, 0.172f, pz - 0.012f, pz + 0.012f, 0x6A7078, false);
                            box(px - 0.015f, px + 0.025f, 0.158f, 0.166f, pz - 0.06f, pz + 0.06f, 0x6A7078, false);
                        } else {
                            box(px - 0.03f, px + 0.03f, 0.155f, 0.17f, pz - 0.03f, pz + 0.03f, 0x2A2E34, false);
                            box(px - 0.005f, px + 0.005f, 0.17f, 0.175f, pz - 0.035f, pz + 0.035f, 0x60DFFF, true);
                        }
                    }
                }
            }
            end();
        }

        // --- Launcher truck: chassis, cab, wheels and tilted tubes -----------------
        void launcher(Vec3 p, float yaw, int era) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            // Launchers use scale 3.6, larger than the 3.2 of tanks and trucks.
            begin(p, yaw, 3.6f);
            int body = era >= 3 ? 0xD8DDE2 : 0x5A6450;
            int cab = era >= 3 ? 0xC0C8D0 : 0x4A5440;
            int tube = era >= 3 ? 0xE8ECF0 : 0x6A7460;
            // Chassis + cab
            box(-0.060f, 0.060f, 0.008f, 0.025f, -0.025f, 0.025f, body, false);
            box(0.035f, 0.065f, 0.025f, 0.045f, -0.022f, 0.022f, cab, false);
            for (int w = -1; w <= 1; w++) { // wheels
                box(w * 0.040f - 0.008f, w * 0.040f + 0.008f, 0f, 0.012f, -0.028f, -0.022f, 0x2A2A2A, false);
                box(w * 0.040f - 0.008f, w * 0.040f + 0.008f, 0f, 0.012f, 0.022f, 0.028f, 0x2A2A2A, false);
            }
            // Four tubes, tilted up
            pose.pushPose();
            pose.translate(-0.030f, 0.030f, 0f);
            pose.mulPose(Axis.ZP.rotation(0.75f));
            box(-0.010f, 0.085f, 0f, 0.012f, -0.020f, -0.002f, tube, false);
            box(-0.010f, 0.085f, 0f, 0.012f, 0.002f, 0.020f, tube, false);
            box(-0.010f, 0.085f, 0.013f, 0.025f, -0.020f, -0.002f, tube, false);
            box(-0.010f, 0.085f, 0.013f, 0.025f, 0.002f, 0.020f, tube, false);
            pose.popPose();
            end();
        }

        // --- Armored carrier: hovering late, tracks or wheels before ----------------
        void apc(Vec3 p, float yaw, int color, int era, double time) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            int mark = darken(color, 0.85f);
            // Era 3 and above hovers like the late tank and returns early; the bob has no index,
            // so all such APCs bob in step.
            if (era >= 3) {
                begin(p.add(0, 0.05 + Math.sin(time * 0.1) * 0.006, 0), yaw, 3.2f);
                box(-0.045f, 0.045f, 0f, 0.026f, -0.026f, 0.026f, 0xE0E6EA, false);
                box(-0.040f, 0.040f, -0.004f, 0f, -0.022f, 0.022f, 0x60DFFF, true);
                box(-0.020f, 0.010f, 0.026f, 0.030f, -0.027f, 0.027f, mark, false);
                end();
                return;
            }
            begin(p, yaw, 3.2f);
            int body = era == 1 ? 0x6A6A48 : 0x5E6650;
            box(-0.045f, 0.045f, 0.008f, 0.030f, -0.024f, 0.024f, body, false); // cabin
            box(0.030f, 0.050f, 0.008f, 0.022f, -0.022f, 0.022f, body, false); // hood
            box(-0.020f, 0.010f, 0.030f, 0.033f, -0.025f, 0.025f, mark, false); // side marking
            // Era 1 gets dark running gear; every other era below 3, including 0, gets four wheels
            // and a small turret.
            if (era == 1) {
                // Early: dark running gear
                box(-0.045f, 0.010f, 0f, 0.010f, -0.027f, 0.027f, 0x2A2A2A, false);
                box(0.025f, 0.040f, 0f, 0.009f, -0.026f, 0.026f, 0x2A2A2A, false);
            } else {
                // Wheels, small turret and gun
                for (int w = 0; w < 4; w++) {
                    float x = -0.035f + w * 0.023f;
                    box(x - 0.006f, x + 0.006f, 0f, 0.012f, -0.027f, 0.027f, 0x2A2A2A, false);
                }
                box(0f, 0.016f, 0.03f, 0.038f, -0.009f, 0.009f, 0x4A5240, false); // turret
                box(0.016f, 0.040f, 0.033f, 0.036f, -0.0015f, 0.0015f, 0x2A2A2A, false);
            }
            end();
        }

        void truck(Vec3 p, float yaw, int color, int era) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            begin(p, yaw, 3.2f);
            // Era 0 draws a cart and returns; other eras draw the truck with a team-colored
            // stripe.
            if (era == 0) {
                // Cart: bed, canvas, wheels, shaft
                box(-0.035f, 0.025f, 0.012f, 0.030f, -0.018f, 0.018f, 0x8A6A40, false);
                box(-0.035f, 0.025f, 0.030f, 0.042f, -0.018f, 0.018f, 0xE8E0C8, false); // canvas
                box(-0.020f, -0.010f, 0f, 0.014f, -0.021f, 0.021f, 0x3A2A1A, false);
                box(0.035f, 0.060f, 0f, 0.030f, -0.007f, 0.007f, 0x6A4A2A, false); // shaft
                end();
                return;
            }
            int body = era >= 3 ? 0xD8DDE2 : 0x5A6450;
            int canvas = era >= 3 ? 0xC8D0D8 : 0x6E7458;
            // Bed + canvas cover
            box(-0.045f, 0.030f, 0.010f, 0.018f, -0.020f, 0.020f, body, false);
            box(-0.045f, 0.022f, 0.018f, 0.042f, -0.020f, 0.020f, canvas, false);
            box(0.030f, 0.050f, 0.010f, 0.036f, -0.019f, 0.019f, body, false); // cab
            box(0.045f, 0.051f, 0.020f, 0.032f, -0.016f, 0.016f, 0x203040, false); // windshield
            box(-0.020f, 0f, 0.034f, 0.038f, -0.0205f, 0.0205f, darken(color, 0.85f), false);
            // Three wheel axles along the bed, at -0.030, 0 and 0.038.
            for (float x : new float[] { -0.030f, 0f, 0.038f }) { // wheels
                box(x - 0.007f, x + 0.007f, 0f, 0.012f, -0.022f, 0.022f, 0x2A2A2A, false);
            }
            end();
        }

        void wreck(Vec3 p, float yaw) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            // Turned an extra 0.3 radians, with the turret knocked round 0.9 and the barrel
            // drooping 0.25 radians; colors are fixed regardless of team.
            begin(p, yaw + 0.3f, 3.2f);
            box(-0.050f, 0.050f, 0f, 0.020f, -0.028f, 0.028f, 0x2A2622, false);
            box(-0.055f, 0.055f, 0f, 0.007f, -0.031f, 0.031f, 0x1A1816, false);
            rotate(0.9f);
            box(-0.018f, 0.018f, 0.020f, 0.030f, -0.016f, 0.016f, 0x322C26, false);
            pose.pushPose();
            pose.mulPose(Axis.ZP.rotation(-0.25f));
            box(0.018f, 0.060f, 0.022f, 0.027f, -0.003f, 0.003f, 0x1E1C1A, false);
            pose.popPose();
            end();
        }

        // --- CIWS: column with a gun head ------------------------------------------
        void ciws(Vec3 p, float yaw, double time) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            // The column and gun head turn together with yaw; the time argument does not move it.
            begin(p, yaw);
            box(-0.020f, 0.020f, 0f, 0.035f, -0.020f, 0.020f, 0xC8CCD0, false);
            box(-0.016f, 0.016f, 0.035f, 0.060f, -0.016f, 0.016f, 0xE8EAEC, false);
            box(0.016f, 0.060f, 0.043f, 0.052f, -0.004f, 0.004f, 0x3A3A3A, false); // barrel
            end();
        }

        void aaGun(Vec3 p, float yaw) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            begin(p, yaw);
            box(-0.025f, 0.025f, 0f, 0.015f, -0.025f, 0.025f, 0x5A6040, false);
            pose.pushPose();
            // Barrels raised one radian inside their own push, so the base stays flat.
            pose.mulPose(Axis.ZP.rotation(1.0f));
            box(0f, 0.060f, 0f, 0.006f, -0.012f, -0.006f, 0x2A2A2A, false);
            box(0f, 0.060f, 0f, 0.006f, 0.006f, 0.012f, 0x2A2A2A, false);
            pose.popPose();
            end();
        }

        void sam(Vec3 p, float yaw) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            begin(p, yaw);
            box(-0.040f, 0.040f, 0f, 0.020f, -0.025f, 0.025f, 0x5A6450, false);
            pose.pushPose();
            pose.translate(0, 0.02f, 0);
            // The launch box sits 0.02 up and tilts 1.1 radians inside its own push.
            pose.mulPose(Axis.ZP.rotation(1.1f));
            box(0f, 0.060f, -0.022f, 0.022f, -0.022f, 0.022f, 0x7A8470, false);
            pose.popPose();
            end();
        }

        // --- Laser tower: post + rotating emitter head -----------------------------
        void laserTower(Vec3 p, double time) {
            if (WarDirector.wet(level, p)) {
                return;
            }
            // The whole tower turns with time at 0.05 radians per tick, one full turn about every
            // 126 ticks.
            begin(p, (float) (time * 0.05));
            box(-0.008f, 0.008f, 0f, 0.120f, -0.008f, 0.008f, 0xE8ECF0, false);
            box(-0.018f, 0.018f, 0.120f, 0.145f, -0.018f, 0.018f, 0xD0D8E0, false);
            box(0.018f, 0.040f, 0.128f, 0.137f, -0.004f, 0.004f, 0xFF60E0, true);
            end();
        }

        void heli(Vec3 p, float yaw, int color, double time) {
            begin(p, yaw);
            box(-0.050f, 0.030f, 0f, 0.022f, -0.012f, 0.012f, 0x4A5A3A, false);
            box(-0.110f, -0.050f, 0.012f, 0.018f, -0.004f, 0.004f, 0x4A5A3A, false); // tail boom
            // Rotor: spins visibly
            rotate((float) (time * 1.3));
            box(-0.090f, 0.090f, 0.026f, 0.028f, -0.004f, 0.004f, 0x2A2A2A, false);
            box(-0.004f, 0.004f, 0.026f, 0.028f, -0.090f, 0.090f, 0x2A2A2A, false);
            end();
        }

        // --- Missile: body prism pointing along its flight ---------------------------
        void missile(Vec3 p, Vec3 dir) {
            // Zero-length directions are skipped, so a missile at the very end of its path draws
            // nothing.
            double len = dir.length();
            if (len < 1e-6) {
                return;
            }
            // No begin here, so no scaling or light sampling: boxes are in blocks. Example:
            // direction (1, 1, 0) gives yaw 0 and pitch π/4.
            float yaw = (float) Math.atan2(-dir.z, dir.x);
            float pitch = (float) Math.atan2(dir.y, Math.hypot(dir.x, dir.z));
            pose.pushPose();
            pose.translate(p.x, p.y, p.z);
            pose.mulPose(Axis.YP.rotation(yaw));
            pose.mulPose(Axis.ZP.rotation(pitch));
            light = 0xF000F0; // full brightness: visible in any light
            box(-0.090f, 0.070f, -0.012f, 0.012f, -0.012f, 0.012f, 0xE8E8E8, false);
            box(0.070f, 0.100f, -0.008f, 0.008f, -0.008f, 0.008f, 0xC03030, false); // tip
            pose.popPose();
        }

        /** Large strike warhead pointing along its flight. */
        void warhead(Vec3 p, Vec3 dir) {
            // Same placement as missile; unscaled, so the casing alone is 1.1 blocks long and the
            // tip reaches 0.72 ahead of p.
            double len = dir.length();
            if (len < 1e-6) {
                return;
            }
            float yaw = (float) Math.atan2(-dir.z, dir.x);
            float pitch = (float) Math.atan2(dir.y, Math.hypot(dir.x, dir.z));
            pose.pushPose();
            pose.translate(p.x, p.y, p.z);
            pose.mulPose(Axis.YP.rotation(yaw));
            pose.mulPose(Axis.ZP.rotation(pitch));
            light = 0xF000F0;
            box(-0.700f, 0.400f, -0.090f, 0.090f, -0.090f, 0.090f, 0xF0F0F0, false); // casing
            box(-0.250f, -0.150f, -0.095f, 0.095f, -0.095f, 0.095f, 0x2A2A2A, false); // ring
            box(0.400f, 0.620f, -0.065f, 0.065f, -0.065f, 0.065f, 0xB02020, false); // nose
            box(0.620f, 0.720f, -0.030f, 0.030f, -0.030f, 0.030f, 0x801818, false); // tip
            box(-0.700f, -0.500f, -0.160f, 0.160f, -0.010f, 0.010f, 0xD0D0D0, false); // fins
            box(-0.700f, -0.500f, -0.010f, 0.010f, -0.160f, 0.160f, 0xD0D0D0, false);
            pose.popPose();
        }

        // --- Aircraft: shape by kind and era ----------------------------------------

        void aircraft(WarFx.Aircraft a, Vec3 p, Vec3 h, double time) {
            // Yaw from the horizontal heading, pitch from its climb; pitch turns the nose up about
            // Z after begin's yaw, then bank rolls about X.
            float yaw = (float) Math.atan2(-h.z, h.x);
            float pitch = (float) Math.atan2(h.y, Math.hypot(h.x, h.z));
            // Bombers scale 3.2, drones 1.6, all other kinds 2.6.
            float scale = a.kind == WarFx.Aircraft.BOMBER ? 3.2f : a.kind == WarFx.Aircraft.DRONE ? 1.6f : 2.6f;
            begin(p, yaw, scale);
            pose.mulPose(Axis.ZP.rotation(pitch));
            // Helicopters bank at 30 percent of the path's bank angle.
            pose.mulPose(Axis.XP.rotation((float) (a.bank(time) * (a.kind == WarFx.Aircraft.HELI ? 0.3 : 1))));
            int c = a.color;
            switch (a.kind) {
                case WarFx.Aircraft.BOMBER -> {
                    if (a.era == 1) {
                        // Early bomber: fuselage, wing, tail fin, two engines
                        box(-0.120f, 0.120f, -0.015f, 0.015f, -0.016f, 0.016f, 0x6A6A5A, false);
                        box(-0.030f, 0.040f, -0.004f, 0.004f, -0.200f, 0.200f, 0x7A7A6A, false);
                        box(-0.120f, -0.090f, 0f, 0.050f, -0.003f, 0.003f, c, false);
                        // Two engines at ±0.08 across the wing.
                        for (int e = -1; e <= 1; e += 2) { // engines
                            box(0f, 0.030f, -0.012f, 0f, e * 0.080f - 0.008f, e * 0.080f + 0.008f, 0x3A3A3A, false);
                        }
                    } else if (a.era >= 3) {
                        // Flying wing with a glowing trailing edge
                        box(-0.100f, 0.120f, -0.010f, 0.010f, -0.060f, 0.060f, 0x2A2E34, false);
                        box(-0.060f, 0.020f, -0.006f, 0.006f, -0.220f, 0.220f, 0x2A2E34, false);
                        box(-0.110f, -0.100f, -0.004f, 0.004f, -0.050f, 0.050f, 0x60DFFF, true);
                    } else {
                        // Bomber: fuselage, wing, tail fin, four engines
                        box(-0.150f, 0.150f, -0.016f, 0.016f, -0.016f, 0.016f, 0x9AA0A8, false);
                        box(-0.040f, 0.050f, -0.005f, 0.005f, -0.240f, 0.240f, 0x8A9098, false);
                        box(-0.150f, -0.110f, 0f, 0.060f, -0.003f, 0.003f, c, false);
                        // Skipping 0 leaves four engines, at ±0.08 and ±0.16 across the wing.
                        for (int e = -2; e <= 2; e++) {
                            if (e == 0) {
                                continue;
                            }
                            box(-0.010f, 0.030f, -0.014f, -0.004f, e * 0.080f - 0.007f, e * 0.080f + 0.007f,
                                    0x5A6068, false);
                        }
                    }
                }
                case WarFx.Aircraft.DRONE -> {
                    // Small drone: body and wings
                    box(-0.050f, 0.050f, -0.006f, 0.006f, -0.010f, 0.010f, 0x2A2E34, false);
                    box(-0.030f, 0.020f, -0.003f, 0.003f, -0.090f, 0.090f, 0x2A2E34, false);
                }
                case WarFx.Aircraft.HELI -> {
                    // Helicopter: body and spinning rotor
                    box(-0.050f, 0.030f, 0f, 0.022f, -0.012f, 0.012f, 0x4A5A3A, false);
                    rotate((float) (time * 1.3));
                    box(-0.090f, 0.090f, 0.026f, 0.028f, -0.004f, 0.004f, 0x2A2A2A, false);
                }
                // Fighters and any other kind; era 1 draws a biplane, era 3 and above a late
                // fighter, and the rest a plain fighter.
                default -> {
                    if (a.era == 1) {
                        // Early fighter: biplane
                        box(-0.070f, 0.070f, -0.010f, 0.010f, -0.010f, 0.010f, 0x6A5A3A, false);
                        box(-0.020f, 0.030f, 0.016f, 0.020f, -0.100f, 0.100f, 0x8A7A50, false);
                        box(-0.020f, 0.030f, -0.016f, -0.012f, -0.100f, 0.100f, 0x8A7A50, false);
                        box(-0.070f, -0.050f, 0f, 0.030f, -0.003f, 0.003f, c, false);
                    } else if (a.era >= 3) {
                        // Late fighter with a glowing wing top
                        box(-0.080f, 0.090f, -0.008f, 0.008f, -0.020f, 0.020f, 0xE0E6EA, false);
                        box(-0.050f, 0.020f, -0.004f, 0.004f, -0.090f, 0.090f, 0xD0D8E0, false);
                        box(-0.050f, 0.020f, 0.004f, 0.006f, -0.090f, 0.090f, 0x60DFFF, true);
                    } else {
                        // Fighter: fuselage, wings, tail fin
                        box(-0.090f, 0.090f, -0.010f, 0.010f, -0.012f, 0.012f, 0x8A9098, false);
                        box(-0.040f, 0.030f, -0.004f, 0.004f, -0.080f, 0.080f, 0x7A8088, false);
                        box(-0.090f, -0.060f, 0.010f, 0.045f, -0.002f, 0.002f, c, false); // tail fin
                    }
                }
            }
            end();
        }

        // --- Single box at a world position ------------------------------------------
        void boxAt(double x, double y, double z, float f0, float f1, float u0, float u1, float s0,
                float s1, int color) {
            // No yaw or scale here, so the box extents are in blocks from the given point; light
            // is set from Light.at for that point.
            pose.pushPose();
            pose.translate(x, y, z);
            light = Light.at(level, x, y, z);
            box(f0, f1, u0, u1, s0, s1, color, false);
            pose.popPose();
        }

        /**
         * Six faces of the box spanning f0..f1 along x, u0..u1 along y and s0..s1 along z, each
         * with its outward normal; emissive boxes use full light instead of the sampled value.
         */
        void box(float f0, float f1, float u0, float u1, float s0, float s1, int color,
                boolean emissive) {
            PoseStack.Pose last = pose.last();
            // Color is 0xRRGGBB; any bits above 24 are dropped by the masks.
            int l = emissive ? 0xF000F0 : light;
            int r = (color >> 16) & 0xff;
            int g = (color >> 8) & 0xff;
            int b = color & 0xff;
            // top, bottom, s0 side, s1 side, f0 end, f1 end
            quad(last, l, r, g, b, 0, 1, 0, f0, u1, s0, f0, u1, s1, f1, u1, s1, f1, u1, s0);
            quad(last, l, r, g, b, 0, -1, 0, f0, u0, s1, f0, u0, s0, f1, u0, s0, f1, u0, s1);
            quad(last, l, r, g, b, 0, 0, -1, f1, u1, s0, f1, u0, s0, f0, u0, s0, f0, u1, s0);
            quad(last, l, r, g, b, 0, 0, 1, f0, u1, s1, f0, u0, s1, f1, u0, s1, f1, u1, s1);
            quad(last, l, r, g, b, -1, 0, 0, f0, u1, s0, f0, u0, s0, f0, u0, s1, f0, u1, s1);
            quad(last, l, r, g, b, 1, 0, 0, f1, u1, s1, f1, u0, s1, f1, u0, s0, f1, u1, s0);
        }

        /**
         * Writes four vertices in the given order with UV corners (0,0), (0,1), (1,1), (1,0), so
         * each face covers the whole texture.
         */
        private void quad(PoseStack.Pose last, int l, int r, int g, int b, float nx, float ny,
                float nz, float x0, float y0, float z0, float x1, float y1, float z1, float x2,
                float y2, float z2, float x3, float y3, float z3) {
            vertex(last, l, r, g, b, nx, ny, nz, x0, y0, z0, 0, 0);
            vertex(last, l, r, g, b, nx, ny, nz, x1, y1, z1, 0, 1);
            vertex(last, l, r, g, b, nx, ny, nz, x2, y2, z2, 1, 1);
            vertex(last, l, r, g, b, nx, ny, nz, x3, y3, z3, 1, 0);
        }

        private void vertex(PoseStack.Pose last, int l, int r, int g, int b, float nx, float ny,
                float nz, float x, float y, float z, float u, float v) {
            consumer.addVertex(last, x, y, z).setColor(r, g, b, 255).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(l).setNormal(last, nx, ny, nz);
        }
    }

    /** Viewer-facing translucent shapes: soft puffs, billboards, beams, ground rings. */
    private static final class Glow {

        /**
         * Captured once: the pose must not change while this Glow is in use. In onRenderLevel it
         * is created after the camera translation, so shapes are given in world coordinates.
         */
        private final PoseStack.Pose last;
        private final VertexConsumer consumer;
        private final Vector3f left;
        private final Vector3f up;
        private final Vec3 cam;

        Glow(PoseStack pose, VertexConsumer consumer, Camera camera) {
            this.last = pose.last();
            this.consumer = consumer;
            // Discs and billboards lie in the plane spanned by these two vectors, which keeps them
            // facing the camera.
            this.left = camera.getLeftVector();
            this.up = camera.getUpVector();
            // Used by beam to turn each strip toward the viewer.
            this.cam = camera.getPosition();
        }

        void billboard(Vec3 c, double size, int color, float alpha) {
            // Edge alpha 0 makes billboards fade from the given alpha at the center to nothing at
            // the rim.
            fan(c, size, color, alpha, 0);
        }

        /**
         * Soft disc facing the camera: full alpha at the center, fading to
         * nothing at the rim.
         */
        void blob(Vec3 c, double size, int color, float alpha) {
            // Faint or empty blobs write nothing.
            if (alpha <= 0.01f || size <= 0) {
                return;
            }
            float x = (float) c.x;
            float y = (float) c.y;
            float z = (float) c.z;
            // Blobs larger than 5 get 32 segments instead of 16 to keep their outline round.
            int n = size > 5 ? 32 : 16;
            // n + 1 points, so segment i can always read point i + 1; point n lands where point 0
            // is.
            float[] in = new float[3 * (n + 1)];
            float[] out = new float[3 * (n + 1)];
            for (int i = 0; i <= n; i++) {
                double a = Math.PI * 2 * i / n;
                double ca = Math.cos(a);
                double sa = Math.sin(a);
                for (int k = 0; k < 3; k++) {
                    float l = k == 0 ? left.x() : (k == 1 ? left.y() : left.z());
                    float u = k == 0 ? up.x() : (k == 1 ? up.y() : up.z());
                    float o = k == 0 ? x : (k == 1 ? y : z);
                    // The inner ring is at half the size and the outer ring at full size: a blob
                    // of size 2 has a 70-percent-alpha ring at radius 1 and a transparent rim at
                    // radius 2.
                    in[i * 3 + k] = (float) (o + (l * ca + u * sa) * size * 0.5);
                    out[i * 3 + k] = (float) (o + (l * ca + u * sa) * size);
                }
            }
            float mid = alpha * 0.7f;
            for (int i = 0; i < n; i++) {
                int p = i * 3;
                int q = (i + 1) * 3;
                for (int side = 0; side < 2; side++) {
                    int a = side == 0 ? p : q; // winding from both sides
                    int b = side == 0 ? q : p;
                    // Each segment writes a center triangle, as a quad with the center repeated,
                    // then the band from inner to outer ring; both windings are written so it
                    // shows from either side.
                    v(x, y, z, color, alpha);
                    v(x, y, z, color, alpha);
                    v(in[a], in[a + 1], in[a + 2], color, mid);
                    v(in[b], in[b + 1], in[b + 2], color, mid);
                    v(in[a], in[a + 1], in[a + 2], color, mid);
                    v(out[a], out[a + 1], out[a + 2], color, 0f);
                    v(out[b], out[b + 1], out[b + 2], color, 0f);
                    v(in[b], in[b + 1], in[b + 2], color, mid);
                }
            }
        }

        private void fan(Vec3 c, double size, int color, float alpha, float edge) {
            if (alpha <= 0.01f || size <= 0) {
                return;
            }
            float x = (float) c.x;
            float y = (float) c.y;
            float z = (float) c.z;
            // Segment count by size: 40 above 4, 22 above 1.5, otherwise 14.
            int n = size > 4 ? 40 : size > 1.5 ? 22 : 14;
            float px = 0;
            float py = 0;
            float pz = 0;
            for (int i = 0; i <= n; i++) {
                double a = Math.PI * 2 * i / n;
                double ca = Math.cos(a) * size;
                double sa = Math.sin(a) * size;
                float ex = (float) (x + left.x() * ca + up.x() * sa);
                float ey = (float) (y + left.y() * ca + up.y() * sa);
                float ez = (float) (z + left.z() * ca + up.z() * sa);
                // The first point only seeds the previous edge; each later step writes one
                // triangle in each winding.
                if (i > 0) {
                    v(x, y, z, color, alpha);
                    v(x, y, z, color, alpha);
                    v(px, py, pz, color, edge);
                    v(ex, ey, ez, color, edge);
                    // Reverse side, so it shows from both directions
                    v(x, y, z, color, alpha);
                    v(x, y, z, color, alpha);
                    v(ex, ey, ez, color, edge);
                    v(px, py, pz, color, edge);
                }
                px = ex;
                py = ey;
                pz = ez;
            }
        }

        /** Flat disc on the ground, bright in the middle and fading outward. */
        void groundGlow(Vec3 c, double radius, int color, float alpha) {
            // The disc lies flat at the center's height whatever the camera angle; its 16 segments
            // fade to 0 at the rim.
            if (alpha <= 0.01f) {
                return;
            }
            int n = 16;
            float y = (float) c.y;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n;
                double a1 = Math.PI * 2 * (i + 1) / n;
                float x0 = (float) (c.x + Math.cos(a0) * radius);
                float z0 = (float) (c.z + Math.sin(a0) * radius);
                float x1 = (float) (c.x + Math.cos(a1) * radius);
                float z1 = (float) (c.z + Math.sin(a1) * radius);
                v((float) c.x, y, (float) c.z, color, alpha);
                v((float) c.x, y, (float) c.z, color, alpha);
                v(x1, y, z1, color, 0f);
                v(x0, y, z0, color, 0f);
                v((float) c.x, y, (float) c.z, color, alpha);
                v((float) c.x, y, (float) c.z, color, alpha);
                v(x0, y, z0, color, 0f);
                v(x1, y, z1, color, 0f);
            }
        }

        /** Camera-facing strip from a to b, with a width and alpha per end. */
        void beam(Vec3 a, Vec3 b, double widthA, double widthB, int color, float alphaA, float alphaB) {
            Vec3 dir = b.subtract(a);
            Vec3 mid = a.add(b).scale(0.5);
            // The cross product of the beam direction and the line from its midpoint to the camera
            // is perpendicular to both, so the strip's width faces the viewer.
            Vec3 side = dir.cross(cam.subtract(mid));
            double len = side.length();
            // The side vector is zero when the ends coincide or the beam points straight at the
            // camera; nothing is drawn then.
            if (len < 1e-6) {
                return;
            }
            side = side.scale(1 / len);
            Vec3 sa = side.scale(widthA);
            Vec3 sb = side.scale(widthB);
            v((float) (a.x - sa.x), (float) (a.y - sa.y), (float) (a.z - sa.z), color, alphaA);
            v((float) (a.x + sa.x), (float) (a.y + sa.y), (float) (a.z + sa.z), color, alphaA);
            v((float) (b.x + sb.x), (float) (b.y + sb.y), (float) (b.z + sb.z), color, alphaB);
            v((float) (b.x - sb.x), (float) (b.y - sb.y), (float) (b.z - sb.z), color, alphaB);
            // reverse side
            v((float) (b.x - sb.x), (float) (b.y - sb.y), (float) (b.z - sb.z), color, alphaB);
            v((float) (b.x + sb.x), (float) (b.y + sb.y), (float) (b.z + sb.z), color, alphaB);
            v((float) (a.x + sa.x), (float) (a.y + sa.y), (float) (a.z + sa.z), color, alphaA);
            v((float) (a.x - sa.x), (float) (a.y - sa.y), (float) (a.z - sa.z), color, alphaA);
        }

        /** Flat ring on the ground, fading toward its outer edge. */
        void ring(Vec3 c, double radius, double width, int color, float alpha) {
            // The band runs from radius to radius + width, at full alpha on the inside and 20
            // percent on the outside.
            if (alpha <= 0.01f || radius <= 0) {
                return;
            }
            int n = 32;
            float y = (float) c.y;
            for (int i = 0; i < n; i++) {
                double a0 = Math.PI * 2 * i / n;
                double a1 = Math.PI * 2 * (i + 1) / n;
                float ix0 = (float) (c.x + Math.cos(a0) * radius);
                float iz0 = (float) (c.z + Math.sin(a0) * radius);
                float ix1 = (float) (c.x + Math.cos(a1) * radius);
                float iz1 = (float) (c.z + Math.sin(a1) * radius);
                float ox0 = (float) (c.x + Math.cos(a0) * (radius + width));
                float oz0 = (float) (c.z + Math.sin(a0) * (radius + width));
                float ox1 = (float) (c.x + Math.cos(a1) * (radius + width));
                float oz1 = (float) (c.z + Math.sin(a1) * (radius + width));
                v(ix0, y, iz0, color, alpha);
                v(ox0, y, oz0, color, alpha * 0.2f);
                v(ox1, y, oz1, color, alpha * 0.2f);
                v(ix1, y, iz1, color, alpha);
                v(ix1, y, iz1, color, alpha); // reverse side
                v(ox1, y, oz1, color, alpha * 0.2f);
                v(ox0, y, oz0, color, alpha * 0.2f);
                v(ix0, y, iz0, color, alpha);
            }
        }

        /**
         * Alpha is capped at 1 and the color is unpacked from 0xRRGGBB into 0..1 floats; no light,
         * normal or UV is written.
         */
        private void v(float x, float y, float z, int color, float alpha) {
            consumer.addVertex(last, x, y, z).setColor(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f,
                    (color & 0xff) / 255f, Math.min(1f, alpha));
        }
    }

    /**
     * Adds a shake to the camera while WarDirector.shake is at least 0.02; below that the angles
     * are left untouched.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        var shake = WarDirector.shake;
        if (shake < 0.02) {
            return;
        }
        // Game time plus the partial tick keeps the shake smooth between ticks; without a level it
        // falls back to the partial tick alone.
        double t = event.getPartialTick() + (Minecraft.getInstance().level == null
                ? 0 : Minecraft.getInstance().level.getGameTime());
        // Different frequencies on pitch, yaw and roll keep the motion from settling into one
        // plain rhythm. Example: shake 1 moves pitch up to 0.6, yaw up to 0.5 and roll up to 0.4.
        event.setPitch((float) (event.getPitch() + Math.sin(t * 2.7) * shake * 0.6));
        event.setYaw((float) (event.getYaw() + Math.cos(t * 3.1) * shake * 0.5));
        event.setRoll((float) (event.getRoll() + Math.sin(t * 3.7) * shake * 0.4));
    }

    /**
     * Scales each channel by f and truncates: 0x804020 with f 0.5 gives 0x402010.
     */
    private static int darken(int color, float f) {
        int r = (int) (((color >> 16) & 0xff) * f);
        int g = (int) (((color >> 8) & 0xff) * f);
        int b = (int) ((color & 0xff) * f);
        return r << 16 | g << 8 | b;
    }

    /** Clears the war director's state. */
    public static void clear() {
        // Delegates entirely to WarDirector; this class keeps nothing of its own to clear.
        WarDirector.clear();
    }
}
