package dev.dalnoren.ability;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.entity.SpiritDoor;
import dev.dalnoren.gear.Gear;
import dev.dalnoren.network.FarDoorOpenPayload;
import dev.dalnoren.network.ModNetwork;
import dev.dalnoren.vfx.Vfx;
import dev.dalnoren.world.Domains;
import dev.dalnoren.world.LotmDimensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Traveler's Door at range — the long-distance variant of the same cast. The client picks a
 * destination from a survey (FarDoorOpenPayload); the server validates it, works out range, cost
 * and scatter by sequence, finds a safe landing and then runs the ordinary cast with the request
 * pending. Dimensions offered are the current one, visited ones, or any at a high enough
 * sequence; the pocket dimension never.
 */
public final class FarDoor {
	public static final String ABILITY = "door:travelers_door";
	public static final String VARIANT = "far_door";
	private static final String RECENT = "lotm_recent_far";
	private static final String VISITED = "lotm_visited_dims";
	private static final int RECENT_MAX = 5;

	/** The pending request, keyed by caster — set only while {@link #request} runs the generic tryCast. */
	private static final Map<UUID, Request> PENDING = new HashMap<>();

	private FarDoor() {}

	public record Request(ServerLevel level, Vec3 landing, float cost, FarDoorOpenPayload.Dest dest) {}

	/* ----------------------------------------------------------------------- maths ---- */

	/**
	 * Distance across the portal. Horizontal coordinates compare after the coordinate scale each
	 * dimension brings; the vertical difference counts at half weight.
	 */
	public static double distance(Vec3 from, double fromScale, Vec3 to, double toScale) {
		// Ratio of the two coordinate scales. From scale 1 to scale 8 it is 0.125, so a caster at
		// x = 800 compares as x = 100 on the far side, and a target at x = 100 gives dx = 0.
		double s = fromScale / toScale;
		double dx = to.x - from.x * s, dz = to.z - from.z * s;
		// Height counts at half weight, so a 20-block climb adds as much as a 10-block horizontal
		// step.
		double dy = (to.y - from.y) * 0.5;
		return Math.sqrt(dx * dx + dz * dz + dy * dy);
	}

	/** Spirituality for a transit: the curve over distance, plus a premium for crossing the world. */
	public static double cost(Params far, double distance, boolean crossDim, double fromScale, double toScale) {
		// Example with the defaults at distance 1000: 30 + 0.3 × 1000^0.7 ≈ 30 + 0.3 × 125.9 ≈
		// 67.8. The max(0, …) keeps pow from returning NaN on a negative distance with a
		// fractional exponent.
		double c = far.f("base", 30f) + far.f("per_block", 0.3f) * Math.pow(Math.max(0, distance), far.f("exponent", 0.7f));
		// The premium grows with the ratio of the larger scale to the smaller, whichever side is
		// which. Scales 1 and 8 give 25 × 8 = 200 on top of the curve.
		if (crossDim) c += far.f("cross_dim", 25f) * Math.max(fromScale, toScale) / Math.min(fromScale, toScale);
		return c;
	}

	public static double range(Params far, int sequence) {
		// A sequence with no entry under "range" gets positive infinity, which means no range
		// limit.
		return far.sub("range").f(String.valueOf(sequence), Float.POSITIVE_INFINITY);
	}

	public static boolean anyDimension(Params far, int sequence) {
		// Lower sequence numbers are stronger, so every sequence at or below the threshold
		// (default 2) may pick any dimension.
		return sequence <= far.i("any_dimension_at", 2);
	}

	/**
	 * Transit scatter (blocks): distance times this sequence's rate, capped by this sequence's cap.
	 */
	public static double scatter(Params far, int sequence, double distance) {
		String key = String.valueOf(sequence);
		// The rate scales with distance, and the cap bounds the result. Rate 0.01 over 2000 blocks
		// gives 20, which a cap of 16 cuts to 16. A sequence missing from either table gets 0, so
		// it never scatters.
		return Math.min(far.sub("scatter").f(key, 0f) * distance, far.sub("scatter_cap").f(key, 0f));
	}

	public static Params params(Ability ability) {
		return ability.params().sub("far");
	}

	/* -------------------------------------------------------------------- landing ---- */

