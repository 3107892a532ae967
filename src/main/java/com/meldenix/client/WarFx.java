/*
 * Keeps the battlefield effects in shared static lists and defines the moving objects and
 * short-lived records that fill them. Each moving object computes its position from its start tick
 * and the time asked for, so any moment can be sampled without stepping state forward. Aircraft
 * pick a flight mode in a fixed order inside pos: leaving, shot down, following a leader, waypoint
 * path, straight line, then circling. Ships patrol an ellipse after an eased entry, and they sink
 * in place. clear empties every list at once, and cap drops the oldest entries of one list.
 */
package com.meldenix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Static battlefield vfx: shells in flight, tracers, blasts, fires, smoke. */
final class WarFx {

  private WarFx() {}

  /**
   * Ballistic shell: a straight line between the endpoints, with a sine hump of height arc added
   * on top.
   */
  static final class Shell {
    static final int HOWITZER = 0;
    static final int TANK = 1;
    static final int RAIL = 2;
    static final int CANNON = 3;

    final int kind;
    final Vec3 from;
    final Vec3 to;
    final long start;
    final int duration;
    final double arc;
    final int size;
    final boolean city;
    /** Burst colour; -1 for the kind's own. */
    int color = -1;

    Ship ship;

    Shell(int kind, Vec3 from, Vec3 to, long start, int duration, double arc, int size, boolean city) {
      this.kind = kind;
      this.from = from;
      this.to = to;
      this.start = start;
      this.duration = duration;
      this.arc = arc;
      this.size = size;
      this.city = city;
    }

    /**
     * The hump is zero at t = 0 and t = 1, so both endpoints are hit exactly. With from.y = 10,
     * to.y = 20, arc = 8 and t = 0.5, y = 15 + 8 = 23.
     */
    Vec3 at(double t) {
      double y = from.y + (to.y - from.y) * t + Math.sin(Math.PI * t) * arc;
      return new Vec3(from.x + (to.x - from.x) * t, y, from.z + (to.z - from.z) * t);
    }
  }

  /**
   * Missile flown along a quadratic Bézier curve. The apex is only the control point, so the real
   * peak stays below apex.y.
   */
  static final class Missile {
    final Vec3 from;
    final Vec3 to;
    final Vec3 apex;
    final long start;
    final int duration;
    final int era;
    final boolean city;
    final int size;
    boolean dead;
    int engaged;
    int side = -1;
    Ship ship;

    Missile(Vec3 from, Vec3 to, double height, long start, int duration, int era, boolean city, int size) {
      this.from = from;
      this.to = to;
      // The control point sits 35% of the way along the ground track, at height blocks above the
      // higher endpoint. This makes the climb steeper than the dive.
      this.apex =
          new Vec3(
              from.x + (to.x - from.x) * 0.35,
              Math.max(from.y, to.y) + height,
              from.z + (to.z - from.z) * 0.35);
      this.start = start;
      this.duration = duration;
      this.era = era;
      this.city = city;
      this.size = size;
    }

    /**
     * Bernstein weights u², 2ut and t². At t = 0.5 they give 0.25 from, 0.5 apex and 0.25 to.
     */
    Vec3 at(double t) {
      double u = 1.0 - t;
      return new Vec3(
          u * u * from.x + 2 * u * t * apex.x + t * t * to.x,
          u * u * from.y + 2 * u * t * apex.y + t * t * to.y,
          u * u * from.z + 2 * u * t * apex.z + t * t * to.z);
    }

    /**
     * Maps absolute time to a 0..1 fraction, clamped. Before start the missile sits at from, and
     * after start + duration it sits at to.
     */
    Vec3 now(double time) {
      return at(Math.max(0, Math.min(1, (time - start) / duration)));
    }
  }

  /**
   * Homing object whose pos and prev are moved by callers. prev starts equal to pos, so the first
   * trail segment has zero length.
   */
  static final class Interceptor {
    Vec3 pos;
    Vec3 prev;
    final Object target;
    final long start;
    final double speed;
    final int color;
    boolean dead;

    Interceptor(Vec3 pos, Object target, long start, double speed, int color) {
      this.pos = pos;
      this.prev = pos;
      this.target = target;
      this.start = start;
      this.speed = speed;
      this.color = color;
    }
  }

