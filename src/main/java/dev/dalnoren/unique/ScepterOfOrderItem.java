/*
 * On use, the server applies a 30-second area effect within 40 blocks of the bearer. Other players
 * have every ability locked and are slowed; all other living creatures are slowed harder and
 * weakened. A 15-minute cooldown is stored as an absolute game-time tick in the player's
 * persistent data, so it follows the player across any scepter they hold. Particles and sounds
 * mark each target and the bearer, and ticking and tooltips are passed to WorldUniqueItem under
 * the scepter id.
 */
package dev.dalnoren.unique;

import dev.dalnoren.beyonder.BeyonderManager;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Scepter of Order: locks the abilities of nearby players and slows and weakens other nearby creatures. */
public class ScepterOfOrderItem extends Item {

    /**
     * Radius in blocks, used both to grow the search box and as the exact distance limit.
     */
    public static final int RADIUS = 40;
    public static final int DURATION = 600; // 30s
    public static final long COOLDOWN = 18_000; // 15 minutes

    public ScepterOfOrderItem(Item.Properties props) {
        super(props);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        WorldUniqueItem.inventoryTick(ModUnique.SCEPTER_ID, stack, level, entity);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        // Game time is used rather than day time, so commands that set the time of day do not
        // shorten the cooldown.
        long now = level.getGameTime();
        // A missing key reads as 0, so the first use is always ready.
        long ready = sp.getPersistentData().getLong("lotm_scepter_ready");
        if (now < ready) {
            // Remaining minutes are whole minutes plus one. For example, 1300 ticks left is 65 s,
            // or 1 whole minute, and is shown as 2; 100 ticks left is shown as 1.
            sp.displayClientMessage(Component.translatable("message.lotm.scepter_cooldown",
                    (ready - now) / 20 / 60 + 1).withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // The cooldown is stored before the effect, so it applies even when no creature is in
        // range.
        sp.getPersistentData().putLong("lotm_scepter_ready", now + COOLDOWN);

        ServerLevel server = sp.serverLevel();
        // The grown box is a cube, and the distanceTo filter trims it to a sphere measured between
        // entity positions.
        for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class,
                sp.getBoundingBox().inflate(RADIUS),
                l -> l != sp && l.isAlive() && l.distanceTo(sp) <= RADIUS)) {
            // Players get ability locks and Slowness II. Every other living entity gets Slowness
            // IV and Weakness II, since the filter excludes only the bearer.
            if (living instanceof ServerPlayer other) {
                // Other players cannot use any abilities for the duration.
                BeyonderManager.lockAllAbilities(other, DURATION);
                other.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, DURATION, 1));
                other.sendSystemMessage(Component.translatable("message.lotm.scepter_law_victim",
                        sp.getDisplayName()).withStyle(ChatFormatting.GOLD));
            } else {
                // All other creatures are heavily slowed and weakened.
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, DURATION, 3));
                living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, DURATION, 1));
            }
            // Particles appear 0.4 above the top of each target's bounding box.
            server.sendParticles(ParticleTypes.WAX_ON, living.getX(), living.getY() + living.getBbHeight() + 0.4,
                    living.getZ(), 6, 0.3, 0.2, 0.3, 0.05);
        }
        // A visible ring of particles around the bearer.
        for (int i = 0; i < 64; i++) {
            // 64 points on a circle of radius 6, one particle each, so the ring's size does not
            // depend on RADIUS.
            double angle = Math.PI * 2 * i / 64.0;
            server.sendParticles(ParticleTypes.END_ROD,
                    sp.getX() + Math.cos(angle) * 6.0, sp.getY() + 0.2, sp.getZ() + Math.sin(angle) * 6.0,
                    1, 0.0, 0.3, 0.0, 0.02);
        }
        level.playSound(null, sp.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 2.0f, 0.5f);
        level.playSound(null, sp.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.5f, 0.6f);
        sp.sendSystemMessage(Component.translatable("message.lotm.scepter_law")
                .withStyle(ChatFormatting.GOLD));
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        WorldUniqueItem.tooltip(ModUnique.SCEPTER_ID, tooltip);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
