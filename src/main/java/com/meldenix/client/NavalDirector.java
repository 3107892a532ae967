package com.meldenix.client;

import com.meldenix.network.WarPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The naval conflict layered over the land war. Wars that have a sea cell get
 * fleets on station off the target city: each side keeps an era-based set of
 * ships that shell one another and the shore, fire missiles, launch jets and
 * drones from carriers, and defend against incoming fire. Battles too far from
 * the camera are not staged. All of it is client-side cosmetics.
 */
final class NavalDirector {
	private NavalDirector() {}

	/** Where one sea battle plays out, derived from the war. */
	record Site(long key, Vec3 city, Vec3 sea, double ux, double uz,
			int eraA, int eraD, int colorA, int colorD, double dist) {
		/**
		 * The outward direction turned 90 degrees: (0.6, 0.8) gives (-0.8, 0.6).
		 */
		double px() { return -uz; } // unit vector along the waterline
		double pz() { return ux; }
	}

	/** The sea battle site for a war, or null when the war has no sea cell. */
	static Site site(WarPayload.Battle b, Vec3 cam) {
		if (b.sea() == 0L) return null;
		BlockPos t = BlockPos.of(b.target());
		BlockPos sp = BlockPos.of(b.sea());
		Vec3 city = new Vec3(t.getX() + 0.5, t.getY(), t.getZ() + 0.5);
		Vec3 sea = new Vec3(sp.getX() + 0.5, sp.getY() + 0.9, sp.getZ() + 0.5);
		double dx = sea.x - city.x, dz = sea.z - city.z;
		// Clamped to 1 so a sea cell on the city column can't divide by zero; the direction is
		// then shorter than unit length, or zero, and every slot stacks on the sea cell. Example:
		// dx 3, dz 4 gives len 5, so ux 0.6, uz 0.8.
		double len = Math.max(1.0, Math.hypot(dx, dz));
		return new Site(b.target(), city, sea, dx / len, dz / len,
				b.attackerEra(), b.defenderEra(), b.attackerColor(), b.defenderColor(),
				Math.sqrt(sea.distanceToSqr(cam)));
	}

	/** War sites kept up, apart enough that two battles can't sail through one
	 * another. Battles that already have live ships come first, so existing
	 * vessels aren't evicted by intensity changes; then the most intense. */
	static List<Site> sites(Vec3 cam) {
		List<WarPayload.Battle> battles = new ArrayList<>(ClientWar.battles());
		// Key 0 for battles with a live ship and 1 for the rest; intensity is negated so that,
		// within each group, higher intensity sorts first.
		battles.sort(Comparator
				.comparingInt((WarPayload.Battle b) -> WarFx.ships.stream()
						.anyMatch(sh -> sh.battle == b.target() && sh.alive()) ? 0 : 1)
				.thenComparingDouble(b -> -b.intensity()));
		List<Site> chosen = new ArrayList<>();
		for (var b : battles) {
			Site s = site(b, cam);
			if (s == null) continue;
			// Real separation: neither the sea station nor the city may sit on
			// top of a battle already taken.
			boolean clash = chosen.stream().anyMatch(o -> o.key() == s.key()
					|| o.sea().distanceTo(s.sea()) < 44
					|| o.city().distanceTo(s.city()) < 30);
			// First come, first kept: a site that clashes with any earlier choice is dropped for
			// this tick, and its ships are then retired by the cleanup in tick().
			if (!clash) chosen.add(s);
		}
		return chosen;
	}

	// ---- compositions by era: which ship kinds a side fields ----------------

	/** Ordered fleet for a side's era, as ship kinds. */
	private static int[] fleet(int era) {
		return switch (era) {
			case 0 -> new int[] {WarFx.Ship.FRIGATE, WarFx.Ship.FRIGATE, WarFx.Ship.FRIGATE};
			case 1 -> new int[] {WarFx.Ship.BATTLESHIP, WarFx.Ship.CRUISER,
					WarFx.Ship.DESTROYER, WarFx.Ship.DESTROYER};
			case 2 -> new int[] {WarFx.Ship.CARRIER, WarFx.Ship.CRUISER,
					WarFx.Ship.DESTROYER, WarFx.Ship.DESTROYER};
			default -> new int[] {WarFx.Ship.DRONE_CARRIER, WarFx.Ship.RAILSHIP,
					WarFx.Ship.DESTROYER, WarFx.Ship.DESTROYER};
		};
	}

