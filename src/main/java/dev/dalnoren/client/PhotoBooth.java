package dev.dalnoren.client;

import dev.dalnoren.data.BossMoveset;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.entity.BossCreature;
import dev.dalnoren.entity.creature.LotmCreature;
import dev.dalnoren.registry.ModCreatures;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Debug: {@code lotm-photo} in the game dir drives it, line by line:
 * <ul><li>blank     — every creature (front + side);</li>
 *     <li>an id     — that creature (front + side);</li>
 *     <li>{@code boss <id> <moveName> [phase]} — stage that boss, optionally force a phase,
 *         and shoot the move's tell and fire frames.</li></ul>
 * Screenshots are written through {@code Screenshot.grab} into the game dir.
 */
@EventBusSubscriber(modid = "lotm", value = Dist.CLIENT)
public final class PhotoBooth {

    /**
     * Every stage block, entity and camera position is set relative to this height.
     */
    private static final int Y = 220;

    private static List<CreatureCatalog.CreatureInfo> queue;
    private static int index;
    private static int phase;
    private static int wait;

    private static LotmCreature current;

    private static boolean done;

    private PhotoBooth() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (done || mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) {
            return;
        }
        Path trigger = mc.gameDirectory.toPath().resolve("lotm-photo");
        if (queue == null) {
            if (!Files.exists(trigger)) {
                // Checked only on the first tick with a player, level and integrated server;
                // adding the file later has no effect this run.
                done = true; // no photo booth this run
                return;
            }
            queue = new ArrayList<>();
            try {
                List<String> only = Files.readAllLines(trigger).stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
                for (String line : only) {
                    if (line.startsWith("boss ")) {
                        bossShots.add(line.substring(5).trim().split(" "));
                    }
                }
                // Explicit boss shots mean only bosses are shot; no creatures are queued.
                for (CreatureCatalog.CreatureInfo c : CreatureCatalog.all()) {
                    // Ids match whole trimmed lines exactly; a line naming no catalogued creature
                    // adds nothing.
                    if (bossShots.isEmpty() && (only.isEmpty() || only.contains(c.id()))) {
                        queue.add(c);
                    }
                }
            } catch (Exception ex) {
                // A failed read of the trigger shoots every creature.
                queue.addAll(CreatureCatalog.all());
            }
            wait = 60;
            phase = -1;
        }
        // Counts down one client tick per call; with wait set to N, the next step runs on the Nth
        // tick after it was set.
        if (--wait > 0) {
            return;
        }

        IntegratedServer server = mc.getSingleplayerServer();
        if (phase == -1) {
            // World changes go through server.execute so they run on the server thread; the
            // 40-tick wait lets staging land first.
            server.execute(() -> stage(server.overworld()));
            // Keeps the HUD out of every screenshot.
            mc.options.hideGui = true;
            phase = 0;
            wait = 40;
            return;
        }

        // Runs only once the creature queue is drained. Any boss line leaves that queue empty, so
        // boss shots start right after staging.
        if (index >= queue.size() && bossIndex < bossShots.size()) {
            String[] shot = bossShots.get(bossIndex);
            // shot: boss id, move name, optional forced phase.
            switch (bossPhase) {
                case 0 -> {
                    server.execute(() -> spawnBoss(server.overworld(), shot));
                    bossPhase = 1;
                    wait = 30;
                }
                case 1 -> {
                    server.execute(() -> startBossMove(shot));
                    bossPhase = 2;
                    // Tell shot at ~70% of the windup, fire shot a few ticks after the windup ends.
                    int wu = currentBoss != null && currentBoss.moveset() != null
                            && currentBoss.moveset().move(shot[1]) != null
                            ? currentBoss.moveset().move(shot[1]).windup() : 20;
                    // Example: windup 20 gives a tell at tick 14 and fire 9 ticks later at tick
                    // 23, three ticks after the windup ends. Unknown boss or move falls back to a
                    // windup of 20.
                    wait = Math.max(4, (int) (wu * 0.7f));
                    bossFireWait = Math.max(6, wu - wait + 3);
                }
                case 2 -> {
                    shoot(mc, "boss_" + shot[0] + "_" + shot[1] + "_tell");
                    bossPhase = 3;
                    wait = bossFireWait;
                }
                case 3 -> {
                    shoot(mc, "boss_" + shot[0] + "_" + shot[1] + "_fire");
                    bossPhase = 0;
                    bossIndex++;
                    wait = 5;
                }
            }
            return;
        }

