/*
 * Holds the state of one city cell (owner settlement, colour, kind, layout, road mask, era, damage
 * and ruin stage), saves it to NBT and mirrors it to clients. Every mutator ends in sync(), which
 * marks the entity dirty and, on the server, asks for a client update. The client then receives
 * the fields through the update tag or packet and applies them in loadAdditional, which refreshes
 * model data so getModelData can build a new CityLook. On the client, the position is also
 * recorded in LoadedCities from onLoad until removal or chunk unload.
 */
package com.meldenix.block;

import com.meldenix.city.CityKind;
import com.meldenix.city.CityLook;
import com.meldenix.city.LoadedCities;
import com.meldenix.registry.ModRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.Nullable;

/** Stores the description of a city cell: who, what kind, and layout id. */
public class CityBlockEntity extends BlockEntity {
    /** Model data describing how this cell looks. */
    public static final ModelProperty<CityLook> LOOK = new ModelProperty<>();

    /**
     * -1 means no owning settlement; makeRuin and makeMemorial both reset it to this value.
     */
    private int settlementId = -1;
    private int civColor = 0xFFFFFF;
    private int colorSeed;
    private CityKind kind = CityKind.SETTLEMENT;
    private int layout;
    /** Bit mask of road connections. */
    private int roadMask;
    /** Era of this cell, -1 = unset (also the default when missing from saved data). */
    private int era = -1;
    /** Damage level 0..3. */
    private int damage;
    /** Ruin stage 1..4 (0 = inhabited). */
    private int ruin;

    public CityBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.CITY_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Reinitialises the cell as inhabited and undamaged but leaves roadMask as it was; one sync at
     * the end covers all fields.
     */
    public void setup(int settlementId, int civColor, CityKind kind, int layout, int colorSeed, int era) {
        this.era = era;
        this.ruin = 0;
        this.damage = 0;
        this.settlementId = settlementId;
        this.civColor = civColor;
        this.kind = kind;
        this.layout = layout;
        this.colorSeed = colorSeed;
        sync();
    }
    public void rebuild(CityKind kind, int layout) { this.kind = kind; this.layout = layout; sync(); }
    /**
     * Era is assigned before delegating so the single sync inside rebuild also carries the new
     * era.
     */
    public void rebuild(CityKind kind, int layout, int era) { this.era = era; rebuild(kind, layout); }

    /** Sets only the era, syncing when it changes. */
    public void setEra(int era) {
        if (this.era != era) { this.era = era; sync(); }
    }
    public void setRoadMask(int mask) { if (mask != roadMask) { roadMask = mask; sync(); } }

    public int settlementId() { return settlementId; }
    public int roadMask() { return roadMask; }
    public int layout() { return layout; }
    public int civColor() { return civColor; }
    public int colorSeed() { return colorSeed; }
    public CityKind kind() { return kind; }
    public int era() { return era; }
    public int damage() { return damage; }
    public int ruin() { return ruin; }

    /** Become a ruin of the given stage (clamped to 1..4), detached from any settlement. */
    public void makeRuin(int stage) {
        this.settlementId = -1;
        // Clamped so that stage 0 becomes 1 and stage 7 becomes 4; kind, layout and era are kept,
        // so a ruin still renders as what it was.
        this.ruin = Math.max(1, Math.min(4, stage));
        this.roadMask = 0;
        this.damage = 0;
        sync();
    }

    /** Become a memorial cell with the given color, layout and era. */
    public void makeMemorial(int color, int layout, int era) {
        this.settlementId = -1;
        this.ruin = 0;
        this.damage = 0;
        this.roadMask = 0;
        this.kind = CityKind.MEMORIAL;
        this.layout = layout;
        this.era = era;
        this.civColor = color;
        sync();
    }

    /** Sets the damage level, clamped to 0..3. */
    public void setDamage(int value) {
        // Clamping maps 5 to 3 and -2 to 0; a sync only happens when the clamped value differs
        // from the current one.
        int v = Math.max(0, Math.min(3, value));
        if (v != damage) { damage = v; sync(); }
    }

    public void setCivColor(int color) {
        if (color != civColor) { civColor = color; sync(); }
    }

    /**
     * On the client, or before a level is attached, only the dirty flag is set; on the server,
     * sendBlockUpdated with UPDATE_CLIENTS sends getUpdatePacket to clients.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("settlement", settlementId);
        tag.putInt("civColor", civColor);
        tag.putInt("colorSeed", colorSeed);
        // Kind is stored by ordinal, so reordering CityKind constants changes which kind saved
        // cells load as.
        tag.putInt("kind", kind.ordinal());
        tag.putInt("layout", layout);
        tag.putInt("roads", roadMask);
        tag.putInt("era", era);
        tag.putInt("damage", damage);
        tag.putInt("ruin", ruin);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        settlementId = tag.getInt("settlement");
        civColor = tag.getInt("civColor");
        colorSeed = tag.getInt("colorSeed");
        kind = CityKind.byId(tag.getInt("kind"));
        layout = tag.getInt("layout");
        roadMask = tag.getInt("roads");
        // A tag without an era loads as -1, matching the unset default, rather than getInt's 0.
        era = tag.contains("era") ? tag.getInt("era") : -1;
        damage = tag.getInt("damage");
        ruin = tag.getInt("ruin");
        // On the client, refresh the model data and redraw so changed values show.
        if (level != null && level.isClientSide) {
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 8);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only client-side instances are tracked; setRemoved and onChunkUnloaded take the position
        // out again.
        if (level != null && level.isClientSide) LoadedCities.add(worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && level.isClientSide) LoadedCities.remove(worldPosition);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (level != null && level.isClientSide) LoadedCities.remove(worldPosition);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag holds exactly the fields written by saveAdditional, which loadAdditional
        // reads back on the client.
        return saveCustomOnly(registries);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public ModelData getModelData() {
        // A new CityLook is built on each call from the current fields; settlementId, civColor and
        // colorSeed are not part of it.
        return ModelData.builder().with(LOOK, new CityLook(kind, layout, roadMask, era, damage, ruin)).build();
    }
}
