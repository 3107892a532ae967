/*
 * Builds the city block's geometry in code. getQuads reads a CityLook from the model data and
 * bakes it once into a cached Built, which holds a general list and one list per direction for
 * neighbour culling. build lays a ground pad, then road strips and street lamps when roads are
 * present, then one box per EraStyle layout entry. Each box's tint index is chosen by its type,
 * and qualifying buildings also get emissive window panels. box, top, lamp and the window helpers
 * all end in face, which packs four vertices into BakedQuad vertex data. The atlas sprite is
 * resolved lazily on the first bake and reused, while the particle icon and transforms come from
 * the wrapped original model.
 */
package com.meldenix.client.model;

import com.meldenix.MeldeNix;
import com.meldenix.block.CityBlockEntity;
import com.meldenix.city.CityKind;
import com.meldenix.city.CityLayouts;
import com.meldenix.city.CityLook;
import com.meldenix.city.EraStyle;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * The city block's model, generated in code. Each distinct {@link CityLook} bakes to a list of
 * quads cached for the model's lifetime. Faces flush against the block's cube boundary are
 * emitted into a per-direction list so neighbouring culling hides them; everything else is
 * emitted as a general quad.
 */
public class CityBakedModel implements IDynamicBakedModel {
    private static final ResourceLocation TEXTURE = MeldeNix.id("block/city_base");
    /**
     * Written as the packed light value of every vertex of an emissive face; non-emissive vertices
     * store 0 and take world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * The wrapped model; only its particle icon and transforms are used.
     */
    private final BakedModel original;
    /**
     * Keyed by CityLook, so its equality decides which blocks share baked quads; computeIfAbsent
     * on a ConcurrentHashMap bakes each distinct look at most once even under concurrent chunk
     * builds, and no entry is ever removed here.
     */
    private final Map<CityLook, Built> cache = new ConcurrentHashMap<>();
    /**
     * Resolved on first use by sprite(); volatile so other threads see the stored value, and a
     * race only repeats the lookup.
     */
    private volatile TextureAtlasSprite sprite;

    /**
     * general answers side == null; culled holds a list for each of the six directions, filled by
     * build.
     */
    private record Built(List<BakedQuad> general, Map<Direction, List<BakedQuad>> culled) {}

    public CityBakedModel(BakedModel original) {
        this.original = original;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData data, @Nullable RenderType renderType) {
        CityLook look = data.get(CityBlockEntity.LOOK);
        // Blocks whose data carries no look render as CityLook.DEFAULT.
        if (look == null) {
            look = CityLook.DEFAULT;
        }
        Built built = cache.computeIfAbsent(look, this::build);
        return side == null ? built.general() : built.culled().get(side);
    }

    private TextureAtlasSprite sprite() {
        // Reads the volatile field once into a local so the null check and the return see the same
        // value.
        TextureAtlasSprite s = sprite;
        if (s == null) {
            // Needs the block atlas to be loaded, which holds once getQuads is being called for
            // rendering.
            s = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(TEXTURE);
            sprite = s;
        }
        return s;
    }

