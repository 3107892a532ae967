/*
 * Builds twelve control points with one speed each for a flight between two airports and passes
 * them to SmoothPath.of. Takeoff and landing legs follow each airport's runway axis, the middle
 * legs follow the straight line between airports, and both cruise points sit at the higher airport
 * plus the requested altitude.
 */
package com.meldenix.client;

import com.meldenix.network.InfraPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * 航线规划：起落机场 + 巡航高度 → 平滑路径（{@link SmoothPath}）。
 * 沿起飞跑道滑跑、起飞、爬升、巡航、下滑进场、沿降落跑道滑行停下；
 * 每个路径点带各自的速度。纯函数。
 */
final class FlightPlanner {

    private FlightPlanner() {}

    static SmoothPath plan(InfraPayload.AirportInfo from, InfraPayload.AirportInfo to, int altitude) {
        BlockPos a = BlockPos.of(from.pos());
        BlockPos b = BlockPos.of(to.pos());
        // Block centre, 0.12 above the block base as ground height.
        double ax = a.getX() + 0.5, az = a.getZ() + 0.5, ay = a.getY() + 0.12;
        double bx = b.getX() + 0.5, bz = b.getZ() + 0.5, by = b.getY() + 0.12;
        // Both runways are oriented by the same origin-to-destination vector, so takeoff heads
        // toward the destination and landing arrives from the origin side.
        double[] ua = runwayAxis(from.northSouth(), bx - ax, bz - az); // 起飞跑道方向（沿跑道指向终点一侧）
        double[] ub = runwayAxis(to.northSouth(), bx - ax, bz - az); // 降落跑道方向（沿进场方向）
        double len = Math.hypot(bx - ax, bz - az);
        // Unit vector from origin to destination.
        double dx = (bx - ax) / len, dz = (bz - az) / len;
        double cruise = Math.max(ay, by) + altitude;

        // 跑道方向取机场的南北/东西轴，朝向终点一侧
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{ax - ua[0] * 0.5, ay, az - ua[1] * 0.5}); // 滑入
        points.add(new double[]{ax + ua[0] * 0.1, ay, az + ua[1] * 0.1}); // 加速
        points.add(new double[]{ax + ua[0] * 0.55, ay + 0.10, az + ua[1] * 0.55}); // 离地
        points.add(new double[]{ax + ua[0] * 3.0, ay + 1.2, az + ua[1] * 3.0}); // 沿跑道方向爬出
        points.add(new double[]{ax + ua[0] * 7.0 + dx * 4.0, ay + 5.0, az + ua[1] * 7.0 + dz * 4.0}); // 初始爬升
        points.add(new double[]{ax + ua[0] * 6.0 + dx * 16.0, cruise, az + ua[1] * 6.0 + dz * 16.0});
        points.add(new double[]{bx - ub[0] * 6.0 - dx * 16.0, cruise, bz - ub[1] * 6.0 - dz * 16.0});
        points.add(new double[]{bx - ub[0] * 7.0 - dx * 4.0, by + 5.0, bz - ub[1] * 7.0 - dz * 4.0}); // 进场下滑
        points.add(new double[]{bx - ub[0] * 3.0, by + 1.2, bz - ub[1] * 3.0});
        points.add(new double[]{bx - ub[0] * 0.5, by + 0.05, bz - ub[1] * 0.5});
        points.add(new double[]{bx + ub[0] * 0.1, by, bz + ub[1] * 0.1}); // 接地后滑行
        points.add(new double[]{bx + ub[0] * 0.5, by, bz + ub[1] * 0.5}); // 终点
        // Speeds match the points in order: slow at both ends, 0.40 on the cruise leg.
        double[] speeds = {0.02, 0.12, 0.24, 0.28, 0.32, 0.40, 0.40, 0.32, 0.27, 0.22, 0.10, 0.02};
        return SmoothPath.of(points, speeds, 12);
    }

    private static double[] runwayAxis(boolean northSouth, double towardX, double towardZ) {
        // A zero offset counts as positive, giving +1.
        if (northSouth) return new double[]{0, towardZ >= 0 ? 1 : -1};
        return new double[]{towardX >= 0 ? 1 : -1, 0};
    }
}
