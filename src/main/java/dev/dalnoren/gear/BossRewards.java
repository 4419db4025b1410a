package dev.dalnoren.gear;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.item.SealedArtifactItem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Rewards for claimed boss kills. Every online player with at least a 5%
 * share of the damage receives the boss's Regalia and its sealed signature
 * artifact, each at most once per player; items that don't fit in the
 * inventory are dropped at the player.
 */
@EventBusSubscriber(modid = "lotm")
public final class BossRewards {
    /** Damage share that earns the boss's reward. */
    public static final float SHARE = 0.05f;

    /** Boss id → its sealed signature artifact. */
    public static final Map<String, String> SIGNATURE = Map.of(
            "ahab", "tideline_anchor",
            "witch_king", "ember_of_despair",
            "the_fools_true_form", "mask_of_the_gray_fog",
            "hollow_nightwatcher", "candle_of_dark_rites",
            "archivist", "annotated_folio",
            "fatespinner", "shard_of_the_wheel",
            "greenmother", "heartroot_seed",
            "filthy_monarch", "pact_signet",
            "lawgiver", "gavel_of_decree");

    private BossRewards() {
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof BossCreature boss
                && boss.level() instanceof ServerLevel level
                && boss.claim() != null) {
            // Unclaimed bosses pay nothing, not even relic cores.
            reward(level, boss.getKind().id(), boss.contributions());
            // Two relic cores drop for every claimed boss.
            boss.spawnAtLocation(new ItemStack(ModGear.RELIC_CORE.get(), 2));
        }
    }

    /** Pay the party. Returns how many were rewarded. */
    public static int reward(ServerLevel level, String bossId, Map<UUID, Float> contributions) {
        float total = 0;
        // Negative contributions count as zero. With no positive damage nobody qualifies, and the
        // share division is never reached with a zero total.
        for (float v : contributions.values()) total += Math.max(0f, v);
        if (total <= 0f) return 0;

        int rewarded = 0;
        // Regalia and signature are granted independently, each once per player.
        Regalia.Def regalia = Regalia.byBoss(bossId);
        String signature = SIGNATURE.get(bossId);
        for (Map.Entry<UUID, Float> e : contributions.entrySet()) {
            // A share of exactly 5% qualifies. For example, 5 out of a 100 total gives 0.05, which
            // is not below SHARE. A negative entry never qualifies.
            if (e.getValue() / total < SHARE) continue;
            ServerPlayer sp = level.getServer().getPlayerList().getPlayer(e.getKey());
            // Offline contributors are skipped and receive nothing for this kill.
            if (!(sp instanceof ServerPlayer)) continue;
            BeyonderData d = BeyonderManager.get(sp);

            boolean any = false;
            if (regalia != null && d.setOnce("regalia/" + bossId)) {
                give(sp, new ItemStack(Regalia.ITEMS.get(regalia.id()).get()));
                any = true;
            }
            if (signature != null && d.setOnce("signature/" + bossId)) {
                give(sp, SealedArtifactItem.create(signature));
                any = true;
            }
            // The count and the message only happen when something was actually given. A repeat
            // kill that grants nothing stays silent.
            if (any) {
                rewarded++;
                BeyonderManager.sync(sp);
                sp.sendSystemMessage(Component.translatable("message.lotm.boss_reward",
                                boss(bossId)).withStyle(ChatFormatting.GOLD));
            }
        }
        return rewarded;
    }

    private static Component boss(String id) {
        return Component.translatable("entity.lotm." + id);
    }

    private static void give(ServerPlayer sp, ItemStack stack) {
        if (!sp.getInventory().add(stack)) sp.drop(stack, false);
    }
}