	// ---- geometry: a clear station out at sea for each ship -----------------

	/** An open-water spot for a ship's slot, offset outward from the sea cell
	 * and along the waterline; null when no spot is found. */
	private static Vec3 station(ClientLevel level, Site s, int side, int slot, int kind) {
		// Lateral offset along the waterline for this slot.
		double lat = (new double[] {0, -3.2, 3.2, 6.2})[slot % 4];
		boolean carrier = kind == WarFx.Ship.CARRIER || kind == WarFx.Ship.DRONE_CARRIER;
		// Distances out to sea tried in order; the attacker's carriers sit
		// farther out, the defender stays close in.
		double[] tries = side == 0
				? new double[] {13 + (carrier ? 5 : 0), 10, 8, 16, 20, 24}
				: new double[] {2, 4, 6, 8, 10, 12};
		// The first spot that passes the check wins, so the order of the distances sets
		// preference, not nearness.
		for (double out : tries) {
			// The slot's own offset, then half of it, then the mirror side. For slot 0 the offset
			// is 0, so all three tries test the same point.
			for (double l : new double[] {lat, lat * 0.5, -lat}) {
				double x = s.sea().x + s.ux() * out + s.px() * l;
				double z = s.sea().z + s.uz() * out + s.pz() * l;
				if (openWater(level, x, z, 4.0)) {
					BlockPos top = WarDirector.surface(level, x, z);
					return new Vec3(x, top.getY() + 0.9, z);
				}
			}
		}
		return null; // nowhere at sea to moor: this slot stays empty for now
	}

	static boolean water(ClientLevel level, double x, double z) {
		return !level.getFluidState(WarDirector.surface(level, x, z)).isEmpty();
	}

	/** Water in a ring around a sea cell, so hulls never moor in an inlet. */
	private static boolean openWater(ClientLevel level, double x, double z, double reach) {
		if (!water(level, x, z)) return false;
		for (int k = 0; k < 8; k++) {
			// Eight samples 45 degrees apart on a circle of radius reach; one dry sample rejects
			// the spot.
			double a = k * Math.PI / 4;
			if (!water(level, x + Math.cos(a) * reach, z + Math.sin(a) * reach)) return false;
		}
		return true;
	}

	/** True when every water sample between two points is water, so a hull
	 * eases down an actual channel instead of scraping across a peninsula. */
	private static boolean seaLane(ClientLevel level, Vec3 a, Vec3 b) {
		double len = Math.hypot(b.x - a.x, b.z - a.z);
		// Samples every 2 blocks, so the far end is tested only when len is a multiple of 2 (len 5
		// tests 0, 2 and 4). A zero length tests just the start.
		for (double d = 0; d <= len; d += 2.0) {
			double t = len == 0 ? 0 : d / len;
			if (!water(level, a.x + (b.x - a.x) * t, a.z + (b.z - a.z) * t)) return false;
		}
		return true;
	}

	// ---- per-tick simulation -------------------------------------------------

