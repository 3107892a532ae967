/*
 * Minecraft's GameRenderer takes the view distance from the options, colours fog from biome and
 * sky, and leaves blocks to cached chunk meshes; this stub fixes the distance at 192 blocks,
 * starts fog from one sky blue scaled by daylight, and rebuilds only block-entity blocks each
 * frame.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Stand-in for Minecraft's {@code GameRenderer}: the camera, and the drawing of a frame. No pixels
 * are made. A frame sets the camera at the player (posting the camera-angle and fog events), draws
 * the models of the block-entity blocks in view through their baked models with their model data
 * and tints, posts the world's render stages with a pose, the camera and the buffers, then draws
 * the HUD layers and the open screen with a recording {@link GuiGraphics}. What was drawn is kept as
 * the last {@link Frame}.
 */
public class GameRenderer {
    /** How far the world is drawn, in blocks (12 chunks). */
    public static final int RENDER_DISTANCE = 192;

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final RandomSource random = RandomSource.create();
    private @Nullable Frame lastFrame;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public @Nullable Frame lastFrame() {
        return lastFrame;
    }

    /**
     * What a frame drew: the world's vertices per render type, the block models (blocks, quads,
     * tinted quads), the effects shown since the last frame, the fog, and the GUI as recorded.
     */
    public record Frame(int clientTick, long gameTime, long dayTime, @Nullable Vec3 camera, float yaw, float pitch,
                        float[] fog, float fogFar, Map<RenderType, Integer> vertices, int modelBlocks, int modelQuads,
                        int tintedQuads, int particles, int fireworks, int sounds, int guiWidth, int guiHeight,
                        List<GuiGraphics.Op> gui, String screen) {
        /** The frame as text: one line per fact, then one per string drawn. */
        public String summary() {
            StringBuilder out = new StringBuilder();
            if (camera == null) {
                out.append("no world\n");
            } else {
                out.append(String.format("tick %d, day time %d, camera %.1f %.1f %.1f, yaw %.1f, pitch %.1f%n",
                        gameTime, dayTime, camera.x, camera.y, camera.z, yaw, pitch));
                out.append(String.format("fog %.2f %.2f %.2f to %.0f blocks%n", fog[0], fog[1], fog[2], fogFar));
                out.append(String.format("block models: %d blocks, %d quads, %d tinted%n", modelBlocks, modelQuads, tintedQuads));
                out.append(String.format("effects: %d particles, %d fireworks, %d sounds%n", particles, fireworks, sounds));
                vertices.forEach((type, n) -> out.append("vertices ").append(type).append(": ").append(n).append('\n'));
            }
            long fills = gui.stream().filter(o -> o instanceof GuiGraphics.Fill).count();
            long blits = gui.stream().filter(o -> o instanceof GuiGraphics.Blit).count();
            out.append(String.format("gui %dx%d: %d fills, %d blits, screen %s%n", guiWidth, guiHeight, fills, blits, screen));
            for (GuiGraphics.Op op : gui) {
                if (op instanceof GuiGraphics.Text t) {
                    out.append(String.format("text %.0f,%.0f #%08X: %s%n", t.x(), t.y(), t.color(), t.text()));
                }
            }
            return out.toString();
        }
    }

    /** Daylight, 0 at midnight to 1 at noon, from the day time as the game's sky does. */
    private static float daylight(long dayTime) {
        double d = ((dayTime / 24000.0 - 0.25) % 1 + 1) % 1;
        double angle = (d * 2 + (0.5 - Math.cos(d * Math.PI) / 2)) / 3;
        return (float) Math.max(0, Math.min(1, Math.cos(angle * Math.PI * 2) * 2 + 0.5));
    }

