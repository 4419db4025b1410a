/*
 * Wires player lifecycle events to the beyonder, flight and disguise systems. Ticks drive
 * BeyonderManager and FlightManager. Login, respawn and dimension changes reapply passives before
 * syncing to the client. Logout stores health and drops per-player state. Death turns toggles off,
 * may pass uniqueness to a player killer and may drop the characteristic. The name events swap in
 * a disguise alias wherever one is set.
 */
package dev.dalnoren.event;

import dev.dalnoren.ability.FarDoor;
import dev.dalnoren.ability.FlightManager;
import dev.dalnoren.ability.Scheduler;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.network.DisguisePayload;
import dev.dalnoren.network.ModNetwork;
import dev.dalnoren.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "lotm")
public final class PlayerEvents {

    private PlayerEvents() {
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // Only server players are ticked, so manager state lives on the logical server and the
        // client learns of it only through sync calls.
        if (event.getEntity() instanceof ServerPlayer sp) {
            BeyonderManager.tick(sp);
            FlightManager.tick(sp);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The data is fetched once up front, and the later primer and disguise checks read
            // this same object.
            BeyonderData d = BeyonderManager.get(sp);
            BeyonderManager.applyPassives(sp);
            BeyonderManager.restoreSavedHealth(sp);
            BeyonderManager.sync(sp);
            FlightManager.sendAll(sp);
            // Passives are applied before the saved health is restored, presumably so the restored
            // value is checked against the boosted maximum rather than the base one; the sync
            // comes after both so the client sees final values.
            FarDoor.visit(sp);

            // unlock every lotm recipe in the recipe book
            sp.awardRecipes(sp.server.getRecipeManager().getRecipes().stream()
                    .filter(r -> r.id().getNamespace().equals("lotm")).toList());

            // The receivedPrimer flag is set before the items are handed out, so the starter kit
            // is given at most once per player. The config switch only stops new grants and does
            // not reset the flag.
            if (!d.receivedPrimer() && LotmConfig.giveStarterPrimer()) {
                d.setReceivedPrimer(true);

                ItemStack primer = new ItemStack(ModItems.MYSTICISM_PRIMER.get());
                // A full inventory is not an error; the stack is dropped at the player's feet
                // instead.
                if (!sp.getInventory().add(primer)) {
                    sp.drop(primer, false);
                }

                List<String> ids = PathwayRegistry.ids();
                // A pathway is drawn uniformly from the registry's ids. With, say, 22 pathways,
                // nextInt(22) picks an index from 0 to 21, and a rank 9 formula for that pathway
                // is created.
                ItemStack formula = PotionFormulaItem.create(ids.get(sp.getRandom().nextInt(ids.size())), 9);
                if (!sp.getInventory().add(formula)) {
                    sp.drop(formula, false);
                }

                sp.sendSystemMessage(Component.translatable("message.lotm.welcome")
                        .withStyle(ChatFormatting.DARK_PURPLE));
                sp.sendSystemMessage(Component.translatable("message.lotm.welcome2")
                        .withStyle(ChatFormatting.GRAY));
            }

            // tell the joiner who's disguised, and tell everyone about the joiner's disguise
            for (ServerPlayer other : sp.server.getPlayerList().getPlayers()) {
                // Runs over every player on the server list and sends only the non-empty aliases,
                // together with the stored look string, to the joining player alone.
                String name = BeyonderManager.get(other).disguise();
                if (!name.isEmpty()) {
                    ModNetwork.send(sp, new DisguisePayload(other.getUUID(), name,
                            other.getPersistentData().getString("lotm_disguise_look")));
                }
            }
            // The joiner's own alias is broadcast to everyone. The display and tab names are then
            // recomputed so onNameFormat and onTabName replace the real name at once.
            if (!d.disguise().isEmpty()) {
                ModNetwork.sendToAll(sp.server, new DisguisePayload(sp.getUUID(), d.disguise(),
                        sp.getPersistentData().getString("lotm_disguise_look")));
                sp.refreshDisplayName();
                sp.refreshTabListName();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Health is stored under the same key that onDeath zeroes.
            sp.getPersistentData().putFloat("lotm_health", sp.getHealth());
            // Forgetting runs after the health write, because the player still has to be read
            // while saving.
            BeyonderManager.forget(sp);
            FlightManager.forget(sp);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            BeyonderData d = BeyonderManager.get(sp);
            // The toggles are cleared directly on the data rather than through disableAllToggles;
            // onDeath has already called that.
            d.toggles().clear();          // toggled abilities end on death
            FlightManager.clearGrants(sp);   // flight grants reset on death
            if (FlightManager.isFlying(sp)) {
                FlightManager.stop(sp);
            }
            // Example: loss of control at 0.8 becomes 0.4. Spirituality is not halved but set to
            // half of the maximum, so a maximum of 200 always gives 100.
            d.setLossOfControl(d.lossOfControl() * 0.5f); // death halves loss of control
            d.setSpirituality(d.maxSpirituality() * 0.5f);
            BeyonderManager.applyPassives(sp);
            // Health is filled only after passives are applied, so getMaxHealth already reflects
            // them.
            sp.setHealth(sp.getMaxHealth());
            BeyonderManager.sync(sp);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            FarDoor.visit(sp);
            float health = sp.getHealth();
            BeyonderManager.applyPassives(sp);
            // reapplying passives must not cost health; keep the old value up to the new max
            if (health > sp.getHealth()) {
                sp.setHealth(Math.min(health, sp.getMaxHealth()));
            }
            BeyonderManager.sync(sp);
        }
    }

    /** Re-evaluates flight one tick after the game mode has changed. */
    @SubscribeEvent
    public static void onGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The one-tick delay lets FlightManager.refresh read the game mode after the change
            // has been applied.
            Scheduler.later(1, () -> FlightManager.refresh(sp));
        }
    }

    @SubscribeEvent
    public static void onFall(net.neoforged.neoforge.event.entity.living.LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && FlightManager.canFly(sp)) {
            // Canceling the event removes all fall damage for any player FlightManager says can
            // fly, whether or not they are flying at that moment.
            event.setCanceled(true);
        }
    }

    /**
     * Every active toggle is turned off on death; a player killer may take the
     * victim's uniqueness, and the characteristic may drop.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A death already canceled by another handler is ignored, so nothing below runs for a
        // player who survives.
        if (!(event.getEntity() instanceof ServerPlayer sp) || event.isCanceled()) return;
        BeyonderManager.disableAllToggles(sp);
        // A sequence change below refills health; the dying player keeps this, so the respawn can run.
        float health = sp.getHealth();
        // The zero marks the saved health for a dead player, overwriting whatever onLogout last
        // stored.
        sp.getPersistentData().putFloat("lotm_health", 0f);

        // dying from loss of control doesn't drop the characteristic
        boolean dropCharacteristic = LotmConfig.dropCharacteristicOnDeath()
                && BeyonderManager.get(sp).isBeyonder()
                && !event.getSource().is(dev.dalnoren.registry.ModDamageTypes.LOST_CONTROL);

        if (event.getSource().getEntity() instanceof ServerPlayer killer && killer != sp) {
            // Self-inflicted kills are excluded. The drop flag is passed along so uniqueness
            // handling knows whether the characteristic is about to drop.
            BeyonderManager.stealUniqueness(sp, killer, dropCharacteristic);
        }
        if (dropCharacteristic) {
            BeyonderManager.dropCharacteristicOnDeath(sp);
        }
        sp.setHealth(health);
    }

    // ---- disguise: nametags and the tab list show the alias, not the real name ----

    /** The disguise name: server data on the server, synced state on the client. */
    private static String disguiseOf(net.minecraft.world.entity.player.Player p) {
        // On the client, a player with no synced entry counts as undisguised, because the empty
        // string is treated as no alias.
        if (p.level().isClientSide) return dev.dalnoren.network.ClientState.DISGUISES.getOrDefault(p.getUUID(), "");
        return BeyonderManager.get(p).disguise();
    }

    @SubscribeEvent
    public static void onNameFormat(net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat event) {
        String name = disguiseOf(event.getEntity());
        // When no alias is set, the event is left untouched and the normal name shows.
        if (!name.isEmpty()) event.setDisplayname(Component.literal(name));
    }

    @SubscribeEvent
    public static void onTabName(net.neoforged.neoforge.event.entity.player.PlayerEvent.TabListNameFormat event) {
        String name = disguiseOf(event.getEntity());
        if (!name.isEmpty()) event.setDisplayName(Component.literal(name));
    }
}