    /** Bakes the quads for one look. */
    private Built build(CityLook look) {
        TextureAtlasSprite sp = sprite();
        List<BakedQuad> general = new ArrayList<>();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        // Every direction gets a list, even if it stays empty, so getQuads can return
        // culled.get(side) directly.
        for (Direction d : Direction.values()) {
            culled.put(d, new ArrayList<>());
        }
        // The ground pad is always drawn; its boundary faces go to the cull lists.
        box(sp, 0, 0, 0, 16, 1, 16, 0, 0, true, general, culled);

        // Ruins get no street lamps and no windows.
        boolean ruin = look.ruin() > 0;
        // Facilities and memorials have no roads.
        int mask = (look.kind().isFacility() || look.kind() == CityKind.MEMORIAL) ? 0 : look.roadMask();
        // Lamps need a town, city or capital, a non-zero era and no ruin; they are still only
        // drawn inside the mask check, so a lamp-eligible block without roads gets none.
        boolean lamps = (look.kind() == CityKind.TOWN || look.kind() == CityKind.CITY || look.kind() == CityKind.CAPITAL)
                && look.era() != 0 && !ruin;
        if (mask != 0) {
            float y = 1.01f; // a hair above the pad to avoid z-fighting
            // The 2×2 centre square is drawn whenever any road bit is set; each arm then runs 2
            // pixels wide from that square to the matching block edge, all with tint 1, the same
            // as ROADWAY boxes.
            top(sp, general, 7, 7, 9, 9, y, 1);
            if ((mask & CityLook.roadBit(Direction.NORTH)) != 0) top(sp, general, 7, 0, 9, 7, y, 1);
            if ((mask & CityLook.roadBit(Direction.SOUTH)) != 0) top(sp, general, 7, 9, 9, 16, y, 1);
            if ((mask & CityLook.roadBit(Direction.WEST)) != 0) top(sp, general, 0, 7, 7, 9, y, 1);
            if ((mask & CityLook.roadBit(Direction.EAST)) != 0) top(sp, general, 9, 7, 16, 9, y, 1);
            if (lamps) streetLamps(sp, general, mask);
        }

        // Ruins use the ruin layout; intact cities use the damage-dependent one.
        List<CityLayouts.Box> boxes = ruin ? EraStyle.ruinBoxes(look.kind(), look.layout(), look.era(), look.ruin())
                : EraStyle.boxes(look.kind(), look.layout(), look.era(), look.damage());
        for (CityLayouts.Box b : boxes) {
            if (b.type() == CityLayouts.BoxType.FLAG && look.kind() == CityKind.CAPITAL) {
                continue; // capitals skip the baked flag
            }
            // Side and top tint indices per box type.
            int side;
            int top;
            switch (b.type()) {
                case BUILDING -> {
                    // Buildings cycle through six side tints (2–7) and six top tints (8–13) by
                    // index, e.g. index 9 gives side 5 and top 11; DETAIL boxes reuse the top
                    // range for every face.
                    side = 2 + b.index() % 6;
                    top = 8 + b.index() % 6;
                }
                case DETAIL -> side = top = 8 + b.index() % 6;
                case PARK -> side = top = 14;
                case FARM -> side = top = 15;
                case PLAZA -> side = top = 16;
                case FLAG -> side = top = 17;
                case ROADWAY -> side = top = 1;
                case RAIL -> side = top = 24;
                case RUNWAY -> side = top = 25;
                case MARK -> side = top = 26;
                case PIER -> side = top = 27;
                case CRANE -> side = top = 28;
                case CHIMNEY -> side = top = 29;
                case TANK -> side = top = 30;
                // For example, index 5 gives 31 + 2 = 33.
                case CROP -> side = top = 31 + b.index() % 3; // one of three crop tints
                case LOG -> side = top = 34;
                case ORE -> side = top = 35;
                case GRAVEL -> side = top = 36;
                case LEAVES -> side = top = 14; // same tint as parks
                case GLOW -> {
                    // Glow is only its emissive top face.
                    face(general, sp, Direction.UP, b.x(), b.y(), b.z(), b.x() + b.w(), b.y() + b.h(), b.z() + b.d(),
                            37, true);
                    continue;
                }
                case SPIRE -> side = top = 38;
                case FLAME -> { // a fire emits on every face
                    for (Direction dir : Direction.values()) {
                        face(general, sp, dir, b.x(), b.y(), b.z(), b.x() + b.w(), b.y() + b.h(), b.z() + b.d(),
                                39, true);
                    }
                    continue;
                }
                // Any box type without its own case gets tint 18.
                default -> side = top = 18;
            }
            // Layout boxes pass culled as null and bottom as false, so all their faces go to the
            // general list and none has a DOWN face.
            box(sp, b.x(), b.y(), b.z(), b.x() + b.w(), b.y() + b.h(), b.z() + b.d(), side, top, false, general, null);
            // Intact buildings outside settlements get lit windows.
            if (b.type() == CityLayouts.BoxType.BUILDING && look.kind() != CityKind.SETTLEMENT && look.damage() < 3 && !ruin) {
                windows(sp, general, b);
            }
        }
        // general is copied into an unmodifiable list, while the cull lists stay as the ArrayLists
        // built above.
        return new Built(List.copyOf(general), culled);
    }