	static void tick(ClientLevel level, long now, RandomSource r, Vec3 cam) {
		List<Long> active = new ArrayList<>();
		for (Site s : sites(cam)) {
			active.add(s.key());
			// The key is already in active, so ships of a far battle survive the cleanup below
			// even though they are neither refilled nor animated.
			if (s.dist() > WarDirector.FAR) continue; // nothing stages that far out
			boolean mid = s.dist() < WarDirector.MID; // mid-range: audible
			keepFleet(level, s, 0, now, r);
			keepFleet(level, s, 1, now, r);
			// Walks a snapshot, so the calls below can change WarFx.ships without breaking this
			// loop.
			for (WarFx.Ship ship : List.copyOf(WarFx.ships)) {
				if (ship.battle != s.key() || !ship.alive()) continue;
				Vec3 at = ship.pos(now);
				if (!water(level, at.x, at.z)) { // it reached land and beached
					ship.gone = true;
					// Beaching reuses the slot key from keepFleet: phase is slot * 1.7, so phase /
					// 1.7 rounded gives the slot back (phase 3.4 gives slot 2). The refill wait
					// here is 200 ticks, shorter than the 700 to 999 after a sinking.
					LOST.put(s.key() * 31 + ship.side * 7 + Math.round(ship.phase / 1.7), now + 200L);
					continue;
				}
				wake(ship, now, r);
				// Firing waits 200 ticks while enemyShip accepts targets after 120, so a newcomer
				// can be shot at for 80 ticks before it can reply.
				if (now - ship.born < 200) continue; // settling in, no guns yet
				fight(level, s, ship, now, r, mid);
			}
		}
		// Ships whose war is no longer active are dropped; sinking hulls burn
		// until they are removed.
		for (WarFx.Ship ship : List.copyOf(WarFx.ships)) {
			if (!active.contains(ship.battle) && ship.alive()) ship.gone = true;
			if (ship.sinking()) sinkingFx(level, ship, now, r);
			// A sunk hull stays listed and keeps burning for 420 ticks after sinkAt before it is
			// removed.
			if (ship.gone || (ship.sinking() && now - ship.sinkAt > 420)) {
				WarFx.ships.remove(ship);
			}
		}
	}

	/** Hulls a side has lost, keyed to their slot so the same vessel isn't
	 * instantly replaced; replacements trickle in as timed reinforcements. */
	private static final Map<Long, Long> LOST = new HashMap<>();

	private static void keepFleet(ClientLevel level, Site s, int side, long now, RandomSource r) {
		int era = side == 0 ? s.eraA() : s.eraD();
		int[] kinds = fleet(era);
		for (int slot = 0; slot < kinds.length; slot++) {
			final int sl = slot;
			boolean present = WarFx.ships.stream().anyMatch(sh -> sh.battle == s.key()
					&& sh.side == side && sh.alive() && Math.abs(sh.phase - sl * 1.7) < 1e-6);
			if (present) continue;
			// Within one battle, side * 7 + slot spans 0 to 10, below the factor of 31. damage()
			// and the beaching path in tick() must build this same key.
			long key = s.key() * 31 + side * 7 + slot;
			Long until = LOST.get(key);
			if (until != null && now < until) continue; // lost: reinforcements later
			Vec3 st = station(level, s, side, slot, kinds[slot]);
			if (st == null) continue;
			// Enter past the waterline and ease into station.
			Vec3 sea = st.add(s.ux() * 34, 0, s.uz() * 34);
			// The attacker enters from 34 blocks farther out; the defender slides in 28 blocks
			// along the waterline.
			Vec3 from = side == 0 ? sea : st.add(s.px() * 28, 0, s.pz() * 28);
			// If the straight run isn't open water, come in from out at sea
			// instead, or start right at the station.
			if (!seaLane(level, from, st)) from = seaLane(level, sea, st) ? sea : st;
			WarFx.ships.add(new WarFx.Ship(kinds[slot], side, side == 0 ? s.colorA() : s.colorD(),
					era, s.key(), st, from, now, slot * 1.7));
			// The slot is filled, so its wait is cleared; the next loss sets a new one.
			LOST.remove(key);
		}
	}

	/** A random live hull of the other side's fleet that has settled in. */
	private static WarFx.Ship enemyShip(Site s, WarFx.Ship self, long now, RandomSource r) {
		List<WarFx.Ship> list = new ArrayList<>();
		for (WarFx.Ship o : WarFx.ships) {
			if (o.battle == s.key() && o.side != self.side && o.alive() && now - o.born > 120) {
				list.add(o);
			}
		}
		return list.isEmpty() ? null : list.get(r.nextInt(list.size()));
	}

	/** Point a round's flight aims at: where the target will be when it lands. */
	private static Vec3 lead(WarFx.Ship target, long now, int flight) {
		return target.pos(now + flight);
	}