  static final class Aircraft {
    static final int BOMBER = 0;
    static final int FIGHTER = 1;
    static final int DRONE = 2;
    static final int HELI = 3;

    final int kind;
    final int color;
    final int era;
    final int side;
    final long start;

    // straight flight from one point to another
    Vec3 from;
    Vec3 to;
    int duration;
    // circling around a centre
    Vec3 center;
    double radius;
    double altitude;
    double phase;
    double speed;

    Aircraft chase;
    Aircraft follow; // aircraft this one flies as a wingman of
    double followLag; // how far behind the leader it trails, in ticks
    /**
     * x is the sideways distance from the leader's track and y is the height above it. Both are
     * added on top of the weave and bob in followPos.
     */
    Vec3 followOffset = Vec3.ZERO; // assigned wingman slot, so nobody stacks on the leader
    Vec3 followFrom; // glide-in start when joining a leader mid-flight
    long followSince;
    double followDur = 50; // glide-in length: travel time scales with distance
    boolean down;
    Vec3 downPos;
    Vec3 downVel;
    long downAt;
    boolean gone;
    long lastShot;
    int bombs;
    boolean escort;
    boolean strafe;

    boolean diving;
    /**
     * -1 means no dive has been scheduled.
     */
    long diveAt = -1;
    Ship strikeShip;
    boolean strikeDone;

    // Smooth flight path: a Catmull-Rom curve through waypoints, flown at
    // constant speed, with a small permanent wobble.
    Vec3[] path;
    double[] cum;
    int[] legOf;
    Vec3 anchor;

    /**
     * -1 means the aircraft is not leaving. Once set, pos flies the exit line.
     */
    long leaveAt = -1;
    Vec3 leaveFrom;
    Vec3 leaveDir;

    Aircraft(int kind, int color, int era, int side, long start) {
      this.kind = kind;
      this.color = color;
      this.era = era;
      this.side = side;
      this.start = start;
    }

    /** Smooth flight path through {@code points}, flown at {@code speed} blocks/tick. */
    void setPath(Vec3[] points, double speed) {
      List<Vec3> dense = new ArrayList<>();
      List<Integer> legs = new ArrayList<>();
      for (int i = 0; i < points.length - 1; i++) {
        // Centripetal Catmull-Rom segment between points i and i + 1.
        Vec3 p0 = points[Math.max(0, i - 1)];
        Vec3 p1 = points[i];
        Vec3 p2 = points[i + 1];
        Vec3 p3 = points[Math.min(points.length - 1, i + 2)];
        // Takes about one sample per 0.8 blocks, with at least 6 per leg. An 8-block leg gets 10
        // samples.
        int steps = Math.max(6, (int) (p1.distanceTo(p2) / 0.8));
        for (int k = 0; k < steps; k++) {
          dense.add(centripetal(p0, p1, p2, p3, (double) k / steps));
          legs.add(i);
        }
      }
      // The inner loop never reaches u = 1, so the last waypoint is added by hand.
      dense.add(points[points.length - 1]);
      this.path = dense.toArray(new Vec3[0]);
      // legOf has one entry fewer than path. legOf[i] is the leg of the segment that starts at
      // path[i].
      this.legOf = legs.stream().mapToInt(Integer::intValue).toArray();
      this.cum = new double[path.length];
      for (int i = 1; i < path.length; i++) cum[i] = cum[i - 1] + path[i].distanceTo(path[i - 1]);
      // Flight time in ticks is the path length divided by speed, with a floor of 20. A 90-block
      // path at 0.5 gives 180 ticks.
      this.duration = (int) Math.max(20, cum[path.length - 1] / speed);
    }

