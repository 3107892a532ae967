package net.minecraft.world.entity.player;

/** Stand-in for Minecraft's {@code Abilities}: what the player's game mode allows. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    /** Creative: placing and using items does not use them up. */
    public boolean instabuild;
    public boolean mayBuild = true;
}