	/** Every combat decision a ship makes on its tick cadence. */
	private static void fight(ClientLevel level, Site s, WarFx.Ship ship,
			long now, RandomSource r, boolean mid) {
		Vec3 at = ship.pos(now);
		Vec3 deck = at.add(0, 0.25, 0);
		WarFx.Ship enemy = enemyShip(s, ship, now, r);
		int era = ship.era;

		// Guns: each kind has a rhythm; ranged fire lands on the target, coastal
		// fire lands around the city.
		if (now >= ship.nextShot) {
			// Only the attacker (side 0) shells the shore; a defender with no enemy hull fires
			// nothing.
			boolean coast = ship.side == 0 && (enemy == null || r.nextFloat() < 0.35F);
			switch (ship.kind) {
				case WarFx.Ship.FRIGATE -> {
					for (int k = 0; k < 3; k++) {
						// The three rounds start 3 ticks apart, each aimed for its own start time.
						gun(level, s, ship, enemy, coast, now + k * 3L, WarFx.Shell.CANNON, 28, 1.4, 1, r);
					}
					ship.nextShot = now + 60 + r.nextInt(40);
				}
				case WarFx.Ship.BATTLESHIP -> {
					for (int k = 0; k < 3; k++) {
						gun(level, s, ship, enemy, coast, now + k * 2L, WarFx.Shell.HOWITZER, 46, 4.0, 2, r);
					}
					ship.nextShot = now + 90 + r.nextInt(30);
				}
				case WarFx.Ship.CRUISER -> { // guns only up to era 1
					// From era 2 a cruiser fires no gun rounds, but its cooldown still advances;
					// its missiles follow below.
					if (era <= 1) for (int k = 0; k < 2; k++) {
						gun(level, s, ship, enemy, coast, now + k * 3L, WarFx.Shell.HOWITZER, 38, 2.5, 2, r);
					}
					ship.nextShot = now + 60 + r.nextInt(30);
				}
				case WarFx.Ship.DESTROYER -> { // faster, flatter rounds from era 3
					int kind = era >= 3 ? WarFx.Shell.RAIL : WarFx.Shell.TANK;
					for (int k = 0; k < 2; k++) {
						gun(level, s, ship, enemy, coast, now + k * 4L,
								kind, era >= 3 ? 8 : 26, era >= 3 ? 0.3 : 1.2, 1, r);
					}
					ship.nextShot = now + 45 + r.nextInt(25);
				}
				case WarFx.Ship.RAILSHIP -> {
					if (enemy != null || coast) gun(level, s, ship, enemy, coast, now, WarFx.Shell.RAIL, 8, 0.3, 2, r);
					ship.nextShot = now + 70 + r.nextInt(30);
				}
				default -> ship.nextShot = now + 60; // carriers launch elsewhere
			}
		}

		// Missiles: from era 2, cruisers and destroyers fire at the city or an enemy hull.
		if (era >= 2 && now >= ship.nextMissile
				&& (ship.kind == WarFx.Ship.CRUISER || ship.kind == WarFx.Ship.DESTROYER)) {
			boolean cruise = ship.side == 0 && (enemy == null || r.nextFloat() < 0.3F);
			int salvo = ship.kind == WarFx.Ship.CRUISER ? 3 : 1; // a cruiser fires a three-round salvo
			for (int m = 0; m < salvo; m++) {
				if (enemy == null && !cruise) break;
				WarFx.Missile missile;
				if (cruise) {
					missile = new WarFx.Missile(deck.add(0, 0.1, 0),
							WarDirector.ground(level,
									s.city.x + (r.nextDouble() - .5) * 4,
									s.city.z + (r.nextDouble() - .5) * 4).add(0, 0.2, 0),
							10 + r.nextDouble() * 4, now + m * 6L, 90 + r.nextInt(20), era, true, 3);
				} else {
					missile = new WarFx.Missile(deck.add(0, 0.1, 0),
							lead(enemy, now, 70).add(0, 0.2, 0),
							5 + r.nextDouble() * 3, now + m * 6L, 65 + r.nextInt(15), era, false, 3);
					missile.ship = enemy;
				}
				missile.side = ship.side;
				WarFx.missiles.add(missile);
			}
			WarDirector.flash(deck.add(0, 0.2, 0), now, 0.6, 0xFFD080);
			WarDirector.smoke(deck, now, 3, 0.2, 0.9, 0xC8C8C8, r);
			if (mid) WarDirector.sound(level, deck, SoundEvents.FIREWORK_ROCKET_LAUNCH, 3, 0.55F);
			ship.nextMissile = now + (ship.kind == WarFx.Ship.CRUISER ? 170 : 240) + r.nextInt(60);
		}

		// Carrier strikes: a pair of strike jets, or a drone swarm.
		if ((ship.kind == WarFx.Ship.CARRIER || ship.kind == WarFx.Ship.DRONE_CARRIER)
				&& now >= ship.nextLaunch && enemy != null) {
			if (ship.kind == WarFx.Ship.CARRIER) strike(level, s, ship, enemy, now, r, mid);
			else drones(s, ship, enemy, now, r);
			ship.nextLaunch = now + 380 + r.nextInt(160);
		}
		// Interceptors: carriers launch fighters at incoming enemy planes.
		if (ship.kind == WarFx.Ship.CARRIER && now % 30 == 0) intercept(s, ship, now, r);

		defend(level, s, ship, now, r, mid);
	}