    /**
     * Evaluates the curve with nested linear interpolations over knots spaced by the square root
     * of distance. u = 0 returns p1 and u = 1 returns p2.
     */
    private static Vec3 centripetal(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double u) {
      double t0 = 0;
      double t1 = t0 + knot(p0, p1), t2 = t1 + knot(p1, p2), t3 = t2 + knot(p2, p3);
      double t = t1 + (t2 - t1) * u;
      Vec3 a1 = lerp(p0, p1, (t - t0) / (t1 - t0));
      Vec3 a2 = lerp(p1, p2, (t - t1) / (t2 - t1));
      Vec3 a3 = lerp(p2, p3, (t - t2) / (t3 - t2));
      Vec3 b1 = lerp(a1, a2, (t - t0) / (t2 - t0));
      Vec3 b2 = lerp(a2, a3, (t - t1) / (t3 - t1));
      return lerp(b1, b2, (t - t1) / (t2 - t1));
    }

    private static double knot(Vec3 a, Vec3 b) {
      return Math.max(0.001, Math.sqrt(a.distanceTo(b)));
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double k) {
      return new Vec3(a.x + (b.x - a.x) * k, a.y + (b.y - a.y) * k, a.z + (b.z - a.z) * k);
    }

    /** Which authored waypoint leg this aircraft will be flying at {@code time}. */
    int leg(double time) {
      if (path == null) return -1;
      double d = Math.max(0, Math.min(1, (time - start) / duration)) * cum[cum.length - 1];
      for (int i = 1; i < cum.length; i++) {
        if (d <= cum[i]) return legOf[Math.min(legOf.length - 1, i - 1)];
      }
      return legOf[legOf.length - 1];
    }

    /**
     * Roll comes from the heading change between 2 ticks before and 2 ticks after. It is wrapped
     * to ±π, then multiplied by 3.5 and clamped to ±0.9. A turn of 0.1 rad gives a roll of 0.35.
     */
    double bank(double time) {
      if (down) return 0.7;
      // roll from the change of heading across a short window
      Vec3 h1 = heading(time - 2);
      Vec3 h2 = heading(time + 2);
      double turn = Math.atan2(h2.z, h2.x) - Math.atan2(h1.z, h1.x);
      while (turn > Math.PI) turn -= Math.PI * 2;
      while (turn < -Math.PI) turn += Math.PI * 2;
      return Math.max(-0.9, Math.min(0.9, turn * 3.5));
    }

    /**
     * Runs once. It is ignored while already leaving or when down. It freezes the current position
     * and flat heading. Helicopters and drones exit at 0.25 blocks per tick, others at 0.45, and
     * pos adds a climb of 0.05 per tick.
     */
    void leave(double time) {
      if (leaveAt >= 0 || down) return;
      this.leaveFrom = pos(time);
      Vec3 h = heading(time);
      leaveDir = new Vec3(h.x, 0, h.z).normalize().scale(kind == HELI || kind == DRONE ? 0.25 : 0.45);
      // A purely vertical heading normalises to a near-zero vector, so a fixed direction is used
      // instead.
      if (leaveDir.lengthSqr() < 1.0E-6) leaveDir = new Vec3(0.45, 0, 0);
      leaveAt = (long) time;
    }

