/*
 * Turns an item stack into a catalog-driven artifact: the stack holds only a catalog id and a use
 * counter in data components, and every override re-reads the record through info(). The name,
 * glint and tooltip come from that record plus the seal and charge state that Artifacts reads from
 * the stack. On the server, use() goes through a fixed order: unseal if still sealed, maintain
 * when sneaking inside a warded circle, wear if the artifact is worn, and otherwise check the
 * per-player cooldown, spend a charge, activate, and start the cooldown. activate() first tries a
 * registered written ability and otherwise switches on the power string. Almost every path adds
 * loss of control through BeyonderManager.
 */
package dev.dalnoren.item;

import dev.dalnoren.LotmMod;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.beyonder.BeyonderStats;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.gear.Artifacts;
import dev.dalnoren.mysticism.RitualCircles;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.vfx.Vfx;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A sealed artifact described by an {@link ArtifactCatalog} entry. It must be unsealed before use;
 * afterwards it is either worn or activated from the hand, and every use adds loss of control.
 */
public class SealedArtifactItem extends Item {

    public SealedArtifactItem(Item.Properties properties) {
        super(properties);
    }

    /** A fresh, still-sealed artifact for the named catalog entry. */
    public static ItemStack create(String artifactId) {
        // The id and a zeroed use counter are always written, but rarity is only set when the
        // catalog knows the id. An unknown id keeps the item's default rarity. A grade of 3 or
        // more, or a negative grade, falls to COMMON.
        ItemStack stack = new ItemStack(ModItems.SEALED_ARTIFACT.get());
        stack.set(ModComponents.ARTIFACT.get(), artifactId);
        stack.set(ModComponents.ARTIFACT_USES.get(), 0);
        ArtifactCatalog.ArtifactInfo info = ArtifactCatalog.get(artifactId);
        if (info != null) {
            // Lower grades are rarer.
            stack.set(DataComponents.RARITY, switch (info.grade()) {
                case 0 -> Rarity.EPIC;
                case 1 -> Rarity.RARE;
                case 2 -> Rarity.UNCOMMON;
                default -> Rarity.COMMON;
            });
        }
        return stack;
    }

    /** The catalog record for this stack, or null if it is not a known artifact. */
    @Nullable
    public static ArtifactCatalog.ArtifactInfo info(ItemStack stack) {
        // Stacks of any other item return null even if they carry the artifact component, and
        // every override treats null as "behave like a plain item".
        if (!stack.is(ModItems.SEALED_ARTIFACT.get())) return null;
        return ArtifactCatalog.get(stack.get(ModComponents.ARTIFACT.get()));
    }