	/** One gun round from along the hull, at an enemy hull or the city. */
	private static void gun(ClientLevel level, Site s, WarFx.Ship ship, WarFx.Ship enemy,
			boolean coast, long start, int kind, int flight, double arc, int size, RandomSource r) {
		if (!coast && enemy == null) return; // no hull to aim at, and never the own shore
		Vec3 muzzle = ship.pos(start).add((r.nextDouble() - 0.5) * ship.length() * 0.6,
				0.3, (r.nextDouble() - 0.5) * 0.3);
		Vec3 aim;
		if (!coast && enemy != null) {
			// Rail rounds fly tight; the rest spread a little.
			double spread = kind == WarFx.Shell.RAIL ? 0.3 : 1.6;
			aim = lead(enemy, start, flight).add((r.nextDouble() - 0.5) * spread,
					0.15, (r.nextDouble() - 0.5) * spread);
		} else {
			// Shore bombardment: rounds land around the city.
			aim = WarDirector.ground(level,
					s.city.x + (r.nextDouble() - 0.5) * 6,
					s.city.z + (r.nextDouble() - 0.5) * 6).add(0, 0.2, 0);
		}
		WarFx.Shell shell = new WarFx.Shell(kind, muzzle, aim, start, flight, arc, size, coast);
		if (!coast) shell.ship = enemy;
		WarFx.shells.add(shell);
		WarDirector.flash(muzzle, start, kind == WarFx.Shell.RAIL ? 0.4 : 0.55,
				kind == WarFx.Shell.RAIL ? 0x80F0FF : 0xFFE0A0);
		WarDirector.smoke(muzzle, start, kind == WarFx.Shell.CANNON ? 3 : 1, 0.2,
				kind == WarFx.Shell.CANNON ? 1.1 : 0.7, 0xe0e0e0, r);
		if (s.dist() < WarDirector.MID) WarDirector.sound(level, muzzle,
				SoundEvents.GENERIC_EXPLODE,
				kind == WarFx.Shell.HOWITZER ? 3.0F : 1.6F, kind == WarFx.Shell.HOWITZER ? 0.7F : 1.1F);
	}

