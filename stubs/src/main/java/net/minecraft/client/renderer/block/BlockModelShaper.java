package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's {@code BlockModelShaper}: the baked model of each block state, by the
 * state's model location. Models are baked plain: every block is a full cube textured with its
 * {@code block/<name>} sprite, all states of a block sharing one model.
 */
public class BlockModelShaper {
    private final Map<ModelResourceLocation, BakedModel> models;

    public BlockModelShaper(Map<ModelResourceLocation, BakedModel> models) {
        this.models = models;
    }

    /** Bakes the plain model of every state of every registered block. */
    public static Map<ModelResourceLocation, BakedModel> bakePlain(TextureAtlas atlas) {
        Map<ModelResourceLocation, BakedModel> out = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath());
            BakedModel model = new Cube(atlas.getSprite(texture));
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                out.put(stateToModelLocation(state), model);
            }
        }
        return out;
    }

    public @Nullable BakedModel getBlockModel(BlockState state) {
        return models.get(stateToModelLocation(state));
    }

    /** The block's id with the state's properties as the variant, e.g. {@code meldenix:route#bridge=false,east=none}. */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        StringBuilder variant = new StringBuilder();
        for (Property<?> p : state.getBlock().getStateDefinition().getProperties()) {
            if (!variant.isEmpty()) variant.append(',');
            variant.append(p.getName()).append('=').append(valueName(state, p));
        }
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant.toString());
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** A plain full cube: one untinted quad per face, each culled by its side. */
    private static final class Cube implements BakedModel {
        private final TextureAtlasSprite sprite;
        private final Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);

        Cube(TextureAtlasSprite sprite) {
            this.sprite = sprite;
            for (Direction d : Direction.values()) {
                int[] data = new int[32];
                for (int i = 0; i < 4; i++) {
                    // Corners of the face: walk the two axes across it from the face's side of the cube.
                    int a = i == 1 || i == 2 ? 1 : 0, b = i >= 2 ? 1 : 0;
                    float[] p = switch (d.getAxis()) {
                        case X -> new float[]{d.getStepX() > 0 ? 1 : 0, a, b};
                        case Y -> new float[]{a, d.getStepY() > 0 ? 1 : 0, b};
                        case Z -> new float[]{a, b, d.getStepZ() > 0 ? 1 : 0};
                    };
                    data[i * 8] = Float.floatToRawIntBits(p[0]);
                    data[i * 8 + 1] = Float.floatToRawIntBits(p[1]);
                    data[i * 8 + 2] = Float.floatToRawIntBits(p[2]);
                    data[i * 8 + 3] = -1;
                    data[i * 8 + 4] = Float.floatToRawIntBits(sprite.getU(a));
                    data[i * 8 + 5] = Float.floatToRawIntBits(sprite.getV(b));
                }
                faces.put(d, List.of(new BakedQuad(data, -1, d, sprite, true)));
            }
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
            return side == null ? List.of() : faces.get(side);
        }

        @Override public boolean useAmbientOcclusion() { return true; }
        @Override public boolean isGui3d() { return true; }
        @Override public boolean usesBlockLight() { return true; }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public TextureAtlasSprite getParticleIcon() { return sprite; }
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    }
}
