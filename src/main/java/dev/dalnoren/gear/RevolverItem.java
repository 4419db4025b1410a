/*
 * Implements a six-round gun whose loaded rounds are stored on the stack as a string component,
 * one character per round, fired from the front. Using it either reloads or fires the first round
 * as a projectile, with sound, smoke, wear and a cooldown. Reloading pulls bullet items from the
 * other hand, then the main inventory, through load until CAPACITY is reached. The tooltip and
 * item bar both read the same string length.
 */
package dev.dalnoren.gear;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A six-shot revolver. Using it fires the next loaded {@link BulletItem} round; sneaking, or
 * using it with an empty cylinder, reloads from the other hand and then the inventory.
 */
public class RevolverItem extends Item {

    /**
     * Upper bound on the cylinder string; reload, load, the tooltip pips and the bar width all
     * stop at or divide by it.
     */
    public static final int CAPACITY = 6;

    /**
     * Ticks the item is locked after a shot; set on the server only.
     */
    private static final int SHOT_COOLDOWN = 7;
    /**
     * Ticks locked after a reload that added at least one round; a failed reload adds none.
     */
    private static final int RELOAD_COOLDOWN = 30;

    public RevolverItem(Item.Properties props) {
        super(props);
    }

    /** The loaded cylinder as a string of bullet codes; empty when unloaded. */
    public static String cylinder(ItemStack stack) {
        return stack.getOrDefault(ModGear.CYLINDER.get(), "");
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack gun = player.getItemInHand(hand);
        String rounds = cylinder(gun);

        // Sneaking reloads even with rounds left, and an empty cylinder reloads instead of firing,
        // so charAt(0) below never runs on an empty string.
        if (player.isShiftKeyDown() || rounds.isEmpty()) {
            if (!level.isClientSide) reload(player, gun, hand);
            return InteractionResultHolder.sidedSuccess(gun, level.isClientSide);
        }
        if (!level.isClientSide) {
            BulletItem.Kind kind = BulletItem.Kind.of(rounds.charAt(0));
            // Drops the fired round by removing the first character, so a three-round string keeps
            // its last two.
            gun.set(ModGear.CYLINDER.get(), rounds.substring(1));

            BulletEntity bullet = new BulletEntity(level, player, kind);
            Vec3 look = player.getLookAngle();
            bullet.shoot(look.x, look.y, look.z, 4.5f, 0.6f); // faster and truer than a bow
            level.addFreshEntity(bullet);

            // A muffled blast layered over a crossbow crack.
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.45f, 1.9f);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 1.0f, 0.7f);
            if (level instanceof ServerLevel server) {
                // Smoke appears 0.9 blocks ahead of the eyes along the look vector, lowered by
                // 0.1.
                Vec3 muzzle = player.getEyePosition().add(look.scale(0.9));
                server.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y - 0.1, muzzle.z,
                        4, 0.05, 0.05, 0.05, 0.01);
            }
            // Each shot costs one durability from the slot matching the hand holding the gun.
            gun.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            player.getCooldowns().addCooldown(this, SHOT_COOLDOWN);
        }

        // Recoil: nudge the view upward with each shot. The client owns the view, so both sides apply it.
        player.setXRot(player.getXRot() - 1.5f);
        return InteractionResultHolder.consume(gun);
    }

    /** Pull every bullet the player can reach into the cylinder, other hand first. */
    private static void reload(Player player, ItemStack gun, InteractionHand hand) {
        StringBuilder rounds = new StringBuilder(cylinder(gun));
        int before = rounds.length();

        // The hand not holding the gun is read first, so bullets held there are spent before
        // inventory ones.
        ItemStack other = player.getItemInHand(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (other.getItem() instanceof BulletItem) load(player, other, rounds);
        for (ItemStack stack : player.getInventory().items) {
            // With 4 loaded, 1 bullet in the other hand and 10 in the inventory, the other hand
            // gives the fifth round, this stack the sixth, and 9 remain.
            if (rounds.length() >= CAPACITY) break;
            if (stack.getItem() instanceof BulletItem) load(player, stack, rounds);
        }

        // Nothing added means no bullets were found or the cylinder was already full; the starting
        // length picks the message, and returning skips the write and the reload cooldown.
        if (rounds.length() == before) {
            player.level().playSound(null, player.blockPosition(), SoundEvents.DISPENSER_FAIL,
                    SoundSource.PLAYERS, 0.6f, 1.6f);
            player.displayClientMessage(Component.translatable(before < CAPACITY
                    ? "message.lotm.revolver_empty" : "message.lotm.revolver_full"), true);
            return;
        }
        gun.set(ModGear.CYLINDER.get(), rounds.toString());
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.PLAYERS, 0.9f, 1.4f);
        player.getCooldowns().addCooldown(gun.getItem(), RELOAD_COOLDOWN);
    }

    /** Fill the cylinder from one stack of bullets. */
    private static void load(Player player, ItemStack ammo, StringBuilder rounds) {
        BulletItem.Kind kind = ((BulletItem) ammo.getItem()).kind();
        while (rounds.length() < CAPACITY && !ammo.isEmpty()) {
            rounds.append(kind.code);
            // Players with instant building (creative mode) load without spending ammo, so a
            // single bullet fills the cylinder.
            if (!player.getAbilities().instabuild) ammo.shrink(1);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        String rounds = cylinder(stack);
        StringBuilder pips = new StringBuilder();
        // Filled pips count loaded rounds only and do not show their kinds.
        for (int i = 0; i < CAPACITY; i++) pips.append(i < rounds.length() ? "●" : "○");
        tooltip.add(Component.translatable("tooltip.lotm.revolver_rounds", pips.toString())
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.lotm.revolver_use")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Always shown, so an empty cylinder gives a zero-width bar.
     */
    @Override public boolean isBarVisible(ItemStack stack) { return true; }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Scales the round count to a width of 13: 3 rounds give round(6.5) = 7, a full cylinder
        // 13, an empty one 0.
        return Math.round(13f * cylinder(stack).length() / CAPACITY);
    }

    @Override public int getBarColor(ItemStack stack) { return 0xD8C27A; }
}