	/**
	 * Would a body stand here: a sturdy, harmless floor below and room for the body above it.
	 */
	public static boolean standable(Level level, BlockPos feet) {
		// The floor block must lie above the bottom build layer, and the head block below the top
		// one.
		if (feet.getY() - 1 <= level.getMinBuildHeight() || feet.getY() + 1 >= level.getMaxBuildHeight()) return false;
		BlockPos floor = feet.below();
		BlockState there = level.getBlockState(floor);
		if (!there.isFaceSturdy(level, floor, Direction.UP) || harmful(there)) return false;
		// Bedrock in a dimension with a ceiling is the roof, not ground.
		if (there.is(Blocks.BEDROCK) && level.dimensionType().hasCeiling()) return false;
		return bodyRoom(level, feet);
	}

	/** The two blocks a body occupies must be free of collision, fluid and hazards. */
	public static boolean bodyRoom(Level level, BlockPos feet) {
		// Both the feet block and the head block (feet + 1) must lie inside build height.
		if (feet.getY() <= level.getMinBuildHeight() || feet.getY() + 1 >= level.getMaxBuildHeight()) return false;
		for (BlockPos p : new BlockPos[] {feet, feet.above()}) {
			BlockState s = level.getBlockState(p);
			if (!s.getCollisionShape(level, p).isEmpty() || !s.getFluidState().isEmpty() || harmful(s)) return false;
		}
		return true;
	}

	/** Open blocks between the feet and the first solid block or fluid below. */
	private static int drop(Level level, BlockPos feet) {
		int h = 0;
		// The scan stops after 600 blocks or at the bottom of the world, so the result is at most
		// 600.
		for (BlockPos p = feet.below(); h < 600 && p.getY() >= level.getMinBuildHeight(); p = p.below(), h++) {
			BlockState s = level.getBlockState(p);
			if (!s.getCollisionShape(level, p).isEmpty() || !s.getFluidState().isEmpty()) break;
		}
		return h;
	}

	/** Whether a harmful block lies below the feet before the first solid block. */
	private static boolean hazardBelow(Level level, BlockPos feet) {
		for (int n = 0, p = feet.below().getY(); n < 600 && p >= level.getMinBuildHeight(); n++, p--) {
			BlockPos pos = new BlockPos(feet.getX(), p, feet.getZ());
			BlockState s = level.getBlockState(pos);
			// The harm test comes before the solidity test, so a harmful solid block such as magma
			// counts as a hazard rather than as ground.
			if (harmful(s)) return true;
			if (!s.getCollisionShape(level, pos).isEmpty()) return false;
		}
		return false;
	}

	/** Whether either of the two blocks under the feet is solid and harmless. */
	private static boolean solidFloor(Level level, BlockPos feet) {
		for (BlockPos p : new BlockPos[] {feet.below(), feet.below(2)}) {
			BlockState s = level.getBlockState(p);
			// A floor one block down or two blocks down counts as solid ground, so a half-block
			// gap still counts as standing.
			if (!s.getCollisionShape(level, p).isEmpty() && !harmful(s)) return true;
		}
		return false;
	}

	/**
	 * Arrival without ground underfoot: a player who can fly takes off, anyone else gets slow
	 * falling scaled to the drop.
	 */
	public static void settle(ServerPlayer sp) {
		// There is ground within two blocks, so no help is given.
		if (solidFloor(sp.level(), sp.blockPosition())) return;
		int height = drop(sp.level(), sp.blockPosition());
		if (FlightManager.canFly(sp)) FlightManager.start(sp);
		else sp.addEffect(new MobEffectInstance(
				MobEffects.SLOW_FALLING, Math.min(600, height * 20 + 60), 0, false, false, true));
	}

	/** Blocks that hurt or trap whoever lands on or in them. */
	private static boolean harmful(BlockState s) {
		return s.is(BlockTags.FIRE) || s.is(Blocks.LAVA) || s.is(Blocks.POWDER_SNOW) || s.is(Blocks.CACTUS)
				|| s.is(Blocks.MAGMA_BLOCK) || s.is(BlockTags.CAMPFIRES) || s.is(Blocks.SWEET_BERRY_BUSH)
				|| s.is(Blocks.WITHER_ROSE) || s.is(Blocks.POINTED_DRIPSTONE);
	}

