package dev.dalnoren.item;

import dev.dalnoren.beyonder.GuildManager;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Guild Tag Item - displays the guild name on the item.
 */
public class GuildTagItem extends Item {
    public GuildTagItem(Properties properties) {
        super(properties);
    }

    /**
     * Creates an empty guild tag.
     * @return Empty guild tag ItemStack
     */
    public static ItemStack createEmpty() {
        return new ItemStack(ModItems.GUILD_TAG.get(), 1);
    }

    /**
     * Creates a guild tag with a specific guild.
     * @param guildName Guild name to put on the tag
     * @return Guild tag ItemStack
     */
    public static ItemStack create(String guildName) {
        ItemStack stack = new ItemStack(ModItems.GUILD_TAG.get(), 1);
        // A null or empty name leaves the tag blank, which is the same stack createEmpty returns.
        if (guildName != null && !guildName.isEmpty()) {
            ((GuildTagItem) stack.getItem()).setGuildName(stack, guildName);
        }
        return stack;
    }

    /** The item is one shared instance, so the name lives on the stack. */
    public String getGuildName(ItemStack stack) {
        return stack.get(ModComponents.GUILD.get());
    }

    /** A null name removes the component. */
    public void setGuildName(ItemStack stack, String guildName) {
        stack.set(ModComponents.GUILD.get(), guildName);
    }

    public static GuildManager getManager() {
        return GuildManager.getInstance();
    }

    @Override
    public Component getName(ItemStack stack) {
        // Without a guild name the registered item name is used. With one, the name becomes the
        // gold, bold named form.
        if (stack.getItem() instanceof GuildTagItem guildTag && guildTag.getGuildName(stack) != null) {
            return Component.translatable("item.lotm.guild_tag.named", guildTag.getGuildName(stack))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // A tag with no guild adds no tooltip lines at all.
        if (stack.getItem() instanceof GuildTagItem guildTag && guildTag.getGuildName(stack) != null) {
            Component guildName = Component.translatable("item.lotm.guild_tag.name", guildTag.getGuildName(stack))
                .withStyle(ChatFormatting.GOLD);
            tooltip.add(guildName);
            tooltip.add(Component.translatable("tooltip.lotm.guild_tag.lore")
                .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Gets the enchantment glint effect.
     * @param stack Item stack
     * @return true if enchanted (has guild)
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        // Vanilla reaches this through the stack's own item, so the cast holds. The glint shows
        // exactly when a guild name is set.
        GuildTagItem guildTag = (GuildTagItem) stack.getItem();
        return guildTag.getGuildName(stack) != null;
    }

    /**
     * Updates the guild tag to the player's current guild, if the player has one.
     * @param player Player to update
     * @param stack Guild tag ItemStack
     */
    public static void updateFromPlayer(ServerPlayer player, ItemStack stack) {
        // Callers must pass a guild tag stack, because any other item fails this cast.
        GuildTagItem guildTag = (GuildTagItem) stack.getItem();
        String currentGuild = GuildManager.getPlayerGuildName(player);

        // A player with no guild leaves the tag unchanged rather than clearing it. The name is
        // only written when it differs from the current one.
        if (currentGuild != null && !currentGuild.equals(guildTag.getGuildName(stack))) {
            guildTag.setGuildName(stack, currentGuild);
        }
    }

    /**
     * Checks if the item stack is a guild tag.
     * @param stack Item stack to check
     * @return true if it's a guild tag
     */
    public static boolean isGuildTag(ItemStack stack) {
        return stack.getItem() instanceof GuildTagItem;
    }

    /**
     * Gets the guild name from a guild tag.
     * @param stack Guild tag ItemStack
     * @return Guild name, or null if not a guild tag
     */
    public static String getGuildNameFromItem(ItemStack stack) {
        // Null comes back both for non-tag stacks and for a tag with no guild set, so null alone
        // does not tell the two apart.
        if (stack.getItem() instanceof GuildTagItem guildTag) {
            return guildTag.getGuildName(stack);
        }
        return null;
    }

    /**
     * Creates a guild tag item for a specific player.
     * @param player Player to create tag for
     * @return Guild tag ItemStack
     */
    public static ItemStack createForPlayer(ServerPlayer player) {
        // A player without a guild gets a blank tag.
        String guildName = GuildManager.getPlayerGuildName(player);
        if (guildName != null) {
            return create(guildName);
        }
        return createEmpty();
    }

    /**
     * Clears the guild from a tag (removes it from a guild).
     * @param stack Guild tag ItemStack
     * @return Updated ItemStack with guild removed
     */
    public static ItemStack clearGuild(ItemStack stack) {
        // The same cast rule as updateFromPlayer applies. The stack returned is the one passed in.
        GuildTagItem guildTag = (GuildTagItem) stack.getItem();
        guildTag.setGuildName(stack, null);
        return stack;
    }
}