        if (index >= queue.size()) {
            done = true;
            try {
                // Removing the trigger keeps the next launch from repeating the shoot before the
                // game is stopped.
                Files.deleteIfExists(trigger);
            } catch (Exception ignored) {
            }
            mc.stop();
            return;
        }

        CreatureCatalog.CreatureInfo info = queue.get(index);
        switch (phase) {
            case 0 -> {
                // Angle 0 is the front view, 1 the side view.
                server.execute(() -> spawn(server.overworld(), info, 0)); // front
                phase = 1;
                wait = 50; // let the creature settle
            }
            case 1 -> {
                shoot(mc, info.id() + "_front");
                server.execute(() -> spawn(server.overworld(), info, 1)); // side
                phase = 2;
                wait = 25;
            }
            case 2 -> {
                shoot(mc, info.id() + "_side");
                phase = 0;
                index++;
                wait = 2;
            }
        }
    }

    /** Staged boss entries: {@code id moveName [phase]}. */
    private static final List<String[]> bossShots = new ArrayList<>();
    private static int bossIndex;
    /** 0 = spawn, 1 = start move, 2 = tell shot, 3 = fire shot. */
    private static int bossPhase;
    private static int bossFireWait;
    private static BossCreature currentBoss;
    private static Zombie bossDummy;

    private static void spawnBoss(ServerLevel level, String[] shot) {
        if (currentBoss != null) {
            currentBoss.discard();
        }
        if (bossDummy != null) {
            bossDummy.discard();
        }
        // Clear everything but players from the stage before the next shot.
        for (Entity e : level.getEntities((Entity) null,
                new net.minecraft.world.phys.AABB(-60, Y - 10, -60, 60, Y + 40, 60),
                e -> !(e instanceof ServerPlayer))) {
            // Also sweeps up leftovers from earlier shots that the stored references miss.
            e.discard();
        }

        // The first token is looked up in the lotm namespace; anything but a boss type is skipped.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm", shot[0]));
        if (!(type.create(level) instanceof BossCreature b)) {
            currentBoss = null;
            return;
        }
        b.moveTo(0.5, Y, -3.5, 0f, 0f);
        b.setYHeadRot(0f);
        b.yBodyRot = 0f;
        b.setNoAi(true);
        b.setPersistenceRequired();
        level.addFreshEntity(b);
        if (shot.length > 2) {
            // The optional third token must parse as an integer.
            b.forcePhase(Integer.parseInt(shot[2]));
        }
        currentBoss = b;

        // Target dummy opposite the boss for the move to aim at.
        Zombie z = EntityType.ZOMBIE.create(level);
        // The boss at z -3.5 faces yaw 0 toward +z; the dummy at z 7.5 faces yaw 180 back at it.
        z.moveTo(0.5, Y, 7.5, 180f, 0f);
        z.setNoAi(true);
        z.setInvulnerable(true);
        level.addFreshEntity(z);
        bossDummy = z;

        // The first listed player is the camera. From x 19.5, yaw 90 looks toward -x, showing boss
        // and dummy side by side.
        ServerPlayer p = level.getServer().getPlayerList().getPlayers().get(0);
        p.setGameMode(GameType.SPECTATOR);
        p.teleportTo(level, 19.5, Y + 7, 2.5, 90f, 18f);
    }

    private static void startBossMove(String[] shot) {
        if (currentBoss == null || currentBoss.moveset() == null) {
            return;
        }
        BossMoveset.Move m = currentBoss.moveset().move(shot[1]);
        if (m != null) {
            // Cooldowns could block the requested move, so they are reset before every start.
            currentBoss.clearCooldowns(); // the photo booth fires what it likes, whenever it likes
            currentBoss.startMove(m, bossDummy);
        }
    }

    private static void shoot(Minecraft mc, String name) {
        net.minecraft.client.Screenshot.grab(mc.gameDirectory, "creature_" + name + ".png",
                mc.getMainRenderTarget(), msg -> {});
    }

    /** Fixed daylight, a checkered floor to stand on, and a light wall at z = -12 to read silhouettes against. */
    private static void stage(ServerLevel level) {
        // Freeze time, sun, mobs, weather: nothing may move under the camera between shots.
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
        level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, level.getServer());
        level.setDayTime(6000);
        level.setWeatherParameters(6000, 0, false, false);
        // Keep the stage chunks loaded.
        for (int cx = -3; cx <= 3; cx++) {
            for (int cz = -3; cz <= 3; cz++) {
                // The 7 by 7 chunks span blocks -48 to 63 on each axis, covering the floor and the
                // backdrop.
                level.setChunkForced(cx, cz, true);
            }
        }
        // Stale creatures from a prior run of this photo booth must not stand in frame.
        for (dev.dalnoren.entity.creature.LotmCreature old : level.getEntitiesOfClass(
                dev.dalnoren.entity.creature.LotmCreature.class,
                new net.minecraft.world.phys.AABB(-40, Y - 10, -40, 40, Y + 40, 40))) {
            old.discard();
        }

        for (int x = -20; x <= 20; x++) {
            for (int z = -20; z <= 20; z++) {
                // Also checkers at negative coordinates: an odd sum gives 1 or -1, never 0.
                level.setBlockAndUpdate(new BlockPos(x, Y - 1, z), (x + z) % 2 == 0
                        ? net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState()
                        : net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            }
        }
        // Bright backdrop at z = -12 so silhouettes stay readable.
        for (int x = -20; x <= 20; x++) {
            // The wall rises 24 blocks, from Y to Y + 23.
            for (int y = 0; y < 24; y++) {
                level.setBlockAndUpdate(new BlockPos(x, Y + y, -12),
                        net.minecraft.world.level.block.Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState());
            }
        }
    }

    private static void spawn(ServerLevel level, CreatureCatalog.CreatureInfo info, int angle) {
        // Drop the creature from the previous shot before placing the next.
        if (current != null) {
            current.discard();
        }
        EntityType<LotmCreature> type = ModCreatures.type(info.id());
        if (type == null) {
            return;
        }
        LotmCreature c = type.create(level);
        boolean fly = info.flies() || info.aquatic();
        // Fliers and swimmers float half a block above the floor.
        c.moveTo(0.5, Y + (fly ? 0.5 : 0.0), 0.5, 0f, 0f);
        c.setYHeadRot(0f);
        // Everything faces yaw 0 so both shots show the same pose.
        c.yBodyRot = 0f;
        // No AI and no gravity: the creature holds its place and pose in frame.
        c.setNoAi(true);
        c.setNoGravity(true);
        c.setPersistenceRequired(); // never despawn
        level.addFreshEntity(c);
        current = c;

        ServerPlayer p = level.getServer().getPlayerList().getPlayers().get(0);
        // Creative flight keeps the camera player from falling between shots.
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities(); // push the flying state to the client
        // Example: height 2, width 1 gives size 2 and dist 3.2. Front camera: (0.5, 3.7). Side
        // camera: about (-1.34, 3.12).
        float size = Math.max(info.height(), info.width() * 1.4F);
        double dist = size * 0.95 + 1.3; // camera distance scaled by creature size
        double yaw = angle == 0 ? 0 : Math.toRadians(35); // front at z+, side turned 35° for depth
        double px = 0.5 - Math.sin(yaw) * dist;
        double pz = 0.5 + Math.cos(yaw) * dist;
        // Chest-height aim, pitched down slightly.
        double eye = Y + info.height() * 0.55 + (fly ? 0.5 : 0);
        float pitch = 8f;
        // Yaw is 180 for front and 215 for side, both pointing back at the creature. Feet are
        // placed so the eyes sit at the chest-height aim.
        p.teleportTo(level, px, eye - p.getEyeHeight(), pz, (float) (180 + Math.toDegrees(-yaw) * -1), pitch);
    }
}
