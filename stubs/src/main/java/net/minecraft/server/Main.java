package net.minecraft.server;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.loading.ModLoading;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.brewing.PlayerBrewedPotionEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEnchantItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The server console: boots the host with the mod, then reads one line at a time from standard input until
 * {@code quit} or the end of input. Each line acts as the operator or the player Dev would, and what the game
 * answers is printed. The integrated client (Minecraft.getInstance()) runs in the same process: its level and
 * local player mirror Dev after every server change, and it ticks after every server tick.
 */
public class Main {
    static final String USAGE = "lines: /<command> | tick [n] | hold <0-8> | use | useon <x> <y> <z> | interact <selector>"
            + " | attack <selector> | respawn | break <x> <y> <z> | place <x> <y> <z> | look <x> <y> <z> | key <mapping> [down|up]"
            + " | entities | screen | hud | click <x> <y> | click slot <n> [shift|right] | type <text>"
            + " | post <crafted|enchanted|brewed|fished|tamed|traded|pearl|bonemeal|explosion|spawner> ... | quit";

    /** The vanilla HUD layers the mod hides or keeps, in vanilla's drawing order; the stand-in draws none of them. */
    private static final List<ResourceLocation> VANILLA_LAYERS = List.of(VanillaGuiLayers.CROSSHAIR,
            VanillaGuiLayers.PLAYER_HEALTH, VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL);

    /** The server player the client player was last made from; a respawn or a dimension change makes a new one. */
    private static ServerPlayer mirrored;
    /** Key mappings held down through "key <name> down". */
    private static final Set<KeyMapping> HELD = new HashSet<>();
    private static int mouseX = -1;
    private static int mouseY = -1;

    static {
        // The integrated client joins as soon as Dev is placed, so it gets the payloads sent at login.
        ModLoading.clientJoin = Main::joinClient;
    }

