package net.neoforged.api.distmarker;

/** Stand-in for NeoForge's {@code Dist}: the physical side. The stand-in game is a client with an integrated server. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
