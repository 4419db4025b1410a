/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.npc;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.ModLoading;

public class Villager extends AbstractVillager {
    private final net.minecraft.world.entity.ai.gossip.GossipContainer gossips = new net.minecraft.world.entity.ai.gossip.GossipContainer();
    /** The villager data: the profession (null: none, a jobless villager) and the level, 1 (novice) to 5 (master). */
    @Nullable
    private VillagerProfession profession;
    private int villagerLevel = 1;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public net.minecraft.world.entity.ai.gossip.GossipContainer getGossips() {
        return gossips;
    }

    /** Two of the trades the profession has at the villager's level. */
    @Override
    protected void updateTrades() {
        Map<Integer, List<VillagerTrades.ItemListing>> trades = profession == null ? null : ModLoading.VILLAGER_TRADES.get(profession);
        if (trades != null) addOffersFromItemListings(trades.getOrDefault(villagerLevel, List.of()), 2);
    }

    /** One with a profession is called by it: entity.minecraft.villager.<namespace>.<profession>. */
    @Override
    protected Component getTypeName() {
        ResourceLocation key = profession == null ? null : BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession);
        return key == null ? super.getTypeName()
                : Component.translatable(getType().getDescriptionId() + "." + key.getNamespace() + "." + key.getPath());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag data = new CompoundTag();
        data.putString("profession", profession == null ? "minecraft:none" : BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession).toString());
        data.putInt("level", villagerLevel);
        tag.put("VillagerData", data);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        CompoundTag data = tag.getCompound("VillagerData");
        ResourceLocation id = ResourceLocation.tryParse(data.getString("profession"));
        profession = id == null ? null : BuiltInRegistries.VILLAGER_PROFESSION.getOptional(id).orElse(null);
        villagerLevel = Math.min(5, Math.max(1, data.getInt("level")));
    }
}
