/*
 * Handles server-wide hooks and the mod's mob and trade behaviour. Each server tick drives
 * Scheduler and AbilityTracker, so delayed tasks such as PlayerEvents' flight refresh run from
 * here. Stopping shuts both down, and startup loads guilds. Mobs tagged with lotm_owner expire,
 * follow and defend their owner, and never target allies. Player kills can add mystical ingredient
 * drops. The mystic villager and the wandering trader get formula, ingredient and supplement
 * offers.
 */
package dev.dalnoren.event;

import dev.dalnoren.ability.AbilityTracker;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.command.LotmCommand;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.data.Sequence;
import dev.dalnoren.item.PotionFormulaItem;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

@EventBusSubscriber(modid = "lotm")
public final class WorldEvents {

    private WorldEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The scheduler runs before ability tracking within the same tick.
        Scheduler.tick(event.getServer());
        AbilityTracker.tick(event.getServer());
    }

    /** Guilds are read back from the world's save once its levels are up. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        dev.dalnoren.beyonder.GuildManager.loadAllGuilds(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        AbilityTracker.shutdown();
        dev.dalnoren.ability.Scheduler.shutdown(event.getServer());
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        LotmCommand.register(event.getDispatcher(), event.getBuildContext());
    }

    /** Expires summons, draws puppet strings, and makes owned mobs guard and follow their owner. */
    @SubscribeEvent
    public static void onEntityTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Post event) {
        var e = event.getEntity();
        if (!(e instanceof net.minecraft.world.entity.Mob mob)) return;
        if (!(e.level() instanceof ServerLevel level)) return;
        // Each mob is handled once every 10 ticks, and adding the entity id staggers mobs across
        // ticks. Example: tickCount 7 and id 13 give 20, which divides by 10, so the mob runs this
        // tick; its neighbour with id 14 runs a tick later.
        if (((e.tickCount + e.getId()) % 10) != 0) return;     // rotate the load
        var tag = mob.getPersistentData();
        if (!tag.contains("lotm_owner")) return;

        long now = level.getGameTime();
        // A summon expiry of 0 or less means no time limit. Otherwise the mob is discarded on the
        // first checked tick after that game time, so it can outlive its limit by up to 9 ticks.
        if (tag.getBoolean("lotm_summon") && tag.getLong("lotm_summon_until") > 0
                && tag.getLong("lotm_summon_until") < now) { mob.discard(); return; }

        var ownerId = dev.dalnoren.ability.Allies.ownerOf(mob);
        // If the owner can no longer be resolved, the tag is removed so later ticks leave at the
        // contains check.
        if (ownerId == null) { tag.remove("lotm_owner"); return; }
        // The owner has to be a living entity loaded in this same level; otherwise the mob just
        // idles this round.
        if (!(level.getEntity(ownerId) instanceof net.minecraft.world.entity.LivingEntity owner) || !owner.isAlive()) return;

        // visible string from the owner to the puppet
        if (tag.getBoolean("lotm_strings") && owner.level() == level && owner.distanceTo(mob) < 32) {
            // The string is drawn from the owner at 70% of its height to the mob at 90% of its
            // height, with 0.6 passed as the last argument to Fx.line.
            dev.dalnoren.ability.Fx.line(level, dev.dalnoren.ability.Fx.dust(0xD8DCFF, 0.45f),
                    owner.position().add(0, owner.getBbHeight() * 0.7, 0),
                    mob.position().add(0, mob.getBbHeight() * 0.9, 0), 0.6);
        }

        // guard duty: shield the owner, finish what they started, follow otherwise
        var t = mob.getTarget();
        // A current target that is dead, is the owner, or is an ally of the owner is dropped
        // before a new one is chosen.
        if (t != null && (!t.isAlive() || dev.dalnoren.ability.Allies.isAlly(owner, t) || t == owner)) {
            mob.setTarget(null); t = null;
        }
        if (t == null) {
            var hurtBy = owner.getLastHurtByMob();
            // Whoever attacked the owner takes priority; the mob the owner last hit is the
            // fallback. Either counts only if the hit was within 200 owner ticks, which is 10
            // seconds at 20 ticks a second.
            if (hurtBy == null || owner.tickCount - owner.getLastHurtByMobTimestamp() > 200) {
                hurtBy = owner.getLastHurtMob();
                if (hurtBy != null && owner.tickCount - owner.getLastHurtMobTimestamp() > 200) hurtBy = null;
            }
            // A candidate has to be alive, harmable by the owner, not the mob itself, and within
            // 40 blocks of the mob.
            if (hurtBy != null && hurtBy != mob && hurtBy.isAlive()
                    && dev.dalnoren.ability.Allies.canHarm(owner, hurtBy) && hurtBy.distanceTo(mob) < 40) {
                mob.setTarget(hurtBy);
                t = hurtBy;
            }
        }
        if (t == null) {
            double d = mob.distanceTo(owner);
            // Without a target, a mob more than 32 blocks away teleports to the owner, one 8 to 32
            // blocks away walks at speed 1.2, and one within 8 stays put. Example: at 40 blocks it
            // teleports; at 12 it walks.
            if (d > 32 && owner.level() == mob.level()) mob.teleportTo(owner.getX(), owner.getY(), owner.getZ());
            else if (d > 8) mob.getNavigation().moveTo(owner, 1.2);
        }
    }

    /** Owned mobs never target their owner, mobs of the same owner, or players allied with the owner. */
    @SubscribeEvent
    public static void onChangeTarget(net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event) {
        var mob = event.getEntity();
        var target = event.getNewAboutToBeSetTarget();
        if (target == null || mob.level().isClientSide) return;
        var owner = dev.dalnoren.ability.Allies.ownerOf(mob);
        if (owner == null) return;
        // The second test matches targets with the same owner. Because equals is called on a
        // non-null UUID, an unowned target whose ownerOf is null never matches. The player-ally
        // test only applies when the owner is loaded in the mob's level.
        if (owner.equals(target.getUUID()) || owner.equals(dev.dalnoren.ability.Allies.ownerOf(target))
                || (target instanceof Player p && mob.level() instanceof ServerLevel sl
                        && sl.getEntity(owner) instanceof net.minecraft.world.entity.LivingEntity ow
                        && dev.dalnoren.ability.Allies.isAlly(ow, p))) {
            event.setCanceled(true);
        }
    }

    /** Mobs killed by players can drop mystical ingredients. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        // Only kills whose source entity is a player add anything; other deaths keep their vanilla
        // drops untouched.
        if (!(event.getSource().getEntity() instanceof Player)) return;
        // Clearing the list also removes the vanilla loot, so a summon drops nothing at all.
        if (dead.getPersistentData().getBoolean("lotm_summon")) { event.getDrops().clear(); return; } // a summon dissolves
        var rnd = level.random;

        java.util.List<ItemStack> out = new java.util.ArrayList<>();

        // each ingredient in the mob's table rolls separately
        var pool = dev.dalnoren.data.IngredientSources.vanillaDrops(dead.getType());
        if (!pool.isEmpty()) {
            var killer = dev.dalnoren.data.IngredientDrops.killer(dead, event.getSource());
            // looting raises the chance
            int looting = 0;
            if (killer != null) {
                var e = level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                        .getHolder(net.minecraft.world.item.enchantment.Enchantments.LOOTING);
                if (e.isPresent()) looting = killer.getMainHandItem().getEnchantmentLevel(e.get());
            }
            // Example: a configured chance of 0.1 gives a multiplier of 1.0. With Looting III it
            // becomes 1.0 × (1 + 3 × 0.35) = 2.05, so an entry with a 0.05 base chance rolls at
            // 0.1025.
            float mul = dev.dalnoren.config.LotmConfig.ingredientDropChance() / 0.1f; // base table is tuned for a 10% chance
            mul *= 1f + looting * 0.35f;
            for (var d : pool) {
                var info = dev.dalnoren.data.PathwayRegistry.ingredient(d.ingredient());
                // Entries whose ingredient id is not in the registry are skipped instead of
                // failing.
                if (info != null && dev.dalnoren.data.IngredientDrops.roll(killer, info, d.chance() * mul, rnd, false))
                    out.add(dev.dalnoren.item.MysticalIngredientItem.create(info.id()));
            }
        }

        for (ItemStack stack : out) {
            // Drops spawn half a block above the mob's feet.
            event.getDrops().add(new ItemEntity(level, dead.getX(), dead.getY() + 0.5, dead.getZ(), stack));
        }
    }

    private static VillagerTrades.ItemListing formula(int rank, int emeralds) {
        // A pathway is picked each time an offer is generated, so different villagers can sell
        // different formulas at the same rank.
        return (trader, rnd) -> {
            List<String> ids = PathwayRegistry.ids();
            String pw = ids.get(rnd.nextInt(ids.size()));
            // The offer costs the given emeralds plus one paper, can be used 3 times, and gives 5
            // + (9 − rank) × 5 villager xp. Rank 9 gives 5 xp and rank 5 gives 25.
            return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds),
                    Optional.of(new ItemCost(Items.PAPER, 1)),
                    PotionFormulaItem.create(pw, rank), 3, 5 + (9 - rank) * 5, 0.05f);
        };
    }

    private static VillagerTrades.ItemListing ingredient(int rank, int emeralds, boolean diamond) {
        return (trader, rnd) -> {
            List<dev.dalnoren.data.IngredientInfo> pool = dev.dalnoren.data.IngredientSources.byRank(rank, rank);
            // Returning null means this listing produces no offer when no ingredient has this
            // rank.
            if (pool.isEmpty()) return null;
            var info = pool.get(rnd.nextInt(pool.size()));
            // Xp is 4 + (9 − rank) × 4, so rank 7 gives 12, and the offer can be used 4 times. The
            // diamond flag adds one diamond as a second cost.
            return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds),
                    diamond ? Optional.of(new ItemCost(Items.DIAMOND, 1)) : Optional.empty(),
                    dev.dalnoren.item.MysticalIngredientItem.create(info.id()), 4, 4 + (9 - rank) * 4, 0.05f);
        };
    }

    private static VillagerTrades.ItemListing supplement(int rank, int emeralds) {
        return (trader, rnd) -> {
            java.util.List<Pathway> all = new java.util.ArrayList<>(PathwayRegistry.all());
            // Up to 8 random pathways are tried. A try fails when the pathway has no sequence at
            // this rank or the sequence needs no supplements; if all 8 fail, no offer is made.
            for (int tries = 0; tries < 8; tries++) {
                Sequence s = all.get(rnd.nextInt(all.size())).sequence(rank);
                var items = s == null ? java.util.List.<net.minecraft.world.item.Item>of() : dev.dalnoren.data.Supplements.required(s);
                if (!items.isEmpty()) {
                    var stack = new ItemStack(items.get(rnd.nextInt(items.size())), 2);
                    // Two of one required item are sold, with 6 uses and 10 + (9 − rank) × 3 xp,
                    // so rank 6 gives 19.
                    return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), stack, 6, 10 + (9 - rank) * 3, 0.05f);
                }
            }
            return null;
        };
    }

    @SubscribeEvent
    public static void onVillagerTrades(VillagerTradesEvent event) {
        // Only the mystic profession is changed. Trade levels 1 to 5 map to sequences 9 down to 5,
        // and the emerald prices rise with each level.
        if (event.getType() != dev.dalnoren.registry.ModVillagers.MYSTIC.get()) return;
        var trades = event.getTrades();
        // higher levels sell higher-sequence formulas, ingredients and supplements
        trades.get(1).add(formula(9, 4));
        trades.get(1).add(ingredient(9, 3, false));
        // The primer costs a book plus 2 emeralds rather than emeralds alone.
        trades.get(1).add((trader, rnd) -> new MerchantOffer(new ItemCost(Items.BOOK, 1),
                Optional.of(new ItemCost(Items.EMERALD, 2)),
                new ItemStack(dev.dalnoren.registry.ModItems.MYSTICISM_PRIMER.get()), 6, 2, 0.05f));
        // the mystic buys glass bottles for emeralds
        trades.get(1).add((trader, rnd) -> new MerchantOffer(new ItemCost(Items.GLASS_BOTTLE, 6),
                new ItemStack(Items.EMERALD), 16, 2, 0.05f));
        trades.get(2).add(formula(8, 12));
        // Listed twice, so a villager at this level can end up with two ingredient offers, each
        // rolled separately.
        trades.get(2).add(ingredient(8, 10, false));
        trades.get(2).add(ingredient(8, 10, false));
        trades.get(3).add(formula(7, 20));
        trades.get(3).add(ingredient(7, 16, false));
        trades.get(3).add(ingredient(7, 16, false));
        trades.get(4).add(formula(6, 32));
        // From level 4 onward, supplements replace ingredients in the added listings.
        trades.get(4).add(supplement(6, 12));
        trades.get(4).add(supplement(6, 12));
        trades.get(5).add(formula(5, 48));
        trades.get(5).add(supplement(5, 18));
        trades.get(5).add(supplement(5, 18));
    }

    @SubscribeEvent
    public static void onWandererTrades(net.neoforged.neoforge.event.village.WandererTradesEvent event) {
        event.getRareTrades().add((trader, rnd) -> {
            // The rare offer sells one ingredient of rank 7 or 8 for 14 emeralds, twice per
            // trader, and makes no offer if none exist.
            var pool = dev.dalnoren.data.IngredientSources.byRank(7, 8); // ingredients of ranks 7 to 8
            if (pool.isEmpty()) return null;
            return new net.minecraft.world.item.trading.MerchantOffer(
                    new net.minecraft.world.item.trading.ItemCost(Items.EMERALD, 14),
                    dev.dalnoren.item.MysticalIngredientItem.create(pool.get(rnd.nextInt(pool.size())).id()), 2, 1, 0.05f);
        });
        // The common offer sells a rank 9 formula for a random pathway at 6 emeralds, usable
        // twice.
        event.getGenericTrades().add((trader, rnd) -> {
            var pw = new java.util.ArrayList<>(dev.dalnoren.data.PathwayRegistry.all());
            var p = pw.get(rnd.nextInt(dev.dalnoren.data.PathwayRegistry.all().size()));
            return new net.minecraft.world.item.trading.MerchantOffer(
                    new net.minecraft.world.item.trading.ItemCost(Items.EMERALD, 6),
                    dev.dalnoren.item.PotionFormulaItem.create(p.id(), 9), 2, 1, 0.05f);
        });
    }
}