    /**
     * The branches are checked in order: leaving, down, following, path, straight, circling. The
     * first one that applies wins.
     */
    Vec3 pos(double time) {
      if (leaveAt >= 0 && !down && time >= leaveAt) {
        double t = time - leaveAt;
        return leaveFrom.add(leaveDir.x * t, 0.05 * t, leaveDir.z * t);
      }
      if (down) {
        double t = time - downAt;
        // A downed aircraft keeps its initial velocity and sinks by an extra 0.012·t² blocks.
        return downPos.add(downVel.x * t, downVel.y * t - 0.012 * t * t, downVel.z * t);
      }
      if (follow != null) {
        Vec3 p = followPos(time);
        // k is the fraction of the glide-in that is done. When followFrom is null the aircraft
        // snaps straight to its slot.
        double k = followFrom == null ? 1 : Math.min(1, (time - followSince) / followDur);
        if (k < 1) {
          // glide in on a climbing arc
          k = 1 - (1 - k) * (1 - k);
          Vec3 lift = new Vec3(0, Math.sin(k * Math.PI) * 2.0, 0);
          return followFrom.add(p.subtract(followFrom).scale(k)).add(lift);
        }
        return p;
      }
      if (path != null) {
        double d = Math.max(0, Math.min(1, (time - start) / duration)) * cum[cum.length - 1];
        for (int i = 1; i < cum.length; i++) {
          // The i == last guard catches a distance that rounds past the final cumulative value.
          if (d <= cum[i] || i == cum.length - 1) {
            double seg = Math.max(1.0E-6, cum[i] - cum[i - 1]);
            double u = Math.max(0, Math.min(1, (d - cum[i - 1]) / seg));
            // add a slow deterministic wobble on top of the path
            double a = (time - start) * 0.045 + phase;
            return path[i - 1].add(path[i].subtract(path[i - 1]).scale(u))
                .add(Math.sin(a) * 0.14, Math.sin(a * 1.3 + 1) * 0.09, Math.cos(a * 0.8) * 0.14);
          }
        }
      }
      if (from != null) {
        double t = Math.max(0, Math.min(1, (time - start) / duration));
        return new Vec3(
            from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
      }
      // Circling needs center to be set. Altitude bobs by ±0.6 blocks.
      double a = phase + (time - start) * speed;
      return new Vec3(
          center.x + Math.cos(a) * radius,
          altitude + Math.sin(a * 2.3) * 0.6,
          center.z + Math.sin(a) * radius);
    }

    /** Wingman slot beside the leader's delayed position. */
    private Vec3 followPos(double time) {
      // Reads the leader's position followLag ticks ago, never earlier than the leader's start.
      // Direction comes from the leader's movement over the 30 ticks before that, and falls back
      // to the leader's heading when it barely moved.
      double t = Math.max(follow.start, time - followLag);
      Vec3 base = follow.pos(t);
      Vec3 h = base.subtract(follow.pos(Math.max(follow.start, t - 30)));
      if (h.lengthSqr() < 1.0E-4) h = follow.heading(t);
      // Horizontal perpendicular to the leader's track; the offset's sign picks the side.
      Vec3 side = new Vec3(-h.z, 0, h.x);
      double len = side.length();
      side = len < 1.0E-6 ? new Vec3(1, 0, 0) : side.scale(1 / len);
      // the slot wanders instead of holding a fixed offset
      double weave = Math.sin(time * 0.05 + phase) * 0.7;
      double bob = Math.sin(time * 0.07 + phase * 1.3) * 0.35;
      return base.add(side.scale(followOffset.x + weave)).add(0, followOffset.y + bob, 0);
    }

    /** Stop following and resume circling from where it is now. */
    void stopFollowing(double time) {
      if (follow == null) return;
      Vec3 p = pos(time);
      Vec3 h = heading(time);
      follow = null;
      followFrom = null;
      radius = 6.0;
      speed = 0.05;
      double hl = Math.max(1.0E-6, Math.hypot(h.x, h.z));
      // The angle is chosen so the circle's tangent (-sin a, cos a) equals the current flat
      // heading. The turn then continues with no kink.
      double a = Math.atan2(-h.x / hl, h.z / hl);
      // Sets phase so that the circling angle equals a at this time. center and altitude then put
      // the aircraft exactly where it already is.
      phase = a - (time - start) * speed;
      center = new Vec3(p.x - Math.cos(a) * radius, p.y, p.z - Math.sin(a) * radius);
      altitude = p.y - Math.sin(a * 2.3) * 0.6;
    }

    /** Join {@code target} in wingman slot {@code index}, gliding in from {@code from}. */
    void startFollowing(Aircraft target, Vec3 from, double time, int index) {
      this.follow = target;
      // Index 0 trails by 9 ticks, index 1 by 14 and index 2 by 19.
      this.followLag = 9 + index * 5; // each slot trails further back
      // Even slots go left and odd slots go right, each one wider and higher. Index 0 gets (-1.3,
      // 0.4) and index 1 gets (1.6, 0.65).
      this.followOffset = new Vec3(
          index % 2 == 0 ? -1.3 - index * 0.3 : 1.3 + index * 0.3, 0.4 + index * 0.25, 0);
      this.followFrom = from != null ? from : pos(time);
      this.followSince = (long) time;
      // glide-in time scales with the straight-line distance to the slot
      this.followDur = Math.max(50, followFrom.distanceTo(followPos(time)) / 0.6);
    }

    Vec3 heading(double time) {
      // clamp to just before the end of the flight, so the tangent isn't
      // measured against a clamped position
      if ((path != null || from != null) && !down && leaveAt < 0) {
        // The end is clamped one tick early because pos stops moving at the end of the flight.
        time = Math.min(time, start + duration - 1);
      }
      // path and follow flight: measure over a wider window for a smoother heading
      boolean smooth = (path != null || follow != null) && !down && leaveAt < 0;
      // Uses a ±3-tick window, clamped to start, where the raw motion is noisy. Otherwise it uses
      // a one-tick forward difference.
      Vec3 a = pos(smooth ? Math.max(this.start, time - 3) : time);
      Vec3 b = pos(smooth ? time + 3 : time + 1);
      Vec3 d = b.subtract(a);
      double len = d.length();
      return len < 1.0E-6 ? new Vec3(1, 0, 0) : d.scale(1 / len);
    }

    /**
     * Circling, following and downed aircraft end only when gone is set or, if not downed, 220
     * ticks after leave. Path and straight flights also end once their duration has passed.
     */
    boolean finished(double time) {
      return gone
          || (leaveAt >= 0 && !down && time - leaveAt > 220)
          || ((from != null || path != null) && !down && leaveAt < 0 && time - this.start > duration);
    }
  }

