package com.mojang.math;

import org.joml.Quaternionf;

/** Stand-in for Mojang's {@code Axis}: rotations about the positive X, Y and Z axes, as joml quaternions. */
@FunctionalInterface
public interface Axis {
    Axis XP = angle -> new Quaternionf().rotationX(angle);
    Axis YP = angle -> new Quaternionf().rotationY(angle);
    Axis ZP = angle -> new Quaternionf().rotationZ(angle);

    /** A rotation by {@code angle} radians about this axis. */
    Quaternionf rotation(float angle);
}
