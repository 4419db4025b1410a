/*
 * Decides whether a player may advance to the next sequence by turning the target sequence's
 * ritual text into conditions and checking each against the player's surroundings and state.
 * reject is the entry point: it keeps only a one-step advancement on the same pathway or an
 * allowed neighbour, then calls missing, which runs detect, tests each condition through met and
 * adds material shortfalls from RiteMaterials. explain then tells the player what is lacking. The
 * BLOOD check reads LAST_BLOOD, which the death handler in MysticismEvents writes for the killer.
 */
package dev.dalnoren.mysticism;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.item.Lore;
import dev.dalnoren.world.LotmDimensions;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class AdvancementRite {
    /** Persistent player data key: game time of the player's last kill. */
    public static final String LAST_BLOOD = "lotm_last_blood";

    /**
     * The first fourteen values come from keywords, CIRCLE from the circle rule in detect. detect
     * never adds KIT or OFFERING and met treats them as met, so in missing they can only come from
     * RiteMaterials.missing.
     */
    public enum Need {
        COSMOS, ASTRAL, SPIRIT, FORSAKEN, UNDERWORLD, SEA, STORM, MOON, NIGHT, BLOOD,
        ANCHORS, WITNESSES, LOW_HEALTH, FIRE, CIRCLE, KIT, OFFERING;

        /**
         * Builds translation key suffixes, e.g. LOW_HEALTH becomes "low_health" in
         * "message.lotm.rite.low_health".
         */
        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** How many anchors are required for the given target sequence. */
    public static int anchorsRequired(int sequence) {
        // Example: a target of sequence 1 needs two anchors; met raises any result below one to
        // one, so a detected ANCHORS condition at rank 3 still needs one.
        return switch (sequence) {
            case 0 -> 3;
            case 1 -> 2;
            case 2 -> 1;
            default -> 0;
        };
    }

    /**
     * Decides which two text conditions survive trimming, with the dimension conditions first;
     * CIRCLE is outside this list, so it is never trimmed.
     */
    private static final List<Need> PRIORITY = List.of(
            Need.COSMOS, Need.ASTRAL, Need.SPIRIT, Need.FORSAKEN, Need.UNDERWORLD, Need.SEA,
            Need.STORM, Need.MOON, Need.NIGHT, Need.BLOOD, Need.ANCHORS, Need.WITNESSES,
            Need.LOW_HEALTH, Need.FIRE);

    private AdvancementRite() {}

    /** Reads the ritual text and names the conditions it asks for, plus the warded circle when
     *  the text names none, the rank is 4 or lower, or the text mentions a ceremony. */
    public static EnumSet<Need> detect(List<String> ritual, int rank) {
        EnumSet<Need> needs = EnumSet.noneOf(Need.class);
        // A null or empty ritual returns an empty set, without the circle that a non-empty text
        // would force at rank 4 or lower.
        if (ritual == null || ritual.isEmpty()) return needs;
        // Joining with spaces lets a phrase split across two ritual lines still match; matching is
        // plain substring, so "sea" also matches inside longer words.
        String text = String.join(" ", ritual).toLowerCase(java.util.Locale.ROOT);
        if (has(text, "astral")) needs.add(Need.ASTRAL);
        if (has(text, "spirit world")) needs.add(Need.SPIRIT);
        if (has(text, "this planet", "heavy planet", "cosmos", "outside the barrier")) needs.add(Need.COSMOS);
        if (has(text, "forsaken")) needs.add(Need.FORSAKEN);
        if (has(text, "self-summoned door to the underworld")) needs.add(Need.UNDERWORLD);
        if (has(text, "sea", "ocean", "seafloor", "mermaid", "tsunami")) needs.add(Need.SEA);
        if (has(text, "storm", "lightning", "thunder", "earthquake", "disaster", "calamity", "tsunami"))
            needs.add(Need.STORM);
        if (has(text, "full moon", "the moon", "\"moon\"")) needs.add(Need.MOON);
        if (has(text, "night", "darkness", "coffin", "buried", "underground")) needs.add(Need.NIGHT);
        if (has(text, "kill", "sacrifice", "blood", "execute", "corpse")) needs.add(Need.BLOOD);
        if (has(text, "believer", "follower", "worship", "anchor", "cult", "praise")) needs.add(Need.ANCHORS);
        if (has(text, "spectator", "audience", "singing", "performance", "crowd", "people"))
            needs.add(Need.WITNESSES);
        if (has(text, "near death", "kill themselves", "kill oneself", "mummy")) needs.add(Need.LOW_HEALTH);
        // The leading space in " fire" means a word ending in "fire", such as "campfire", does not
        // match on that needle.
        if (has(text, "flame", " fire", "burn")) needs.add(Need.FIRE);

        // Only the two highest-priority conditions are kept.
        boolean circle = needs.isEmpty() || rank <= 4
                || has(text, "ceremony", "altar", "candle");
        EnumSet<Need> kept = EnumSet.noneOf(Need.class);
        // Example: "a storm at sea under the full moon at night" at rank 6 detects SEA, STORM,
        // MOON and NIGHT; PRIORITY keeps SEA and STORM, and with rank above 4 and no ceremony
        // words the result is {SEA, STORM}.
        for (Need need : PRIORITY) if (needs.contains(need) && kept.size() < 2) kept.add(need);
        if (circle) kept.add(Need.CIRCLE);
        if (kept.isEmpty()) kept.add(Need.CIRCLE);
        return kept;
    }

    /** Returns true (and explains why) when the advancement to {@code rank} must be blocked
     *  because the rite's conditions are not met. No-risk players are never blocked. */
    public static boolean reject(ServerPlayer sp, String pathwayId, int rank) {
        // Returning false means the advancement is not blocked here.
        if (BeyonderManager.noRisk(sp)) return false;
        BeyonderData data = BeyonderManager.get(sp);
        // Only advancing exactly one step is checked, e.g. sequence 5 to rank 4; any other rank
        // passes through untouched.
        if (!data.isBeyonder() || rank != data.sequence() - 1) return false;
        Pathway target = PathwayRegistry.get(pathwayId);
        Pathway own = data.getPathway();
        if (target == null || own == null) return false;
        boolean same = target.id().equals(own.id());
        // A neighbouring pathway counts only when switching is enabled and the target rank is at
        // or below the configured switch sequence.
        boolean neighbour = own.isNeighbour(target) && LotmConfig.allowPathwaySwitch()
                && rank <= LotmConfig.pathwaySwitchSequence();
        if (!same && !neighbour) return false;

        Sequence seq = target.sequence(rank);
        // With no ritual text there is nothing to detect, so the advancement proceeds.
        if (seq == null || seq.ritual().isEmpty()) return false;
        EnumSet<Need> missing = missing(sp, seq);
        if (missing.isEmpty()) return false;
        // Messages go out only when the advancement is actually blocked.
        explain(sp, seq, missing);
        return true;
    }

    /** Unmet condition terms, then the missing rite materials. */
    public static EnumSet<Need> missing(ServerPlayer player, Sequence seq) {
        EnumSet<Need> missing = EnumSet.noneOf(Need.class);
        EnumSet<Need> needs = detect(seq.ritual(), seq.rank());
        // Conditions come first, then materials; the EnumSet merges any need reported by both.
        for (Need need : needs) if (!met(player, need, seq.rank())) missing.add(need);
        // The detected needs are passed on so the material check can depend on which conditions
        // the rite asks for.
        missing.addAll(dev.dalnoren.gear.RiteMaterials.missing(player, seq.rank(), needs));
        return missing;
    }

    public static void explain(ServerPlayer sp, Sequence seq, EnumSet<Need> missing) {
        sp.sendSystemMessage(Component.translatable("message.lotm.ritual_blocked")
                .withStyle(ChatFormatting.DARK_RED));
        // The first ritual line, clipped to 180 characters, reminds the player of the rite before
        // the list of unmet terms.
        if (!seq.ritual().isEmpty()) {
            sp.sendSystemMessage(Component.literal(Lore.clip(seq.ritual().get(0), 180))
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        // Walking Need.values() sends hints in declaration order, whatever order the set was
        // filled in.
        for (Need need : Need.values()) {
            if (!missing.contains(need)) continue;
            if (need == Need.KIT) sp.sendSystemMessage(
                    dev.dalnoren.gear.RiteMaterials.kitHint(seq.rank()).withStyle(ChatFormatting.GOLD));
            else if (need == Need.OFFERING) sp.sendSystemMessage(
                    dev.dalnoren.gear.RiteMaterials.offeringHint(detect(seq.ritual(), seq.rank()))
                            .withStyle(ChatFormatting.GOLD));
            else sp.sendSystemMessage(Component.translatable("message.lotm.rite." + need.id())
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    private static boolean met(ServerPlayer player, Need need, int rank) {
        Level level = player.level();
        return switch (need) {
            case COSMOS -> player.level().dimension().equals(LotmDimensions.COSMOS);
            case ASTRAL -> player.level().dimension().equals(LotmDimensions.ASTRAL);
            case SPIRIT -> player.level().dimension().equals(LotmDimensions.SPIRIT);
            case FORSAKEN -> player.level().dimension().equals(LotmDimensions.FORSAKEN);
            case UNDERWORLD -> player.level().dimension().equals(LotmDimensions.UNDERWORLD);
            case SEA -> atSea(player);
            case STORM -> level.isThundering();
            // Moon phase 0 is the full moon, and it only counts while it is not day.
            case MOON -> !level.isDay() && level.getMoonPhase() == 0;
            case NIGHT -> !level.isDay();
            case BLOOD -> {
                // A missing key reads as 0, so last > 0 excludes players with no recorded kill; a
                // kill at tick 10000 satisfies the check until tick 11199.
                long last = player.getPersistentData().getLong(LAST_BLOOD);
                yield last > 0L && level.getGameTime() - last < 1_200L;
            }
            case ANCHORS -> BeyonderManager.get(player).anchorCount() >= Math.max(1, anchorsRequired(rank));
            // Targets of rank 2 or lower need three witnesses, others two.
            case WITNESSES -> witnesses(player) >= (rank <= 2 ? 3 : 2);
            // With 20 max health, the player must be at 8 health or below.
            case LOW_HEALTH -> player.getHealth() <= player.getMaxHealth() * 0.40f;
            case FIRE -> onFire(player);
            case CIRCLE -> RitualCircles.warded(player);
            case KIT -> true;
            case OFFERING -> true;
        };
    }

    /**
     * Counts other living players whose boxes touch a box grown by 12 blocks around the player,
     * plus living villager-type entities inside it.
     */
    private static int witnesses(ServerPlayer player) {
        net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(12.0);
        int count = 0;
        for (Player other : player.serverLevel().players()) {
            if (other != player && other.isAlive() && other.getBoundingBox().intersects(box)) count++;
        }
        count += player.serverLevel()
                .getEntitiesOfClass(net.minecraft.world.entity.npc.AbstractVillager.class, box,
                        e -> e.isAlive())
                .size();
        return count;
    }

    /**
     * Water contact, a boat, water at foot or head height, or standing in an ocean, river or beach
     * biome all count as being at sea.
     */
    private static boolean atSea(ServerPlayer player) {
        if (player.isInWater() || player.getVehicle() instanceof net.minecraft.world.entity.vehicle.Boat)
            return true;
        net.minecraft.core.BlockPos pos = player.blockPosition();
        var feet = player.level().getBlockState(pos);
        var eyes = player.level().getBlockState(pos.above());
        if (feet.getFluidState().is(net.minecraft.tags.FluidTags.WATER)
                || eyes.getFluidState().is(net.minecraft.tags.FluidTags.WATER)) return true;
        var biome = player.level().getBiome(pos);
        return biome.is(net.minecraft.tags.BiomeTags.IS_OCEAN)
                || biome.is(net.minecraft.tags.BiomeTags.IS_RIVER)
                || biome.is(net.minecraft.tags.BiomeTags.IS_BEACH);
    }

    private static boolean onFire(ServerPlayer player) {
        if (player.getRemainingFireTicks() > 0) return true;
        net.minecraft.core.BlockPos center = player.blockPosition();
        // Scans a 5 by 4 by 5 area, from one block below the feet to two above, which is 100 block
        // positions.
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(
                center.offset(-2, -1, -2), center.offset(2, 2, 2))) {
            var state = player.level().getBlockState(pos);
            if (state.getBlock() instanceof net.minecraft.world.level.block.BaseFireBlock
                    || state.getBlock() instanceof net.minecraft.world.level.block.CampfireBlock
                    || state.getFluidState().is(net.minecraft.tags.FluidTags.LAVA)) return true;
        }
        return false;
    }

    /**
     * Returns on the first needle found anywhere in the text; with no needles it returns false.
     */
    private static boolean has(String text, String... needles) {
        for (String needle : needles) if (text.contains(needle)) return true;
        return false;
    }
}