  /**
   * Ship that eases in from arriveFrom, patrols an ellipse around station, and sinks in place once
   * sinkAt is set.
   */
  static final class Ship {
    static final int FRIGATE = 0;
    static final int BATTLESHIP = 1;
    static final int CRUISER = 2;
    static final int DESTROYER = 3;
    static final int CARRIER = 4;
    static final int RAILSHIP = 5;
    static final int DRONE_CARRIER = 6;

    final int kind;
    final int side;
    final int color;
    final int era;
    final long battle;
    final Vec3 station; // centre of the patrol orbit
    final Vec3 arriveFrom; // entry point
    final long born;
    final double phase;
    final double radius;

    double hp;
    long sinkAt = -1;
    Vec3 sinkPos;
    Vec3 sinkHeading;
    long nextShot;
    long nextMissile;
    long nextLaunch;
    long nextDefense;
    boolean gone;

    Ship(
        int kind,
        int side,
        int color,
        int era,
        long battle,
        Vec3 station,
        Vec3 arriveFrom,
        long born,
        double phase) {
      this.kind = kind;
      this.side = side;
      this.color = color;
      this.era = era;
      this.battle = battle;
      this.station = station;
      this.arriveFrom = arriveFrom;
      this.born = born;
      this.phase = phase;
      // Carriers patrol a tighter orbit than other kinds.
      this.radius = kind == CARRIER || kind == DRONE_CARRIER ? 1.2 : 2.0;
      this.hp =
          switch (kind) {
            case FRIGATE -> 3;
            case BATTLESHIP -> 8;
            case CARRIER, DRONE_CARRIER -> 9;
            case CRUISER, RAILSHIP -> 6;
            default -> 4;
          };
    }

    double length() {
      return switch (kind) {
        case FRIGATE -> 1.1;
        case BATTLESHIP -> 2.3;
        case CARRIER, DRONE_CARRIER -> 2.8;
        case CRUISER, RAILSHIP -> 1.9;
        default -> 1.5;
      };
    }

    boolean sinking() {
      return sinkAt >= 0;
    }

    boolean alive() {
      return sinkAt < 0 && !gone;
    }

    /**
     * While sinking, the ship drifts forward 0.004 blocks per tick for up to 80 ticks (0.32
     * blocks). From tick 40 it also drops 0.0035 blocks per tick.
     */
    Vec3 pos(double time) {
      if (sinkAt >= 0) {
        double t = time - sinkAt;
        // drifts forward a little, then goes under
        return sinkPos.add(
            sinkHeading.x * Math.min(t, 80) * 0.004,
            -Math.max(0, t - 40) * 0.0035,
            sinkHeading.z * Math.min(t, 80) * 0.004);
      }
      // The patrol angle advances 0.0025 rad per tick. The z semi-axis is 0.45 of the radius.
      double a = phase + (time - born) * 0.0025;
      Vec3 patrol = station.add(Math.cos(a) * radius, 0, Math.sin(a) * radius * 0.45);
      // entry leg: ease in from the entry point over the first 260 ticks
      double arrive = Math.min(1.0, (time - born) / 260.0);
      if (arrive >= 1) return patrol;
      // Ease-out entry: at tick 130 the raw value is 0.5 and e is 0.75. From tick 260 the ship is
      // purely patrolling.
      double e = 1 - (1 - arrive) * (1 - arrive);
      return arriveFrom.add(patrol.subtract(arriveFrom).scale(e));
    }

