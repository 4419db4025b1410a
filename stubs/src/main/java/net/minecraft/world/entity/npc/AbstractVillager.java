/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    /** Made on first asking, from the trades the trade events left at server start. */
    private List<MerchantOffer> offers;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public List<MerchantOffer> getOffers() {
        if (offers == null) {
            offers = new ArrayList<>();
            updateTrades();
        }
        return offers;
    }

    protected abstract void updateTrades();

    /** Up to count offers, each from another listing picked at random; a listing that makes no offer gives way to the next. */
    protected void addOffersFromItemListings(List<VillagerTrades.ItemListing> listings, int count) {
        List<VillagerTrades.ItemListing> left = new ArrayList<>(listings);
        while (count > 0 && !left.isEmpty()) {
            MerchantOffer offer = left.remove(random.nextInt(left.size())).getOffer(this, random);
            if (offer != null) {
                offers.add(offer);
                count--;
            }
        }
    }

    /** A right-click, unless sneaking, opens the trades; a trader with none only turns the player away. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isSecondaryUseActive() || !isAlive()) return super.interact(player, hand);
        if (!level().isClientSide && !getOffers().isEmpty()) {
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MerchantMenu(id, inventory, this), getDisplayName()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
}