	/** A carrier launches a paired strike of jets at an enemy hull. */
	private static void strike(ClientLevel level, Site s, WarFx.Ship carrier, WarFx.Ship target,
			long now, RandomSource r, boolean mid) {
		Vec3 deck = carrier.pos(now).add(0, 0.4, 0);
		Vec3 goal = target.pos(now + 120);
		// The run points from the deck toward where the target will be: the
		// jets launch forward, climb, sweep over the target, peel off and come
		// home to the carrier's station.
		double dx = goal.x - deck.x, dz = goal.z - deck.z;
		double len = Math.max(1, Math.hypot(dx, dz));
		double fx = dx / len, fz = dz / len; // forward
		double sx = -fz, sz = fx;            // sideways
		for (int k = 0; k < 2; k++) {
			double off = (k - 0.5) * 1.4;
			WarFx.Aircraft jet = new WarFx.Aircraft(WarFx.Aircraft.FIGHTER, carrier.color, carrier.era,
					carrier.side, now + k * 20L);
			Vec3 launch = deck.add(fx * 1.2, 0, fz * 1.2);
			Vec3 climb = launch.add(fx * 5, 4, fz * 5);
			Vec3 approach = new Vec3(goal.x - fx * 9 + sx * off, goal.y + 6, goal.z - fz * 9 + sz * off);
			Vec3 over = new Vec3(goal.x + sx * (off + 2), goal.y + 5, goal.z + sz * (off + 2));
			Vec3 turn = new Vec3(goal.x + fx * 6 + sx * 9, goal.y + 7, goal.z + fz * 6 + sz * 9);
			Vec3 back = carrier.station.add(-fx * 8 + sx * 4, 4, -fz * 8 + sz * 4);
			Vec3 land = carrier.station.add(0, 0.4, 0);
			jet.phase = r.nextDouble() * 6.28;
			jet.setPath(new Vec3[] {launch, climb, approach, over, turn, back, land}, 0.4);
			jet.anchor = s.city;
			jet.strikeShip = target;
			WarFx.aircraft.add(jet);
		}
		if (mid) WarDirector.sound(level, deck, SoundEvents.PHANTOM_SWOOP, 2, 0.6F);
	}

	/** Carriers launch a fighter on an enemy plane *inside* their screen — a
	 * close intercept, not a chase across the map. At most one per tick. */
	private static void intercept(Site s, WarFx.Ship carrier, long now, RandomSource r) {
		Vec3 at = carrier.pos(now);
		for (WarFx.Aircraft a : WarFx.aircraft) {
			if (a.down || a.leaveAt >= 0 || a.side == carrier.side
					|| now < a.start || a.kind == WarFx.Aircraft.DRONE) continue;
			// ...in the screen, and with no fighter already riding this
			// particular raider.
			if (a.pos(now).distanceTo(at) > 32) continue;
			int chasing = 0;
			for (WarFx.Aircraft f : WarFx.aircraft) if (f.chase == a && f.side == carrier.side) chasing++;
			if (chasing >= 1) continue;
			WarFx.Aircraft fighter = new WarFx.Aircraft(WarFx.Aircraft.FIGHTER, carrier.color, carrier.era,
					carrier.side, now);
			fighter.chase = a;
			// Start as an orbit above its own carrier.
			fighter.center = at.add(0, 1, 0);
			fighter.radius = 6;
			fighter.speed = 0.05;
			fighter.altitude = at.y + 6;
			fighter.phase = r.nextDouble() * 6.28;
			fighter.anchor = s.city;
			// A raider on an orbit is joined on that same orbit; a raider on a
			// path is followed, lifting off the deck.
			if (a.path == null && a.from == null) {
				fighter.center = a.center; fighter.radius = a.radius;
				fighter.altitude = a.altitude; fighter.speed = a.speed;
				// Match the raider's current phase, trailing it by 0.6.
				fighter.phase = a.phase + (now - a.start) * a.speed - 0.6;
			} else {
				fighter.startFollowing(a, at.add(0, 0.6, 0), now, 0);
			}
			WarFx.aircraft.add(fighter);
			// At most one fighter per carrier per call.
			return;
		}
	}

	/** Six drones launched in turn to circle an enemy hull. */
	private static void drones(Site s, WarFx.Ship carrier, WarFx.Ship target, long now, RandomSource r) {
		for (int k = 0; k < 6; k++) {
			WarFx.Aircraft d = new WarFx.Aircraft(WarFx.Aircraft.DRONE, carrier.color, carrier.era,
					carrier.side, now + k * 6L);
			// The hull's position at launch is taken once; the drones circle that point, not the
			// moving ship.
			d.center = target.pos(now);
			d.radius = 1.5 + r.nextDouble();
			d.altitude = d.center.y + 2.5 + r.nextDouble() * 2.0;
			d.phase = r.nextDouble() * 6.28;
			d.speed = 0.1 + r.nextDouble() * 0.04;
			d.anchor = s.city;
			d.strikeShip = target; // swarm around the hull it came to kill
			WarFx.aircraft.add(d);
		}
	}

