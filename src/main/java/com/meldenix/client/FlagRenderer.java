/*
 * Draws waving flags for every flag post the client knows of, once per frame after entities are
 * rendered. onRenderLevel filters posts by distance and loaded state, asks capitalMount or
 * gateMount for a Mount giving the hang point, drift direction and size, optionally draws a square
 * pole, then emits a segmented quad strip through draw or, for ruined posts, tattered. Motion
 * depends only on game time plus partial tick, offset per post by its packed position. All
 * geometry is given in world coordinates under a pose shifted by the camera position.
 */
package com.meldenix.client;

import com.meldenix.block.BorderGateBlock;
import com.meldenix.block.CityBlockEntity;
import com.meldenix.city.CityKind;
import com.meldenix.city.CityLayouts;
import com.meldenix.city.EraStyle;
import com.meldenix.network.InfraPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 国旗随风飘扬：旗面为分段的四边形条带，沿飘向逐段弯折、叠加两个频率的波动，
 * 关口另画一根方截面细杆。摆动只用游戏时间驱动，纯客户端。
 */
@EventBusSubscriber(modid = "meldenix", value = Dist.CLIENT)
public final class FlagRenderer {

    /**
     * Render distance in blocks, compared as a square against the squared distance from the camera
     * to the block centre.
     */
    private static final double RANGE = 96;
    /**
     * Number of strip segments across a full flag; tattered flags draw only the first 3 to 6 of
     * these slots, so each segment is still one eighth of the width.
     */
    private static final int SEGMENTS = 8;

    private FlagRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires at several stages per frame; drawing only at this one keeps each flag
        // from being emitted more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no flags known, the pose and buffers are never touched.
        if (level == null || ClientInfra.flags().isEmpty()) return;

