/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final DataComponentMap components;
    private final boolean fireResistant;
    @Nullable private final Item craftingRemainingItem;
    @Nullable private String descriptionId;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
        this.fireResistant = properties.fireResistant;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    /** The default components every stack of this item starts from. */
    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isFireResistant() {
        return fireResistant;
    }

    @Nullable
    public Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    public boolean hasCraftingRemainingItem() {
        return craftingRemainingItem != null;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) {
        return getDescriptionId();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack));
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Always passes; Minecraft starts eating when the stack has food properties and the player
        // can eat, and its use duration, animation and finish then follow the food, which these
        // methods ignore.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        return stack;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    /** How fast this item mines the block; 1 is bare-handed speed. */
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        // Ignores any tool component; Minecraft takes the speed from the stack's tool rules for
        // the block.
        return 1.0F;
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        int max = stack.getMaxDamage();
        // Not clamped to 0..13 as in Minecraft, so damage above the maximum gives a negative
        // width.
        return max <= 0 ? 0 : Math.round(13.0F - stack.getDamageValue() * 13.0F / max);
    }

    public int getBarColor(ItemStack stack) {
        int max = stack.getMaxDamage();
        float f = max <= 0 ? 0.0F : Math.max(0.0F, (max - (float) stack.getDamageValue()) / max);
        // Hue runs from red (broken) to green (whole) at full saturation and value.
        float h = f / 3.0F * 6.0F;
        int i = (int) h % 6;
        float x = h - (int) h;
        float r, g, b;
        switch (i) {
            case 0 -> { r = 1; g = x; b = 0; }
            case 1 -> { r = 1 - x; g = 1; b = 0; }
            case 2 -> { r = 0; g = 1; b = x; }
            case 3 -> { r = 0; g = 1 - x; b = 1; }
            case 4 -> { r = x; g = 0; b = 1; }
            default -> { r = 1; g = 0; b = 1 - x; }
        }
        return ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? getClass().getSimpleName() : key.getPath();
    }

    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();
        @Nullable Item craftingRemainingItem;
        boolean fireResistant;

        public Properties() {
            // Minecraft starts every item from more defaults (empty lore, enchantments and
            // attribute modifiers, and zero repair cost); here a stack carries only its stack size
            // and rarity unless set.
            components.set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
            components.set(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Properties fireResistant() {
            // Only a field here; in Minecraft this sets the fire-resistant data component, so
            // stacks carry it.
            this.fireResistant = true;
            return this;
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        DataComponentMap buildComponents() {
            return components.build();
        }
    }

    /** What a tooltip may read while it is built: the registries of the world it is shown in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        @Nullable
        default HolderLookup.Provider registries() {
            return null;
        }
    }
}
