/*
 * Registers each custom payload with its codec and handler, and provides helpers for sending
 * packets from server to client. Client-bound handlers write into ClientState's static maps and
 * fields, turning relative tick counts into absolute expiry times using the receiving client's
 * level clock. Server-bound handlers first check that the sender is a ServerPlayer, then dispatch
 * to the ability, artifact, flight and far door code. register has to run on
 * RegisterPayloadHandlersEvent before any of these payloads can be sent or received.
 */
package dev.dalnoren.network;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.DoorPowers;
import dev.dalnoren.ability.FarDoor;
import dev.dalnoren.ability.FlightManager;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.client.ClientAccess;
import dev.dalnoren.gear.Artifacts;
import dev.dalnoren.vfx.VfxHooks;
import dev.dalnoren.vfx.VfxPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {
    private ModNetwork() {
    }

    /** Sends the packet if it can reach this player's client; fake players and players without a
     * connection or the channel are skipped. Returns whether the packet was actually sent. */
    public static boolean send(ServerPlayer sp, CustomPacketPayload payload) {
        // The null check runs first, so hasChannel is never called on a missing connection;
        // hasChannel is false when the client lacks this payload's channel.
        if (sp.connection == null || sp instanceof FakePlayer
                || !sp.connection.hasChannel(payload)) {
            return false;
        }
        PacketDistributor.sendToPlayer(sp, payload);
        return true;
    }

    /** Send a packet to every current server player, using the safe path above. */
    public static void sendToAll(MinecraftServer server, CustomPacketPayload payload) {
        // Each player is checked on its own, so a player who cannot receive the packet is skipped
        // without stopping the loop.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            send(sp, payload);
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below shares protocol version "1", and both sides must register the same
        // version.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(
                SyncBeyonderPayload.TYPE,
                SyncBeyonderPayload.STREAM_CODEC,
                (p, ctx) -> {
                    ClientState.data = p.data();
                    // syncedAt comes from the client's own level clock, not the server's.
                    ClientState.syncedAt = ctx.player().level().getGameTime();
                });
        r.playToClient(VfxPayload.TYPE, VfxPayload.STREAM_CODEC, (p, ctx) -> VfxHooks.payload.accept(p));
        r.playToClient(HighlightPayload.TYPE, HighlightPayload.STREAM_CODEC, (p, ctx) -> {
            // Clearing first makes each packet the complete highlight set, so entities from an
            // earlier packet lose their tint.
            ClientState.HIGHLIGHTS.clear();
            // Pairs ids with colors by index and stops at the shorter list; for example, 3 ids
            // with 2 colors highlight only the first 2 entities.
            for (int i = 0; i < p.ids().size() && i < p.colors().size(); i++) {
                ClientState.HIGHLIGHTS.put(p.ids().get(i), p.colors().get(i));
            }
            // One expiry covers every entry; 20 ticks at game time 500 gives 520, and
            // highlightColor returns colors until the time passes 520.
            ClientState.highlightUntil = ctx.player().level().getGameTime() + p.ticks();
        });
        r.playToClient(DisguisePayload.TYPE, DisguisePayload.STREAM_CODEC, (p, ctx) -> {
            // An empty name is the clear signal and also drops the look; a non-empty name stores
            // both strings, even when the look is empty.
            if (p.name().isEmpty()) {
                ClientState.DISGUISES.remove(p.player());
                ClientState.DISGUISE_LOOKS.remove(p.player());
            } else {
                ClientState.DISGUISES.put(p.player(), p.name());
                ClientState.DISGUISE_LOOKS.put(p.player(), p.look());
            }
            // The disguised player may not be loaded on this client, in which case only the maps
            // change.
            Player other = ctx.player().level().getPlayerByUUID(p.player());
            if (other != null) other.refreshDisplayName();
        });
        r.playToClient(MarkPayload.TYPE, MarkPayload.STREAM_CODEC, (p, ctx) -> {
            // Only a negative mark clears; 0 and above are stored with an absolute expiry.
            if (p.mark() < 0) {
                ClientState.MARKS.remove(p.entity());
            } else {
                ClientState.MARKS.put(p.entity(), new long[] {p.mark(), ctx.player().level().getGameTime() + p.ticks()});
            }
        });
        r.playToClient(LookPayload.TYPE, LookPayload.STREAM_CODEC, (p, ctx) -> {
            // Zero or negative ticks removes just this kind; the entity's inner map stays in
            // place, possibly empty.
            if (p.ticks() <= 0) {
                Map<String, long[]> m = ClientState.LOOKS.get(p.entity());
                if (m != null) m.remove(p.kind());
            } else {
                // The inner map is created on first use; sending the same kind again overwrites
                // its expiry and data.
                ClientState.LOOKS.computeIfAbsent(p.entity(), k -> new ConcurrentHashMap<>())
                        .put(p.kind(), new long[] {ctx.player().level().getGameTime() + p.ticks(), p.data()});
            }
        });
        r.playToClient(FlightPayload.TYPE, FlightPayload.STREAM_CODEC, (p, ctx) -> {
            // canFly tracks only the local player, while FLYERS covers every player whose state
            // arrives.
            if (p.player().equals(ctx.player().getUUID())) ClientState.canFly = p.canFly();
            if (p.flying()) {
                ClientState.FLYERS.put(p.player(), p.trail().stream().mapToInt(Integer::intValue).toArray());
            } else {
                ClientState.FLYERS.remove(p.player());
            }
        });
        r.playToClient(FarDoorOpenPayload.TYPE, FarDoorOpenPayload.STREAM_CODEC, (p, ctx) -> ClientAccess.openFarDoor(p));
        r.playToServer(FarDoorPayload.TYPE, FarDoorPayload.STREAM_CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                FarDoor.request(sp, p.dim(), p.x(), p.y(), p.z());
            }
        });
        r.playToServer(ActionPayload.TYPE, ActionPayload.STREAM_CODEC, (p, ctx) -> {
            // Requests from anything other than a ServerPlayer are dropped before any action runs.
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            switch (p.action()) {
                case ActionPayload.CAST -> BeyonderManager.tryCast(sp, p.value());
                case ActionPayload.SELECT -> {
                    BeyonderData d = BeyonderManager.get(sp);
                    Ability a = AbilityRegistry.get(p.value());
                    // An empty value always clears the selection; any other id must resolve in
                    // AbilityRegistry and be castable by this player, otherwise nothing changes.
                    // && binds tighter than ||, so the empty check stands alone.
                    if (p.value().isEmpty() || a != null && BeyonderManager.castable(sp).contains(a))
                        d.setSelected(p.value());
                }
                case ActionPayload.WORN_ARTIFACT -> Artifacts.activateWorn(sp, parseSlot(p.value()));
                case ActionPayload.TAKE_OFF_ARTIFACT -> Artifacts.takeOff(sp, parseSlot(p.value()));
                case ActionPayload.SET_VARIANT -> {
                    // Splits only at the first '|': "fire|2" gives id "fire" and variant 2. With
                    // no '|', or with a non-numeric index, the variant passed is -1.
                    String[] parts = p.value().split("\\|", 2);
                    BeyonderManager.setVariant(sp, parts[0], parts.length > 1 ? parseSlot(parts[1]) : -1);
                }
                case ActionPayload.CYCLE_VARIANT -> BeyonderManager.cycleVariant(sp, p.value());
                case ActionPayload.FOLDED_POCKETS -> DoorPowers.openPockets(sp);
                case ActionPayload.TOGGLE_FLIGHT -> FlightManager.toggle(sp);
                case ActionPayload.CAST_SLOT -> BeyonderManager.castSlot(sp, parseSlot(p.value()));
                case ActionPayload.SET_SLOT -> {
                    String[] parts = p.value().split("\\|", 2);
                    // "3|fire" assigns fire to slot 3; a missing '|' passes an empty id, and an
                    // unparsable index passes slot -1.
                    BeyonderManager.assignSlot(sp, parseSlot(parts[0]), parts.length > 1 ? parts[1] : "");
                }
                // Unrecognized action codes are ignored.
                default -> {
                }
            }
        });
    }

    /**
     * Trims whitespace, then parses; " 7 " gives 7, while "", "abc" or a number outside int range
     * gives -1.
     */
    private static int parseSlot(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
