package net.minecraft.client;

/** Stand-in for Minecraft's {@code DeltaTracker}: how far the frame being drawn is into the current tick. */
@FunctionalInterface
public interface DeltaTracker {
    /** Frames drawn right at a tick. */
    DeltaTracker ZERO = runsNormally -> 0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
