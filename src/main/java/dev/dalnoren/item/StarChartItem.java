/*
 * Implements a handheld structure locator whose selected tier is stored as a data component on the
 * item stack. On the server, a sneaking use advances the tier. Any other use finds the nearest
 * matching structure, reports its direction, name, tier, distance and status in the action bar,
 * and draws a short particle line toward it. The tooltip shows the same tier label that the
 * messages use.
 */
package dev.dalnoren.item;

import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.world.structure.StructureFinder;
import dev.dalnoren.world.structure.StructureState;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Navigation tool: right-click to locate the nearest structure of the chart's
 * tier and beam its direction with particles + chime. Shift-right-click cycles the
 * tier (any, then tiers 1 to 4). Locating runs server-side with a two-second cooldown.
 */
public class StarChartItem extends Item {

    public StarChartItem(Properties props) {
        super(props);
    }

    /** Selected tier, 0 = any. */
    public static int tier(ItemStack stack) {
        // A stack that has never been cycled has no component, so it reads as 0, which means any
        // tier.
        Integer t = stack.get(ModComponents.CHART_TIER.get());
        return t == null ? 0 : t;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only returns success; the tier change and the search run on the server, and
        // the pattern casts there bind the server-typed player and level that the later calls
        // need.
        if (level.isClientSide || !(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) {
            return InteractionResultHolder.success(stack);
        }

        if (player.isShiftKeyDown()) {
            // The modulo wraps the cycle through the five values 0 to 4, so tier 4 becomes 0 (any)
            // and 0 becomes 1.
            int next = (tier(stack) + 1) % 5;
            stack.set(ModComponents.CHART_TIER.get(), next);
            // The true flag shows the message in the action bar instead of in chat.
            sp.displayClientMessage(Component.translatable("message.lotm.star_chart.mode", tierName(next))
                    .withStyle(ChatFormatting.AQUA), true);
            level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.PLAYERS, 1f, 1.2f);
            return InteractionResultHolder.success(stack);
        }

        int tier = tier(stack);
        // The filter accepts every definition when tier is 0; otherwise only definitions whose
        // tier equals the selected one match.
        StructureFinder.Found found = StructureFinder.nearest(sl, player.blockPosition(),
                d -> tier == 0 || d.tier() == tier);
        // The cooldown of 40 ticks, two seconds, is applied before the null check, so a failed
        // search also starts it.
        player.getCooldowns().addCooldown(this, 40);

        if (found == null) {
            sp.displayClientMessage(Component.translatable("message.lotm.star_chart.none", tierName(tier))
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.success(stack);
        }

        // The structure's own Y is passed in, so this is horizontal distance only, truncated
        // toward zero; offsets of 3 and 4 blocks give 5.
        int dist = (int) Math.sqrt(found.pos().distToCenterSqr(player.position().x, found.pos().getY(),
                player.position().z));
        StructureState.Status status = found.status(sl);
        Component state = Component.translatable("message.lotm.star_chart.status."
                + (status == null ? "unknown" : status.name().toLowerCase()));
        String arrow = StructureFinder.arrow(player.getX(), player.getZ(), player.getYRot(),
                found.pos().getX() + 0.5, found.pos().getZ() + 0.5);
        sp.displayClientMessage(Component.translatable("message.lotm.star_chart.found",
                arrow, found.def().displayName(), found.def().tierName(), dist, state)
                .withStyle(ChatFormatting.AQUA), true);

        // Beam a particle trail from the player toward the structure.
        Vec3 eye = player.getEyePosition();
        // Y is zeroed before normalizing so the trail stays level and points only along the
        // horizontal bearing to the block centre.
        Vec3 dir = new Vec3(found.pos().getX() + 0.5 - eye.x, 0,
                found.pos().getZ() + 0.5 - eye.z).normalize();
        // Twelve points 0.8 apart reach 9.6 blocks out, each 0.3 below eye height.
        for (int i = 1; i <= 12; i++) {
            Vec3 p = eye.add(dir.scale(i * 0.8)).add(0, -0.3, 0);
            // This overload sends the particles only to this player, with long-distance rendering
            // forced on.
            sl.sendParticles(sp, ParticleTypes.END_ROD, true, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1f, 1.4f);
        return InteractionResultHolder.success(stack);
    }

    private static Component tierName(int tier) {
        // Tier 0 has its own "any" key; other tiers append the number to a shared key prefix.
        return tier == 0 ? Component.translatable("structure.lotm.tier.any")
                : Component.translatable("structure.lotm.tier." + tier);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("message.lotm.star_chart.mode", tierName(tier(stack)))
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("item.lotm.star_chart.lore").withStyle(ChatFormatting.GRAY));
    }
}
