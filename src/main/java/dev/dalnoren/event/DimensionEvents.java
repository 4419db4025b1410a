package dev.dalnoren.event;

import dev.dalnoren.ability.DoorPowers;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.beyonder.BeyonderStats;
import dev.dalnoren.gear.Consumables;
import dev.dalnoren.world.Domains;
import dev.dalnoren.world.LotmDimensions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Per-second effects of the mod dimensions on the players inside them: spirituality
 * regeneration, digestion, loss of control and harmful effects, depending on the
 * dimension and the player's sequence. The Forsaken dimension also flashes harmless
 * lightning around its players.
 */
@EventBusSubscriber(modid = "lotm")
public final class DimensionEvents {
    private DimensionEvents() {}

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // Client copies, dead players and spectators get none of these effects; everything below
        // runs on the server only.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()
                || player.isSpectator()) return;

        // The Forsaken flash runs every 80 ticks (4 s) and sits before the 20-tick gate, so it
        // does not depend on Beyonder data.
        if (player.level().dimension().equals(LotmDimensions.FORSAKEN)
                && player.tickCount % 80 == 0) {
            flashLightning(player);
        }

        // The rest runs once a second. Every effect lasts at least 40 ticks, so it is refreshed before it
        // lapses for as long as the player stays.
        if (player.tickCount % 20 != 0) return;
        Level level = player.level();

        BeyonderData data = BeyonderManager.get(player);
        // Non-Beyonders count as sequence 10. In Astral they are worn down, and in Cosmos they get
        // the harshest tier: severity 2.0, Wither II and Darkness.
        int seq = data.isBeyonder() ? data.sequence() : 10;

        if (level.dimension().equals(LotmDimensions.SPIRIT)) {
            if (data.isBeyonder()) {
                // Half-rate spirituality regeneration; low sequences grow unstable.
                data.setSpirituality(Math.min(data.maxSpirituality(),
                        data.spirituality() + BeyonderStats.spiritualityRegen(seq) * 0.5f));
                // Only sequences 8 and 9 build loss of control here.
                if (seq >= 8) BeyonderManager.addLossOfControl(player, 0.15f, "spirit");
            }
        } else if (level.dimension().equals(LotmDimensions.ASTRAL)) {
            // Non-Beyonders and anyone above Sequence 4 are worn down unless blessed,
            // sheltered or at home everywhere.
            if (seq > 4 && !Domains.astralBlessed(player)
                    && !Consumables.astralShelter(player) && !DoorPowers.homeEverywhere(player)) {
                player.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0, false, false));
                BeyonderManager.addLossOfControl(player, 0.8f, "astral");
            } else if (data.isBeyonder()) {
                data.setSpirituality(Math.min(data.maxSpirituality(),
                        data.spirituality() + BeyonderStats.spiritualityRegen(seq)));
                if (seq <= 2) player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, false, false));
            }
        } else if (level.dimension().equals(LotmDimensions.GRAY_FOG)) {
            if (data.isBeyonder()) {
                // Slow spirituality regeneration and a trickle of digestion.
                data.setSpirituality(Math.min(data.maxSpirituality(),
                        data.spirituality() + BeyonderStats.spiritualityRegen(seq) * 0.35f));
                BeyonderManager.addDigestion(player, 0.0004f);
                // The fog eases loss of control.
                BeyonderManager.addLossOfControl(player, -0.25f, "fog");
            }
        } else if (level.dimension().equals(LotmDimensions.COSMOS)) {
            // Loss of control grows faster the higher the sequence number.
            if (!DoorPowers.homeEverywhere(player)) {
                // Worked numbers: sequence 3 gives 0.8, or 0.32 with a stabilizer. Sequence 0 or
                // below gives 0.05.
                float severity = seq <= 0 ? 0.05f : seq <= 2 ? 0.25f : seq <= 4 ? 0.8f : 2.0f;
                boolean stabilized = Consumables.stabilized(player);
                BeyonderManager.addLossOfControl(player, stabilized ? severity * 0.4f : severity, "cosmos");
                // Wither above Sequence 2; a stabilizer spares Sequences 3 and 4.
                if (seq > 2 && (!stabilized || seq > 4)) {
                    // Amplifier 1 (Wither II) applies only above Sequence 4.
                    player.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, seq > 4 ? 1 : 0, false, false));
                }
                if (seq > 4) {
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false));
                }
            }
        }
    }

    private static void flashLightning(ServerPlayer player) {
        var level = player.serverLevel();
        // nextInt(32) - 16 gives an offset from -16 to 15 blocks on each axis.
        int x = player.getBlockX() + player.getRandom().nextInt(32) - 16;
        int z = player.getBlockZ() + player.getRandom().nextInt(32) - 16;
        // Surface height at that column, so the bolt strikes the top block rather than inside
        // terrain.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        var bolt = EntityType.LIGHTNING_BOLT.create(level);
        // create can return null, and then no flash happens this time.
        if (bolt == null) return;
        bolt.moveTo(x, y, z);
        bolt.setVisualOnly(true); // visual flash only, no damage
        level.addFreshEntity(bolt);
    }
}
