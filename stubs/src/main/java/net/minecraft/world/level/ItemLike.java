package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Stand-in for Minecraft's {@code ItemLike}: anything that stands for an item. */
public interface ItemLike {
    Item asItem();
}