        Vec3 cam = event.getCamera().getPosition();
        // Whole ticks plus the fractional tick, so the waving stays smooth between ticks.
        double time = level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // Undoing the camera position lets every vertex below be written in absolute world
        // coordinates.
        pose.translate(-cam.x, -cam.y, -cam.z);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        for (InfraPayload.FlagPost post : ClientInfra.flags()) {
            BlockPos pos = BlockPos.of(post.pos());
            // The loaded check comes before the mount lookups read block state or block entity at
            // this position.
            if (pos.distToCenterSqr(cam) > RANGE * RANGE || !level.isLoaded(pos)) continue;
            // A null mount means the block here no longer carries a flag, so the post is skipped.
            Mount mount = post.gate() ? gateMount(level, pos) : capitalMount(level, pos);
            if (mount == null) continue;

            if (mount.pole()) poles(pose, buffers, level, mount);
            // Texture is chosen per flag; no-cull makes both faces of the single strip visible.
            RenderType type = RenderType.entityCutoutNoCull(FlagTextures.get(post.flag()));
            if (post.ruin() > 0) {
                // 衰败的旗帜：上缘在杆顶，下缘随破损级别不一高度撕开
                tattered(pose, buffers.getBuffer(type), level, mount,
                        time + ((post.pos() & 63) * 7L), post.ruin());
            } else {
                // Phase offset is the low 6 bits of the packed position times 7 ticks, 0 to 441;
                // low bits of 5 put this flag 35 ticks ahead.
                draw(pose, buffers.getBuffer(type), level, mount, time + ((post.pos() & 63) * 7L));
            }
            // Flushed per post because each flag may use a different texture and so a different
            // render type.
            buffers.endBatch(type);
        }
        pose.popPose();
    }

    /**
     * 一面旗的挂载：挂点 (x,y,z)、水平飘向 (dx,dz)、旗宽高 w/h。
     * poleBottom 仅在 pole 时有意义：方杆从此 y 架到挂点上方。
     */
    private record Mount(double x, double y, double z, double dx, double dz,
                         double w, double h, boolean pole, double poleBottom) {}

    /** 首都：旗挂在旗杆顶，飘向指向旗箱所在一侧。 */
    private static Mount capitalMount(ClientLevel level, BlockPos pos) {
        // Only capital city block entities get a flag here; every other case returns null.
        if (!(level.getBlockEntity(pos) instanceof CityBlockEntity city)
                || city.kind() != CityKind.CAPITAL) return null;

        // 旗杆取破损后的布局；旗箱先取完整布局中的位置
        CityLayouts.Box pole = null;
        CityLayouts.Box flag = null;
        List<CityLayouts.Box> boxes = city.ruin() > 0
                ? EraStyle.ruinBoxes(CityKind.CAPITAL, city.layout(), city.era(), city.ruin())
                : EraStyle.boxes(CityKind.CAPITAL, city.layout(), city.era());
        // In both loops the last matching box wins, so a FLAG box in the ruined layout replaces
        // the intact one.
        for (CityLayouts.Box b : EraStyle.boxes(CityKind.CAPITAL, city.layout(), city.era())) {
            if (b.type() == CityLayouts.BoxType.FLAG) flag = b; // 破损布局里若仍有旗箱则下面会覆盖
        }
        for (CityLayouts.Box b : boxes) {
            if (b.type() == CityLayouts.BoxType.POLE) pole = b;
            if (b.type() == CityLayouts.BoxType.FLAG) flag = b;
        }
        if (pole == null || flag == null) return null; // 缺杆或缺旗箱时不挂旗
        // Centre of the pole box in model pixels; everything is divided by 16 later to reach block
        // units.
        double px = pole.x() + pole.w() / 2.0, pz = pole.z() + pole.d() / 2.0;
        double fx = flag.x() + flag.w() / 2.0 - px, fz = flag.z() + flag.d() / 2.0 - pz;
        // Drift goes along the dominant axis toward the flag box, ties going to x; fx = 3, fz = -5
        // gives dx = 0, dz = -1.
        double dx = Math.abs(fx) >= Math.abs(fz) ? Math.signum(fx) : 0;
        double dz = dx != 0 ? 0 : Math.signum(fz);
        double top = pole.y() + pole.h();
        // Hang point sits on the pole face that points along the drift, 0.1 px below the pole top;
        // capitals draw no extra pole since the layout has one.
        return new Mount(pos.getX() + (px + dx * pole.w() / 2.0) / 16.0,
                pos.getY() + (top - 0.1) / 16.0,
                pos.getZ() + (pz + dz * pole.d() / 2.0) / 16.0,
                dx, dz, 0.28125, 0.1875, false, 0);
    }

    /**
     * 关口：旗挂在关口一侧的方杆上，方杆从方块底面架起。带 RAIL 的关口不挂旗。
     */
    private static Mount gateMount(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Gates with RAIL set get no flag.
        if (!(state.getBlock() instanceof BorderGateBlock) || state.getValue(BorderGateBlock.RAIL)) return null;

        boolean zAxis = state.getValue(BorderGateBlock.AXIS) == Direction.Axis.Z;
        // 沿 Z 轴的关口：挂点与飘向旋转 90°
        double mx = 12, mz = 3, dx = 1, dz = 0;
        if (zAxis) {
            mx = 3;
            // Z-axis gate: hang point at 3 px by 4 px, drifting toward -z.
            mz = 16 - 12;
            dx = 0;
            dz = -1;
        }
        // Hang height is 6.5 px above the block base, and the pole starts at the block floor.
        return new Mount(pos.getX() + mx / 16.0, pos.getY() + 0.40625,
                pos.getZ() + mz / 16.0, dx, dz, 0.21875, 0.14375, true, pos.getY());
    }

    /** 方截面细杆：从 poleBottom 架到挂点稍上方。 */
    private static void poles(PoseStack pose, MultiBufferSource.BufferSource buffers,
                              ClientLevel level, Mount m) {
        // A solid white texture tinted grey (0xC8) gives a plain light pole.
        RenderType type = RenderType.entitySolid(TrafficRenderer.WHITE);
        VertexConsumer c = buffers.getBuffer(type);
        int light = Light.at(level, m.x, m.y, m.z);
        PoseStack.Pose last = pose.last();

        float r = 0.025f; // 方杆半宽
        float x0 = (float) m.x - r, x1 = (float) m.x + r, z0 = (float) m.z - r, z1 = (float) m.z + r;
        // The pole top rises 0.01875 blocks above the hang point, so the flag hangs just below it.
        float y0 = (float) m.poleBottom, y1 = (float) m.y + 0.01875f;
        // 四个侧面：两端的 x/z 坐标与水平法线
        float[][] sides = {{x0, z0, x1, z0, 0, -1}, {x1, z1, x0, z1, 0, 1},
                {x0, z1, x0, z0, -1, 0}, {x1, z0, x1, z1, 1, 0}};
        // Each side is one quad: u runs 0 to 1 along the side, v from bottom to top, with a
        // horizontal normal.
        for (float[] s : sides) {
            vertex(c, last, s[0], y0, s[1], 0, 0, light, 0xC8, s[4], s[5]);
            vertex(c, last, s[2], y0, s[3], 1, 0, light, 0xC8, s[4], s[5]);
            vertex(c, last, s[2], y1, s[3], 1, 1, light, 0xC8, s[4], s[5]);
            vertex(c, last, s[0], y1, s[1], 0, 1, light, 0xC8, s[4], s[5]);
        }
        // Flushed on its own since it uses a different render type from the flag drawn next.
        buffers.endBatch(type);
    }

    private static void draw(PoseStack pose, VertexConsumer c, ClientLevel level, Mount m, double time) {
        // 采样挂点处的光照：屋檐下/夜间跟着环境暗下来
        int light = Light.at(level, m.x, m.y, m.z);
        PoseStack.Pose last = pose.last();

        // Normal perpendicular to the drift; drift (1, 0) gives (0, 1).
        double nx = -m.dz, nz = m.dx; // 水平法线
        for (int i = 0; i < SEGMENTS; i++) {
            double t0 = i / (double) SEGMENTS, t1 = (i + 1) / (double) SEGMENTS;
            // Sideways displacement scales with flag width; at t = 0 the wave is zero, so the pole
            // edge stays put.
            double w0 = wave(time, t0) * m.w, w1 = wave(time, t1) * m.w;
            // 飘向逐点弯折（外端幅度最大）
            float ax = (float) (m.x + m.dx * t0 * m.w + nx * w0),
                    az = (float) (m.z + m.dz * t0 * m.w + nz * w0);
            float bx = (float) (m.x + m.dx * t1 * m.w + nx * w1),
                    bz = (float) (m.z + m.dz * t1 * m.w + nz * w1);
            // Top edge sags with t squared, reaching 0.012 blocks at the free end.
            float topA = (float) (m.y - t0 * t0 * 0.012), topB = (float) (m.y - t1 * t1 * 0.012);
            float botA = (float) (topA - m.h), botB = (float) (topB - m.h);
            // Quad order is top, bottom, bottom, top; u follows t and v runs 0 at the top to 1 at
            // the bottom.
            vertex(c, last, ax, topA, az, (float) t0, 0, light, 0xFF, (float) nx, (float) nz);
            vertex(c, last, ax, botA, az, (float) t0, 1, light, 0xFF, (float) nx, (float) nz);
            vertex(c, last, bx, botB, bz, (float) t1, 1, light, 0xFF, (float) nx, (float) nz);
            vertex(c, last, bx, topB, bz, (float) t1, 0, light, 0xFF, (float) nx, (float) nz);
        }
    }

    /** 波形：两个频率叠加，幅度随离杆距离 t 增大。 */
    private static double wave(double time, double t) {
        // Two travelling sines at different speeds give uneven motion; both scale with t, so
        // amplitude is at most 0.12 of t.
        return Math.sin(time * 0.18 - t * 5.5) * 0.09 * t + Math.sin(time * 0.07 - t * 2.1) * 0.03 * t;
    }

    /**
     * 衰败的旗帜：上缘吊在杆顶、只轻微摆动；下缘按级别撕开——
     * 级别越高段数越少、颜色越灰。
     */
    private static void tattered(PoseStack pose, VertexConsumer c, ClientLevel level, Mount m,
                                 double time, int stage) {
        int light = Light.at(level, m.x, m.y, m.z);
        PoseStack.Pose last = pose.last();
        double nx = -m.dz, nz = m.dx;
        // Stage 1 gives 6 segments, stage 2 gives 5, any other stage 3.
        int segments = stage == 1 ? 6 : stage == 2 ? 5 : 3; // 三级：只剩靠杆的几段
        int gray = stage == 1 ? 0xAA : stage == 2 ? 0x8C : 0x73; // 越烂越褪色
        // A ruined flag is drawn at 85% width and 90% height.
        double width = m.w * 0.85;
        double height = m.h * 0.9;
        // 每段的下缘截断点：按 stage 与段号确定
        for (int i = 0; i < segments; i++) {
            double t0 = i / (double) SEGMENTS, t1 = (i + 1) / (double) SEGMENTS;
            double sway = 0.02; // 衰败旗帜摆幅很小
            // One slow sine with amplitude at most 0.02 times t times width.
            double w0 = Math.sin(time * 0.05 - t0 * 3.0) * sway * t0 * width;
            double w1 = Math.sin(time * 0.05 - t1 * 3.0) * sway * t1 * width;
            float ax = (float) (m.x + m.dx * t0 * width + nx * w0),
                    az = (float) (m.z + m.dz * t0 * width + nz * w0);
            float bx = (float) (m.x + m.dx * t1 * width + nx * w1),
                    bz = (float) (m.z + m.dz * t1 * width + nz * w1);
            // Sag is 0.06 times t squared, five times the intact flag's.
            float topA = (float) (m.y - t0 * t0 * 0.06), topB = (float) (m.y - t1 * t1 * 0.06);
            // 下缘撕裂深度
            double tearA = ((i * 37 + stage * 11) % 5) / 10.0; // 0~0.4
            double tearB = (((i + 1) * 37 + stage * 11) % 5) / 10.0;
            // A tear of 0.4 lifts the bottom edge by 24% of the height.
            float botA = (float) (topA - height * (1.0 - tearA * 0.6));
            float botB = (float) (topB - height * (1.0 - tearB * 0.6));
            // V 跟随撕裂：底缘只采样旗面对应高度，贴图不被拉伸
            float vA = (float) (1.0 - tearA * 0.6), vB = (float) (1.0 - tearB * 0.6);
            vertex(c, last, ax, topA, az, (float) t0, 0, light, gray, (float) nx, (float) nz);
            vertex(c, last, ax, botA, az, (float) t0, vA, light, gray, (float) nx, (float) nz);
            vertex(c, last, bx, botB, bz, (float) t1, vB, light, gray, (float) nx, (float) nz);
            vertex(c, last, bx, topB, bz, (float) t1, 0, light, gray, (float) nx, (float) nz);
        }
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose last, float x, float y, float z,
                               float u, float v, int light, int gray, float nx, float nz) {
        // Gray is written to all three colour channels with full alpha, so 0xFF keeps texture
        // colours and lower values darken them; the normal gets a fixed upward component of 0.3.
        c.addVertex(last, x, y, z).setColor(gray, gray, gray, 0xFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, nx, 0.3f, nz);
    }
}