	/** Anti-air and point defense: from era 2, every kind but the frigate engages
	 * incoming missiles and drones in reach. */
	private static void defend(ClientLevel level, Site s, WarFx.Ship ship,
			long now, RandomSource r, boolean mid) {
		if (ship.era < 2 || ship.kind == WarFx.Ship.FRIGATE) return;
		Vec3 at = ship.pos(now).add(0, 0.35, 0);
		// Point defense: the nearest enemy missile in reach, else a drone.
		WarFx.Missile incoming = null;
		// Squared distance, so the reach is 11 blocks.
		double best = 11 * 11;
		for (WarFx.Missile m : WarFx.missiles) {
			if (m.dead || now < m.start || m.side == ship.side || m.side < 0) continue;
			double d = m.now(now).distanceToSqr(at);
			if (d < best) { best = d; incoming = m; }
		}
		// The target is either a Missile or an Aircraft, which is why it is held as Object.
		Object target = incoming;
		Vec3 aim = incoming == null ? null : incoming.now(now);
		if (aim == null) {
			for (WarFx.Aircraft a : WarFx.aircraft) {
				if (a.kind != WarFx.Aircraft.DRONE || a.side == ship.side || a.down
						|| now < a.start) continue;
				// The first drone within 9 blocks, not the nearest.
				if (a.pos(now).distanceToSqr(at) < 9 * 9) { target = a; aim = a.pos(now); break; }
			}
		}
		if (aim != null) {
			if (ship.era >= 3) {
				// Modern point defense: a short laser line every few ticks
				// rather than a perma-beam.
				if ((now + ship.kind) % 10 == 0) {
					// Adding the ship kind spreads hulls of different kinds across different ticks
					// of the ten-tick cycle.
					WarFx.beams.add(new WarFx.Beam(at, target, null, now, 8, 0x80F0FF, 0.035));
					if (mid) WarDirector.sound(level, at, SoundEvents.BEACON_POWER_SELECT, 1, 1.8F);
				}
			} else {
				// Earlier eras: a rattle of tracers at the target, with a small
				// chance to bring it down.
				for (int t = 0; t < 2; t++) {
					Vec3 to = aim.add((r.nextDouble() - 0.5) * 0.5,
							(r.nextDouble() - 0.5) * 0.5, (r.nextDouble() - 0.5) * 0.5);
					WarFx.tracers.add(new WarFx.Tracer(at, to, now, 5, 0xFFC040, 0.03));
				}
				WarDirector.flash(at, now, 0.12, 0xFFE080);
				if (mid && now % 2 == 0) WarDirector.sound(level, at, SoundEvents.FIREWORK_ROCKET_BLAST, 0.9F, 2.0F);
				// A 6% chance on each tick the ship has a target.
				if (r.nextFloat() < 0.06F) WarDirector.kill(level, target, now, r);
			}
		}
		// Interceptor launches: cruisers and railships fire at the nearest missile in
		// reach, otherwise at an enemy plane.
		if ((ship.kind == WarFx.Ship.CRUISER || ship.kind == WarFx.Ship.RAILSHIP) && now >= ship.nextDefense) {
			Object threat = null;
			double near = 26 * 26;
			for (WarFx.Missile m : WarFx.missiles) {
				if (m.dead || now < m.start || m.side == ship.side || m.side < 0) continue;
				// Shared fire control: a missile already engaged by two stations
				// isn't assigned a third — guns spread across what's left.
				if (m.engaged >= 2) continue;
				double d = m.now(now).distanceToSqr(at);
				if (d < near) { near = d; threat = m; }
			}
			if (threat == null) {
				// The first enemy plane in reach that isn't leaving.
				for (WarFx.Aircraft a : WarFx.aircraft) {
					if (a.side == ship.side || a.down || a.leaveAt >= 0 || now < a.start) continue;
					if (a.kind == WarFx.Aircraft.HELI) continue;
					if (a.pos(now).distanceToSqr(at) < 22 * 22) { threat = a; break; }
				}
			}
			if (threat != null) {
				// The engagement count only ever rises here, so a missile stops drawing launches
				// after two.
				if (threat instanceof WarFx.Missile mm) mm.engaged++;
				WarFx.interceptors.add(new WarFx.Interceptor(at.add(0, 0.2, 0),
						threat, now, 0.95, 0xFFFFFF));
				WarDirector.flash(at.add(0, 0.3, 0), now, 0.4, 0xFFF0C0);
				if (mid) WarDirector.sound(level, at, SoundEvents.FIREWORK_ROCKET_LAUNCH, 2, 1.0F);
				// The cooldown is set only after a launch, so a ship with nothing in reach checks
				// again the next tick.
				ship.nextDefense = now + 16;
			}
		}
	}

