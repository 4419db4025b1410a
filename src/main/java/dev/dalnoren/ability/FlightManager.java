package dev.dalnoren.ability;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.network.FlightPayload;
import dev.dalnoren.network.ModNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Flight. A player can fly through an innate pathway flight (authored per pathway and reached at
 * a given sequence) or through keyed, timed grants. While flying, gravity is switched off by an
 * attribute modifier and the state is synced to clients.
 */
public final class FlightManager {
	private static final ResourceLocation NO_GRAVITY = ResourceLocation.fromNamespaceAndPath("lotm", "flight_no_gravity");
	/** Ticks after take-off a touchdown does NOT count as landing — the feet have to leave the floor first. */
	private static final int TAKE_OFF_TICKS = 10;

	/** A pathway's flight: the sequence it is reached at and its trail colours. {@code trail} holds
	 * {@code #rrggbb} strings; the first character is skipped when parsing. */
	public record Flight(int sequence, List<Integer> trail) {}

	private static final Map<String, Flight> DATA = new HashMap<>();
	/** Overrides, checked before the authored defaults. */
	public static final Map<String, Flight> OVERRIDES = new HashMap<>();

	static void define(String pathway, JsonObject o) {
		List<Integer> trail = new ArrayList<>();
		if (o.has("trail")) for (JsonElement c : o.getAsJsonArray("trail")) {
			String hex = c.getAsString();
			// substring(1) drops the leading '#'. Parsing "#ff8800" gives 0xFF8800, and a
			// malformed colour throws NumberFormatException.
			trail.add(Integer.parseInt(hex.substring(1), 16));
		}
		// The "sequence" field is required. The trail is stored as an unmodifiable copy.
		DATA.put(pathway, new Flight(o.get("sequence").getAsInt(), List.copyOf(trail)));
	}

	/** Flight data for a pathway, override first, or null. */
	public static Flight data(String pathway) {
		AbilityRegistry.load(); // pull the data in — cast paths trigger this anyway
		// containsKey is tested rather than the value, so an override holding null hides the
		// authored flight.
		return OVERRIDES.containsKey(pathway) ? OVERRIDES.get(pathway) : DATA.get(pathway);
	}

	private static final Map<UUID, Integer> FLYING = new HashMap<>();
	/** player -> (grant key -> expiry tick, or Integer.MAX_VALUE for no expiry). */
	private static final Map<UUID, Map<String, Integer>> GRANTS = new HashMap<>();

	private FlightManager() {}

	/** Flight of the first of the caster's pathways whose sequence reaches the authored one, or null. */
	private static Flight innate(BeyonderData d) {
		for (String id : d.pathways()) {
			Flight f = data(id);
			// A pathway gives flight once the caster's sequence number is at or below the authored
			// one.
			if (f != null && d.sequenceIn(id) <= f.sequence()) return f;
		}
		return null;
	}

	/** Whether innate flight or any grant lets the player fly. */
	public static boolean canFly(ServerPlayer sp) {
		Map<String, Integer> g = GRANTS.get(sp.getUUID());
		// A grant past its deadline still counts until tick removes it.
		return innate(BeyonderManager.get(sp)) != null || (g != null && !g.isEmpty());
	}

	public static boolean isFlying(ServerPlayer sp) {
		return FLYING.containsKey(sp.getUUID());
	}

	/* ----------------------------------------------------------- grants ---- */

	/** Grant flight for {@code ticks} (Integer.MAX_VALUE = until revoked). Re-granting under the same key
	 * replaces the earlier deadline. */
	public static void grant(ServerPlayer sp, String key, int ticks) {
		GRANTS.computeIfAbsent(sp.getUUID(), k -> new HashMap<>())
				.put(key, ticks == Integer.MAX_VALUE ? ticks : sp.server.getTickCount() + ticks);
		sync(sp, false);
	}

	/** Revoke one grant; the player may still fly by other means. */
	public static void revoke(ServerPlayer sp, String key) {
		Map<String, Integer> g = GRANTS.get(sp.getUUID());
		// An unknown key leaves the state untouched and sends nothing.
		if (g == null || g.remove(key) == null) return;
		refresh(sp);
	}