    /** Emissive window panels on all four walls of a building, one row every 1.5 pixels,
     *  set slightly off each wall. */
    private static void windows(TextureAtlasSprite sp, List<BakedQuad> out, CityLayouts.Box b) {
        // Boxes under 2 pixels tall get no windows.
        if (b.h() < 2) return;
        float top = b.y() + b.h();
        int row = 0;
        // Rows start 0.8 above the base, are 0.7 tall, step by 1.5 and must end at least 0.4 below
        // the top; for y = 0 and h = 4, rows sit at 0.8 and 2.3, and 3.8 is rejected because 4.5 >
        // 3.6.
        for (float y = b.y() + 0.8f; y + 0.7f <= top - 0.4f; y += 1.5f, row++) {
            // Each plane is pushed 0.02 outward from its wall so the panel sits in front of it and
            // does not z-fight; north and south walls span x, while west and east walls span z.
            wallWindows(sp, out, Direction.NORTH, b.x(), b.x() + b.w(), y, b.z() - 0.02f, b.index(), row);
            wallWindows(sp, out, Direction.SOUTH, b.x(), b.x() + b.w(), y, b.z() + b.d() + 0.02f, b.index(), row);
            wallWindows(sp, out, Direction.WEST, b.z(), b.z() + b.d(), y, b.x() - 0.02f, b.index(), row);
            wallWindows(sp, out, Direction.EAST, b.z(), b.z() + b.d(), y, b.x() + b.w() + 0.02f, b.index(), row);
        }
    }

    private static void wallWindows(TextureAtlasSprite sp, List<BakedQuad> out, Direction dir,
                                    float from, float to, float y, float plane, int boxIndex, int row) {
        float length = to - from;
        // Windows are 0.5 wide at a 1-pixel pitch; a wall shorter than 1.4 gets none.
        int count = (int) ((length - 0.4f) / 1.0f);
        if (count < 1) return;
        // Centres the run: for length 4, count is 3 and start is from + 0.75, giving windows at
        // 0.75–1.25, 1.75–2.25 and 2.75–3.25 with equal 0.75 margins.
        float start = from + (length - (count - 0.5f)) / 2f;
        for (int i = 0; i < count; i++) {
            float a0 = start + i;
            float a1 = a0 + 0.5f;
            // Each window picks one of four tints by hash, so a wall reads varied.
            int slot = 19 + Math.floorMod(boxIndex * 7 + row * 3 + i * 5 + dir.ordinal(), 4);
            // from, to and the window span lie along x for north and south walls and along z for
            // west and east walls.
            if (dir == Direction.NORTH || dir == Direction.SOUTH) {
                face(out, sp, dir, a0, y, plane, a1, y + 0.7f, plane, slot, true);
            } else {
                face(out, sp, dir, plane, y, a0, plane, y + 0.7f, a1, slot, true);
            }
        }
    }

    /** An emissive street light at the centre node plus one on every joined road. */
    private static void streetLamps(TextureAtlasSprite sp, List<BakedQuad> out, int mask) {
        // Sits above the road quads at 1.01, so lamps draw over the road surface.
        float y = 1.03f;
        // The centre lamp is always drawn, and each arm lamp sits 5 pixels out from the centre
        // along its road.
        lamp(sp, out, 8, 8, y);
        if ((mask & CityLook.roadBit(Direction.NORTH)) != 0) lamp(sp, out, 8, 3, y);
        if ((mask & CityLook.roadBit(Direction.SOUTH)) != 0) lamp(sp, out, 8, 13, y);
        if ((mask & CityLook.roadBit(Direction.WEST)) != 0) lamp(sp, out, 3, 8, y);
        if ((mask & CityLook.roadBit(Direction.EAST)) != 0) lamp(sp, out, 13, 8, y);
    }

    private static void lamp(TextureAtlasSprite sp, List<BakedQuad> out, float x, float z, float y) {
        // A 0.5×0.5 emissive square with tint 23, centred on (x, z).
        face(out, sp, Direction.UP, x - 0.25f, y, z - 0.25f, x + 0.25f, y, z + 0.25f, 23, true);
    }

    /**
     * Emit a box's faces. If {@code culled} is provided, faces on the block's cube boundary go to
     * their neighbour-cull list and everything else to the general list.
     */
    private static void box(TextureAtlasSprite sp, float x0, float y0, float z0, float x1, float y1, float z1,
                            int sideTint, int topTint, boolean bottom, List<BakedQuad> general,
                            @Nullable Map<Direction, List<BakedQuad>> culled) {
        for (Direction dir : Direction.values()) {
            // Only the ground pad asks for a bottom face; layout boxes omit theirs.
            if (dir == Direction.DOWN && !bottom) {
                continue;
            }
            List<BakedQuad> target = general;
            // In build this only applies to the pad (0..16, 0..1, 0..16): its down and four side
            // faces are on the boundary and go to the cull lists, while its top at y1 = 1 stays in
            // the general list.
            if (culled != null && onBoundary(dir, x0, y0, z0, x1, y1, z1)) {
                target = culled.get(dir);
            }
            int tint = dir == Direction.UP ? topTint : sideTint;
            face(target, sp, dir, x0, y0, z0, x1, y1, z1, tint, false);
        }
    }