	// ---- wakes, damage, and sinking ------------------------------------------

	/** A trickle of foam astern as the hull drives through the swell; denser
	 * while the ship is still arriving. */
	private static void wake(WarFx.Ship ship, long now, RandomSource r) {
		boolean arriving = now - ship.born < 260;
		// Foam every 2 ticks while arriving, every 7 afterwards.
		if (now % (arriving ? 2 : 7) != 0) return;
		Vec3 p = ship.pos(now), h = ship.heading(now);
		Vec3 stern = p.subtract(h.scale(ship.length() * 0.5))
				.add((r.nextDouble() - 0.5) * 0.1, 0.02, (r.nextDouble() - 0.5) * 0.1);
		WarFx.puffs.add(new WarFx.Puff(stern, now, arriving ? 50 : 70, 0.08,
				arriving ? 0.5 : 0.35, 0xF2F6F8, 0, 0, 0, 0.55F));
	}

	static void damage(ClientLevel level, WarFx.Ship ship, int amount, long now, RandomSource r) {
		// A hull that is already sinking ignores further hits, so its loss and refill time are
		// recorded once.
		if (!ship.alive()) return;
		ship.hp -= amount;
		if (ship.hp > 0) return;
		// Freeze its pose where it was hit; it sinks from there.
		Vec3 at = ship.pos(now);
		Vec3 heading = ship.heading(now);
		ship.sinkPos = at;
		ship.sinkHeading = heading;
		ship.sinkAt = now;
		WarDirector.boom(level, ship.sinkPos.add(0, 0.3, 0), 3, 0xFF8020, r);
		long key = ship.battle * 31 + ship.side * 7 + Math.round(ship.phase / 1.7);
		// Wait of 700 to 999 ticks before keepFleet may refill the slot.
		LOST.put(key, now + 700 + r.nextInt(300)); // slot refills after a delay
		WarDirector.sound(level, ship.sinkPos, SoundEvents.GENERIC_EXPLODE, 6, 0.5F);
	}

	private static void sinkingFx(ClientLevel level, WarFx.Ship ship, long now, RandomSource r) {
		Vec3 p = ship.pos(now);
		if (now % 3 == 0) {
			Vec3 at = p.add((r.nextDouble() - 0.5) * ship.length() * 0.6, 0.3,
					(r.nextDouble() - 0.5) * 0.3);
			WarFx.puffs.add(new WarFx.Puff(at, now, 160, 0.3, 1.6,
					0x1E1C1A, 0.03, 0.002, 0.001, 0.6F));
			WarFx.fires.add(new WarFx.Fire(at, now, now + 5, 0.35));
		}
		// Secondary explosions occur only in the first 200 ticks of sinking, at 4% per tick.
		if (now - ship.sinkAt < 200 && r.nextFloat() < 0.04F) {
			WarDirector.boom(level, p.add((r.nextDouble() - 0.5) * ship.length() * 0.5,
					0.3, 0), 1, 0xFFA040, r);
		}
	}
}