	/**
	 * Nearest standable spot around an aim point, ring by ring: at each column the aim's height
	 * first, then alternating up and down; in dimensions without a ceiling the surface is tried too.
	 */
	@Nullable public static BlockPos safeLanding(Level level, BlockPos target, int radius) {
		// In a dimension with a ceiling, the top is the upper edge of the logical height. The 2
		// subtracted leaves room for a body. For example, min 0 and logical height 128 give a top
		// of 126.
		int top = (level.dimensionType().hasCeiling()
				? level.getMinBuildHeight() + level.dimensionType().logicalHeight()
				: level.getMaxBuildHeight()) - 2;
		// The starting height is pulled into the range where a body can fit.
		int y0 = Mth.clamp(target.getY(), level.getMinBuildHeight() + 2, top);
		for (int r = 0; r <= radius; r++)
			for (int dx = -r; dx <= r; dx++)
				for (int dz = -r; dz <= r; dz++) {
					// Only the outer edge of each square ring is tested, so nearer columns always
					// come first. Radius 8 covers 17 × 17 = 289 columns.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					int x = target.getX() + dx, z = target.getZ() + dz;
					for (int dy = 0; dy <= 32; dy++)
						for (int y : new int[] {y0 + dy, y0 - dy}) {
							// Heights above the top are skipped here. Heights that are too low are
							// rejected by standable.
							if (y > top) continue;
							if (standable(level, new BlockPos(x, y, z))) return new BlockPos(x, y, z);
						}
					if (!level.dimensionType().hasCeiling()) {
						// The heightmap gives the first open block above the highest
						// motion-blocking, non-leaf block, which is where the feet would go.
						BlockPos surface = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
						if (standable(level, surface)) return surface;
					}
				}
		return null;
	}

	/* ---------------------------------------------------------------------- maps ---- */

	/** Records the player's current dimension as visited. */
	public static void visit(ServerPlayer sp) {
		Set<String> v = visited(sp);
		// Set.add returns false for a dimension already recorded, so the tag is rewritten only
		// when a new dimension is seen.
		if (v.add(sp.level().dimension().location().toString())) {
			ListTag list = new ListTag();
			v.forEach(s -> list.add(StringTag.valueOf(s)));
			persisted(sp).put(VISITED, list);
		}
	}

	public static Set<String> visited(Player p) {
		Set<String> out = new LinkedHashSet<>();
		for (Tag t : persisted(p).getList(VISITED, Tag.TAG_STRING)) out.add(t.getAsString());
		return out;
	}

	private static CompoundTag persisted(Player p) {
		CompoundTag root = p.getPersistentData();
		if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", new CompoundTag());
		return root.getCompound("PlayerPersisted");
	}

	public static List<FarDoorOpenPayload.Dest> recent(Player p) {
		List<FarDoorOpenPayload.Dest> out = new ArrayList<>();
		for (Tag t : p.getPersistentData().getList(RECENT, Tag.TAG_COMPOUND)) {
			CompoundTag c = (CompoundTag) t;
			out.add(new FarDoorOpenPayload.Dest(c.getString("dim"), c.getDouble("x"), c.getDouble("y"), c.getDouble("z")));
		}
		return out;
	}

	private static void remember(ServerPlayer sp, FarDoorOpenPayload.Dest dest) {
		List<FarDoorOpenPayload.Dest> list = new ArrayList<>(recent(sp));
		// A near-duplicate is replaced rather than stored again. The newest entry goes to the
		// front, and only RECENT_MAX (5) are kept.
		list.removeIf(old -> old.near(dest));
		list.add(0, dest);
		ListTag tag = new ListTag();
		for (FarDoorOpenPayload.Dest d : list.subList(0, Math.min(RECENT_MAX, list.size()))) {
			CompoundTag c = new CompoundTag();
			c.putString("dim", d.dim());
			c.putDouble("x", d.x()); c.putDouble("y", d.y()); c.putDouble("z", d.z());
			tag.add(c);
		}
		sp.getPersistentData().put(RECENT, tag);
	}

	/* ------------------------------------------------------------------------ flow ---- */

