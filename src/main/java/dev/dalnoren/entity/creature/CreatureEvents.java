package dev.dalnoren.entity.creature;

import dev.dalnoren.registry.ModCreatures;
import dev.dalnoren.world.LotmDimensions;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Creature-related game events: incoming damage scaling and the Gray Fog sanctuary. */
@EventBusSubscriber(modid = "lotm")
public final class CreatureEvents {

    private CreatureEvents() {}

    /** Scales incoming damage by the target's contract mark, and by 1.5 when a creature hits a player weak to its divine pressure. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Damage is only rescaled on the server.
        if (target.level().isClientSide) { return; }
        // The contract-mark factor and the 1.5 pressure factor multiply together rather than
        // replacing each other.
        float mult = CreatureTraits.ContractMark.multiplier(target);
        if (event.getSource().getEntity() instanceof LotmCreature c
                && target instanceof Player p) {
            // Only a value of 0 or more means the creature exerts pressure; a negative value skips
            // the check.
            int below = CreatureTraits.pressureBelow(c);
            if (below >= 0 && CreatureTraits.DivinePressure.weak(p, below)) { mult *= 1.5F; }
        }
        // Leaves the amount untouched when the combined factor is exactly 1.
        if (mult != 1.0F) { event.setAmount(event.getAmount() * mult); }
    }

    // === Gray Fog sanctuary ====================================
    public static final String TRESPASS = "lotm_fog_trespass_until"; // gametime, player NBT

    /**
     * The flag holds an absolute game time; a missing key reads as 0, so a player who never broke
     * a block here is never a trespasser.
     */
    public static boolean isTrespasser(LivingEntity e) {
        return e instanceof Player p && !p.isCreative() && !p.isSpectator()
                && p.getPersistentData().getLong(TRESPASS) > p.level().getGameTime();
    }

    /**
     * Breaking blocks inside the Gray Fog is a trespass: each break refreshes the trespass flag, and a break
     * made while no flag is active shows a warning and summons a faceless warden against the player unless
     * one is already nearby. Creative players are unaffected.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer sp) || sp.isCreative()) { return; }
        if (!(sp.level() instanceof ServerLevel s) || !s.dimension().equals(LotmDimensions.GRAY_FOG)) { return; }
        long now = s.getGameTime();
        // A missing flag reads as 0 and counts as fresh. A flag expiring exactly this tick is
        // neither fresh nor a trespass.
        boolean fresh = sp.getPersistentData().getLong(TRESPASS) < now;
        sp.getPersistentData().putLong(TRESPASS, now + 20 * 120); // flag decays after 2 idle minutes
        // Summon only once until the flag lapses; re-breaking while it is active must not stack wardens.
        if (!fresh) { return; }
        sp.displayClientMessage(Component.translatable("message.lotm.creature.sanctuary")
                .withStyle(ChatFormatting.GRAY), true);
        EntityType<LotmCreature> type = ModCreatures.type("faceless_warden");
        // The warning is already shown; a living warden within 48 blocks of the player only
        // suppresses the summon.
        if (type == null
                || !s.getEntities(type, sp.getBoundingBox().inflate(48.0), LivingEntity::isAlive).isEmpty()) { return; }
        // Lands 1 block up and within 4 blocks on x and z; the spot is not checked for free space.
        BlockPos at = sp.blockPosition().offset(s.random.nextInt(9) - 4, 1, s.random.nextInt(9) - 4);
        LotmCreature warden = type.create(s);
        if (warden == null) { return; }
        warden.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, s.random.nextFloat() * 360F, 0);
        // The warden is set up and given its target before it is added to the level.
        warden.finalizeSpawn(s, s.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        warden.setTarget(sp);
        s.addFreshEntity(warden);
        warden.poof();
    }
}
