package dev.dalnoren.beyonder;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Per-player Beyonder state: a serializable codec plus a mutable runtime object.
 */
public final class BeyonderData {

    /** Sentinel sequence for "not a Beyonder". */
    public static final int NONE = 10;
    /** Hotbar capacity. */
    public static final int HOTBAR_SIZE = 40;
    /** Worn passive-artifact slots. */
    public static final int WORN_SLOTS = 2;

    /** Core persisted fields. */
    private static final com.mojang.serialization.MapCodec<BeyonderData> BASE_CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.STRING.optionalFieldOf("pathway", "").forGetter(d -> d.pathway),
                    Codec.INT.optionalFieldOf("sequence", NONE).forGetter(d -> d.sequence),
                    Codec.FLOAT.optionalFieldOf("digestion", 0f).forGetter(d -> d.digestion),
                    Codec.FLOAT.optionalFieldOf("spirituality", 0f).forGetter(d -> d.spirituality),
                    Codec.FLOAT.optionalFieldOf("loss_of_control", 0f).forGetter(d -> d.lossOfControl),
                    Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("cooldowns", Map.of()).forGetter(d -> d.cooldowns),
                    Codec.STRING.listOf().optionalFieldOf("toggles", List.of()).forGetter(d -> new ArrayList<>(d.toggles)),
                    Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("statuses", Map.of()).forGetter(d -> d.statuses),
                    Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("status_values", Map.of()).forGetter(d -> d.statusValues),
                    Codec.STRING.optionalFieldOf("selected", "").forGetter(d -> d.selected),
                    Codec.BOOL.optionalFieldOf("received_primer", false).forGetter(d -> d.receivedPrimer),
                    Codec.STRING.optionalFieldOf("disguise", "").forGetter(d -> d.disguise),
                    Codec.LONG.optionalFieldOf("advanced_at", 0L).forGetter(d -> d.advancedAt),
                    Codec.INT.optionalFieldOf("acts", 0).forGetter(d -> d.acts),
                    // Extra pathways; the primary stays in pathway.
                    Codec.STRING.listOf().optionalFieldOf("extra_pathways", List.of()).forGetter(d -> new ArrayList<>(d.extraPathways)),
                    Codec.STRING.listOf().optionalFieldOf("hotbar", List.of()).forGetter(d -> List.of(d.hotbar))
            ).apply(i, (pathway, seq, digestion, spirit, loss, cooldowns, toggles, statuses, statusValues, selected, primer, disguise, advancedAt, acts, extra, hotbar) ->
                    new BeyonderData(pathway, seq, digestion, spirit, loss, cooldowns, toggles,
                            statuses, statusValues, selected, primer, disguise, advancedAt, acts, extra, hotbar)));

    /** The attachment codec: {@link #BASE_CODEC} + artifact bookkeeping (recipe variants, uniqueness, worn). */
    public static final Codec<BeyonderData> CODEC = RecordCodecBuilder.create(i -> i.group(
            BASE_CODEC.forGetter(d -> d),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("variants", Map.of()).forGetter(d -> d.variants),
            Codec.STRING.listOf().optionalFieldOf("uniqueness", List.of()).forGetter(d -> new ArrayList<>(d.uniqueness)),
            Codec.STRING.listOf().optionalFieldOf("worn_artifacts", List.of()).forGetter(d -> List.of(d.worn))
    ).apply(i, (base, variants, uniqueness, worn) -> {
        // Decoding fills the base object in place, so these three collections are restored onto
        // the same instance the base codec built.
        base.variants.putAll(variants);
        base.uniqueness.addAll(uniqueness);
        // Only the first WORN_SLOTS entries are kept. A shorter list leaves the remaining slots as
        // "".
        for (int k = 0; k < Math.min(WORN_SLOTS, worn.size()); k++) base.worn[k] = worn.get(k);
        return base;
    }));

    private String pathway = "";
    private int sequence = NONE;
    private float digestion;
    private float spirituality;
    private float lossOfControl; // 0-100 meter
    private final Map<String, Long> cooldowns = new HashMap<>();
    private final Set<String> toggles = new HashSet<>();
    /** Timed effects: key -> game time the effect expires. */
    private final Map<String, Long> statuses = new HashMap<>();
    /** Numeric status values keyed like {@link #statuses}. */
    private final Map<String, Float> statusValues = new HashMap<>();
    private String selected = ""; // currently selected ability for casting
    private boolean receivedPrimer;
    private String disguise = "";
    private long advancedAt;
    /** Advancement act count; cleared by {@link #resetActs()}. */
    private int acts;
    /** Extra pathways beyond the primary. */
    private final java.util.Set<String> extraPathways = new java.util.LinkedHashSet<>();
    /**
     * Slots are filled with "" rather than null, so hotbar lookups can call equals and isEmpty
     * without null checks.
     */
    private final String[] hotbar = emptyHotbar();

    /** Recipe ↔ item bookkeeping. */
    private final Map<String, String> variants = new HashMap<>(); // ability → recipe item
    private final Set<String> uniqueness = new java.util.LinkedHashSet<>(); // pathways held as uniqueness
    private final String[] worn = {"", ""}; // worn passive artifacts

    /** Anchor bookkeeping: {@code anchor/<uuid>} entries piggyback on {@link #statuses}. */
    public static final String ANCHOR_PREFIX = "anchor/";
    /** Maximum concurrent anchors. */
    public static final int MAX_ANCHORS = 6;

    /** Set on every change; reset via {@link #clearDirty()}. */
    private transient boolean dirty = true;

    public BeyonderData() {
    }

    /**
     * The maps and lists are copied with putAll and addAll, so later edits never touch the
     * caller's collections, including the immutable ones the codec decodes.
     */
    private BeyonderData(String pathway, int sequence, float digestion, float spirituality, float lossOfControl,
                         Map<String, Long> cooldowns, List<String> toggles, Map<String, Long> statuses,
                         Map<String, Float> statusValues, String selected, boolean receivedPrimer, String disguise,
                         long advancedAt, int acts, List<String> extraPathways, List<String> hotbar) {
        this.pathway = pathway;
        this.sequence = sequence;
        this.digestion = digestion;
        this.spirituality = spirituality;
        this.lossOfControl = lossOfControl;
        this.cooldowns.putAll(cooldowns);
        this.toggles.addAll(toggles);
        this.statuses.putAll(statuses);
        this.statusValues.putAll(statusValues);
        this.selected = selected;
        this.receivedPrimer = receivedPrimer;
        this.disguise = disguise;
        this.advancedAt = advancedAt;
        this.acts = acts;
        this.extraPathways.addAll(extraPathways);
        // Entries past HOTBAR_SIZE are dropped. Missing entries stay "".
        for (int i = 0; i < Math.min(HOTBAR_SIZE, hotbar.size()); i++) this.hotbar[i] = hotbar.get(i);
    }

    private static String[] emptyHotbar() {
        String[] h = new String[HOTBAR_SIZE];
        java.util.Arrays.fill(h, "");
        return h;
    }

    /** Deep copy. */
    public BeyonderData copy() {
        // Passing the live maps here is enough for a deep copy because the constructor copies
        // them. List.of rejects null elements, so hotbar slots must never hold null; setHotbarSlot
        // keeps that true.
        BeyonderData d = new BeyonderData(pathway, sequence, digestion, spirituality, lossOfControl,
                cooldowns, new ArrayList<>(toggles), statuses, statusValues, selected, receivedPrimer,
                disguise, advancedAt, acts, new ArrayList<>(extraPathways), List.of(hotbar));
        d.variants.putAll(variants);
        d.uniqueness.addAll(uniqueness);
        System.arraycopy(worn, 0, d.worn, 0, WORN_SLOTS);
        return d;
    }

    // --- once/ flags ---
    /** Set a one-time flag; {@code false} if already set. */
    public boolean setOnce(String key) {
        // Once-flags are stored as statuses ending at Long.MAX_VALUE, so pruneExpired never
        // removes them. clear() does wipe them along with all other statuses.
        String k = "once/" + key;
        if (statuses.containsKey(k)) return false;
        statuses.put(k, Long.MAX_VALUE);
        dirty = true;
        return true;
    }

    public boolean hasOnce(String key) {
        return statuses.containsKey("once/" + key);
    }

    // --- Worn passive artifacts ---
    public String worn(int slot) {
        return (slot >= 0 && slot < WORN_SLOTS) ? worn[slot] : "";
    }

    public void setWorn(int slot, String id) {
        if (slot < 0 || slot >= WORN_SLOTS) return;
        worn[slot] = id == null ? "" : id;
        dirty = true;
    }

    // --- Uniqueness (granted pathways) ---
    public java.util.Set<String> uniqueness() {
        return java.util.Collections.unmodifiableSet(uniqueness);
    }

    public boolean hasUniqueness(String pathwayId) {
        return uniqueness.contains(pathwayId);
    }

    /** Grant a registered pathway as uniqueness; {@code false} if unknown or already held. */
    public boolean grantUniqueness(String pathwayId) {
        // Unregistered ids are refused before any change, so the set only ever gains registered
        // pathways.
        if (dev.dalnoren.data.PathwayRegistry.get(pathwayId) == null) return false;
        if (uniqueness.add(pathwayId)) {
            markDirty();
            return true;
        }
        return false;
    }

    /** Revoke uniqueness; {@code false} if it wasn't held. */
    public boolean revokeUniqueness(String pathwayId) {
        if (!uniqueness.remove(pathwayId)) return false;
        markDirty();
        return true;
    }

    // --- Recipe variants (which gifted item was used) ---
    public String variant(String abilityId) {
        return variants.get(abilityId);
    }

    /** Record the recipe item that gifted an ability (null/empty clears the bookkeeping). */
    public void setVariant(String abilityId, String itemId) {
        // A changed value marks the data dirty. Re-setting the same item or clearing an absent
        // entry leaves the dirty flag untouched.
        if (itemId == null || itemId.isEmpty()) {
            if (variants.remove(abilityId) != null) markDirty();
        } else if (!itemId.equals(variants.put(abilityId, itemId))) {
            markDirty();
        }
    }

    /** Live variant map for ability resolution. */
    public Map<String, String> variants() {
        // Writing through this map bypasses markDirty.
        return variants;
    }

    // --- core Beyonder state ---
    public boolean isBeyonder() {
        // A stored pathway id that is no longer registered makes this false even when sequence is
        // below NONE. All multi-pathway queries then treat the holder as a non-Beyonder.
        return sequence < NONE && getPathway() != null;
    }

    public String pathwayId() {
        return pathway;
    }

    /** Null when the pathway isn't registered — callers must treat null as inert. */
    public Pathway getPathway() {
        return PathwayRegistry.get(pathway);
    }

    public Sequence getSequence() {
        Pathway p = getPathway();
        return p == null ? null : p.sequence(sequence);
    }

    public int sequence() {
        return sequence;
    }

    // --- Multi-pathway ---
    // A Beyonder carries a PRIMARY pathway (main fields, with its level) plus EXTRA pathways,
    // each of which counts as sequence 0 within that pathway.

    /** Live set of extra pathways. */
    public java.util.Set<String> extraPathways() {
        return extraPathways;
    }

    public void setExtraPathways(java.util.Collection<String> ids) {
        extraPathways.clear();
        // The current primary and unregistered ids are skipped, so extras never duplicate the
        // primary at the time of the call.
        for (String id : ids) if (!id.equals(pathway) && PathwayRegistry.get(id) != null) extraPathways.add(id);
        markDirty();
    }

    // --- Anchors, stored as permanent statuses under ANCHOR_PREFIX ---
    public int anchorCount() {
        int count = 0;
        // Anchors share the statuses map, so counting them means scanning every status key.
        for (String key : statuses.keySet()) if (key.startsWith(ANCHOR_PREFIX)) count++;
        return count;
    }

    public boolean hasAnchor(UUID anchor) {
        return anchor != null && statuses.containsKey(ANCHOR_PREFIX + anchor);
    }

    public boolean addAnchor(UUID anchor) {
        // At MAX_ANCHORS (6) further anchors are refused. A duplicate also returns false without
        // changing anything.
        if (anchor == null || hasAnchor(anchor) || anchorCount() >= MAX_ANCHORS) return false;
        // A Long.MAX_VALUE end keeps the anchor from ever expiring in pruneExpired. The value 1f
        // stays in statusValues alongside it.
        setStatus(ANCHOR_PREFIX + anchor, Long.MAX_VALUE, 1f);
        return true;
    }

    public boolean removeAnchor(UUID anchor) {
        if (anchor == null) return false;
        if (!hasAnchor(anchor)) return false;
        removeStatus(ANCHOR_PREFIX + anchor);
        return true;
    }

    /** Every held pathway id: PRIMARY first, then extras (empty for non-Beyonders). */
    public List<String> pathways() {
        List<String> out = new ArrayList<>();
        if (isBeyonder()) {
            out.add(pathway);
            out.addAll(extraPathways);
        }
        return out;
    }

    /** True if the Beyonder holds this pathway in ANY capacity (primary or extra). */
    public boolean hasPathway(String id) {
        return isBeyonder() && (pathway.equals(id) || extraPathways.contains(id));
    }

    /** Their sequence WITHIN a held pathway — the primary's own level, or 0 for an extra. */
    public int sequenceIn(String pathwayId) {
        if (!isBeyonder()) return NONE;
        if (pathway.equals(pathwayId)) return sequence;
        return extraPathways.contains(pathwayId) ? 0 : NONE;
    }

    /** The Great Old One title ("" if no complete group): "all" once every registered pathway is held,
        else the first complete pathway group. */
    public String greatOldOne() {
        List<String> groups = heldGroups();
        if (groups.isEmpty()) return "";
        // "all" requires at least one complete group as well, since the empty check above runs
        // first. Otherwise the first group in PathwayRegistry.groupNames() key order is used.
        return pathways().containsAll(PathwayRegistry.ids()) ? "all" : groups.get(0);
    }

    /** Every non-empty pathway group whose full member set they hold — empty unless at Seq 0. */
    public List<String> heldGroups() {
        List<String> out = new ArrayList<>();
        // Below Seq 0, including for non-Beyonders, no group counts as held.
        if (!isBeyonder() || sequence != 0) return out;
        List<String> held = pathways();
        for (String group : PathwayRegistry.groupNames().keySet()) {
            List<String> members = PathwayRegistry.group(group);
            // Empty groups are skipped because containsAll on an empty list is always true.
            if (!members.isEmpty() && held.containsAll(members)) out.add(group);
        }
        return out;
    }

    public void setPathwayAndSequence(String pathway, int sequence) {
        this.pathway = pathway == null ? "" : pathway;
        this.sequence = sequence;
        markDirty();
    }

    /** Reset to a non-Beyonder. */
    public void clear() {
        // Wiping statuses also removes once-flags and anchors. advancedAt is left as it was.
        pathway = "";
        sequence = NONE;
        digestion = 0f;
        spirituality = 0f;
        lossOfControl = 0f;
        cooldowns.clear();
        toggles.clear();
        statuses.clear();
        statusValues.clear();
        selected = "";
        // receivedPrimer is kept.
        disguise = "";
        acts = 0;
        extraPathways.clear();
        java.util.Arrays.fill(hotbar, "");
        variants.clear();
        // uniqueness + worn are kept — revoke explicitly if desired.
        markDirty();
    }

    // --- vitals ---
    public float digestion() {
        return digestion;
    }

    public void setDigestion(float v) {
        // Digestion is clamped to 0..1. Only an exact change after clamping marks the data dirty.
        float nv = Math.max(0f, Math.min(1f, v));
        if (nv != digestion) {
            digestion = nv;
            markDirty();
        }
    }

    public float spirituality() {
        return spirituality;
    }

    public void setSpirituality(float v) {
        float nv = Math.max(0f, v);
        // A change of 0.001 or less is dropped, not stored, so a stream of tiny regen steps may
        // never move the value.
        if (Math.abs(nv - spirituality) > 0.001f) { // ignore tiny changes
            spirituality = nv;
            markDirty();
        }
    }

    public float maxSpirituality() {
        return BeyonderStats.maxSpirituality(sequence);
    }

    public float lossOfControl() {
        return lossOfControl;
    }

    public void setLossOfControl(float v) {
        // Loss of control is clamped to 0..100 and uses the same 0.001 threshold as spirituality.
        float nv = Math.max(0f, Math.min(100f, v));
        if (Math.abs(nv - lossOfControl) > 0.001f) {
            lossOfControl = nv;
            markDirty();
        }
    }

    // --- cooldowns (absolute game-time end) ---
    public long cooldownEnd(String abilityId) {
        return cooldowns.getOrDefault(abilityId, 0L);
    }

    public void setCooldown(String abilityId, long endGameTime) {
        cooldowns.put(abilityId, endGameTime);
        markDirty();
    }

    public Map<String, Long> cooldowns() {
        return cooldowns;
    }

    // --- toggles ---
    public boolean isToggled(String abilityId) {
        return toggles.contains(abilityId);
    }

    public void setToggled(String abilityId, boolean on) {
        // Set add and remove report whether the set changed, so toggling to the current state
        // marks nothing dirty.
        if (on ? toggles.add(abilityId) : toggles.remove(abilityId)) {
            markDirty();
        }
    }

    public Set<String> toggles() {
        return toggles;
    }

    // --- statuses (timed effects) ---
    public boolean hasStatus(String key, long gameTime) {
        Long end = statuses.get(key);
        // An end time equal to gameTime already counts as expired, matching the <= test in
        // pruneExpired.
        return end != null && end > gameTime;
    }

    public long statusEnd(String key) {
        return statuses.getOrDefault(key, 0L);
    }

    public void setStatus(String key, long endGameTime, float value) {
        statuses.put(key, endGameTime);
        statusValues.put(key, value);
        markDirty();
    }

    public float statusValue(String key) {
        return statusValues.getOrDefault(key, 0f);
    }

    public void setStatusValue(String key, float value) {
        statusValues.put(key, value);
        markDirty();
    }

    public void removeStatus(String key) {
        if (statuses.remove(key) != null) {
            statusValues.remove(key);
            markDirty();
        }
    }

    public Map<String, Long> statuses() {
        return statuses;
    }

    /** Expire elapsed cooldowns/statuses. */
    public void pruneExpired(long gameTime) {
        // Matching keys are collected first and removed afterwards, because removing from statuses
        // inside its forEach would throw ConcurrentModificationException. Entries in statusValues
        // that have no status key are never pruned here.
        boolean changed = cooldowns.values().removeIf(end -> end <= gameTime);
        List<String> expired = new ArrayList<>();
        statuses.forEach((k, end) -> { if (end <= gameTime) expired.add(k); });
        for (String k : expired) {
            statuses.remove(k);
            statusValues.remove(k);
            changed = true;
        }
        if (changed) {
            markDirty();
        }
    }

    // --- hotbar ("" = empty slot) ---
    public String hotbarSlot(int slot) {
        return (slot >= 0 && slot < HOTBAR_SIZE) ? hotbar[slot] : "";
    }

    public List<String> hotbar() {
        return List.of(hotbar);
    }

    /** First empty slot among {@link AbilityBar#usableSlots(int)} for this page, or -1. */
    public int firstFreeSlot(int fromPage) {
        // Every slot returned by AbilityBar.usableSlots must lie in 0..HOTBAR_SIZE-1, or the array
        // index throws.
        for (int slot : AbilityBar.usableSlots(fromPage)) if (hotbar[slot].isEmpty()) return slot;
        return -1;
    }

    /** Slot holding this ability, or -1. */
    public int hotbarIndexOf(String abilityId) {
        for (int i = 0; i < HOTBAR_SIZE; i++) if (hotbar[i].equals(abilityId)) return i;
        return -1;
    }

    public void setHotbarSlot(int slot, String abilityId) {
        if (slot < 0 || slot >= HOTBAR_SIZE) return;
        String id = abilityId == null ? "" : abilityId;
        // An ability lives in at most one slot: placing one that's bound elsewhere MOVES it
        // (the old occupant takes the vacated slot, so nothing is lost) instead of duplicating.
        if (!id.isEmpty()) {
            // Example: slot 3 holds "a" and slot 7 holds "b". setHotbarSlot(3, "b") leaves slot 7
            // = "a" and slot 3 = "b". An empty id just clears the slot.
            int existing = hotbarIndexOf(id);
            if (existing >= 0 && existing != slot) hotbar[existing] = hotbar[slot];
        }
        hotbar[slot] = id;
        markDirty();
    }

    // --- misc ---
    public String selected() {
        return selected;
    }

    public void setSelected(String abilityId) {
        if (!abilityId.equals(selected)) {
            selected = abilityId;
            markDirty();
        }
    }

    public boolean receivedPrimer() {
        return receivedPrimer;
    }

    public void setReceivedPrimer(boolean v) {
        receivedPrimer = v;
        markDirty();
    }

    public String disguise() {
        return disguise;
    }

    public void setDisguise(String name) {
        disguise = name == null ? "" : name;
        markDirty();
    }

    public long advancedAt() {
        return advancedAt;
    }

    public void setAdvancedAt(long t) {
        advancedAt = t;
        markDirty();
    }

    public int acts() { return acts; }

    public void addAct() { acts++; markDirty(); }

    /** Reset the act count and drop all extra pathways. */
    public void resetActs() { acts = 0; extraPathways.clear(); markDirty(); }

    /**
     * The flag starts true, so a newly built or decoded instance reports dirty until clearDirty is
     * called.
     */
    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        dirty = true;
    }

    public void clearDirty() {
        dirty = false;
    }
}