    private static boolean onBoundary(Direction dir, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Exact float comparison suffices because the pad, the only boxes tested here, uses
        // whole-number coordinates.
        return switch (dir) {
            case DOWN -> y0 == 0;
            case UP -> y1 == 16;
            case NORTH -> z0 == 0;
            case SOUTH -> z1 == 16;
            case WEST -> x0 == 0;
            case EAST -> x1 == 16;
        };
    }

    /** A flat upward-facing quad at height {@code y}. */
    private static void top(TextureAtlasSprite sp, List<BakedQuad> out, float x0, float z0, float x1, float z1, float y,
                            int tint) {
        face(out, sp, Direction.UP, x0, y, z0, x1, y, z1, tint, false);
    }

    /** One planar face of the box from (x0,y0,z0) to (x1,y1,z1), UVs derived from position. */
    private static void face(List<BakedQuad> out, TextureAtlasSprite sp, Direction dir,
                             float x0, float y0, float z0, float x1, float y1, float z1, int tint, boolean emissive) {
        // The face's four corners in winding order.
        float[][] verts = switch (dir) {
            case UP -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case DOWN -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case NORTH -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        // Packs the face normal as three signed bytes x, y, z; NORTH has stepZ -1, so -127 & 0xFF
        // = 0x81 lands in bits 16–23.
        int normal = (dir.getStepX() * 127 & 0xFF)
                | ((dir.getStepY() * 127 & 0xFF) << 8)
                | ((dir.getStepZ() * 127 & 0xFF) << 16);
        // Eight ints per vertex, for four vertices: position x, y, z, colour, u, v, light and
        // normal.
        int[] data = new int[8 * 4];
        for (int i = 0; i < 4; i++) {
            // Converts model pixels (0–16) to block units (0–1).
            float px = verts[i][0] / 16f, py = verts[i][1] / 16f, pz = verts[i][2] / 16f;
            // U follows x except on west and east faces, which use z.
            float u = switch (dir) {
                case UP, DOWN, NORTH, SOUTH -> px;
                default -> pz;
            };
            float v = switch (dir) {
                case UP, DOWN -> pz;
                // Side faces flip height so the texture's top meets the block's top, e.g. py 0.25
                // gives v 0.75; heights above one block are capped, so they all sample v = 0.
                default -> 1f - Math.min(py, 1f);
            };
            int o = i * 8;
            data[o] = Float.floatToRawIntBits(px);
            data[o + 1] = Float.floatToRawIntBits(py);
            data[o + 2] = Float.floatToRawIntBits(pz);
            // White vertex colour leaves shading to the tint index.
            data[o + 3] = 0xFFFFFFFF;
            data[o + 4] = Float.floatToRawIntBits(sp.getU(clamp01(u)));
            data[o + 5] = Float.floatToRawIntBits(sp.getV(clamp01(v)));
            data[o + 6] = emissive ? FULL_BRIGHT : 0;
            data[o + 7] = normal;
        }
        // The final true turns on directional shading for the quad.
        out.add(new BakedQuad(data, tint, dir, sp, true));
    }

    private static float clamp01(float f) {
        // Keeps UVs inside the sprite, so a coordinate outside 0..1, such as a box extending past
        // 16 pixels, samples the sprite's edge instead of a neighbouring atlas region.
        return f < 0 ? 0 : Math.min(f, 1f);
    }

    @Override
    public boolean useAmbientOcclusion() {
        return true;
    }

    @Override
    public boolean isGui3d() {
        return true;
    }

    @Override
    public boolean usesBlockLight() {
        return true;
    }

    @Override
    public boolean isCustomRenderer() {
        return false;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        // Break particles use the wrapped model's sprite, not the generated texture.
        return original.getParticleIcon();
    }

    @Override
    public ItemOverrides getOverrides() {
        // No item overrides, so the item form does not vary.
        return ItemOverrides.EMPTY;
    }

    @Override
    public ItemTransforms getTransforms() {
        // Item display transforms come from the wrapped model.
        return original.getTransforms();
    }
}
