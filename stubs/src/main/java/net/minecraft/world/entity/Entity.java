package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's {@code Entity}: something with a position, a look direction and a level. */
public abstract class Entity {
    protected Level level;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() { return level; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    /**
     * Fixed for every entity in this stub; Minecraft's eye height varies with entity type and
     * pose.
     */
    public float getEyeHeight() { return 1.62F; }

    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public double distanceToSqr(Vec3 to) { return position.distanceToSqr(to); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    /** The block face this entity looks at within {@code distance} (walking the ray in small steps), or a miss. */
    public HitResult pick(double distance, float partialTicks, boolean hitFluids) {
        // Unlike Minecraft's exact clip, partialTicks is ignored and the ray is sampled every 0.02
        // blocks against shape bounds, so the hit point and face are approximate.
        Vec3 from = getEyePosition(), dir = getLookAngle();
        BlockPos last = BlockPos.containing(from);
        for (double t = 0; t <= distance; t += 0.02) {
            Vec3 at = from.add(dir.scale(t));
            BlockPos pos = BlockPos.containing(at);
            BlockState state = level.getBlockState(pos);
            var shape = state.getShape(level, pos);
            double fx = at.x - pos.getX(), fy = at.y - pos.getY(), fz = at.z - pos.getZ();
            boolean inShape = !shape.isEmpty() && fx >= shape.minX && fx <= shape.maxX && fy >= shape.minY
                    && fy <= shape.maxY && fz >= shape.minZ && fz <= shape.maxZ;
            if (inShape || hitFluids && !state.getFluidState().isEmpty()) {
                Direction face = Direction.fromDelta(Integer.signum(last.getX() - pos.getX()),
                        Integer.signum(last.getY() - pos.getY()), Integer.signum(last.getZ() - pos.getZ()));
                if (face == null) face = Direction.UP;
                return new BlockHitResult(at, face, pos, t == 0);
            }
            last = pos;
        }
        Vec3 end = from.add(dir.scale(distance));
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /** Which way the entity faces, as one of the four horizontal directions. */
    public Direction getDirection() {
        int i = Math.floorMod(Math.round(yRot / 90.0F), 4);
        return new Direction[]{Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[i];
    }
}
