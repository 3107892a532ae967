package net.minecraft.util;

/** Stand-in for Minecraft's {@code StringRepresentable}: a value with a lower-case name, used for block state properties. */
public interface StringRepresentable {
    String getSerializedName();
}
