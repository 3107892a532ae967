package com.meldenix.civ;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * A world union of member nations. Once founded by the most open nation it
 * holds sessions with ceasefire, condemn and sanctions resolutions, food aid
 * between members and mediation between member pairs. The strongest members
 * form a permanent council whose "no" vote acts as a veto.
 */
public final class WorldUnion {
    public boolean founded;
    public int foundedYear;
    public int founder;
    public final IntLinkedOpenHashSet members = new IntLinkedOpenHashSet();
    public String lastResolution = "";
    public String lastTarget = "";
    public int lastYes, lastNo, lastYear;
    public final Int2IntOpenHashMap votedYear = new Int2IntOpenHashMap(); // target → next legal vote year
    /** Kind of the last resolution: condemn / sanctions / ceasefire. */
    public String lastKind = "sanctions";
    /** Permanent council members — the strongest members (id). Recomputed
     *  at each session so the security council tracks power shifts. */
    public int[] permanent = new int[0];
    /** Breaches awaiting a condemn vote: nation id → year recorded. */
    public final Int2IntOpenHashMap breaches = new Int2IntOpenHashMap();
    private final Int2IntOpenHashMap ceasefireVoted = new Int2IntOpenHashMap(); // war id → next legal vote year

    public boolean isMember(int nation) {
        return founded && members.contains(nation);
    }

    public boolean bothMembers(int a, int b) {
        return isMember(a) && isMember(b);
    }

    /**
     * Formation + membership. Members whose nation no longer exists are
     * dropped; open nations may join, isolationist ones may leave.
     */
    public void beforeRelations(ServerLevel level, CivSavedData data, RandomSource random) {
        members.removeIf(id -> data.nation(id) == null);
        List<Nation> nations = new ArrayList<>(data.nations());
        if (!founded) {
            if (nations.size() < 3 || random.nextFloat() > 0.30f) return;
            Nation best = null;
            for (Nation n : nations) if (best == null || openness(n) > openness(best)) best = n;
            if (best == null || openness(best) < 0.0) return;  // nobody is open enough to found it
            founded = true;
            foundedYear = data.year();
            founder = best.id;
            members.add(best.id);
            Diplomacy.event(level, data, "union_founded", best, null);
        }
        for (Nation n : nations) {
            if (!members.contains(n.id)) {
                if (openness(n) > 0.20 && random.nextFloat() < 0.40f) {
                    members.add(n.id);
                    Diplomacy.event(level, data, "union_joined", n, null);
                }
            } else if (n.id != founder && n.personality.isolation() > 0.70
                    && random.nextFloat() < 0.15f) {
                members.remove(n.id);
                Diplomacy.event(level, data, "union_left", n, null);
            }
        }
        // Make sure a relation exists between each pair of members.
        IntArrayList list = new IntArrayList(members);
        for (int i = 0; i < list.size(); i++)
            for (int j = i + 1; j < list.size(); j++)
                data.relation(list.getInt(i), list.getInt(j));
    }

    private static double openness(Nation n) {
        return n.personality.cooperation() - 0.8 * n.personality.isolation();
    }

    /**
     * Union session: at most one of ceasefire, condemn or sanctions
     * resolution (in that order of priority), then food aid and mediation.
     */
    public void session(ServerLevel level, CivSavedData data, RandomSource random) {
        if (!founded || members.size() < 3) return;
        permanent = strongestMembers(data, members.size() >= 5 ? 3 : 2);
        if (!ceasefireResolution(level, data, random)) {
            if (!condemnResolution(level, data)) sanctionsResolution(level, data);
        }
        aidProgram(level, data);
        mediation(level, data);
        breaches.int2IntEntrySet().removeIf(e -> data.year() - e.getIntValue() > 2); // evidence goes stale
    }

