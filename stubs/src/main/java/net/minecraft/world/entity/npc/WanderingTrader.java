/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.ModLoading;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    /** Five of the generic trades and one of the rare ones. */
    @Override
    protected void updateTrades() {
        addOffersFromItemListings(ModLoading.WANDERER_GENERIC, 5);
        addOffersFromItemListings(ModLoading.WANDERER_RARE, 1);
    }
}
