/*
 * Keeps the state of sealed artifacts, both on item stacks and in a player's worn slots. Hand-held
 * stacks carry components for unsealed, charges, uses and underworld seal. tryUnseal sets them
 * after a warded ritual roll, maintain either recharges with soulwax or reseals, and spend draws
 * one charge per use. Worn artifacts are stored as colon-separated strings in BeyonderData slots:
 * wear turns a stack into an entry, and wornStack rebuilds a stack from it for takeOff,
 * activateWorn and dropOnDeath. Cooldowns for worn use are game-time deadlines kept in the
 * player's persistent data.
 */
package dev.dalnoren.gear;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.mysticism.RitualCircles;
import dev.dalnoren.registry.ModComponents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

/** Artifact charge + attunement + warded ritual math. */
public final class Artifacts {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Artifacts() {
    }

    public static boolean unsealed(ItemStack stack) {
        // A stack without the component counts as sealed.
        return stack.getOrDefault(ModGear.UNSEALED.get(), false);
    }

    public static boolean underworldSealed(ItemStack stack) {
        return stack.getOrDefault(ModGear.UNDERWORLD_SEALED.get(), false);
    }

    public static int charges(ItemStack stack, ArtifactCatalog.ArtifactInfo info) {
        // A stack with no stored charge count reads as full, so an artifact that has never been
        // used starts at maxCharges.
        return stack.getOrDefault(ModGear.CHARGES.get(), ArtifactCatalog.maxCharges(info));
    }

    public static ItemStack unsealedStack(String id, int charges) {
        // The stack gets the same flag tryUnseal sets, plus an explicit charge count, so wornStack
        // can rebuild a worn artifact as an item that is already unsealed.
        ItemStack stack = SealedArtifactItem.create(id);
        stack.set(ModGear.UNSEALED.get(), true);
        stack.set(ModGear.CHARGES.get(), charges);
        return stack;
    }

    /** 0 = alien to you, 1 = same group, 2 = your exact pathway. */
    public static int attunement(ServerPlayer sp, ArtifactCatalog.ArtifactInfo info) {
        BeyonderData d = BeyonderManager.get(sp);
        // A player who is not a Beyonder gets no attunement, whatever the artifact.
        if (!d.isBeyonder()) return 0;
        // The exact pathway match is checked first, so it wins over the group comparison below.
        if (d.hasPathway(info.pathway())) return 2;
        Pathway own = d.getPathway();
        Pathway art = PathwayRegistry.get(info.pathway());
        // If either pathway cannot be resolved the result falls to 0; otherwise matching group ids
        // give 1.
        return (own != null && art != null && own.groupId().equals(art.groupId())) ? 1 : 0;
    }

    /** True when the player's sequence is too low for the artifact's unseal sequence. */
    public static boolean overwhelmed(ServerPlayer sp, ArtifactCatalog.ArtifactInfo info) {
        // A larger sequence number fails the check: with an unseal sequence of 5, sequence 7
        // returns true while 5 or 4 return false.
        return Gear.sequence(sp) > ArtifactCatalog.unsealSequence(info);
    }