    private static int[] strongestMembers(CivSavedData data, int count) {
        List<Nation> list = new ArrayList<>();
        for (Nation n : data.nations()) if (data.union().members.contains(n.id)) list.add(n);
        list.sort((x, y) -> Double.compare(Warfare.strength(data, y), Warfare.strength(data, x)));
        int[] out = new int[Math.min(count, list.size())];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i).id;
        return out;
    }

    public boolean isPermanent(int nation) {
        for (int p : permanent) if (p == nation) return true;
        return false;
    }

    private void record(String kind, String target, int yes, int no, int year, String outcome) {
        this.lastKind = kind;
        this.lastTarget = target;
        this.lastYes = yes;
        this.lastNo = no;
        this.lastYear = year;
        this.lastResolution = outcome;
    }

    /** Ceasefire resolution: the union votes to end a non-civil war that is
     *  at least 2 years old and involves a member. Combatant members on the
     *  stronger side vote no, as do bystanders allied to the stronger
     *  leader; everyone else votes yes. */
    private boolean ceasefireResolution(ServerLevel level, CivSavedData data, RandomSource random) {
        for (War war : List.copyOf(data.wars())) {
            if (data.year() - war.startYear < 2 || war.kind == War.Kind.CIVIL) {
                // young wars need time; civil wars are left alone
                continue;
            }
            if (ceasefireVoted.containsKey(war.id) && data.year() < ceasefireVoted.get(war.id)) continue;
            boolean memberInvolved = false;
            for (int m : members) if (war.involves(m)) memberInvolved = true;
            if (!memberInvolved) continue;
            Nation la = data.nation(war.leaderA()), lb = data.nation(war.leaderB());
            if (la == null || lb == null) continue;
            // the stronger combatant is the one the union presses
            int strongSide = Warfare.strength(data, la) >= Warfare.strength(data, lb) ? 0 : 1;
            int strongLeader = strongSide == 0 ? la.id : lb.id;
            int yes = 0, no = 0;
            String veto = null;
            for (int m : members) {
                Nation voter = data.nation(m);
                if (voter == null) continue;
                int side = war.sideOf(m);
                boolean against;
                if (side >= 0) {
                    against = side == strongSide;  // co-combatant votes its alignment
                } else {
                    // bystander member: votes no if allied with the stronger leader
                    Relation r = data.existingRelation(m, strongLeader);
                    against = r != null && r.alliance;
                }
                if (against) {
                    no++;
                    if (isPermanent(m) && veto == null) veto = voter.name;
                } else {
                    yes++;
                }
            }
            ceasefireVoted.put(war.id, data.year() + 3);
            String target = la.name + " · " + lb.name;
            if (yes > no && veto == null) {
                record("ceasefire", target, yes, no, data.year(), "passed");
                Warfare.endWar(level, data, war, "union_ceasefire", random);
            } else if (yes > no) {
                record("ceasefire", target, yes, no, data.year(), "vetoed");
                Diplomacy.event(level, data, "resolution_vetoed", target, veto);
            } else {
                record("ceasefire", target, yes, no, data.year(), "failed");
            }
            return true;
        }
        return false;
    }

    /** Condemn resolution: a nation with a recorded breach is put to a vote.
     *  Allies, friends (opinion above 20) and vassals vote no; members with
     *  an opinion below 5 vote yes. A passed condemnation costs the target
     *  reputation and sours the supporters' opinion of it. */
    private boolean condemnResolution(ServerLevel level, CivSavedData data) {
        for (Int2IntMap.Entry e : breaches.int2IntEntrySet()) {
            Nation target = data.nation(e.getIntKey());
            if (target == null) continue;
            int yes = 0, no = 0;
            String veto = null;
            List<Nation> supporters = new ArrayList<>();
            for (int m : members) {
                if (m == target.id) continue;
                Nation voter = data.nation(m);
                Relation r = data.existingRelation(m, target.id);
                double opinion = r == null ? 0 : r.opinionOf(m);
                if ((r != null && r.alliance) || opinion > 20 || voter.overlord == target.id) { no++; if (isPermanent(m) && veto == null) veto = voter.name; continue; }
                if (opinion < 5) {  // condemns unless it's a friend
                    yes++; supporters.add(voter);
                }
            }
            breaches.remove(target.id); // decided — the evidence is used up
            if (yes > no && yes >= 2 && veto == null) {
                record("condemn", target.name, yes, no, data.year(), "passed");
                Statecraft.reputation(target, -8.0);
                for (Nation voter : supporters) data.relation(voter.id, target.id).remember(target.id, "union_condemned", -10.0);
                Diplomacy.event(level, data, "condemned", target.name, yes + ":" + no);
            } else if (yes > no && veto != null) {
                record("condemn", target.name, yes, no, data.year(), "vetoed");
                Diplomacy.event(level, data, "resolution_vetoed", target.name, veto);
            } else {
                record("condemn", target.name, yes, no, data.year(), "failed");
            }
            return true;
        }
        return false;
    }

    /** Emergency aid: a hungry member receives food from members with food
     *  to spare. */
    private void aidProgram(ServerLevel level, CivSavedData data) {
        for (int m : members) {
            Nation needy = data.nation(m);
            if (needy == null || needy.foodRatio >= 0.6) continue;
            double sent = 0;
            for (int d : members) {
                Nation donor = data.nation(d);
                if (donor == null || donor == needy) continue;
                double spare = donor.eco.stock(Good.FOOD) - donor.lastFoodNeeded * 2.0;
                if (spare <= 0) continue;
                double send = Math.min(spare * 0.2, needy.lastFoodNeeded * 2.0);
                donor.eco.stock[Good.FOOD.ordinal()] -= send;
                needy.eco.stock[Good.FOOD.ordinal()] += send;
                sent += send;
                data.relation(donor.id, needy.id).remember(needy.id, "union_aid", 8.0);
            }
            if (sent > 0) Diplomacy.event(level, data, "union_aid", needy.name, "");
        }
    }

    /** Sanctions resolution: the nation disliked (opinion below -50) by the
     *  most members, at least two, is put to a vote. Allies, friends and
     *  vassals vote no; members with an opinion below -20 vote yes and
     *  impose sanctions if it passes. A permanent member voting no vetoes. */
    private void sanctionsResolution(ServerLevel level, CivSavedData data) {
        Nation target = null;
        int worst = 1;
        for (Nation candidate : data.nations()) {
            if (votedYear.containsKey(candidate.id) && data.year() < votedYear.get(candidate.id)) continue;
            int hostile = 0;
            for (int m : members) {
                if (m == candidate.id) continue;
                Relation r = data.existingRelation(m, candidate.id);
                if (r != null && r.opinionOf(m) < -50) hostile++;
            }
            if (hostile > worst) {
                worst = hostile;
                target = candidate;
            }
        }
        if (target == null) return;
        int yes = 0, no = 0;
        String veto = null;
        List<Nation> supporters = new ArrayList<>();
        for (int m : members) {
            if (m == target.id) continue;
            Nation voter = data.nation(m);
            Relation r = data.existingRelation(m, target.id);
            double opinion = r == null ? 0 : r.opinionOf(m);
            if ((r != null && r.alliance) || opinion > 10 || voter.overlord == target.id) { no++; if (isPermanent(m) && veto == null) veto = voter.name; continue; }
            if (opinion < -20) {  // votes yes only when clearly hostile
                yes++;
                supporters.add(voter);
            }
        }
        lastKind = "sanctions";
        lastTarget = target.name;
        lastYes = yes;
        lastNo = no;
        lastYear = data.year();
        if (yes > no && yes >= 2 && veto != null) {
            votedYear.put(target.id, data.year() + 3);
            lastResolution = "vetoed";
            Diplomacy.event(level, data, "resolution_vetoed", target.name, veto);
        } else if (yes > no && yes >= 2) {
            votedYear.put(target.id, data.year() + 6);
            lastResolution = "passed";
            for (Nation voter : supporters) {
                Relation r = data.relation(voter.id, target.id);
                if (!r.sanctionsBy(voter.id)) {
                    r.setSanctions(voter.id, true);
                    r.sanctionsSince = data.year();
                    r.trade = false;
                }
                r.remember(target.id, "union_condemned", -20.0);
            }
            Diplomacy.event(level, data, "resolution_passed", target.name, yes + ":" + no);
        } else {
            votedYear.put(target.id, data.year() + 3);
            lastResolution = "failed";
            Diplomacy.event(level, data, "resolution_failed", target.name, yes + ":" + no);
        }
    }

    /** Mediation: the first member pair without diplomatic relations whose
     *  opinions are not below -70 gets a mediation bonus — once per
     *  session. */
    private void mediation(ServerLevel level, CivSavedData data) {
        for (Relation r : data.relations()) {
            if (r.diplomatic || !bothMembers(r.a, r.b)) continue;
            if (Math.min(r.opinionA, r.opinionB) < -70) continue;  // too deep a rift to mediate
            r.remember(r.a, "mediation", 15.0);
            r.remember(r.b, "mediation", 15.0);
            Nation a = data.nation(r.a), b = data.nation(r.b);
            if (a != null && b != null) Diplomacy.event(level, data, "mediation", a, b);
            return;
        }
    }

    /** Blocs for the map: connected clusters of the alliance graph with
     *  ≥2 members. */
    public static List<int[]> blocs(CivSavedData data) {
        List<int[]> result = new ArrayList<>();
        IntOpenHashSet seen = new IntOpenHashSet();
        for (Nation start : data.nations()) {
            if (seen.contains(start.id)) continue;
            IntArrayList bloc = new IntArrayList();
            IntArrayList queue = new IntArrayList();
            queue.add(start.id);
            seen.add(start.id);
            while (!queue.isEmpty()) {
                int current = queue.removeInt(queue.size() - 1);
                bloc.add(current);
                for (Relation r : data.relations()) {
                    if (!r.alliance || (r.a != current && r.b != current)) continue;
                    int other = r.other(current);
                    if (seen.add(other)) queue.add(other);
                }
            }
            if (bloc.size() >= 2) result.add(bloc.toIntArray());
        }
        return result;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("founded", founded);
        tag.putInt("foundedYear", foundedYear);
        tag.putInt("founder", founder);
        tag.putIntArray("members", members.toIntArray());
        tag.putString("lastResolution", lastResolution);
        tag.putString("lastTarget", lastTarget);
        tag.putInt("lastYes", lastYes);
        tag.putInt("lastNo", lastNo);
        tag.putInt("lastYear", lastYear);
        tag.putString("lastKind", lastKind);
        tag.putIntArray("permanent", permanent);
        tag.putIntArray("votedIds", votedYear.keySet().toIntArray());
        tag.putIntArray("votedYears", votedYear.values().toIntArray());
        tag.putIntArray("breachIds", breaches.keySet().toIntArray());
        tag.putIntArray("breachYears", breaches.values().toIntArray());
        tag.putIntArray("ceasefireIds", ceasefireVoted.keySet().toIntArray());
        tag.putIntArray("ceasefireYears", ceasefireVoted.values().toIntArray());
        return tag;
    }

    public static WorldUnion load(CompoundTag tag) {
        WorldUnion u = new WorldUnion();
        u.founded = tag.getBoolean("founded");
        u.foundedYear = tag.getInt("foundedYear");
        u.founder = tag.getInt("founder");
        for (int id : tag.getIntArray("members")) u.members.add(id);
        u.lastResolution = tag.getString("lastResolution");
        u.lastTarget = tag.getString("lastTarget");
        u.lastYes = tag.getInt("lastYes");
        u.lastNo = tag.getInt("lastNo");
        u.lastYear = tag.getInt("lastYear");
        if (tag.contains("lastKind")) u.lastKind = tag.getString("lastKind");
        u.permanent = tag.getIntArray("permanent");
        int[] ids = tag.getIntArray("votedIds"), years = tag.getIntArray("votedYears");
        for (int i = 0; i < Math.min(ids.length, years.length); i++) u.votedYear.put(ids[i], years[i]);
        int[] bi = tag.getIntArray("breachIds"), by = tag.getIntArray("breachYears");
        for (int i = 0; i < Math.min(bi.length, by.length); i++) u.breaches.put(bi[i], by[i]);
        int[] ci = tag.getIntArray("ceasefireIds"), cy = tag.getIntArray("ceasefireYears");
        for (int i = 0; i < Math.min(ci.length, cy.length); i++) u.ceasefireVoted.put(ci[i], cy[i]);
        return u;
    }
}
