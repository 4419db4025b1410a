package dev.dalnoren.ability.effect;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityEffect;
import dev.dalnoren.ability.Fx;
import dev.dalnoren.ability.Params;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.network.DisguisePayload;
import dev.dalnoren.network.ModNetwork;
import dev.dalnoren.vfx.Vfx;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

/**
 * Disguise — the caster adopts a new name in nametags and the tab list.
 * Looking at another player disguises as them; looking at a mob copies that
 * mob; otherwise a random well-known name is chosen.
 * Server-driven; a "disguise" status keeps it for duration.
 */
public class DisguiseEffect implements AbilityEffect {
    /**
     * Names used when nothing is targeted.
     */
    private static final String[] STRANGERS = {
            "Gehrman Sparrow", "Sherlock Moriarty", "Dwayne Dantès", "Merlin Hermes",
            "Klein Moretti", "Lumian Lee", "Ciel", "Mr. Z", "Gray Fog Visitor",
            "Mr. Fool's Attendant", "Unnamed Faceless"};

    /** Persistent-tag key storing what the disguise copies. */
    public static final String LOOK = "lotm_disguise_look";

    private final float duration;

    public DisguiseEffect(Params p) {
        this.duration = p.f("duration", 300f);
    }

    @Override
    public boolean cast(AbilityContext ctx) {
        if (!(ctx.caster instanceof ServerPlayer sp)) return false;
        BeyonderData d = BeyonderManager.get(sp);
        // Re-casting while disguised lifts the disguise instead.
        if (!d.disguise().isEmpty()) {
            clear(sp);
            return true;
        }
        // Looks up to 24 blocks for a player or mob to copy.
        LivingEntity t = ctx.findTarget(24, false);
        String name;
        // A player gives their account profile name, and any other entity gives its displayed
        // name.
        if (t instanceof ServerPlayer other) name = other.getGameProfile().getName();
        else if (t != null) name = t.getName().getString();
        else name = STRANGERS[ctx.level.random.nextInt(STRANGERS.length)];
        d.setDisguise(name);
        // What this disguise copies — a player UUID or an entity registry id —
        // so the client can render that entity as the disguise.
        String look = t instanceof ServerPlayer otherPlayer
                ? "player:" + otherPlayer.getUUID()
                : (t != null && !(t instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon)
                ? "entity:" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(t.getType()) : "");
        sp.getPersistentData().putString(LOOK, look);
        // Toggle abilities end through toggleOff, so they get no timed status. Otherwise seconds
        // become ticks with power capped at 2. For example, 300 s at power 1.5 gives 9000 ticks.
        if (duration > 0 && !ctx.ability.isToggle()) {
            d.setStatus("disguise",
                    ctx.level.getGameTime() + Math.round(duration * 20 * Math.min(2f, ctx.power)), 1f);
        }
        // Must run after setDisguise so the refreshed names pick up the new one.
        sp.refreshDisplayName();
        sp.refreshTabListName();
        // Everyone receives the altered name and the copied look.
        ModNetwork.sendToAll(sp.server, new DisguisePayload(sp.getUUID(), name, look));
        Vfx.vanish(ctx);
        Fx.play(ctx.level, sp.position(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1f, 1f);
        sp.displayClientMessage(Component.translatable("message.lotm.disguised", name)
                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
        return true;
    }

    @Override
    public void toggleTick(AbilityContext ctx) {
    }

    @Override
    public void toggleOff(AbilityContext ctx) {
        if (ctx.caster instanceof ServerPlayer sp) clear(sp);
    }

    /**
     * Does nothing when there is no disguise, so repeated calls send no extra packet or message.
     * The empty name and look tell every client to drop the disguise.
     */
    public static void clear(ServerPlayer sp) {
        BeyonderData d = BeyonderManager.get(sp);
        if (d.disguise().isEmpty()) return;
        d.setDisguise("");
        d.removeStatus("disguise");
        sp.getPersistentData().remove(LOOK);
        sp.refreshDisplayName();
        sp.refreshTabListName();
        ModNetwork.sendToAll(sp.server, new DisguisePayload(sp.getUUID(), "", ""));
        sp.displayClientMessage(Component.translatable("message.lotm.disguise_ended")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
    }
}