	/** Drop every grant, then re-derive: innate flight may still remain. */
	public static void clearGrants(ServerPlayer sp) {
		if (GRANTS.remove(sp.getUUID()) == null) return;
		refresh(sp);
	}

	public static void forget(ServerPlayer sp) {
		GRANTS.remove(sp.getUUID());
		// Other clients are told only if the player was flying.
		if (FLYING.remove(sp.getUUID()) != null) ModNetwork.sendToAll(sp.server, new FlightPayload(sp.getUUID(), false, false, List.of())); // tell every client this player no longer flies
	}

	/** Re-derive after a grant dropped or a sequence changed: grounds the player if flight
	 * is no longer available. */
	public static void refresh(ServerPlayer sp) {
		// Creative or spectator flight also grounds this flight. Otherwise only the player's own
		// can-fly flag is resent.
		if (isFlying(sp) && (!canFly(sp) || ownFlight(sp))) stop(sp); else sync(sp, false);
	}

	/** Creative and spectator players have their own flight. */
	private static boolean ownFlight(ServerPlayer sp) {
		return sp.isCreative() || sp.isSpectator();
	}

	/* ------------------------------------------------------------ flying ---- */

	/** Switch flight on or off; taking off needs a living, unmounted, awake player without their own flight. */
	public static void toggle(ServerPlayer sp) {
		if (isFlying(sp)) stop(sp);
		else if (canFly(sp) && !ownFlight(sp) && sp.isAlive() && !sp.isPassenger() && !sp.isSleeping()) start(sp);
	}

	public static void start(ServerPlayer sp) {
		FLYING.put(sp.getUUID(), sp.server.getTickCount());
		AttributeInstance g = sp.getAttribute(Attributes.GRAVITY);
		// ADD_MULTIPLIED_TOTAL with -1.0 multiplies the total by 1 + (-1) = 0, so gravity becomes
		// zero. The modifier is transient, so it is not saved with the player.
		if (g != null) g.addOrUpdateTransientModifier(new AttributeModifier(NO_GRAVITY, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		// End any elytra glide and clear the fall.
		sp.stopFallFlying();
		sp.resetFallDistance();
		// Sent to everyone, so other clients see the flight and its trail.
		sync(sp, true);
	}

	public static void stop(ServerPlayer sp) {
		FLYING.remove(sp.getUUID());
		AttributeInstance g = sp.getAttribute(Attributes.GRAVITY);
		if (g != null) g.removeModifier(NO_GRAVITY);
		sp.resetFallDistance();
		sync(sp, true);
	}

	/**
	 * Per-tick upkeep: drop expired grants, then, while flying, clear fall distance and land the
	 * player when flight should end.
	 */
	public static void tick(ServerPlayer sp) {
		Map<String, Integer> g = GRANTS.get(sp.getUUID());
		int now = sp.server.getTickCount();
		// refresh runs only when some grant expired. A deadline equal to the current tick counts
		// as expired.
		if (g != null && g.values().removeIf(end -> end <= now)) refresh(sp);
		Integer since = FLYING.get(sp.getUUID());
		if (since == null) return;
		sp.resetFallDistance();
		if (ownFlight(sp) || !sp.isAlive() || sp.isPassenger()
				|| (sp.onGround() && now - since > TAKE_OFF_TICKS)) stop(sp);
	}

	/* ------------------------------------------------------------- wire ---- */

	/** Joining player: send them every other player currently flying, then their own state. */
	public static void sendAll(ServerPlayer to) {
		for (ServerPlayer other : to.server.getPlayerList().getPlayers())
			if (other != to && isFlying(other)) ModNetwork.send(to, payload(other));
		// The joining player's own state goes only to them.
		sync(to, false);
	}

	private static void sync(ServerPlayer sp, boolean everyone) {
		FlightPayload p = payload(sp);
		if (everyone) ModNetwork.sendToAll(sp.server, p); else ModNetwork.send(sp, p);
	}

	private static FlightPayload payload(ServerPlayer sp) {
		Flight f = innate(BeyonderManager.get(sp));
		// Only innate flight carries a trail, so a grant-only flyer sends an empty trail.
		return new FlightPayload(sp.getUUID(), canFly(sp), isFlying(sp), f == null ? List.of() : f.trail());
	}
}