    @Override
    public Component getName(ItemStack stack) {
        ArtifactCatalog.ArtifactInfo info = info(stack);
        if (info == null) return super.getName(stack);
        Pathway pathway = PathwayRegistry.get(info.pathway());
        Component name = Component.literal(info.name());
        // The name is tinted with the pathway's color only when the pathway id resolves in
        // PathwayRegistry; otherwise the catalog name is shown uncolored.
        return pathway == null ? name : name.copy().withColor(pathway.color());
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        ArtifactCatalog.ArtifactInfo info = info(stack);
        // The glint needs all three conditions: a known artifact, grade 0 or 1, and unsealed. A
        // grade 2 artifact never glints, and a grade 0 artifact does not glint while sealed.
        return info != null && info.grade() <= 1 && Artifacts.unsealed(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        ArtifactCatalog.ArtifactInfo info = info(stack);
        if (info == null) return;
        // When the catalog code is empty, only the grade is shown; otherwise the code is appended
        // to it.
        if (info.code().isEmpty()) {
            tooltip.add(Component.translatable("tooltip.lotm.artifact_grade", info.grade()).withStyle(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.translatable("tooltip.lotm.artifact_grade_code", info.grade(), info.code())
                    .withStyle(ChatFormatting.GOLD));
        }
        tooltip.add(Component.translatable("tooltip.lotm.artifact_appearance", info.appearance()).withStyle(ChatFormatting.GRAY));
        // A sealed stack ends its tooltip with the unseal requirements, so the wear mode, charges,
        // function and downside lines appear only after unsealing.
        if (!Artifacts.unsealed(stack)) {
            tooltip.add(Component.translatable("tooltip.lotm.artifact_sealed").withStyle(ChatFormatting.DARK_PURPLE));
            tooltip.add(Component.translatable("tooltip.lotm.artifact_unseal_need",
                    ArtifactCatalog.unsealSequence(info),
                    ArtifactCatalog.unsealKit(info)).withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.translatable(info.worn() ? "tooltip.lotm.artifact_worn" : "tooltip.lotm.artifact_handheld")
                .withStyle(ChatFormatting.DARK_AQUA));
        if (Artifacts.underworldSealed(stack)) {
            tooltip.add(Component.translatable("tooltip.lotm.artifact_underworld_sealed")
                    .withColor(0x7CFFB0));
        }
        // Wish artifacts show their wish count instead of charges.
        if (!"wish".equals(info.power())) {
            tooltip.add(Component.translatable("tooltip.lotm.artifact_charges",
                    Artifacts.charges(stack, info), ArtifactCatalog.maxCharges(info)).withStyle(ChatFormatting.AQUA));
        }
        tooltip.add(Component.translatable("tooltip.lotm.artifact_function", info.function()).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.lotm.artifact_downside", info.downside()).withStyle(ChatFormatting.RED));
        if ("wish".equals(info.power())) {
            // The counter keeps rising past three because wish() increments it on every use, so
            // the display is capped. For example, 5 uses shows as 3/3.
            int uses = stack.getOrDefault(ModComponents.ARTIFACT_USES.get(), 0);
            tooltip.add(Component.translatable("tooltip.lotm.artifact_wishes", Math.min(3, uses), 3)
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ArtifactCatalog.ArtifactInfo info = info(stack);
        if (info == null) return InteractionResultHolder.fail(stack);
        // On the client the use is reported as a success without running any logic; all unsealing,
        // charge and cooldown changes happen in the server branch below.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)) return InteractionResultHolder.success(stack);

        if (!Artifacts.unsealed(stack)) {
            // Still sealed: try to unseal it.
            Artifacts.tryUnseal(sp, stack, info);
            return InteractionResultHolder.consume(stack);
        }

        // Sneaking inside a warded ritual circle maintains the artifact instead of using it.
        if (sp.isShiftKeyDown() && RitualCircles.warded(sp)) {
            Artifacts.maintain(sp, stack, info);
            return InteractionResultHolder.consume(stack);
        }

        if (info.worn()) {
            // Worn artifacts are equipped rather than activated.
            Artifacts.wear(sp, stack, hand, info);
            // This returns whatever stack is in the hand after wear() runs, not the stack fetched
            // at the top of the method.
            return InteractionResultHolder.consume(sp.getItemInHand(hand));
        }

        // Held artifacts are activated by use, gated by their own cooldown.
        long now = level.getGameTime();
        // The cooldown is an absolute game-time tick stored in the player's persistent data under
        // the artifact id. Two stacks of the same artifact therefore share one cooldown, and it
        // follows the player rather than the stack.
        String cdKey = "lotm_art_" + info.id();
        long readyAt = sp.getPersistentData().getLong(cdKey);
        if (now < readyAt) {
            // Remaining ticks are rounded up to whole seconds. For example, 21 ticks left is
            // ceil(1.05), shown as 2 seconds, so the display never reads 0 while still blocked.
            int secs = (int) Math.ceil((readyAt - now) / 20.0);
            sp.displayClientMessage(Component.translatable("message.lotm.artifact_cooldown", info.name(), secs), true);
            return InteractionResultHolder.fail(stack);
        }
        // When spend() refuses, the method returns before activate() and before the cooldown is
        // written, so a failed spend starts no cooldown.
        if (!Artifacts.spend(sp, stack, info)) return InteractionResultHolder.fail(stack);
        activate(sp, stack, info);
        // The cooldown starts after activation and is measured from the tick the use began.
        sp.getPersistentData().putLong(cdKey, now + ArtifactCatalog.cooldownTicks(info));
        // The chime's pitch rises as the grade falls: 0.6 + (4 − grade) × 0.1 gives 1.0 at grade 0
        // and 0.6 at grade 4.
        level.playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                0.7f, 0.6f + (4 - info.grade()) * 0.1f);
        return InteractionResultHolder.consume(stack);
    }

    // ---- effects ----

    /**
     * Activates the artifact's power. Uses the artifact's own written ability when one exists,
     * otherwise a generic effect chosen by {@code info.power()}. {@code potency} is capped at 4.
     */
    public static void activate(ServerPlayer player, ItemStack stack, ArtifactCatalog.ArtifactInfo info) {
        // An artifact with its own written ability casts that instead of the generic effects below.
        if (castAbility(player, info)) return;

        // Full attunement adds one potency.
        int attune = Artifacts.attunement(player, info);
        // Example: catalog potency 3 at attunement 2 gives 4. Catalog potency 4 at attunement 2
        // would be 5 and is capped to 4. Any attunement other than 2 adds nothing.
        int potency = Math.min(4, ArtifactCatalog.potency(info) + (attune == 2 ? 1 : 0));
        // Buffs last half the cooldown, but at least four seconds.
        int duration = Math.max(80, ArtifactCatalog.cooldownTicks(info) / 2);
        ServerLevel sl = player.serverLevel();

        // Durations: a 300-tick cooldown gives 150-tick buffs, while a 100-tick cooldown gives 50,
        // which is raised to the 80-tick floor. Unlisted power strings reach the default branch,
        // which only applies strain.
        switch (info.power()) {
            case "wish" -> wish(player, stack, info, potency, duration);
            case "fate" -> {
                effect(player, MobEffects.LUCK, duration, potency - 1);
                for (LivingEntity e : nearby(player, 6)) {
                    // Only entities implementing Enemy take damage, at 3 × potency; at potency 3
                    // that is 9.
                    if (e instanceof Enemy) e.hurt(player.damageSources().magic(), 3f * potency);
                }
                strain(player, potency);
            }
            case "law" -> {
                effect(player, MobEffects.DAMAGE_RESISTANCE, duration, 0);
                for (LivingEntity e : nearby(player, 8)) {
                    if (e instanceof Enemy) {
                        effect(e, MobEffects.MOVEMENT_SLOWDOWN, 80, potency - 1);
                        effect(e, MobEffects.WEAKNESS, 80, 0);
                    }
                }
                strain(player, potency);
            }
            case "teleport" -> {
                double ang = player.getRandom().nextDouble() * Math.PI * 2;
                // The distance lies between 10 and 18 + 4 × potency blocks, so potency 2 gives 10
                // to 26 blocks. The Y value is kept, and the randomTeleport result is ignored.
                double d = 10 + player.getRandom().nextDouble() * (8 + potency * 4);
                player.randomTeleport(player.getX() + Math.cos(ang) * d, player.getY(),
                        player.getZ() + Math.sin(ang) * d, true);
                strain(player, potency);
            }
            case "conceal" -> {
                effect(player, MobEffects.INVISIBILITY, duration, 0);
                effect(player, MobEffects.MOVEMENT_SPEED, duration, 0);
                strain(player, potency);
            }
            case "strength" -> {
                effect(player, MobEffects.DAMAGE_BOOST, duration, potency - 1);
                // The resistance amplifier is potency − 2, clamped at 0, so potencies 1 and 2 both
                // give level I.
                effect(player, MobEffects.DAMAGE_RESISTANCE, duration, Math.max(0, potency - 2));
                effect(player, MobEffects.ABSORPTION, duration, potency - 1);
                strain(player, potency);
            }
            case "siphon" -> siphon(player, info, potency);
            case "luck" -> {
                // Usually good luck, but a one-in-four chance of bad luck.
                effect(player, player.getRandom().nextFloat() < 0.25f
                        ? MobEffects.UNLUCK : MobEffects.LUCK, duration, potency - 1);
                strain(player, 1);
            }
            case "death_touch" -> {
                LivingEntity target = lookTarget(player, 12);
                if (target == null) {
                    // With no target in range, the user takes damage equal to potency, and strain
                    // is still applied afterwards.
                    player.hurt(player.damageSources().magic(), potency);
                    player.displayClientMessage(Component.translatable(
                            "message.lotm.artifact_no_prey", info.name()), true);
                } else {
                    target.hurt(player.damageSources().magic(), 6f * potency);
                    effect(target, MobEffects.WITHER, 60, 0);
                }
                strain(player, potency);
            }
            case "vision" -> {
                effect(player, MobEffects.NIGHT_VISION, duration, 0);
                for (LivingEntity e : nearby(player, 16)) {
                    if (e instanceof Enemy) effect(e, MobEffects.GLOWING, 160, 0);
                }
                strain(player, 1);
            }
            case "phase" -> {
                // A short dash forward, then brief invisibility.
                Vec3 dash = player.getLookAngle().scale(5 + potency);
                // Only the horizontal parts of the look vector are used, so looking steeply up or
                // down shortens the dash. A level look at potency 2 moves 7 blocks.
                player.randomTeleport(player.getX() + dash.x, player.getY(), player.getZ() + dash.z, true);
                effect(player, MobEffects.INVISIBILITY, 40, 0);
                strain(player, 1);
            }
            case "mirror" -> {
                List<LivingEntity> seen = nearby(player, 18);
                int shown = 0;
                for (LivingEntity e : seen) {
                    effect(e, MobEffects.GLOWING, 100, 0);
                    // shown counts every entity found, but only the first five are named in chat.
                    // shown is therefore 0 only when nothing was nearby, while every entity found
                    // still glows.
                    if (shown++ < 5) player.sendSystemMessage(Component.translatable(
                            "message.lotm.artifact_mirror", info.name(), e.getName()));
                }
                if (shown == 0) player.displayClientMessage(Component.translatable(
                        "message.lotm.artifact_mirror_empty", info.name()), true);
                strain(player, 1);
            }
            case "slowness_aura" -> {
                // Unlike law, this slows every living entity in range, not just those implementing
                // Enemy.
                for (LivingEntity e : nearby(player, 7)) {
                    effect(e, MobEffects.MOVEMENT_SLOWDOWN, 80, potency - 1);
                }
                strain(player, 1);
            }
            case "nightmare" -> {
                LivingEntity target = lookTarget(player, 10);
                if (target != null) {
                    target.hurt(player.damageSources().magic(), 4f * potency);
                    effect(target, MobEffects.DARKNESS, 120, 0);
                    effect(target, MobEffects.BLINDNESS, 60, 0);
                    effect(target, MobEffects.WEAKNESS, 80, 0);
                } else {
                    player.displayClientMessage(Component.translatable(
                            "message.lotm.artifact_no_prey", info.name()), true);
                }
                strain(player, potency);
            }
            case "poison" -> {
                LivingEntity target = lookTarget(player, 6);
                if (target != null) effect(target, MobEffects.POISON, 160, potency - 1);
                for (LivingEntity e : nearby(player, 4)) {
                    if (e instanceof Enemy) effect(e, MobEffects.POISON, 100, 0);
                }
                strain(player, 1);
            }
            case "purify" -> {
                // Every effect is cleared first, including beneficial ones, before regeneration is
                // applied. Then entities for which isInvertedHealAndHarm() is true take 5 ×
                // potency damage.
                player.removeAllEffects();
                effect(player, MobEffects.REGENERATION, 80, 0);
                for (LivingEntity e : nearby(player, 6)) {
                    if (e.isInvertedHealAndHarm()) e.hurt(player.damageSources().magic(), 5f * potency);
                }
                strain(player, 1);
            }
            default -> strain(player, 1);
        }
        // This message and the particles follow every branch, including wish and the siphon
        // no-target path; they are skipped only when a written ability was cast.
        player.displayClientMessage(Component.translatable("message.lotm.artifact_used", info.name()), true);
        sl.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1, player.getZ(),
                12, 0.4, 0.5, 0.4, 0.2);
    }

    // ---- the written ability ----

    /**
     * Casts the artifact's own {@code artifact:<id>} ability, if one is registered, with power
     * raised by attunement. Returns {@code false} if the artifact has no written ability.
     */
    public static boolean castAbility(ServerPlayer player, ArtifactCatalog.ArtifactInfo info) {
        // The written ability is found purely by naming convention, "artifact:" followed by the
        // catalog id.
        Ability ability = AbilityRegistry.get("artifact:" + info.id());
        if (ability == null) return false;
        int seq = ability.sequence();
        // Power depends only on the ability's own sequence, passed as both arguments. Attunement
        // then scales it: level 2 multiplies by 1.3, level 1 by 1.1, and anything else leaves it
        // unchanged.
        float power = BeyonderStats.power(ability.sequence(), seq);
        int attune = Artifacts.attunement(player, info);
        power *= (attune == 2 ? 1.3f : attune == 1 ? 1.1f : 1f);
        AbilityContext ctx = new AbilityContext(
                player.serverLevel(), player, ability, seq, power, null);
        // The context is published in Vfx.CURRENT only while the cast runs, and it is cleared in
        // finally so it cannot carry over to a later cast even if this one throws.
        Vfx.CURRENT.set(ctx);
        boolean ok;
        try {
            ok = ability.effectFor(ctx.variant).cast(ctx);
        } catch (Exception ex) {
            LotmMod.LOGGER.error("Artifact ability {} failed", ability.id(), ex);
            ok = false;
        } finally {
            Vfx.CURRENT.remove();
        }
        if (ok) {
            // Cast visuals play only when the cast reports success.
            Vfx.cast(ctx);
        }
        // Full attunement halves the strain input with integer division and a floor of 1: potency
        // 3 gives 1, and potency 1 gives max(1, 0) = 1. strain() then multiplies by 0.6.
        strain(player, attune == 2 ? Math.max(1, ArtifactCatalog.potency(info) / 2)
                : ArtifactCatalog.potency(info));
        player.displayClientMessage(
                Component.translatable("message.lotm.artifact_used", info.name()), true);
        return true;
    }

    /**
     * The first two wishes grant strong buffs; every wish after that hurts and withers the user
     * and adds heavy loss of control.
     */
    private static void wish(ServerPlayer player, ItemStack stack, ArtifactCatalog.ArtifactInfo info,
                             int potency, int duration) {
        // The counter is read before this wish and incremented at the end, so uses 0 and 1 grant
        // buffs and from 2 onward every use backfires.
        int uses = stack.getOrDefault(ModComponents.ARTIFACT_USES.get(), 0);
        if (uses >= 2) {
            // The third wish and beyond: severe backlash.
            player.hurt(player.damageSources().magic(), 20f);
            player.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1));
            BeyonderManager.addLossOfControl(player, 40, "artifact");
            player.sendSystemMessage(Component.translatable("message.lotm.artifact_last_wish", info.name())
                    .withStyle(ChatFormatting.DARK_RED));
        } else {
            effect(player, MobEffects.DAMAGE_BOOST, duration, potency - 1);
            effect(player, MobEffects.REGENERATION, duration, 1);
            effect(player, MobEffects.ABSORPTION, duration, potency - 1);
            BeyonderManager.addLossOfControl(player, 8, "artifact");
            // The message shows the wish number counting from 1, so the first wish reads 1.
            player.displayClientMessage(Component.translatable("message.lotm.artifact_wish", uses + 1), true);
        }
        // The counter is incremented on every call, including backlash uses, which is why the
        // tooltip caps its display at 3.
        stack.set(ModComponents.ARTIFACT_USES.get(), uses + 1);
    }

    /** Drains health from the looked-at target, or hurts the user when there is none. */
    private static void siphon(ServerPlayer player, ArtifactCatalog.ArtifactInfo info, int potency) {
        LivingEntity target = lookTarget(player, 5);
        // The target must be in line of sight.
        if (target == null || !player.hasLineOfSight(target)) {
            player.hurt(player.damageSources().magic(),
                    "creeping_hunger".equals(info.id()) ? 4.0f : potency);
            player.displayClientMessage(Component.translatable("message.lotm.artifact_no_prey", info.name()), true);
            return;
        }
        float d = 4f * potency;
        // This uses a player-attack damage source, unlike the magic source used elsewhere. The
        // heal is half the intended damage, not the damage actually dealt: potency 2 deals 8 and
        // heals 4.
        target.hurt(player.damageSources().playerAttack(player), d);
        player.heal(d * 0.5f);
        // Remember when the creeping hunger was last fed.
        if ("creeping_hunger".equals(info.id())) player.getPersistentData()
                .putLong("lotm_hunger_fed", player.level().getGameTime());
        // A successful drain adds loss of control equal to potency directly instead of going
        // through strain(), so it is not scaled by 0.6.
        BeyonderManager.addLossOfControl(player, potency, "artifact");
    }

    /**
     * Loss of control is the input × 0.6, so potency 4 adds 2.4 and strain(player, 1) adds 0.6.
     */
    private static void strain(ServerPlayer player, int potency) {
        // Every use adds loss of control scaled by potency.
        BeyonderManager.addLossOfControl(player, potency * 0.6f, "artifact");
    }

    private static void effect(LivingEntity e, Holder<MobEffect> eff,
                               int dur, int amp) {
        // Negative amplifiers are clamped to 0, which makes potency − 1 safe at potency 0 or
        // below. The effect is non-ambient with particles shown.
        e.addEffect(new MobEffectInstance(eff, dur, Math.max(0, amp), false, true));
    }

    private static List<LivingEntity> nearby(Player player, double r) {
        // The search area is the user's box inflated by r on every side, so it is a cube, not a
        // sphere. It excludes the user, dead entities and spectators, but includes other players
        // and passive mobs.
        return player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(r),
                e -> e != player && e.isAlive() && !e.isSpectator());
    }

    @Nullable
    private static LivingEntity lookTarget(Player player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        // The box covers the whole swept look ray plus a one-block margin. getEntityHitResult then
        // takes the entity closest along the ray within range, passing range squared as the
        // distance limit.
        AABB box = player.getBoundingBox().expandTowards(player.getLookAngle().scale(range)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity le && le.isAlive() && le != player && !le.isSpectator(),
                range * range);
        // The cast cannot fail, because the filter above admits only LivingEntity instances.
        return hit == null ? null : (LivingEntity) hit.getEntity();
    }
}
