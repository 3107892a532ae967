package net.minecraft.client;

/** Stand-in for Minecraft's {@code Options}: the client settings the mod reads or sets. */
public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
    /** Open the pause menu when the window loses focus; this window never does. */
    public boolean pauseOnLostFocus = true;
}
