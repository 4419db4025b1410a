package dev.dalnoren.event;

import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.brewing.PlayerBrewedPotionEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Acting progress from ordinary deeds: each pathway earns acting from its own kinds of kills,
 * trades, crafting, farming and travel, and from time spent in fitting surroundings.
 */
@EventBusSubscriber(modid = "lotm")
public final class ActingHandler {

    private ActingHandler() {}

    private static String pathway(Player p) {
        BeyonderData d = BeyonderManager.get(p);
        // Non-Beyonders map to the empty string. It matches no pathway case, so they never earn
        // acting, and onTick returns early on it.
        return d.isBeyonder() ? d.pathwayId() : "";
    }

    private static void act(Player p, String key, float strength, int cooldownTicks) {
        // Client-side players are ignored, so only the server grants acting.
        if (p instanceof ServerPlayer sp) BeyonderManager.act(sp, key, strength, cooldownTicks);
    }

    // === Kills ===

    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer sp)) return;
        // Self-inflicted deaths earn nothing.
        if (event.getEntity() == sp) return;
        LivingEntity dead = event.getEntity();
        boolean hostile = dead instanceof Enemy;
        // A kill counts as melee only if the player is the direct source. A projectile kill has
        // the projectile as its direct entity.
        boolean melee = event.getSource().getDirectEntity() == sp;
        switch (pathway(sp)) {
            // Red Priest: hunting hostiles or arthropods.
            case "red_priest" -> { if (hostile || dead.getType().is(EntityTypeTags.ARTHROPOD)) act(sp, "hunt", 1.0f, 100); }
            // Twilight Giant: melee kills.
            case "twilight_giant" -> { if (melee) act(sp, "battle", 1.0f, 100); }
            // Abyss: killing players or villagers counts far more than other kills.
            case "abyss" -> act(sp, "crime", (dead instanceof Player || dead instanceof AbstractVillager) ? 2.0f : 0.4f, 200);
            // Demoness: a kill while sneaking or invisible is an assassination.
            case "demoness" -> { if (sp.isShiftKeyDown() || sp.isInvisible()) act(sp, "assassinate", 1.2f, 100); }
            // Death: undead laid to rest.
            case "death" -> { if (dead.getType().is(EntityTypeTags.UNDEAD)) act(sp, "lay_to_rest", 1.0f, 100); }
            // Justiciar: a hostile slain near villagers keeps order.
            case "justiciar" -> { if (hostile && !sp.level().getEntitiesOfClass(AbstractVillager.class, dead.getBoundingBox().inflate(24)).isEmpty()) act(sp, "keep_order", 1.2f, 100); }
            // Black Emperor: an illager slain is a lawbreaker punished.
            case "black_emperor" -> { if (dead instanceof AbstractIllager) act(sp, "punish_lawbreaker", 0.8f, 100); }
            // Wheel of Fortune: a kill made below 30% health is a narrow escape.
            case "wheel_of_fortune" -> { if (sp.getHealth() < sp.getMaxHealth() * 0.3f) act(sp, "narrow_escape", 1.5f, 200); }
            // Chained: a kill while under a harmful effect.
            case "chained" -> { if (sp.getActiveEffects().stream().anyMatch(e -> !e.getEffect().value().isBeneficial())) act(sp, "break_free", 0.8f, 200); }
            default -> {}
        }
    }

    // === Villagers ===

    @SubscribeEvent
    public static void onTrade(TradeWithVillagerEvent event) {
        String p = pathway(event.getEntity());
        if (p.equals("black_emperor")) act(event.getEntity(), "negotiate", 0.8f, 200);
        else if (p.equals("error")) act(event.getEntity(), "swindle", 0.5f, 300);
        else if (p.equals("visionary")) act(event.getEntity(), "read_people", 0.4f, 300);
    }

    // === Crafting and enchanting ===

    @SubscribeEvent
    public static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        // The Paragon learns from every craft.
        if (pathway(event.getEntity()).equals("paragon")) act(event.getEntity(), "invent", 0.5f, 200);
    }

    @SubscribeEvent
    public static void onEnchant(PlayerEnchantItemEvent event) {
        String p = pathway(event.getEntity());
        if (p.equals("white_tower") || p.equals("hermit")) act(event.getEntity(), "study", 1.0f, 200);
        else if (p.equals("paragon")) act(event.getEntity(), "research", 0.6f, 200);
    }

    // === Brewing, taming, fishing and farming ===

    @SubscribeEvent
    public static void onBrew(PlayerBrewedPotionEvent event) {
        if (pathway(event.getEntity()).equals("moon")) act(event.getEntity(), "concoct", 0.8f, 200);
    }

    @SubscribeEvent
    public static void onTame(AnimalTameEvent event) {
        if (pathway(event.getTamer()).equals("moon")) act(event.getTamer(), "tame", 1.0f, 200);
    }

    @SubscribeEvent
    public static void onFish(ItemFishedEvent event) {
        if (pathway(event.getEntity()).equals("tyrant")) act(event.getEntity(), "fish", 0.6f, 200);
    }

    @SubscribeEvent
    public static void onBonemeal(BonemealEvent event) {
        // The player can be null, for example when a dispenser applies the bonemeal.
        if (event.getPlayer() != null && pathway(event.getPlayer()).equals("mother"))
            act(event.getPlayer(), "plant", 0.3f, 100);
    }

    @SubscribeEvent
    public static void onHarvest(BlockEvent.BreakEvent event) {
        if (!(event.getState().getBlock() instanceof CropBlock crop)) return;
        // Only a mature crop counts as a harvest.
        if (!crop.isMaxAge(event.getState())) return;
        if (pathway(event.getPlayer()).equals("mother")) act(event.getPlayer(), "harvest", 0.4f, 100);
    }

    // Door: every ender pearl teleport counts as travel.
    @SubscribeEvent
    public static void onPearl(EntityTeleportEvent.EnderPearl event) {
        if (pathway(event.getPlayer()).equals("door"))
            act(event.getPlayer(), "travel_pearl", 0.5f, 200);
    }

    /**
     * Entries are kept for every Beyonder. LAST_POS is cleared only on clone.
     */
    private static final Map<UUID, Vec3> LAST_POS = new HashMap<>();
    private static final Map<UUID, Double> TRAVELLED = new HashMap<>();

    // Clear a cloned player's stale position so the next travel sample doesn't add a phantom jump
    // to the tally.
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // A cloned player keeps the same UUID, so this also clears the entry for the new player.
        LAST_POS.remove(event.getOriginal().getUUID());
    }

    // Error: opening a container that still has a loot table counts as plunder.
    @SubscribeEvent
    public static void onOpen(PlayerInteractEvent.RightClickBlock event) {
        // RightClickBlock fires on both sides, and the client side is skipped.
        if (event.getLevel().isClientSide || !pathway(event.getEntity()).equals("error")) return;
        if (event.getLevel().getBlockEntity(event.getPos())
                instanceof RandomizableContainerBlockEntity c
                && c.getLootTable() != null) {
            act(event.getEntity(), "plunder", 1.2f, 400);
        }
    }

    // === Surroundings ===

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // tickCount % 200 samples once every 10 seconds.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 200 != 0) return;
        String p = pathway(sp);
        if (p.isEmpty()) return;
        // Every 10 seconds: sample position and tally distance travelled for Door.
        Vec3 last = LAST_POS.put(sp.getUUID(), sp.position());
        if (last != null && p.equals("door")) {
            // Each sample is capped at 200 blocks, so a teleport adds at most 200. The 600
            // threshold needs at least three samples.
            double d = TRAVELLED.merge(sp.getUUID(), Math.min(200.0, last.distanceTo(sp.position())), Double::sum);
            if (d >= 600.0) {
                // The tally resets to zero rather than carrying the excess, so 640 becomes 0.
                TRAVELLED.put(sp.getUUID(), 0.0);
                act(sp, "travel", 0.8f, 0);
            }
        }
        // Slow beat (every minute): pathway-specific surroundings.
        if (sp.tickCount % 1200 != 0) return;
        ServerLevel level = sp.serverLevel();
        boolean night = level.isNight();
        boolean sky = level.canSeeSky(sp.blockPosition());
        switch (p) {
            // Sun: daylight under open sky.
            case "sun" -> { if (!night && sky) act(sp, "sunlight", 0.3f, 0); }
            // Darkness: awake at night.
            case "darkness" -> { if (night && !sp.isSleeping()) act(sp, "sleepless", 0.35f, 0); }
            // Tyrant: in water, in a boat, or out in the rain.
            case "tyrant" -> { if (sp.isInWater() || sp.getVehicle() instanceof Boat || level.isRainingAt(sp.blockPosition())) act(sp, "sail", 0.35f, 0); }
            // Hanged Man: sneaking in the dark, out of sight of the sky.
            case "hanged_man" -> { if (level.getBrightness(LightLayer.BLOCK, sp.blockPosition()) < 4 && !sky && sp.isShiftKeyDown()) act(sp, "supplicate", 0.4f, 0); }
            // Visionary: another player nearby and in sight.
            case "visionary" -> {
                // The search box extends 12 blocks on every side, and the player must see the
                // other player.
                if (!level.getEntitiesOfClass(Player.class, sp.getBoundingBox().inflate(12), other -> other != sp && sp.hasLineOfSight(other)).isEmpty())
                    act(sp, "spectate", 0.3f, 0);
            }
            // Chained: enduring hunger.
            case "chained" -> {
                // Food level runs from 0 to 20, so this means 6 or less.
                if (sp.getFoodData().getFoodLevel() <= 6) act(sp, "endure", 0.3f, 0);
            }
            // Fool: night under open sky.
            case "fool" -> { if (night && sky) act(sp, "stargaze", 0.15f, 0); }
            // Death: below y 0 with no sky light.
            case "death" -> { if (level.getBrightness(LightLayer.SKY, sp.blockPosition()) == 0 && sp.getY() < 0) act(sp, "underworld", 0.2f, 0); }
            // Wheel of Fortune: a one-in-four chance of a minute of luck.
            case "wheel_of_fortune" -> {
                if (sp.getRandom().nextInt(4) == 0) {
                    // 1200 ticks is one minute, matching this beat, so Luck lasts until the next
                    // roll. The false flags make it non-ambient with no particles.
                    sp.addEffect(new MobEffectInstance(MobEffects.LUCK, 1200, 0, false, false));
                    act(sp, "fortune", 0.25f, 0);
                }
            }
            default -> { }
        }
    }
}
