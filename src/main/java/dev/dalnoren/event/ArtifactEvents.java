/*
 * Once a second, each living, non-spectator server player is checked for artifact drawbacks, and
 * the ones that trigger are applied. tick returns early when a ritual circle wards the player;
 * otherwise it runs the hunger timer, then gathers drawbacks from the two worn slots and from
 * unsealed carried stacks into one map keyed by drawback name. Each name keeps its lowest-grade
 * artifact, and a parallel set marks names whose chosen artifact is an underworld-sealed carried
 * stack. Each entry then rolls against drawbackChance and goes through apply, twice when
 * overwhelmed. feedHunger keeps its timestamp in the player's persistent data.
 */
package dev.dalnoren.event;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.gear.Artifacts;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.mysticism.RitualCircles;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Unsealed artifacts misbehave. Each kind has a chance to trigger when the owner
 * carries it; the underworld seal halves that chance; attunement lowers it; and
 * overwhelming runs the drawback twice.
 */
@EventBusSubscriber(modid = "lotm")
public final class ArtifactEvents {
    private ArtifactEvents() {}

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // Client-side players, dead players and spectators never reach tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()) return;
        // Vanilla runs 20 ticks per second, so tick runs once per second and every chance below is
        // per such pass.
        if (player.tickCount % 20 != 0) return;
        tick(player);
    }

    public static void tick(ServerPlayer player) {
        // The ward check comes first, so a warded player also escapes the hunger damage and the
        // worn-artifact spirituality drain.
        if (RitualCircles.warded(player)) return;
        feedHunger(player);
        // Insertion order keeps the rolls in the order each drawback name first appears: worn
        // slots first, then inventory slots. Replacing an entry with put does not move it.
        Map<String, ArtifactCatalog.ArtifactInfo> drawbacks = new LinkedHashMap<>();
        // Only the carried loop writes here, so a worn artifact that wins its drawback is never
        // halved.
        Set<String> halved = new HashSet<>();
        BeyonderData data = BeyonderManager.get(player);
        // Equipped artifacts: their effect runs, their spirituality drains, their drawback waits.
        for (int w = 0; w < 2; w++) {
            ArtifactCatalog.ArtifactInfo info = Artifacts.wornInfo(data, w);
            if (info == null) continue;
            Artifacts.wornPassive(player, info);
            // The drain falls as grade rises: grade 0 drains 1.6 per pass, grade 3 drains 0.4 and
            // grade 4 drains nothing.
            BeyonderManager.drainSpirituality(player, (4 - info.grade()) * 0.4f);
            // When both worn slots share a drawback, the lower grade is kept; on equal grades the
            // merge function returns the first slot's entry.
            if (!info.drawback().isEmpty()) drawbacks.merge(info.drawback(), info, (a, b) -> a.grade() <= b.grade() ? a : b);
        }
        // Carried unsealed artifacts with drawbacks: grade discipline applies.
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack carried = inventory.getItem(slot);
            ArtifactCatalog.ArtifactInfo info = SealedArtifactItem.info(carried);
            // Non-artifacts, artifacts without a drawback, and sealed stacks are skipped.
            if (info == null || info.drawback().isEmpty() || !Artifacts.unsealed(carried)) continue;
            // A stack counts as held only in the selected hotbar slot or the offhand slot. Grades
            // 0 and 1 still trigger from anywhere in the inventory.
            boolean held = slot == inventory.selected || slot == Inventory.SLOT_OFFHAND;
            if (info.grade() >= 2 && !held) continue; // grade 2+ must be held to stir
            ArtifactCatalog.ArtifactInfo previous = drawbacks.get(info.drawback());
            // The comparison is strict, so on equal grade the earlier entry stays, and a worn
            // artifact beats a carried one. The halved set is only rewritten when the entry is
            // replaced, so it always describes the current winner.
            if (previous == null || info.grade() < previous.grade()) {
                drawbacks.put(info.drawback(), info);
                if (Artifacts.underworldSealed(carried)) halved.add(info.drawback());
                else halved.remove(info.drawback());
            }
        }
        for (ArtifactCatalog.ArtifactInfo info : drawbacks.values()) {
            float chance = drawbackChance(player, info, halved.contains(info.drawback()));
            // nextFloat is in [0,1), so a chance of 1 always lands and a chance of 0.375 lands
            // about three times in eight.
            if (player.getRandom().nextFloat() >= chance) continue;
            apply(player, info);
            // The second apply makes its own random rolls, so an overwhelmed drawback can land
            // once, twice or not at all inside apply.
            if (Artifacts.overwhelmed(player, info)) apply(player, info);
        }
    }

    /** Probability one drawback tick lands, after attunement and the seal. */
    public static float drawbackChance(ServerPlayer player, ArtifactCatalog.ArtifactInfo info, boolean underworldSealed) {
        // Attunement 2 gives 0.5, attunement 1 gives 0.75 and any other value gives 1. The seal
        // then halves the result, so attunement 1 with the seal gives 0.375.
        int attune = Artifacts.attunement(player, info);
        float chance = attune == 2 ? 0.5f : attune == 1 ? 0.75f : 1f;
        return underworldSealed ? chance * 0.5f : chance;
    }

    private static void feedHunger(ServerPlayer player) {
        boolean held = "creeping_hunger".equals(id(player.getMainHandItem()))
                || "creeping_hunger".equals(id(player.getOffhandItem()));
        if (!held) return;
        long now = player.level().getGameTime();
        // getLong yields 0 when the key is missing. The first pass with the artifact in hand
        // therefore only records the current game time.
        long fed = player.getPersistentData().getLong("lotm_hunger_fed");
        if (fed == 0) {
            player.getPersistentData().putLong("lotm_hunger_fed", now);
            return;
        }
        // When the stored time is 1000, damage begins at game time 1201 and repeats on each pass
        // while the artifact is in either hand.
        if (now - fed > 200) {
            player.hurt(player.damageSources().magic(), 1f);
            // tick runs only on multiples of 20 ticks, so this shows the message on every fifth
            // damaging pass, about once per five seconds.
            if (player.tickCount % 100 == 0) {
                player.displayClientMessage(Component.translatable("message.lotm.artifact_hunger"), true);
            }
        }
    }

    private static String id(ItemStack stack) {
        ArtifactCatalog.ArtifactInfo info = SealedArtifactItem.info(stack);
        // Non-artifact stacks map to an empty id, which never equals a catalog id used above.
        return info == null ? "" : info.id();
    }

    /**
     * Durations are in ticks, so 40 is two seconds. Drawback names with no case do nothing. Most
     * cases roll again here, on top of the chance already passed in tick.
     */
    private static void apply(ServerPlayer player, ArtifactCatalog.ArtifactInfo info) {
        int potency = ArtifactCatalog.potency(info);
        switch (info.drawback()) {
            case "death_wish" -> {
                if (player.getRandom().nextFloat() < 0.10f) {
                    // With potency 3 this deals 5 magic damage.
                    player.hurt(player.damageSources().magic(), 2f + potency);
                    BeyonderManager.addLossOfControl(player, 1.2f, "artifact");
                }
            }
            case "distorted_wish" -> {
                if (player.getRandom().nextFloat() < 0.15f)
                    player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0));
            }
            case "law_binds" -> {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 0, false, false));
            }
            case "random_vanish" -> {
                if (player.getRandom().nextFloat() < 0.04f) {
                    double angle = player.getRandom().nextDouble() * Math.PI * 2;
                    // The target lies 6 to 16 blocks away in a random direction at the same
                    // height. The result of randomTeleport is not checked, so if it fails the
                    // player stays where they are.
                    double dist = 6 + player.getRandom().nextDouble() * 10;
                    player.randomTeleport(player.getX() + Math.cos(angle) * dist, player.getY(),
                            player.getZ() + Math.sin(angle) * dist, true);
                }
            }
            case "corruption" -> {
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0, false, false));
                BeyonderManager.addLossOfControl(player, 0.4f, "artifact");
            }
            case "uncontrollable" -> {
                if (player.getRandom().nextFloat() < 0.15f) {
                    // nextInt(3) picks each of the three effects about one time in three.
                    Holder<net.minecraft.world.effect.MobEffect> effect = switch (player.getRandom().nextInt(3)) {
                        case 0 -> MobEffects.BLINDNESS;
                        case 1 -> MobEffects.LEVITATION;
                        default -> MobEffects.CONFUSION;
                    };
                    player.addEffect(new MobEffectInstance(effect, 40, 0));
                }
            }
            case "blood_price" -> {
                // Grade 0 treasures extract their toll every time.
                if (info.grade() == 0 || player.getRandom().nextFloat() < 0.5f)
                    player.hurt(player.damageSources().magic(), 1f);
            }
            // The amplifier is potency minus 2, floored at 0, so potency 4 gives amplifier 2.
            case "unluck" -> player.addEffect(new MobEffectInstance(MobEffects.UNLUCK, 40, Math.max(0, potency - 2), false, false));
            case "stolen_life" -> player.hurt(player.damageSources().magic(), 1f);
            case "punishment" -> {
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, false));
                if (player.getRandom().nextFloat() < 0.15f) player.hurt(player.damageSources().magic(), 2f);
            }
            case "slows_user" -> player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1, false, false));
            case "trauma" -> {
                if (player.getRandom().nextFloat() < 0.20f) {
                    player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0, false, false));
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false));
                }
            }
            case "tries_escape" -> {
                // escape only looks in the hands, so a grade 0 or 1 artifact that triggers from
                // elsewhere in the inventory does not escape.
                if (player.getRandom().nextFloat() < 0.05f) escape(player, info);
            }
            case "poison_tempt" -> {
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 40, 0, false, false));
                if (player.getRandom().nextFloat() < 0.20f) player.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0));
            }
            case "burns_user" -> {
                if (player.getRandom().nextFloat() < 0.15f) player.igniteForSeconds(2f);
            }
            case "knowing" -> {
                if (player.getRandom().nextFloat() < 0.15f)
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
            }
            case "thunderstruck" -> {
                if (player.getRandom().nextFloat() < 0.03f) {
                    // create can return null. In that case the bolt is skipped, but the damage
                    // below is still dealt.
                    LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(player.serverLevel());
                    if (bolt != null) {
                        bolt.moveTo(player.getX(), player.getY(), player.getZ());
                        // The bolt is only for show; the damage comes from the direct hurt call
                        // below.
                        bolt.setVisualOnly(true);
                        player.serverLevel().addFreshEntity(bolt);
                    }
                    player.hurt(player.damageSources().lightningBolt(), 3f + potency);
                }
            }
            case "petrify" -> {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 40, 1, false, false));
            }
            case "withering" -> {
                if (player.getRandom().nextFloat() < 0.20f) player.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
            }
            case "frailty" -> {
                player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 40, 1, false, false));
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, false));
            }
            default -> { }
        }
    }

    private static void escape(ServerPlayer player, ArtifactCatalog.ArtifactInfo info) {
        // InteractionHand.values() lists the main hand before the off hand. Only the first stack
        // with a matching catalog id is dropped.
        for (var hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            ArtifactCatalog.ArtifactInfo held = SealedArtifactItem.info(stack);
            if (held != null && held.id().equals(info.id())) {
                player.drop(stack.copy(), true);
                // A copy is dropped and the original is emptied, so the artifact leaves the hand
                // and comes to rest in the world.
                stack.setCount(0);
                player.displayClientMessage(Component.translatable("message.lotm.artifact_escaped", info.name()), true);
                return;
            }
        }
    }
}
