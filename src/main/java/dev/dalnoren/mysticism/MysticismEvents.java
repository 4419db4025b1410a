package dev.dalnoren.mysticism;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "lotm")
public final class MysticismEvents {
    private MysticismEvents() {}

    /** Records the killer's last kill time and severs any anchor held on the dead entity. */
    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only kills by a server player are stamped, and a player killing themselves is excluded.
        if (event.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer killer
                && killer != dead) {
            killer.getPersistentData().putLong(AdvancementRite.LAST_BLOOD,
                    killer.level().getGameTime());
        }
        // Runs for every death, player or not, since any living entity may be someone's anchor.
        lostAnchor(dead);
    }

    /** Severs the dead entity from every online player that held it as an anchor. */
    public static void lostAnchor(LivingEntity dead) {
        // Without a server there is no player list to scan, so nothing is severed.
        if (dead.level().getServer() == null) return;
        for (net.minecraft.server.level.ServerPlayer other
                : dead.level().getServer().getPlayerList().getPlayers()) {
            sever(other, dead);
        }
    }

    /** If {@code dead} was an anchor of {@code owner}: remove it, notify the owner and add loss
     *  of control, reduced when a believer shrine shelters the dead. */
    public static boolean sever(net.minecraft.server.level.ServerPlayer owner, LivingEntity dead) {
        BeyonderData data = BeyonderManager.get(owner);
        // When the entity was not this owner's anchor, nothing is sent and no loss of control is
        // added.
        if (!data.removeAnchor(dead.getUUID())) return false;
        owner.sendSystemMessage(
                Component.translatable("message.lotm.anchor_lost", dead.getName())
                        .withStyle(ChatFormatting.DARK_RED));
        float shelter = dev.dalnoren.gear.BelieverShrineBlockEntity.lossFactor(dead);
        boolean sheltered = shelter < 1f;
        if (sheltered) owner.sendSystemMessage(Component.translatable("message.lotm.anchor_sheltered")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Base loss is 12, scaled by the shrine factor; any factor below 1 counts as sheltered.
        // For example, a factor of 0.5 gives 6.
        BeyonderManager.addLossOfControl(owner, 12f * shelter, "anchor");
        return true;
    }
}