    public static void main(String[] args) throws IOException {
        ModLoading.boot();
        // Piped input is echoed, so the output reads as a transcript.
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (echo) System.out.println("> " + line);
            if (line.equals("quit")) break;
            run(line);
            System.out.flush();
        }
        stop();
        System.exit(0);
    }

    /** The end of the session: the client leaves, Dev logs out, the server stops. */
    private static void stop() {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        mc.player = null;
        mc.level = null;
        MinecraftServer server = server();
        server.getPlayerList().remove(dev());
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** One console line; what it does is printed to standard output. */
    public static void run(String line) {
        ModLoading.boot();
        String[] a = line.strip().split("\\s+");
        try {
            switch (line.startsWith("/") ? "/" : a[0]) {
                case "/" -> {
                    ServerPlayer dev = dev();
                    server().getCommands().performPrefixedCommand(source(dev), line.strip());
                }
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "hold" -> hold(Integer.parseInt(a[1]));
                case "use" -> {
                    ServerPlayer dev = dev();
                    // As a right-click does, the client uses the held item first (a book opens its screen there).
                    syncClient();
                    LocalPlayer local = Minecraft.getInstance().player;
                    local.getMainHandItem().use(local.level(), local, InteractionHand.MAIN_HAND);
                    System.out.println("use " + dev.getMainHandItem() + ": "
                            + dev.gameMode.useItem(dev, dev.level(), dev.getMainHandItem(), InteractionHand.MAIN_HAND));
                }
                case "useon" -> {
                    ServerPlayer dev = dev();
                    BlockPos pos = pos(a, 1);
                    Direction face = Direction.getNearest(dev.getEyePosition().subtract(Vec3.atCenterOf(pos)));
                    useOn(dev, pos, face);
                }
                case "place" -> {
                    // Placing at a position is a right-click on the top face of the block below it.
                    BlockPos pos = pos(a, 1);
                    useOn(dev(), pos.below(), Direction.UP);
                    System.out.println("block at " + pos.toShortString() + ": " + dev().level().getBlockState(pos));
                }
                case "break" -> {
                    BlockPos pos = pos(a, 1);
                    String before = String.valueOf(dev().level().getBlockState(pos));
                    System.out.println("break " + before + " at " + pos.toShortString() + ": " + dev().gameMode.destroyBlock(pos)
                            + "; now " + dev().level().getBlockState(pos));
                }
                case "interact" -> {
                    Entity target = entity(a[1]);
                    System.out.println("interact " + describe(target) + ": " + dev().interactOn(target, InteractionHand.MAIN_HAND));
                    System.out.println("  now " + describe(target));
                }
                case "attack" -> {
                    Entity target = entity(a[1]);
                    System.out.println("attack " + describe(target));
                    dev().attack(target);
                    System.out.println("  now " + describe(target));
                }
                case "respawn" -> {
                    // What the death screen's respawn button asks for: a fresh Dev in place of the dead one.
                    ServerPlayer dev = dev();
                    if (dev.isAlive()) {
                        System.out.println("Dev is alive");
                    } else {
                        ServerPlayer fresh = server().getPlayerList().respawn(dev, false, Entity.RemovalReason.DISCARDED);
                        System.out.println("respawned " + describe(fresh) + " in " + fresh.level().dimension().location());
                    }
                }
                case "look" -> {
                    ServerPlayer dev = dev();
                    dev.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(num(a[1]), num(a[2]), num(a[3])));
                    System.out.println("Dev looks at yaw " + dev.getYRot() + ", pitch " + dev.getXRot());
                }
                case "entities" -> {
                    // What a player would see around him: every entity within 32 blocks of Dev, Dev first, nearest first.
                    ServerPlayer dev = dev();
                    dev.level().getEntities((Entity) null, new AABB(dev.blockPosition()).inflate(32), e -> true).stream()
                            .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(dev)))
                            .forEach(e -> System.out.println(describe(e) + shown(e)));
                }
                case "key" -> key(a[1], a.length > 2 ? a[2] : "");
                case "screen" -> screen();
                case "hud" -> hud();
                case "click" -> {
                    if (a[1].equals("slot")) clickSlot(Integer.parseInt(a[2]), a.length > 3 ? a[3] : "");
                    else click(Integer.parseInt(a[1]), Integer.parseInt(a[2]), 0);
                }
                case "type" -> type(line.strip().substring(4).strip());
                case "post" -> post(a);
                case "quit" -> { }
                default -> System.out.println(USAGE);
            }
            syncClient();
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println(USAGE);
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ server side

    private static MinecraftServer server() {
        return ModLoading.server();
    }

    private static ServerPlayer dev() {
        return ModLoading.player();
    }

    /** Dev's own command source: his position, level and operator level, his name, himself as the entity. */
    private static CommandSourceStack source(ServerPlayer dev) {
        return new CommandSourceStack(dev.position(), dev.serverLevel(), server().getProfilePermissions(dev.getGameProfile()),
                dev.getName().getString(), server(), dev);
    }

    private static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server().tickServer(() -> true);
            clientTick();
            if (!HELD.isEmpty()) pause(50);
        }
        System.out.println(n + " tick(s); server tick " + server().getTickCount() + ", game time " + dev().level().getGameTime());
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void hold(int slot) {
        if (slot < 0 || slot > 8) throw new NumberFormatException();
        ServerPlayer dev = dev();
        dev.getInventory().selected = slot;
        System.out.println("Dev holds slot " + slot + ": " + GuiGraphics.stack(dev.getMainHandItem()));
    }

    private static void useOn(ServerPlayer dev, BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5)),
                face, pos, false);
        System.out.println("use " + dev.getMainHandItem() + " on " + dev.level().getBlockState(pos) + " at " + pos.toShortString()
                + " (" + face + " face): "
                + dev.gameMode.useItemOn(dev, dev.level(), dev.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
    }

    private static BlockPos pos(String[] a, int from) {
        return BlockPos.containing(num(a[from]), num(a[from + 1]), num(a[from + 2]));
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /**
     * An entity by selector: @s or @p is Dev, a player's name is that player, @e is the entity nearest Dev other than
     * himself (@e[type=id] the nearest of that type), a number is the entity with that id in Dev's level.
     */
    private static Entity entity(String selector) {
        ServerPlayer dev = dev();
        if (selector.equals("@s") || selector.equals("@p")) return dev;
        if (selector.matches("\\d+")) {
            Entity e = dev.level().getEntity(Integer.parseInt(selector));
            if (e == null) throw new IllegalArgumentException("no entity with id " + selector);
            return e;
        }
        if (selector.startsWith("@e")) {
            String type = selector.startsWith("@e[type=") && selector.endsWith("]") ? selector.substring(8, selector.length() - 1) : null;
            List<Entity> found = dev.level().getEntities(dev, new AABB(dev.blockPosition()).inflate(128),
                    e -> type == null || typeMatches(e, type));
            return found.stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(dev)))
                    .orElseThrow(() -> new IllegalArgumentException("no entity matches " + selector));
        }
        for (ServerPlayer p : server().getPlayerList().getPlayers()) {
            if (p.getGameProfile().getName().equalsIgnoreCase(selector)) return p;
        }
        throw new IllegalArgumentException("no entity matches " + selector);
    }

    private static boolean typeMatches(Entity e, String type) {
        ResourceLocation key = EntityType.getKey(e.getType());
        return key != null && (key.toString().equals(type) || key.getPath().equals(type));
    }

    private static String describe(Entity e) {
        String s = EntityType.getKey(e.getType()) + " #" + e.getId() + " \"" + e.getName().getString() + "\" at "
                + e.blockPosition().toShortString();
        if (e instanceof LivingEntity le) s += ", health " + le.getHealth() + "/" + le.getMaxHealth() + (le.isAlive() ? "" : " (dead)");
        return s;
    }

    /**
     * What else a player sees of an entity: the stack an item entity shows, and the mob effects a living entity's
     * particles and effect icons show (id, amplifier, ticks left).
     */
    private static String shown(Entity e) {
        if (e instanceof ItemEntity item) {
            return ", stack " + item.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem());
        }
        if (!(e instanceof LivingEntity le) || le.getActiveEffects().isEmpty()) return "";
        List<String> effects = new ArrayList<>();
        for (MobEffectInstance m : le.getActiveEffects()) {
            effects.add(m.getEffect().getRegisteredName() + " amplifier " + m.getAmplifier() + " "
                    + (m.isInfiniteDuration() ? "infinite" : m.getDuration() + " ticks left"));
        }
        return ", effects " + effects;
    }

    // ------------------------------------------------------------------ client side

    /** One client tick: the client catches up with Dev, ticks, and a hotbar slot it picked is sent back to the server. */
    private static void clientTick() {
        syncClient();
        Minecraft mc = Minecraft.getInstance();
        mc.tick();
        if (mc.player != null) {
            int slot = mc.player.getInventory().selected;
            if (slot != dev().getInventory().selected) dev().getInventory().selected = slot;
        }
    }

    /**
     * Keeps the client's level and local player in step with Dev: a new ClientLevel and LocalPlayer when Dev is new
     * (login, respawn) or in another dimension, then his position, rotation, motion, health, food, attributes, effects,
     * inventory, abilities and game mode copied over, as the server's updates would bring them.
     */
    private static void syncClient() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer dev = dev();
        if (dev == null) return;
        if (mc.player == null || mc.level == null || dev != mirrored || mc.level.dimension() != dev.level().dimension()) {
            joinClient(dev);
        }
        LocalPlayer p = mc.player;
        PlayerInfo info = p.connection.getPlayerInfo(p.getUUID());
        if (info != null) info.setGameMode(dev.gameMode.getGameModeForPlayer());
        p.setPos(dev.getX(), dev.getY(), dev.getZ());
        p.setYRot(dev.getYRot());
        p.setXRot(dev.getXRot());
        p.setYHeadRot(dev.getYHeadRot());
        p.setDeltaMovement(dev.getDeltaMovement());
        p.setOnGround(dev.onGround());
        p.setShiftKeyDown(dev.isShiftKeyDown());
        p.setSprinting(dev.isSprinting());
        p.getAttributes().assignAllValues(dev.getAttributes());
        p.setHealth(dev.getHealth());
        p.setAbsorptionAmount(dev.getAbsorptionAmount());
        p.getActiveEffectsMap().clear();
        p.getActiveEffectsMap().putAll(dev.getActiveEffectsMap());
        CompoundTag food = new CompoundTag();
        dev.getFoodData().addAdditionalSaveData(food);
        p.getFoodData().readAdditionalSaveData(food);
        CompoundTag abilities = new CompoundTag();
        dev.getAbilities().addSaveData(abilities);
        p.getAbilities().loadSaveData(abilities);
        for (int i = 0; i < dev.getInventory().getContainerSize(); i++) {
            p.getInventory().setItem(i, dev.getInventory().getItem(i).copy());
        }
        p.getInventory().selected = dev.getInventory().selected;
    }

    /** The client enters Dev's level: a ClientLevel of his dimension and a LocalPlayer with his profile and entity id. */
    private static void joinClient(ServerPlayer dev) {
        Minecraft mc = Minecraft.getInstance();
        ServerLevel sl = dev.serverLevel();
        ClientPacketListener connection = new ClientPacketListener();
        connection.server = dev.connection;
        connection.addPlayerInfo(new PlayerInfo(dev.getGameProfile(), false));
        ClientLevel level = new ClientLevel(connection, (WritableLevelData) sl.getLevelData(), sl.dimension(),
                sl.registryAccess(), sl.dimensionTypeRegistration());
        LocalPlayer player = new LocalPlayer(mc, level, connection, dev.getGameProfile());
        player.setId(dev.getId());
        player.moveTo(dev.getX(), dev.getY(), dev.getZ(), dev.getYRot(), dev.getXRot());
        mc.level = level;
        mc.player = player;
        level.addFreshEntity(player);
        mirrored = dev;
        ModLoading.flushClient();
    }

    /** The key mapping named exactly so, else the one whose name ends with it ("open" finds key.lotm.open). */
    private static KeyMapping findKey(String name) {
        KeyMapping best = null;
        int bestRank = 4;
        for (KeyMapping k : KeyMapping.all()) {
            String n = k.getName();
            int rank = n.equals(name) ? 0 : n.endsWith("." + name) ? 1 : n.endsWith(name) ? 2 : n.contains(name) ? 3 : 4;
            if (rank < bestRank || (rank == bestRank && best != null && n.compareTo(best.getName()) < 0)) {
                best = k;
                bestRank = rank;
            }
        }
        return best;
    }

    /**
     * One press of a key mapping: with a screen open the key goes to the screen, as typed keys do; otherwise the
     * mapping is held down for one client tick and let go for the next. "escape" is the escape key, for closing a
     * screen. "down" holds the mapping until "up", with ticks in between running at the client's real rate, since
     * the mod times a held key (the variant wheel) in real time.
     */
    private static void key(String name, String how) {
        Minecraft mc = Minecraft.getInstance();
        syncClient();
        KeyMapping k = findKey(name);
        boolean escape = name.equals("escape");
        if (k == null && !escape) {
            System.out.println("no key mapping matches \"" + name + "\"");
            return;
        }
        if (mc.screen != null && how.isEmpty()) {
            int code = escape ? 256 : k.getKey().getValue();
            Screen s = mc.screen;
            boolean handled = s.keyPressed(code, 0, 0);
            if (mc.screen == s) s.keyReleased(code, 0, 0);
            clientTick();
            System.out.println("key " + (escape ? "escape" : k.getName()) + " to " + name(s) + ": handled " + handled);
        } else if (k != null) {
            if (!how.equals("up")) {
                k.setDown(true);
                HELD.add(k);
                clientTick();
            }
            if (!how.equals("down")) {
                k.setDown(false);
                HELD.remove(k);
                clientTick();
            }
            System.out.println("key " + k.getName() + (how.isEmpty() ? " pressed" : " " + how));
        }
        System.out.println("screen: " + screenName(mc.screen));
    }

    private static String screenName(Screen s) {
        return s == null ? "none" : name(s) + " \"" + s.getTitle().getString() + "\"";
    }

    /** A screen's class name, or its enclosing class's for an anonymous screen. */
    private static String name(Screen s) {
        Class<?> c = s.getClass();
        while (c.getSimpleName().isEmpty()) c = c.getEnclosingClass() != null ? c.getEnclosingClass() : c.getSuperclass();
        return c.getSimpleName();
    }

    private static GuiGraphics graphics() {
        Minecraft mc = Minecraft.getInstance();
        return new GuiGraphics(mc, mc.renderBuffers().bufferSource());
    }

    /**
     * Draws the open screen into a recording GuiGraphics and prints every text, fill and item it drew; for a container
     * screen, then what each slot of its menu holds and what the cursor carries.
     */
    private static void screen() {
        Minecraft mc = Minecraft.getInstance();
        syncClient();
        Screen s = mc.screen;
        if (s == null) {
            System.out.println("no screen open");
            return;
        }
        GuiGraphics g = graphics();
        s.render(g, mouseX, mouseY, mc.getTimer().getGameTimeDeltaPartialTick(false));
        g.flush();
        System.out.println("screen " + screenName(s) + " " + s.width + "x" + s.height + ", mouse " + mouseX + "," + mouseY);
        for (String d : g.drawn) System.out.println("  " + d);
        if (!(s instanceof AbstractContainerScreen<?> cs)) return;
        List<Integer> empty = new ArrayList<>();
        for (Slot slot : cs.getMenu().slots) {
            if (slot.hasItem()) System.out.println("  slot " + slot.index + ": " + GuiGraphics.stack(slot.getItem()));
            else empty.add(slot.index);
        }
        System.out.println("  empty slots " + empty + "; carried: " + GuiGraphics.stack(cs.getMenu().getCarried()));
    }

    /**
     * Draws the HUD: the vanilla layers (which the stand-in does not draw), the boss bars, and then every layer the mod
     * registered, in order; RenderGuiLayerEvent.Pre may hide a layer. Prints what each layer drew.
     */
    private static void hud() {
        Minecraft mc = Minecraft.getInstance();
        syncClient();
        GuiGraphics g = graphics();
        List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();
        for (ResourceLocation id : VANILLA_LAYERS) layers.add(Map.entry(id, (gg, delta) -> { }));
        // The boss bars Dev is on, at the top of the screen: each bar's name and how full it is.
        layers.add(Map.entry(VanillaGuiLayers.BOSS_OVERLAY, (gg, delta) -> dev().bossBars.stream().filter(ServerBossEvent::isVisible)
                .forEach(b -> gg.drawn.add("boss bar \"" + b.getName().getString() + "\" progress " + b.getProgress()
                        + " " + b.getColor() + " " + b.getOverlay()))));
        layers.addAll(ModLoading.GUI_LAYERS.entrySet());
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : layers) {
            boolean vanilla = VANILLA_LAYERS.contains(layer.getKey());
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer.getKey(), g)).isCanceled()) {
                System.out.println("layer " + layer.getKey() + ": hidden");
                continue;
            }
            int from = g.drawn.size();
            g.pose().pushPose();
            layer.getValue().render(g, mc.getTimer());
            g.pose().popPose();
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(layer.getKey(), g));
            System.out.println("layer " + layer.getKey() + (vanilla ? ": shown (vanilla, not drawn by the stand-in)" : ":"));
            for (String d : g.drawn.subList(from, g.drawn.size())) System.out.println("  " + d);
        }
        g.flush();
    }

    private static void click(int x, int y, int button) {
        Minecraft mc = Minecraft.getInstance();
        syncClient();
        mouseX = x;
        mouseY = y;
        Screen s = mc.screen;
        if (s == null) {
            System.out.println("no screen open");
            return;
        }
        boolean handled = s.mouseClicked(x, y, button);
        if (mc.screen == s) s.mouseReleased(x, y, button);
        System.out.println("click " + x + "," + y + " on " + name(s) + ": handled " + handled
                + "; screen: " + screenName(mc.screen));
    }

    /**
     * A click on the middle of a slot of the open container screen, with the left button, the right one ("right"), or
     * with shift held ("shift").
     */
    private static void clickSlot(int n, String how) {
        if (!(Minecraft.getInstance().screen instanceof AbstractContainerScreen<?> s)) {
            System.out.println("no container screen open");
            return;
        }
        Slot slot = s.getMenu().getSlot(n);
        KeyMapping shift = Minecraft.getInstance().options.keyShift;
        if (how.equals("shift")) shift.setDown(true);
        click(s.getGuiLeft() + slot.x + 8, s.getGuiTop() + slot.y + 8, how.equals("right") ? 1 : 0);
        shift.setDown(HELD.contains(shift));
        System.out.println("slot " + n + ": " + slot.getItem() + "; carried: " + s.getMenu().getCarried());
    }

    private static void type(String text) {
        Minecraft mc = Minecraft.getInstance();
        Screen s = mc.screen;
        if (s == null) {
            System.out.println("no screen open");
            return;
        }
        boolean handled = false;
        for (char c : text.toCharArray()) handled |= s.charTyped(c, 0);
        System.out.println("typed \"" + text + "\" to " + name(s) + ": handled " + handled);
    }

    // ------------------------------------------------------------------ vanilla mechanics the stand-in does not run

    /**
     * Posts the event of a vanilla mechanic with Dev as its player:
     * crafted [item], enchanted [item], brewed [item], fished [item] (default: the held item),
     * tamed [selector] (an animal; default a new pig next to Dev), traded [selector] (a villager; default a new one,
     * the offer one emerald for the held item), pearl x y z, bonemeal x y z, explosion x y z [radius] [source selector],
     * spawner <selector> (a mob finishing its spawn from a spawner).
     */
    private static void post(String[] a) {
        ServerPlayer dev = dev();
        ServerLevel level = dev.serverLevel();
        String kind = a[1];
        String[] rest = Arrays.copyOfRange(a, 2, a.length);
        Event event = switch (kind) {
            case "crafted" -> new PlayerEvent.ItemCraftedEvent(dev, item(rest), new SimpleContainer(9));
            case "enchanted" -> new PlayerEnchantItemEvent(dev, item(rest));
            case "brewed" -> new PlayerBrewedPotionEvent(dev, rest.length > 0 ? item(rest) : new ItemStack(Items.POTION));
            case "fished" -> new ItemFishedEvent(dev, List.of(item(rest)));
            case "tamed" -> new AnimalTameEvent(rest.length > 0 ? (Animal) entity(rest[0]) : spawn(EntityType.PIG, dev), dev);
            case "traded" -> new TradeWithVillagerEvent(dev, new MerchantOffer(new ItemCost(Items.EMERALD), dev.getMainHandItem().copy(), 12, 1, 0.05F),
                    rest.length > 0 ? (AbstractVillager) entity(rest[0]) : spawn(EntityType.VILLAGER, dev));
            case "pearl" -> new EntityTeleportEvent.EnderPearl(dev, num(rest[0]), num(rest[1]), num(rest[2]));
            case "bonemeal" -> {
                BlockPos pos = pos(rest, 0);
                yield new BonemealEvent(dev, level, pos, level.getBlockState(pos), new ItemStack(Items.BONE_MEAL));
            }
            case "explosion" -> explosion(dev, rest);
            case "spawner" -> new FinalizeSpawnEvent((Mob) entity(rest[0]), MobSpawnType.SPAWNER);
            default -> null;
        };
        if (event == null) {
            System.out.println(USAGE);
            return;
        }
        NeoForge.EVENT_BUS.post(event);
        boolean cancelled = event instanceof ICancellableEvent c && c.isCanceled();
        System.out.println("posted " + event.getClass().getSimpleName() + (cancelled ? ": cancelled" : ""));
        if (event instanceof ExplosionEvent.Detonate d) {
            System.out.println("  blocks left to destroy " + d.getAffectedBlocks().size() + ", entities left to hit " + d.getAffectedEntities().size());
            d.getExplosion().finalizeExplosion(false);
        }
        syncClient();
    }

    /** The item named by the first argument (one of it), or a copy of Dev's held item. */
    private static ItemStack item(String[] rest) {
        if (rest.length == 0) return dev().getMainHandItem().copy();
        ResourceLocation id = ResourceLocation.parse(rest[0]);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("no item " + id);
        return new ItemStack(BuiltInRegistries.ITEM.get(id));
    }

    private static <T extends Entity> T spawn(EntityType<T> type, ServerPlayer dev) {
        T e = type.create(dev.level());
        e.moveTo(dev.getX() + 1, dev.getY(), dev.getZ(), 0, 0);
        dev.level().addFreshEntity(e);
        System.out.println("spawned " + describe(e));
        return e;
    }

    /** The blocks and entities an explosion at x y z would reach, before the event trims them. */
    private static ExplosionEvent.Detonate explosion(ServerPlayer dev, String[] rest) {
        double x = num(rest[0]), y = num(rest[1]), z = num(rest[2]);
        float radius = rest.length > 3 ? Float.parseFloat(rest[3]) : 3F;
        Entity source = rest.length > 4 ? entity(rest[4]) : null;
        ServerLevel level = dev.serverLevel();
        Explosion explosion = new Explosion(level, source, null, null, x, y, z, radius, false, Explosion.BlockInteraction.DESTROY);
        BlockPos c = BlockPos.containing(x, y, z);
        int r = (int) Math.ceil(radius);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            if (p.distToCenterSqr(x, y, z) <= radius * radius && !level.getBlockState(p).isAir()) explosion.getToBlow().add(p.immutable());
        }
        List<Entity> entities = new ArrayList<>(level.getEntities(source, new AABB(c).inflate(radius * 2), e -> true));
        return new ExplosionEvent.Detonate(level, explosion, explosion.getToBlow(), entities);
    }
}
