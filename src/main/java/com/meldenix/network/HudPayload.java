/*
 * Builds, encodes and localizes the HUD snapshot for one player. `of` reads the level's civ data
 * once: the nation owning the player's block, whether that tile is disputed, the nearest
 * settlement within 64 blocks on the horizontal plane, and the ruin the player's look hits.
 * `write` and `read` define the wire format field by field in the same order, and the stream codec
 * uses them. `localized` reuses the same pair as a round trip, because `read` passes every name
 * through `Names.local`. Any new field must go into both methods at the same position.
 */
package com.meldenix.network;

import com.meldenix.MeldeNix;
import com.meldenix.Names;
import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.Flag;
import com.meldenix.civ.Nation;
import com.meldenix.civ.Ruin;
import com.meldenix.civ.Settlement;
import com.meldenix.civ.Territory;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The HUD's world picture: who owns the land under the player, whether it is disputed,
 * the nearest settlement and how far it is — and the ruin the player is looking at, if they are.
 */
public record HudPayload(int nationId, String nation, int color, @Nullable Flag flag, int government, boolean disputed,
                         String place, int stage, int population, int distance, boolean capital,
                         @Nullable RuinStory ruin
) implements CustomPacketPayload {

    /** How far the player's look reaches for a ruin. */
    private static final double RUIN_LOOK_RANGE = 40.0;

    public static final Type<HudPayload> TYPE = new Type<>(MeldeNix.id("hud"));

    /**
     * Decoding goes through `read`, so names arriving through this codec are already passed
     * through `Names.local`.
     */
    public static final StreamCodec<FriendlyByteBuf, HudPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> payload.write(buf), HudPayload::read);

    /** Farthest distance at which the nearest settlement is shown. */
    private static final int PLACE_RANGE = 64;

    /** The ruin details shown on the HUD. */
    public record RuinStory(String place, String builder, int builderColor, @Nullable Flag flag, int era, int year,
                            int cause, String destroyer, boolean landmark, int stage,
                            String memorialBy, int memorialYear, int sacredUntil) {}

    @Nullable
    private static RuinStory lookedAtRuin(ServerPlayer player, CivSavedData data) {
        // Casts a ray up to 40 blocks from the player's view, ignoring fluids, with a partial tick
        // of 1.
        var hit = player.pick(RUIN_LOOK_RANGE, 1.0f, false);
        // Returns null for a miss, an entity hit, or a block that has no ruin recorded at exactly
        // that position, since ruins are keyed by the block's packed long.
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            Ruin r = data.ruins().get(block.getBlockPos().asLong());
            if (r == null) return null;
            // Memorial ruins report stage 0. `sacredUntil` is sent only while the current year is
            // still below it; otherwise it is sent as 0.
            return new RuinStory(r.place, r.builderName, r.builderColor, r.builderFlag, r.era, r.yearRuined, r.cause,
                    r.destroyerName, r.landmark, r.memorial() ? 0 : r.stage, r.memorialName, r.memorialYear,
                    data.year() < r.sacredUntil ? r.sacredUntil : 0);
        }
        return null;
    }

    public static HudPayload of(ServerPlayer player) {
        CivSavedData data = CivSavedData.get(player.serverLevel());
        BlockPos pos = player.blockPosition();
        Nation owner = data.nation(data.ownerOf(pos));
        boolean disputed = data.disputedTiles().contains(Territory.keyOf(pos));
        Settlement nearest = null;
        // Starts at 64² = 4096 squared blocks, so only settlements strictly closer than 64 blocks
        // can win. With none in range, `nearest` stays null.
        double best = PLACE_RANGE * PLACE_RANGE;
        for (Settlement s : data.settlements()) {
            // Compares the player's x and z at the centre's own y, so height is ignored. Example:
            // centre (10,70,0) and player (40,5,40) give 30² + 40² = 2500, which is less than
            // 4096, so the reported distance is 50.
            double d = s.centerPos().distSqr(new BlockPos(pos.getX(), s.centerPos().getY(), pos.getZ()));
            if (d < best) { best = d; nearest = s; }
        }
        String place = nearest == null ? "" : nearest.name;
        RuinStory ruin = lookedAtRuin(player, data);
        // The square root is truncated toward zero, so 49.9 blocks is shown as 49.
        int distance = nearest == null ? 0 : (int) Math.sqrt(best);
        // Unowned land sends id 0, an empty name, colour 0, no flag and government 0. The
        // settlement, dispute and ruin fields are still filled in.
        if (owner == null) {
            return new HudPayload(0, "", 0, null, 0, disputed, place,
                    nearest == null ? 0 : nearest.stage, nearest == null ? 0 : (int) nearest.population, distance, nearest != null && nearest.capital, ruin);
        }
        // Government is sent as its enum ordinal, so the reader depends on the enum keeping its
        // declaration order.
        return new HudPayload(owner.id, owner.name, owner.color, owner.flag, owner.government.ordinal(), disputed,
                place, nearest == null ? 0 : nearest.stage, nearest == null ? 0 : (int) nearest.population, distance, nearest != null && nearest.capital, ruin);
    }

    /**
     * The same picture with every name passed through {@link Names#local} when Latin names are on;
     * otherwise this payload unchanged.
     */
    public HudPayload localized() {
        // With Latin names off, the same instance is returned rather than a copy.
        if (!Names.latin) return this;
        // The unpooled buffer is released in `finally`, so it is freed even if `read` throws.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            write(buf);
            return read(buf);
        } finally {
            buf.release();
        }
    }

    private void write(FriendlyByteBuf buf) {
        // Each field must appear in exactly the order `read` consumes it. Nullable flags and the
        // ruin are preceded by a presence boolean.
        buf.writeVarInt(nationId);
        buf.writeUtf(nation);
        buf.writeInt(color);
        buf.writeBoolean(flag != null);
        if (flag != null) flag.write(buf);
        buf.writeVarInt(government);
        buf.writeBoolean(disputed);
        buf.writeUtf(place);
        buf.writeVarInt(stage);
        buf.writeVarInt(population);
        buf.writeVarInt(distance);
        buf.writeBoolean(capital);
        buf.writeBoolean(ruin != null);
        if (ruin != null) {
            buf.writeUtf(ruin.place);
            buf.writeUtf(ruin.builder);
            buf.writeInt(ruin.builderColor);
            buf.writeBoolean(ruin.flag != null);
            if (ruin.flag != null) ruin.flag.write(buf);
            buf.writeVarInt(ruin.era);
            buf.writeVarInt(ruin.year);
            buf.writeVarInt(ruin.cause);
            buf.writeUtf(ruin.destroyer);
            buf.writeBoolean(ruin.landmark);
            buf.writeVarInt(ruin.stage);
            buf.writeUtf(ruin.memorialBy);
            buf.writeVarInt(ruin.memorialYear);
            buf.writeVarInt(ruin.sacredUntil);
        }
    }

    private static HudPayload read(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        // Only strings are localized (nation, place and every ruin name). Numbers, colours and
        // flags pass through unchanged.
        String nation = Names.local(buf.readUtf());
        int color = buf.readInt();
        Flag flag = buf.readBoolean() ? Flag.read(buf) : null;
        int government = buf.readVarInt();
        boolean disputed = buf.readBoolean();
        String place = Names.local(buf.readUtf());
        int stage = buf.readVarInt();
        int population = buf.readVarInt();
        int distance = buf.readVarInt();
        boolean capital = buf.readBoolean();
        RuinStory ruin = null;
        // The ruin block is read only when its presence flag is true, matching the conditional in
        // `write`.
        if (buf.readBoolean()) {
            String ruinPlace = Names.local(buf.readUtf());
            String builder = Names.local(buf.readUtf());
            int builderColor = buf.readInt();
            Flag ruinFlag = buf.readBoolean() ? Flag.read(buf) : null;
            int era = buf.readVarInt();
            int year = buf.readVarInt();
            int cause = buf.readVarInt();
            String destroyer = Names.local(buf.readUtf());
            boolean landmark = buf.readBoolean();
            int ruinStage = buf.readVarInt();
            String memorialBy = Names.local(buf.readUtf());
            int memorialYear = buf.readVarInt();
            int sacred = buf.readVarInt();
            ruin = new RuinStory(ruinPlace, builder, builderColor, ruinFlag, era, year, cause, destroyer, landmark,
                    ruinStage, memorialBy, memorialYear, sacred);
        }
        return new HudPayload(id, nation, color, flag, government, disputed, place, stage, population, distance, capital, ruin);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