	/**
	 * Everywhere worth offering: levels the caster stands in, has been in, or — high enough — anywhere;
	 * the pocket never.
	 */
	public static List<ServerLevel> allowed(ServerPlayer sp, Params far, int sequence) {
		Set<String> visited = visited(sp);
		List<ServerLevel> out = new ArrayList<>();
		for (ServerLevel l : sp.server.getAllLevels()) {
			ResourceKey<Level> k = l.dimension();
			// The current level is always offered, provided it is not the pocket. Other levels are
			// offered only if visited, or if the sequence is high enough.
			boolean known = l == sp.level() || anyDimension(far, sequence) || visited.contains(k.location().toString());
			// Any other level must also admit the caster.
			if (known && !k.equals(LotmDimensions.POCKET)
					&& (l == sp.level() || Domains.mayEnter(sp, k))) out.add(l);
		}
		return out;
	}

	/** Scales a base cost by the door discipline, config and gear multipliers. */
	public static float totalCost(ServerPlayer sp, Ability ability, double base) {
		return (float) base
				* DoorPowers.costMultiplier(sp, ability, VARIANT)
				* LotmConfig.spiritualityCostMultiplier()
				* Gear.abilityCost(sp);
	}

	/** Open the survey — the ability is STARTED when the answer arrives ({@link #request}). */
	public static boolean offer(AbilityContext ctx, ServerPlayer sp) {
		visit(sp); // standing here IS visiting here
		Params far = params(ctx.ability);
		List<String> dims = new ArrayList<>();
		List<Double> scales = new ArrayList<>();
		for (ServerLevel l : allowed(sp, far, ctx.casterSequence)) {
			dims.add(l.dimension().location().toString());
			scales.add(l.dimensionType().coordinateScale());
		}
		// Sends the multiplier alone, so the client can price each destination with the same
		// curve.
		float mult = totalCost(sp, ctx.ability, 1.0);
		return ModNetwork.send(sp, new FarDoorOpenPayload(dims, scales, recent(sp), mult));
	}

	/** Set only while the generic cooldown/cost path runs it; {@link #open} reads it back. */
	@Nullable public static Request pending(LivingEntity e) {
		return PENDING.get(e.getUUID());
	}

	/** Base cost the generic path charges: the request's figure while one is pending, else the door's own. */
	public static float baseCost(ServerPlayer sp, Ability ability) {
		Request r = PENDING.get(sp.getUUID());
		// The request's cost applies only to this ability. Any other cast made while a request is
		// pending still pays its own cost.
		return r != null && ability.id().equals(ABILITY) ? r.cost : ability.cost();
	}

	/** The client's chosen destination (FarDoorOpenPayload) — validated, then cast like any other CAST. */
	public static void request(ServerPlayer sp, String dimId, double x, double y, double z) {
		BeyonderData d = BeyonderManager.get(sp);
		Ability ability = AbilityRegistry.get(ABILITY, d);
		int seq = d.sequenceIn("door");
		// Ineligible callers are dropped silently, with no refusal message. A caster whose
		// sequence number exceeds the ability's has not reached it.
		if (ability == null || !d.isBeyonder() || ability.sequence() < seq
				|| !sp.isAlive() || sp.isSpectator() || !ability.variants(seq).contains(VARIANT)) return;
		// The survey is client data: validate everything, trust none of it.
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) { refuse(sp, Component.translatable("message.lotm.far_door.bad_coords")); return; }
		ResourceLocation loc = ResourceLocation.tryParse(dimId);
		// A malformed id or an unknown dimension both end as null and are refused below.
		ServerLevel there = loc == null ? null : sp.server.getLevel(ResourceKey.create(Registries.DIMENSION, loc));
		Params far = params(ability);
		if (there == null || !allowed(sp, far, seq).contains(there)) {
			refuse(sp, Component.translatable("message.lotm.far_door.unknown_world")); return;
		}
		WorldBorder border = there.getWorldBorder();
		// The border check covers x and z only, so height is checked against build limits
		// separately.
		if (!border.isWithinBounds(x, z) || y < there.getMinBuildHeight() || y >= there.getMaxBuildHeight()) {
			refuse(sp, Component.translatable("message.lotm.far_door.out_of_world")); return;
		}
		// No doors onto the End island while the dragon has never been killed.
		if (there.dimension().equals(Level.END) && there.getDragonFight() != null
				&& !there.getDragonFight().hasPreviouslyKilledDragon()
				&& x * x + z * z < 160.0 * 160.0) {
			refuse(sp, Component.translatable("message.lotm.far_door.dragon")); return;
		}