    /** Draws one frame. */
    public Frame render(DeltaTracker delta) {
        Minecraft mc = minecraft;
        mc.renderBuffers().newFrame();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        ClientLevel level = mc.level;
        float partial = delta.getGameTimeDeltaPartialTick(true);
        float[] fog = {0, 0, 0};
        float fogFar = 0;
        int[] models = new int[3];
        GuiGraphics g = new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        if (level != null && mc.player != null) {
            mainCamera.setup(mc.player);
            var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(mainCamera, partial,
                    mainCamera.getYRot(), mainCamera.getXRot(), 0));
            mainCamera.setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
            float day = daylight(level.getDayTime());
            var color = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(mainCamera, partial,
                    0.62f * day + 0.02f, 0.75f * day + 0.02f, 0.96f * day + 0.04f));
            fog = new float[]{color.getRed(), color.getGreen(), color.getBlue()};
            var distances = NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(mainCamera, partial,
                    RENDER_DISTANCE - 19.2f, RENDER_DISTANCE));
            fogFar = distances.isCanceled() ? distances.getFarPlaneDistance() : RENDER_DISTANCE;

            drawBlockModels(level, buffers, models, Math.min(fogFar, RENDER_DISTANCE));
            PoseStack pose = new PoseStack();
            pose.mulPose(new Quaternionf(mainCamera.rotation()).conjugate());
            // All stages are posted back to back, in enum order, after the block models, with a
            // pose holding only the inverse camera rotation; Minecraft posts each stage at its own
            // point of level rendering, with its matrices and frustum.
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, delta, mainCamera));
                buffers.endBatch();
            }
            for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : mc.getGuiLayers()) layer.getValue().render(g, delta);
        }
        // The mouse is passed as -1,-1, off the GUI, so no widget shows as hovered.
        if (mc.screen != null) mc.screen.render(g, -1, -1, partial);
        buffers.endBatch();
        boolean world = level != null && mc.player != null;
        Frame frame = new Frame(mc.clientTicks(), world ? level.getGameTime() : 0, world ? level.getDayTime() : 0,
                world ? mainCamera.getPosition() : null, mainCamera.getYRot(), mainCamera.getXRot(), fog, fogFar,
                buffers.drawn(), models[0], models[1], models[2], world ? level.particles : 0,
                world ? level.fireworks : 0, world ? level.sounds : 0, g.guiWidth(), g.guiHeight(), g.ops(),
                mc.screen == null ? "none" : mc.screen.getClass().getSimpleName());
        // Effect counts restart each frame, so a frame reports only what arrived since the
        // previous one.
        if (world) level.particles = level.fireworks = level.sounds = 0;
        lastFrame = frame;
        return frame;
    }

    /** The block-entity blocks within {@code range}: each model's quads for its model data, tinted by the block colours. */
    private void drawBlockModels(ClientLevel level, MultiBufferSource.BufferSource buffers, int[] count, float range) {
        Vec3 cam = mainCamera.getPosition();
        RenderType type = RenderType.solid();
        VertexConsumer out = buffers.getBuffer(type);
        PoseStack.Pose pose = new PoseStack().last();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos pos = be.getBlockPos();
            if (pos.distToCenterSqr(cam) > range * range) continue;
            BlockState state = level.getBlockState(pos);
            BakedModel model = minecraft.getBlockModelShaper().getBlockModel(state);
            if (model == null) continue;
            ModelData data = be.getModelData();
            int light = LevelRenderer.getLightColor(level, pos.above());
            count[0]++;
            for (int side = -1; side < 6; side++) {
                for (BakedQuad quad : model.getQuads(state, side < 0 ? null : Direction.values()[side], random, data, type)) {
                    count[1]++;
                    int tint = -1;
                    if (quad.isTinted()) {
                        count[2]++;
                        tint = minecraft.getBlockColors().getColor(state, level, pos, quad.getTintIndex());
                    }
                    int[] v = quad.getVertices();
                    for (int i = 0; i < v.length; i += 8) {
                        // Vertices take the tint and the light as given, with no ambient occlusion
                        // or face shading such as Minecraft's block renderer applies.
                        out.addVertex(pose, Float.intBitsToFloat(v[i]) + pos.getX(), Float.intBitsToFloat(v[i + 1]) + pos.getY(),
                                        Float.intBitsToFloat(v[i + 2]) + pos.getZ())
                                .setColor(tint >> 16 & 0xFF, tint >> 8 & 0xFF, tint & 0xFF, 0xFF)
                                .setUv(Float.intBitsToFloat(v[i + 4]), Float.intBitsToFloat(v[i + 5]))
                                .setLight(v[i + 6] != 0 ? v[i + 6] : light)
                                .setNormal(pose, quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                                        quad.getDirection().getStepZ());
                    }
                }
            }
        }
        buffers.endBatch(type);
    }
}
