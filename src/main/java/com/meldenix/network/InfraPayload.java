/*
 * Builds a client-side picture of the transport network from CivSavedData: snapshot walks routes,
 * settlement facilities, sea routes, nations and ruins and flattens them into four lists of plain
 * records with colours, loads and era ordinals. write and read then encode the lists in a fixed
 * order (routes, airports, sea routes, flags), each preceded by a varint count and with fields in
 * record order, so the two methods must change together. Era falls back to ordinal 2 wherever a
 * nation is missing.
 */
package com.meldenix.network;

import com.meldenix.MeldeNix;
import com.meldenix.city.CityKind;
import com.meldenix.civ.CivSavedData;
import com.meldenix.civ.Flag;
import com.meldenix.civ.Good;
import com.meldenix.civ.Nation;
import com.meldenix.civ.Relation;
import com.meldenix.civ.Route;
import com.meldenix.civ.Ruin;
import com.meldenix.civ.SeaRoutes;
import com.meldenix.civ.Settlement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;

/**
 * The network as the client draws it: each road's path, whether it is rail, its nation's colour
 * and how loaded it is, plus airports, sea routes and long-range flags.
 */
public record InfraPayload(List<RouteInfo> routes, List<AirportInfo> airports, List<SeaRouteInfo> sea,
                           List<FlagPost> flags
) implements CustomPacketPayload {

    public static final Type<InfraPayload> TYPE = new Type<>(MeldeNix.id("infra"));

    public static final StreamCodec<FriendlyByteBuf, InfraPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> payload.write(buf), InfraPayload::read);

    /**
     * traffic runs from 0 to 8 and trucks from 0 to 6 as computed in snapshot; era is the owning
     * nation's era ordinal.
     */
    public record RouteInfo(int id, boolean rail, int color, int traffic, int trucks, long[] path, int era) {}

    /** (position, runway axis) → one airport. */
    public record AirportInfo(long pos, boolean northSouth, int color, int size, int era) {}

    /** A sea passage's course over the water, plus the port at each end. */
    public record SeaRouteInfo(long[] path, int color, int ships, long portA, long portB, int era) {}

    /**
     * A flag drawn from afar: over a capital, at a border gate, or over a landmark ruin still flying
     * its builder's flag ({@code ruin}: the ruin's decay stage for a ruin, otherwise 0).
     */
    public record FlagPost(long pos, boolean gate, Flag flag, int ruin) {}

    /** Collects routes, airports, sea routes and flag posts from the saved data. */
    public static InfraPayload snapshot(ServerLevel level) {
        CivSavedData data = CivSavedData.get(level);
        List<RouteInfo> routes = new ArrayList<>();
        for (Route r : data.routes()) {
            Settlement a = data.byId(r.from);
            Settlement b = data.byId(r.to);
            // Routes whose endpoint settlement no longer exists are left out entirely.
            if (a == null || b == null) continue;
            // One lane plus one per 250 combined population, truncated and capped at 8:
            // populations 300 and 450 give 1 + 3.0 = 4.
            int traffic = (int) Math.min(8.0, 1.0 + (a.population + b.population) / 250.0);
            Nation nation = data.nation(a.nationId);
            double freight = 0;
            // Freight counts everything endpoint a's nation produced except food.
            if (nation != null) for (Good g : Good.ALL) if (g != Good.FOOD) freight += nation.eco.produced[g.ordinal()];
            // One truck per 20 units of freight, capped at 6: 90 freight gives 4.
            int trucks = nation == null ? 0 : (int) Math.min(6.0, freight / 20.0);
            // Across a border, a missing or closed relation zeroes both values; when open, traffic
            // is halved but kept at least 1, and trucks depend on the last trade volume only if
            // the nations trade (volume 12 gives 1 + 2.4, so 3). Short-circuiting means
            // relation.trade is read only when the relation exists.
            if (a.nationId != b.nationId) {
                Relation relation = data.existingRelation(a.nationId, b.nationId);
                boolean open = relation != null && relation.bordersOpen();
                traffic = open ? Math.max(1, traffic / 2) : 0;
                trucks = open && relation.trade ? (int) Math.min(6.0, 1.0 + relation.lastTradeVolume / 5.0) : 0;
            }
            // The colour comes from endpoint a, and the era from a's nation.
            routes.add(new RouteInfo(r.id, r.rail, a.color, traffic, trucks, r.path, nation == null ? 2 : nation.era.ordinal()));
        }
        List<AirportInfo> airports = new ArrayList<>();
        // A facility value keeps its kind ordinal above bit 8 and the runway axis in bit 0 (1
        // meaning north-south); size is the settlement's population truncated to an int.
        for (Settlement s : data.settlements()) for (var e : s.facilities.long2IntEntrySet())
            if (e.getIntValue() >> 8 == CityKind.AIRPORT.ordinal())
                airports.add(new AirportInfo(e.getLongKey(), (e.getIntValue() & 1) == 1, s.color,
                        (int) s.population, (data.nation(s.nationId) == null ? 2 : data.nation(s.nationId).era.ordinal())));
        List<SeaRouteInfo> sea = new ArrayList<>();
        for (SeaRoutes.SeaRoute r : data.seaRoutes()) {
            Nation a = data.nation(r.nationA());
            int ships = 1;
            // A route inside one nation always gets one ship; between nations it is dropped unless
            // borders are open, then carries 1 to 3 ships: trade volume 20 gives 1 + 2 = 3.
            if (r.nationA() != r.nationB()) {
                Relation relation = data.existingRelation(r.nationA(), r.nationB());
                if (relation == null || !relation.bordersOpen()) continue;
                ships = 1 + (int) Math.min(2.0, relation.lastTradeVolume / 8.0);
            }
            // Without a nation A the route uses a fixed fallback colour.
            sea.add(new SeaRouteInfo(r.path(), a == null ? 0x8A2A2A : a.color, ships, r.portA(), r.portB(),
                    a == null ? 2 : a.era.ordinal()));
        }
        List<FlagPost> flags = new ArrayList<>();
        // Every nation flies its flag over its capital.
        for (Nation n : data.nations()) {
            Settlement capital = data.byId(n.capitalId);
            if (capital != null) flags.add(new FlagPost(capital.center, false, n.flag, 0));
        }
        for (Route r : data.routes()) {
            // A gate value of 0 means the route has no border gate.
            if (r.gate == 0) continue;
            // The gate's owner is whoever owns its block; failing that, the nation of the route's
            // starting settlement.
            Nation owner = data.nation(data.ownerOf(BlockPos.of(r.gate)));
            if (owner == null) { Settlement from = data.byId(r.from); owner = from == null ? null : data.nation(from.nationId); }
            if (owner != null) flags.add(new FlagPost(r.gate, true, owner.flag, 0));
        }
        // A landmark ruin keeps flying its builder's flag until it becomes a memorial or decays past stage 3.
        for (Ruin ruin : data.ruins().values())
            if (ruin.landmark && !ruin.memorial() && ruin.builderFlag != null && ruin.stage <= 3)
                flags.add(new FlagPost(ruin.pos, false, ruin.builderFlag, ruin.stage));
        return new InfraPayload(routes, airports, sea, flags);
    }

    /**
     * Field order here must match the constructor argument order in read, list by list.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(routes.size());
        for (RouteInfo r : routes) {
            buf.writeVarInt(r.id);
            buf.writeBoolean(r.rail);
            buf.writeInt(r.color);
            buf.writeVarInt(r.traffic);
            buf.writeVarInt(r.trucks);
            buf.writeLongArray(r.path);
            buf.writeVarInt(r.era);
        }
        buf.writeVarInt(airports.size());
        for (AirportInfo a : airports) {
            buf.writeLong(a.pos);
            buf.writeBoolean(a.northSouth);
            buf.writeInt(a.color);
            buf.writeVarInt(a.size);
            buf.writeVarInt(a.era);
        }
        buf.writeVarInt(sea.size());
        for (SeaRouteInfo s : sea) {
            buf.writeLongArray(s.path);
            buf.writeInt(s.color);
            buf.writeVarInt(s.ships);
            buf.writeLong(s.portA);
            buf.writeLong(s.portB);
            buf.writeVarInt(s.era);
        }
        buf.writeVarInt(flags.size());
        for (FlagPost f : flags) {
            buf.writeLong(f.pos);
            buf.writeBoolean(f.gate);
            f.flag.write(buf);
            buf.writeVarInt(f.ruin);
        }
    }

    private static InfraPayload read(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<RouteInfo> routes = new ArrayList<>(n);
        // Java evaluates arguments left to right, so the reads pull fields in the same order write
        // put them.
        for (int i = 0; i < n; i++) routes.add(new RouteInfo(buf.readVarInt(), buf.readBoolean(), buf.readInt(),
                buf.readVarInt(), buf.readVarInt(), buf.readLongArray(), buf.readVarInt()));
        int a = buf.readVarInt();
        List<AirportInfo> airports = new ArrayList<>(a);
        for (int i = 0; i < a; i++) airports.add(new AirportInfo(buf.readLong(), buf.readBoolean(), buf.readInt(),
                buf.readVarInt(), buf.readVarInt()));
        int s = buf.readVarInt();
        List<SeaRouteInfo> sea = new ArrayList<>(s);
        for (int i = 0; i < s; i++) sea.add(new SeaRouteInfo(buf.readLongArray(), buf.readInt(),
                buf.readVarInt(), buf.readLong(), buf.readLong(), buf.readVarInt()));
        int g = buf.readVarInt();
        List<FlagPost> flags = new ArrayList<>(g);
        for (int i = 0; i < g; i++) flags.add(new FlagPost(buf.readLong(), buf.readBoolean(), Flag.read(buf), buf.readVarInt()));
        return new InfraPayload(routes, airports, sea, flags);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
