/*
 * A netherite-tier sword that grants water breathing, dolphin's grace and conduit power while it
 * is held. On use, it strikes the block point the wielder looks at, up to 48 blocks away, with
 * three lightning bolts and an area blast. The blessing is refreshed once per second from
 * inventoryTick, on the server only and only for living holders. The use path casts a ray, spawns
 * the bolts, damages and knocks back nearby living entities, plays particles and sounds, then puts
 * the item on cooldown.
 */
package dev.dalnoren.unique;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Leviathan's Tooth: a sword that, when used, calls lightning and a tidal blast down on the point the wielder looks at. */
public class LeviathansToothItem extends SwordItem {

    /**
     * Cooldown in ticks: 900 ticks is 45 seconds at 20 ticks per second.
     */
    private static final int COOLDOWN = 900;

    public LeviathansToothItem(Item.Properties props) {
        // An attack damage bonus of 11 and an attack speed modifier of -2.6 are passed to
        // createAttributes together with the netherite tier.
        super(Tiers.NETHERITE, props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 11, -2.6f)));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // The shared unique-item handling runs before the early returns, so it also runs on the
        // client and for holders that are not living entities.
        WorldUniqueItem.inventoryTick(ModUnique.TOOTH_ID, stack, level, entity);
        if (level.isClientSide || !(entity instanceof LivingEntity living)) {
            return;
        }
        // Runs once every 20 ticks of the holder's age. The 60-tick effects below therefore
        // overlap the next refresh and do not lapse while the sword is held.
        if (entity.tickCount % 20 != 0) {
            return;
        }
        // This is an identity check, so only this exact stack counts when it is in a hand, not an
        // equal stack in another slot.
        boolean held = living.getMainHandItem() == stack || living.getOffhandItem() == stack;
        // The effects are ambient (true) with hidden particles (false) at amplifier 0.
        if (held) {
            // The leviathan blesses its wielder.
            living.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, true, false));
            living.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 60, 0, true, false));
            living.addEffect(new MobEffectInstance(MobEffects.CONDUIT_POWER, 60, 0, true, false));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        // The ray runs 48 blocks along the look direction against block outlines and ignores
        // fluids. On a miss, the hit location is the ray's end point, so the strike lands in
        // mid-air 48 blocks out.
        Vec3 eye = sp.getEyePosition();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(sp.getLookAngle().scale(48.0)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, sp));
        Vec3 at = hit.getLocation();
        ServerLevel server = sp.serverLevel();

        // A ring of three lightning strikes around the point.
        for (int i = 0; i < 3; i++) {
            // Three bolts at 0, 120 and 240 degrees on a circle of radius 2.5; e.g. i = 1 places a
            // bolt at x - 1.25, z + 2.17.
            double angle = Math.PI * 2 * i / 3.0;
            LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(server);
            // create can return null, and that bolt is then skipped.
            if (bolt != null) {
                bolt.moveTo(at.x + Math.cos(angle) * 2.5, at.y, at.z + Math.sin(angle) * 2.5);
                // setCause credits the bolt to the wielder, and setVisualOnly(false) keeps the
                // bolt's damage and fire.
                bolt.setCause(sp);
                bolt.setVisualOnly(false);
                server.addFreshEntity(bolt);
            }
        }
        // The search box is the block cell at the hit point grown by 5 on every side, an 11-block
        // cube. The wielder and dead entities are excluded.
        for (LivingEntity living : server.getEntitiesOfClass(LivingEntity.class,
                new AABB(BlockPos.containing(at)).inflate(5.0), l -> l != sp && l.isAlive())) {
            living.hurt(sp.damageSources().indirectMagic(sp, sp), 20);
            // The push points away from the hit point with horizontal strength 1.6 and a fixed
            // upward 0.9. For an entity exactly on the point, normalize yields a zero vector, so
            // only the upward part applies.
            Vec3 push = living.position().subtract(at).normalize().scale(1.6);
            living.push(push.x, 0.9, push.z);
            // Setting hurtMarked makes the server send the new velocity to clients, so the push is
            // visible.
            living.hurtMarked = true;
        }
        server.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.5, at.z, 200, 3, 0.6, 3, 0.4);
        server.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, at.x, at.y + 0.5, at.z, 80, 2.5, 1.0, 2.5, 0.2);
        level.playSound(null, BlockPos.containing(at), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 2.5f, 0.8f);
        level.playSound(null, BlockPos.containing(at), SoundEvents.GENERIC_SPLASH,
                SoundSource.PLAYERS, 2.0f, 0.6f);
        // The cooldown is keyed to this item in the player's cooldown tracker and is applied only
        // after all effects.
        sp.getCooldowns().addCooldown(this, COOLDOWN);
        sp.displayClientMessage(Component.translatable("message.lotm.tooth_tide")
                .withStyle(ChatFormatting.AQUA), true);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        WorldUniqueItem.tooltip(ModUnique.TOOTH_ID, tooltip);
    }
}