    /**
     * Flat unit heading from two ticks of movement. A sinking ship keeps the heading it had when
     * it was hit.
     */
    Vec3 heading(double time) {
      if (sinkAt >= 0) return sinkHeading;
      Vec3 d = pos(time + 2).subtract(pos(time));
      double len = Math.hypot(d.x, d.z);
      return len < 1.0E-6 ? new Vec3(1, 0, 0) : new Vec3(d.x / len, 0, d.z / len);
    }

    /** 0 = upright, 1 = buried. */
    double sinkProgress(double time) {
      // Reaches 1 after 160 ticks of sinking.
      return sinkAt < 0 ? 0 : Math.min(1, (time - sinkAt) / 160.0);
    }
  }

  /**
   * Free-falling bomb. at() ignores groundY, so whatever checks impact must compare against it.
   */
  static final class Bomb {
    final Vec3 from;
    final Vec3 vel; // blocks/tick
    final long start;
    final double groundY;
    final boolean city;
    final int size;

    Bomb(Vec3 from, Vec3 vel, long start, double groundY, boolean city, int size) {
      this.from = from;
      this.vel = vel;
      this.start = start;
      this.groundY = groundY;
      this.city = city;
      this.size = size;
    }

    Vec3 at(double time) {
      double t = time - start;
      // Falls an extra 0.02·t² blocks on top of the initial velocity.
      return from.add(vel.x * t, vel.y * t - 0.02 * t * t, vel.z * t);
    }
  }

  /**
   * The records are fixed effect snapshots; each age is the current tick minus start.
   */
  record Tracer(Vec3 from, Vec3 to, long start, int duration, int color, double width) {}

  record Beam(Vec3 from, Object target, Vec3 point, long start, int duration, int color, double width) {}

  record Explosion(Vec3 pos, long start, int duration, double size, int color, boolean ground) {}

  record Flash(Vec3 pos, long start, double size, int color) {}

  record Fire(Vec3 pos, long start, long until, double size) {}

  record Puff(
      Vec3 pos,
      long start,
      int life,
      double size0,
      double size1,
      int shade,
      double rise,
      double driftX,
      double driftZ,
      float alpha) {}

  /**
   * Shared mutable state: plain lists with no locking.
   */
  static final List<Shell> shells = new ArrayList<>();
  static final List<Missile> missiles = new ArrayList<>();
  static final List<Interceptor> interceptors = new ArrayList<>();
  static final List<Aircraft> aircraft = new ArrayList<>();
  static final List<Bomb> bombs = new ArrayList<>();
  static final List<Tracer> tracers = new ArrayList<>();
  record Meteor(Vec3 from, Vec3 to, long start, int duration, int color, double width, boolean big) {}

  static final List<Meteor> meteors = new ArrayList<>();
  static final List<Beam> beams = new ArrayList<>();
  static final List<Explosion> explosions = new ArrayList<>();
  static final List<Flash> flashes = new ArrayList<>();
  static final List<Fire> fires = new ArrayList<>();
  static final List<Puff> puffs = new ArrayList<>();
  static final List<Ship> ships = new ArrayList<>();

  /**
   * Empties every effect list, including meteors and ships.
   */
  static void clear() {
    shells.clear();
    missiles.clear();
    interceptors.clear();
    aircraft.clear();
    bombs.clear();
    tracers.clear();
    meteors.clear();
    beams.clear();
    explosions.clear();
    flashes.clear();
    fires.clear();
    puffs.clear();
    ships.clear();
  }

  /**
   * Removes from index 0, the oldest-added entry, until size ≤ max. Size 105 with max 100 drops
   * the first five, and a negative max empties the list.
   */
  static <T> void cap(List<T> list, int max) {
    while (list.size() > max) list.remove(0);
  }
}
