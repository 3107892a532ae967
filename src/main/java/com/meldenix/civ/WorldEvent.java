package com.meldenix.civ;

import net.minecraft.nbt.CompoundTag;

/** A diplomatic or economic event, persisted and keyed by string args.
 *
 *  args: a and b are translation args. owner, if non-empty, restricts the
 *  event to that owner. */
public record WorldEvent(int year, String type, String a, String b, String owner) {

    public WorldEvent(int year, String type, String a, String b) {
        this(year, type, a, b, "");
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("year", year);
        tag.putString("type", type);
        tag.putString("a", a);
        tag.putString("b", b);
        if (!owner.isEmpty()) tag.putString("owner", owner);
        return tag;
    }

    public static WorldEvent load(CompoundTag tag) {
        return new WorldEvent(tag.getInt("year"), tag.getString("type"),
                tag.getString("a"), tag.getString("b"), tag.getString("owner"));
    }
}