    /** The ritual entry point for unsealing an artifact. */
    public static void tryUnseal(ServerPlayer sp, ItemStack stack, ArtifactCatalog.ArtifactInfo info) {
        // Unsealing only works inside a warded circle, the reverse of activateWorn, which refuses
        // to fire while warded.
        if (!RitualCircles.warded(sp)) {
            sp.displayClientMessage(Component.translatable("message.lotm.artifact_sealed_hint")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Uses the same comparison as overwhelmed, so a player whose sequence number exceeds the
        // requirement is turned away before the kit is checked.
        int needSeq = ArtifactCatalog.unsealSequence(info);
        if (Gear.sequence(sp) > needSeq) {
            sp.displayClientMessage(Component.translatable(
                    "message.lotm.artifact_unseal_sequence", needSeq).withStyle(ChatFormatting.RED), true);
            return;
        }
        // The kit grade both gates the attempt and lowers the failure chance below.
        int kit = RiteMaterials.kitGrade(sp);
        int needKit = ArtifactCatalog.unsealKit(info);
        if (kit < needKit) {
            sp.displayClientMessage(Component.translatable(
                    "message.lotm.artifact_unseal_kit", needKit).withStyle(ChatFormatting.RED), true);
            return;
        }
        // The base failure chance is indexed by artifact grade, which is clamped to 0..3, so
        // out-of-range grades reuse the end entries.
        float[] risk = {0.35f, 0.25f, 0.15f, 0.05f};
        float fail = risk[Math.max(0, Math.min(3, info.grade()))];
        // Each kit grade cuts the chance by a quarter of its base. A grade 1 artifact (0.25) with
        // kit 2 gives 0.25 × 0.5 = 0.125, and an unattuned player then faces 0.1875.
        fail *= 1f - 0.25f * kit;
        if (attunement(sp, info) == 0) fail *= 1.5f;
        if (sp.getRandom().nextFloat() < fail) {
            sp.sendSystemMessage(Component.translatable(
                    "message.lotm.artifact_unseal_failed", info.name()).withStyle(ChatFormatting.DARK_RED));
            // The penalties shrink as grade rises: grade 1 adds 18 loss of control and 6 magic
            // damage, grade 3 adds 6 and 2. The stack is left unchanged.
            BeyonderManager.addLossOfControl(sp, 6f * (4 - info.grade()), "artifact");
            sp.hurt(sp.damageSources().magic(), 2f * (4 - info.grade()));
            sp.serverLevel().sendParticles(ParticleTypes.SCULK_SOUL, sp.getX(), sp.getY() + 1.0,
                    sp.getZ(), 20, 0.5, 0.6, 0.5, 0.05);
            return;
        }
        // Success unseals the stack and fills it to maxCharges, overwriting any stored count.
        stack.set(ModGear.UNSEALED.get(), true);
        stack.set(ModGear.CHARGES.get(), ArtifactCatalog.maxCharges(info));
        sp.sendSystemMessage(Component.translatable(
                "message.lotm.artifact_unsealed", info.name()).withStyle(ChatFormatting.LIGHT_PURPLE));
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 1f, 0.6f);
        sp.serverLevel().sendParticles(ParticleTypes.ENCHANT, sp.getX(), sp.getY() + 1.2,
                sp.getZ(), 40, 0.6, 0.6, 0.6, 0.6);
    }

    /** Recharges a drained artifact with soulwax, or reseals a full one (and wishes). */
    public static void maintain(ServerPlayer sp, ItemStack stack, ArtifactCatalog.ArtifactInfo info) {
        int max = ArtifactCatalog.maxCharges(info);
        // A full artifact, or any wish artifact, is resealed instead of recharged. Its charge
        // count stays on the stack.
        if (charges(stack, info) >= max || "wish".equals(info.power())) {
            stack.remove(ModGear.UNSEALED.get());
            sp.displayClientMessage(Component.translatable(
                    "message.lotm.artifact_resealed", info.name()).withStyle(ChatFormatting.GRAY), true);
            sp.level().playSound(null, sp.blockPosition(), SoundEvents.CHAIN_PLACE,
                    SoundSource.PLAYERS, 1f, 0.7f);
            return;
        }
        // Materials are taken before charges are set, so a player short of soulwax keeps both wax
        // and stack as they were.
        int cost = ArtifactCatalog.rechargeCost(info);
        if (!take(sp, ModGear.SOULWAX.get(), cost)) {
            sp.displayClientMessage(Component.translatable(
                    "message.lotm.artifact_recharge_cost", cost).withStyle(ChatFormatting.RED), true);
            return;
        }
        // Recharging always restores to the maximum rather than adding a fixed amount.
        stack.set(ModGear.CHARGES.get(), max);
        sp.displayClientMessage(Component.translatable(
                "message.lotm.artifact_recharged", info.name()).withStyle(ChatFormatting.AQUA), true);
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    /** Draw one charge; false (with a message) when drained. Wishes are free. */
    public static boolean spend(ServerPlayer sp, ItemStack stack, ArtifactCatalog.ArtifactInfo info) {
        // Wish artifacts return true without reading or writing charges.
        if ("wish".equals(info.power())) return true;
        int left = charges(stack, info);
        if (left <= 0) {
            sp.displayClientMessage(Component.translatable(
                    "message.lotm.artifact_drained", info.name()).withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // Writes the decremented count back, so a stack that had no charge component now stores
        // max - 1.
        stack.set(ModGear.CHARGES.get(), left - 1);
        return true;
    }

    /**
     * Removes count items only when the whole amount is present. Creative players pass without
     * losing anything.
     */
    private static boolean take(ServerPlayer sp, Item item, int count) {
        if (sp.getAbilities().instabuild) return true;
        int have = 0;
        // Counting across the main item list first means a shortage never shrinks any stack.
        for (ItemStack s : sp.getInventory().items) if (s.is(item)) have += s.getCount();
        if (have < count) return false;
        // The second pass shrinks matching stacks in order until count reaches zero. For example,
        // needing 5 with stacks of 3 and 4 takes 3, then 2.
        for (ItemStack s : sp.getInventory().items) {
            if (count <= 0 || !s.is(item)) continue;
            int t = Math.min(count, s.getCount());
            s.shrink(t);
            count -= t;
        }
        return true;
    }

    // --- Artifact Slots: WORN artifacts ----------------------------------

    /** The artifact info in a worn slot, or null. */
    public static ArtifactCatalog.ArtifactInfo wornInfo(BeyonderData d, int slot) {
        // A worn slot holds "id:charges:uses:underworld", and an empty string marks a free slot.
        // Only the id before the first colon is read here.
        String raw = d.worn(slot);
        if (raw.isEmpty()) return null;
        return ArtifactCatalog.get(raw.split(":", 2)[0]);
    }

    /** Charges left on a worn artifact (persisted per slot, "id:charges:uses:underworld"). */
    public static int wornCharges(BeyonderData d, int slot) {
        // A missing or non-numeric charge field reads as 0, so a free slot ("" splits to one part)
        // or a malformed entry behaves as drained.
        String[] parts = d.worn(slot).split(":");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Put an unsealed artifact in hand into the first free worn slot. The same artifact
     * cannot be worn twice.
     */
    public static void wear(ServerPlayer sp, ItemStack stack, InteractionHand hand,
                            ArtifactCatalog.ArtifactInfo info) {
        BeyonderData d = BeyonderManager.get(sp);
        // The first pass checks every slot for the same id before any slot is filled, so the
        // duplicate rule holds even when a free slot comes earlier.
        for (int i = 0; i < BeyonderData.WORN_SLOTS; i++) {
            ArtifactCatalog.ArtifactInfo other = wornInfo(d, i);
            if (other != null && other.id().equals(info.id())) {
                sp.displayClientMessage(Component.translatable(
                        "message.lotm.artifact_already_worn", info.name()), true);
                return;
            }
        }
        for (int i = 0; i < BeyonderData.WORN_SLOTS; i++) {
            if (!d.worn(i).isEmpty()) continue;
            // The entry captures the stack's current charges, so a partly drained artifact stays
            // partly drained once worn.
            d.setWorn(i, wornEntry(stack, info, charges(stack, info)));
            // The whole hand stack is cleared, so wearing consumes the held item.
            sp.setItemInHand(hand, ItemStack.EMPTY);
            sp.sendSystemMessage(Component.translatable("message.lotm.artifact_worn",
                    info.name(), i + 1).withStyle(ChatFormatting.LIGHT_PURPLE));
            sp.level().playSound(null, sp.blockPosition(), SoundEvents.ARMOR_EQUIP_CHAIN.value(),
                    SoundSource.PLAYERS, 1f, 0.8f);
            BeyonderManager.sync(sp);
            return;
        }
        sp.displayClientMessage(Component.translatable("message.lotm.artifact_slots_full")
                .withStyle(ChatFormatting.RED), true);
    }

    /** A worn slot's entry: the stack's charges, wish count and underworld seal travel with the id. */
    private static String wornEntry(ItemStack stack, ArtifactCatalog.ArtifactInfo info, int charges) {
        // Uses default to 0 and the underworld seal is written as 1 or 0. An artifact with 3
        // charges, no uses and the seal becomes its id followed by ":3:0:1".
        return info.id() + ":" + charges + ":" + stack.getOrDefault(ModComponents.ARTIFACT_USES.get(), 0)
                + ":" + (underworldSealed(stack) ? 1 : 0);
    }

    /** The worn artifact as a live stack, rebuilt from its slot entry. */
    private static ItemStack wornStack(BeyonderData d, int slot, ArtifactCatalog.ArtifactInfo info) {
        String[] parts = d.worn(slot).split(":");
        // Shorter entries skip the uses and seal fields below, leaving the rebuilt stack without
        // those components.
        ItemStack stack = unsealedStack(info.id(), wornCharges(d, slot));
        if (parts.length > 2) stack.set(ModComponents.ARTIFACT_USES.get(), Integer.parseInt(parts[2]));
        if (parts.length > 3 && parts[3].equals("1")) stack.set(ModGear.UNDERWORLD_SEALED.get(), true);
        return stack;
    }

    /** Take a worn artifact back into the inventory (charges preserved). */
    public static void takeOff(ServerPlayer sp, int slot) {
        BeyonderData d = BeyonderManager.get(sp);
        ArtifactCatalog.ArtifactInfo info = wornInfo(d, slot);
        if (info == null) return;
        ItemStack stack = wornStack(d, slot, info);
        // The slot is cleared before the stack is handed back. If the inventory is full, the stack
        // is dropped into the world rather than discarded.
        d.setWorn(slot, "");
        if (!sp.getInventory().add(stack)) sp.drop(stack, false);
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.ARMOR_EQUIP_GENERIC.value(),
                SoundSource.PLAYERS, 1f, 1.1f);
        BeyonderManager.sync(sp);
    }

    /**
     * Fire a worn artifact's power from its slot. Ritual circles forbid artifact use; each
     * artifact keeps its own cooldown; each use drains one charge, except for wishes.
     */
    public static void activateWorn(ServerPlayer sp, int slot) {
        BeyonderData d = BeyonderManager.get(sp);
        ArtifactCatalog.ArtifactInfo info = wornInfo(d, slot);
        if (info == null) {
            sp.displayClientMessage(Component.translatable("message.lotm.artifact_slot_empty",
                    slot + 1).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (RitualCircles.warded(sp)) {
            sp.displayClientMessage(Component.translatable("message.lotm.artifact_warded"), true);
            return;
        }
        // The cooldown is a deadline in game ticks, stored under a key built from the artifact id.
        // It therefore survives taking the artifact off and wearing it again, and a missing key
        // reads as 0, meaning ready.
        long now = sp.level().getGameTime();
        final String key = "lotm_art_" + info.id();
        long ready = sp.getPersistentData().getLong(key);
        // Remaining ticks are shown in whole seconds rounded up, so 25 ticks left shows as 2.
        if (now < ready) {
            sp.displayClientMessage(Component.translatable("message.lotm.artifact_cooldown",
                    info.name(), (int) Math.ceil((ready - now) / 20.0)), true);
            return;
        }
        // Charges are read from the slot entry, and a wish spends 0.
        int charges = wornCharges(d, slot);
        // Wish powers never use or check charges, as in hand use.
        int spent = "wish".equals(info.power()) ? 0 : 1;
        if (spent > 0 && charges <= 0) {
            sp.displayClientMessage(Component.translatable("message.lotm.artifact_drained",
                    info.name()).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        ItemStack worn = wornStack(d, slot, info);
        // The spent charge is written to the slot before the power fires. If firing kills the
        // player, dropOnDeath then rebuilds the stack with the reduced count.
        d.setWorn(slot, wornEntry(worn, info, charges - spent));
        // The same firing table the hand-held artifact uses, on the worn artifact's own stack.
        SealedArtifactItem.activate(sp, worn, info);
        // A wish counts on the stack, so it is written back, unless a death emptied the slot.
        if (!d.worn(slot).isEmpty()) d.setWorn(slot, wornEntry(worn, info, charges - spent));
        // The deadline counts from the time read before firing. A 100-tick cooldown fired at tick
        // 1000 unlocks at 1100.
        sp.getPersistentData().putLong(key, now + ArtifactCatalog.cooldownTicks(info));
        BeyonderManager.sync(sp);
    }

    /** A worn artifact's always-on presence effect. */
    public static void wornPassive(ServerPlayer sp, ArtifactCatalog.ArtifactInfo info) {
        // Powers not listed here, poison included, get no effect from this switch.
        Holder<MobEffect> effect = switch (info.power()) {
            case "siphon" -> MobEffects.REGENERATION;
            case "strength", "death_touch" -> MobEffects.DAMAGE_BOOST;
            case "vision", "mirror", "nightmare" -> MobEffects.NIGHT_VISION;
            case "conceal", "teleport" -> MobEffects.MOVEMENT_SPEED;
            case "law", "slowness_aura" -> MobEffects.DAMAGE_RESISTANCE;
            case "luck", "fate" -> MobEffects.LUCK;
            case "star_beam" -> MobEffects.NIGHT_VISION;
            case "plague_touch" -> MobEffects.DAMAGE_BOOST;
            case "dawn_guard" -> MobEffects.DAMAGE_RESISTANCE;
            case "fog_veil" -> MobEffects.MOVEMENT_SPEED;
            case "fate_wheel" -> MobEffects.LUCK;
            case "pact" -> MobEffects.REGENERATION;
            case "phase", "beast" -> MobEffects.JUMP;
            case "purify" -> MobEffects.FIRE_RESISTANCE;
            default -> null;
        };
        if (effect != null) {
            // Grade 0-1 artifacts give a stronger effect, except regeneration.
            int amp = info.grade() <= 1 && effect != MobEffects.REGENERATION ? 1 : 0;
            // Night vision lasts 260 ticks and every other effect 40, all ambient and without
            // particles. These short durations fade unless the method is called again.
            sp.addEffect(new MobEffectInstance(effect,
                    effect == MobEffects.NIGHT_VISION ? 260 : 40, amp, true, false));
        }
        // A poison artifact instead clears any poison on the wearer on each call.
        if ("poison".equals(info.power())) sp.removeEffect(MobEffects.POISON);
    }

    /** Worn artifacts drop with the body (unless keepInventory) — reclaim or lose them. */
    public static void dropOnDeath(ServerPlayer sp) {
        // With keepInventory on, worn slots pass through death untouched.
        if (sp.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        BeyonderData d = BeyonderManager.get(sp);
        for (int i = 0; i < BeyonderData.WORN_SLOTS; i++) {
            ArtifactCatalog.ArtifactInfo info = wornInfo(d, i);
            // Each worn artifact is rebuilt with its stored charges, uses and seal, then scattered
            // like other death drops.
            if (info != null) sp.drop(wornStack(d, i, info), true, false);
            // Every slot is cleared, empty or not, so nothing stays worn after death.
            d.setWorn(i, "");
        }
    }
}