		double fromScale = sp.level().dimensionType().coordinateScale(), toScale = there.dimensionType().coordinateScale();
		Vec3 target = new Vec3(x, y, z);
		// Range and cost are measured to the aim as chosen, before any scatter.
		double dist = distance(sp.position(), fromScale, target, toScale);
		double reach = range(far, seq);
		if (dist > reach) {
			refuse(sp, Component.translatable("message.lotm.far_door.too_far", Math.round(dist), Math.round(reach))); return;
		}

		FarDoorOpenPayload.Dest dest = new FarDoorOpenPayload.Dest(dimId, x, y, z);
		// A remembered destination lands exactly; anything else may wander.
		boolean known = recent(sp).stream().anyMatch(r -> r.near(dest));
		// A destination within near() of a recent one counts as known and lands without scatter.
		double spread = known ? 0 : scatter(far, seq, dist);
		if (spread > 0) {
			// Random point within the scatter radius, kept inside the world border.
			double ang = sp.getRandom().nextDouble() * Math.PI * 2, len = Math.sqrt(sp.getRandom().nextDouble()) * spread;
			// Scattered points stay one block inside the border. The height is kept as chosen.
			target = new Vec3(Mth.clamp(x + Math.cos(ang) * len, border.getMinX() + 1, border.getMaxX() - 1), y,
					Mth.clamp(z + Math.sin(ang) * len, border.getMinZ() + 1, border.getMaxZ() - 1));
		}

		// Cross-dimension means a different level object, not a different scale.
		double base = cost(far, dist, there != sp.level(), fromScale, toScale);
		float cost = totalCost(sp, ability, base);
		// Creative casters skip the check. The check uses the fully scaled cost, while the request
		// stores the unscaled base.
		if (!sp.isCreative() && d.spirituality() < cost) {
			// Tell the caster what the transit costs and what they have.
			refuse(sp, Component.translatable("message.lotm.far_door.no_spirituality",
					Math.round(cost), Mth.floor(d.spirituality())));
			return;
		}

		// Load the area around the aim before looking for room to land.
		BlockPos aim = BlockPos.containing(target);
		there.getChunkSource().addRegionTicket(
				TicketType.PORTAL, new ChunkPos(aim), 3, aim);
		// The aim is used as-is only if the body fits there and nothing harmful lies below it. A
		// caster who can fly may land over a hazard.
		boolean exact = bodyRoom(there, aim) && (!hazardBelow(there, aim) || FlightManager.canFly(sp));
		BlockPos spot = exact ? aim : safeLanding(there, aim, 8);
		if (spot == null) { refuse(sp, Component.translatable("message.lotm.teleport_failed")); return; }

		// The variant must be set before tryCast so that the cast runs the far variant.
		d.setVariant(ability.id(), VARIANT); // the survey CHOSE the variant this cast executes
		// baseCost and pending read this entry while tryCast runs.
		PENDING.put(sp.getUUID(), new Request(there, Vec3.atBottomCenterOf(spot), (float) base, dest));
		try {
			BeyonderManager.tryCast(sp, ABILITY);
		} finally {
			// The entry is removed even if tryCast throws, so no request outlives this call.
			PENDING.remove(sp.getUUID());
		}
	}

	/* ------------------------------------------------------------------ the door ---- */

	/**
	 * Opens the door pair to the pending landing, plays the fold effect at both ends and records
	 * the destination.
	 */
	static boolean open(AbilityContext ctx, ServerPlayer sp, Request r) {
		// The "door" parameter is in seconds. The default of 10 gives 200 ticks.
		SpiritDoor[] pair = WorldDoors.open(ctx, r.level, r.landing, Math.round(ctx.p().f("door", 10) * 20),
				WorldDoors.style(r.level.dimension()), false);
		Vfx.fold(ctx.level, pair[0].position().add(0, 1, 0), 1.6f, 0);
		Vfx.fold(r.level, r.landing.add(0, 1, 0), 1.6f, 0);
		pair[0].cushion();
		DoorPowers.rememberDestination(sp, VARIANT);
		// A destination is remembered only once a door has opened, so refused casts never make a
		// spot exact.
		remember(sp, r.dest);
		return true;
	}

	private static void refuse(ServerPlayer sp, Component why) {
		sp.displayClientMessage(why.copy().withStyle(ChatFormatting.RED), true);
		sp.level().playSound(null, sp.blockPosition(), SoundEvents.IRON_DOOR_CLOSE, SoundSource.PLAYERS, 1f, 1.6f);
	}
}
