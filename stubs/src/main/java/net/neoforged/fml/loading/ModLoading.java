/*
 * Starts the host inside one JVM: boot runs its steps in a fixed order, and later steps read what
 * earlier ones left in the static fields (construct sets the mod bus and container, and
 * startServer must run before the creative tabs are built and Dev logs in). Unlike NeoForge, it
 * loads exactly one mod and has a single player whose client runs in the same process. Payloads go
 * through their codecs in memory rather than over a network connection.
 */
package net.neoforged.fml.loading;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's start, in one process: loads the mod from the classpath as the loader does (its @Mod class, its
 * @EventBusSubscriber classes, the registry, setup and client registration events), starts a server with the
 * overworld and the dimensions the data names, and logs in the operator "Dev". Payloads between the server and the
 * integrated client cross through their stream codecs.
 */
public final class ModLoading {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoading");
    /** Registries fired first, in this order; every other registry follows in creation order. */
    private static final List<ResourceKey<? extends Registry<?>>> FIRST = List.of(Registries.DATA_COMPONENT_TYPE,
            Registries.SOUND_EVENT, Registries.FLUID, Registries.MOB_EFFECT, Registries.ATTRIBUTE, Registries.POTION,
            Registries.BLOCK, Registries.ITEM, Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.MENU,
            Registries.PARTICLE_TYPE, Registries.RECIPE_TYPE, Registries.RECIPE_SERIALIZER, Registries.CREATIVE_MODE_TAB);

    /** Payload registrations of every registrar, by payload id. */
    public static final Map<ResourceLocation, PayloadRegistrar.Registration<?>> PAYLOADS = new LinkedHashMap<>();
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    /** GUI layers in drawing order, bottom first. */
    public static final Map<ResourceLocation, LayeredDraw.Layer> GUI_LAYERS = new LinkedHashMap<>();
    public static final List<RegisterSpawnPlacementsEvent.Entry<?>> SPAWN_PLACEMENTS = new ArrayList<>();
    public static final Map<EntityType<?>, EntityRenderer<?>> ENTITY_RENDERERS = new LinkedHashMap<>();
    public static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> BLOCK_ENTITY_RENDERERS = new LinkedHashMap<>();
    public static final Map<ItemLike, ItemColor> ITEM_COLORS = new LinkedHashMap<>();
    public static final Map<ResourceLocation, DimensionSpecialEffects> DIMENSION_EFFECTS = new LinkedHashMap<>();
    public static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    public static final List<ShaderInstance> SHADERS = new ArrayList<>();
    /** Trades per profession and level (1 to 5), as the villager-trades event left them at server start. */
    public static final Map<net.minecraft.world.entity.npc.VillagerProfession, Map<Integer, List<net.minecraft.world.entity.npc.VillagerTrades.ItemListing>>> VILLAGER_TRADES = new LinkedHashMap<>();
    /** The wandering trader's generic and rare trades, as the wanderer-trades event left them at server start. */
    public static final List<net.minecraft.world.entity.npc.VillagerTrades.ItemListing> WANDERER_GENERIC = new ArrayList<>();
    public static final List<net.minecraft.world.entity.npc.VillagerTrades.ItemListing> WANDERER_RARE = new ArrayList<>();
    /** Called with Dev once it is placed in its level, before the login event: the integrated client joins here. */
    public static Consumer<ServerPlayer> clientJoin = player -> {};

    private static boolean started;
    private static RuntimeException failure;
    private static IEventBus modBus;
    private static ModContainer container;
    private static MinecraftServer server;
    private static ServerPlayer dev;
    /** Client-bound payloads already encoded, waiting until the client has its player. */
    private static final List<Runnable> clientInbox = new ArrayList<>();

    private ModLoading() {}

    public static IEventBus modBus() {
        return modBus;
    }

    public static ModContainer container() {
        return container;
    }

    public static MinecraftServer server() {
        return server;
    }

    /** Dev as the server knows it now (a respawn replaces the object). */
    public static ServerPlayer player() {
        if (server == null || dev == null) return dev;
        ServerPlayer now = server.getPlayerList().getPlayer(dev.getUUID());
        return now != null ? now : dev;
    }

    /** Loads the mod and starts the server, once per JVM. A step that fails stops the start and is rethrown on every call. */
    public static synchronized void boot() {
        if (failure != null) throw failure;
        if (started) return;
        started = true;
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        List<String> resources = new ArrayList<>();
        step("scan the classpath", () -> scan(modClasses, subscribers, resources));
        step("construct the mod", () -> construct(modClasses));
        step("register event subscribers", () -> subscribe(subscribers));
        step("load translations", () -> loadLanguage(resources));
        step("fire registry events", ModLoading::fireRegistries);
        step("load configs", ModLoading::loadConfigs);
        step("common setup", () -> postSetup(new FMLCommonSetupEvent()));
        step("entity attributes", () -> {
            Map<EntityType<? extends net.minecraft.world.entity.LivingEntity>, AttributeSupplier> map = new LinkedHashMap<>();
            modBus.post(new EntityAttributeCreationEvent(map));
            map.forEach(DefaultAttributes::put);
        });
        step("spawn placements", () -> {
            RegisterSpawnPlacementsEvent event = modBus.post(new RegisterSpawnPlacementsEvent());
            SPAWN_PLACEMENTS.addAll(event.getEntries());
        });
        step("payload handlers", ModLoading::registerPayloads);
        step("client registrations", ModLoading::clientRegistrations);
        step("start the server", () -> startServer(resources));
        step("build creative tabs", () -> {
            CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(true, server.registryAccess());
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tab.buildContents(params);
        });
        step("log in Dev", ModLoading::loginDev);
        LOGGER.info("Loaded mod {}: {} registry entries, {} payloads, {} levels, player {} at {}", container.getModId(),
                DeferredRegister.attached().stream().mapToInt(r -> r.getEntries().size()).sum(), PAYLOADS.size(),
                count(server.getAllLevels()), dev.getGameProfile().getName(), dev.position());
    }

    /** Delivers the client-bound payloads that waited for the client's player. */
    public static void flushClient() {
        while (Minecraft.getInstance().player != null && !clientInbox.isEmpty()) clientInbox.remove(0).run();
    }

    /** One step of the start; it may throw anything, which is then reported with the step's name. */
    private interface Work {
        void run() throws Exception;
    }

    private static void step(String name, Work work) {
        try {
            work.run();
        } catch (Throwable t) {
            Throwable cause = t;
            while ((cause instanceof InvocationTargetException || cause instanceof CompletionException
                    || cause instanceof ExceptionInInitializerError) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            LOGGER.error("Mod loading failed at step '{}': {}", name, cause, cause);
            failure = new IllegalStateException("Mod loading failed at step '" + name + "': " + cause, cause);
            throw failure;
        }
    }

    private static int count(Iterable<?> items) {
        int n = 0;
        for (Object ignored : items) n++;
        return n;
    }

    // ---------------------------------------------------------------- finding the mod

    /**
     * Reads every classpath directory, and every jar that carries META-INF/neoforge.mods.toml: classes whose file names
     * the @Mod or @EventBusSubscriber annotation are loaded and sorted; other file names are kept as resources.
     */
    private static void scan(List<Class<?>> modClasses, List<Class<?>> subscribers, List<String> resources) throws IOException {
        List<String> candidates = new ArrayList<>();
        List<Path> roots = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) roots.add(Path.of(entry));
        for (int i = 0; i < roots.size(); i++) {
            // A manifest-only jar (as test runners start) names the real classpath in its Class-Path attribute.
            if (!roots.get(i).toString().endsWith(".jar") || !Files.isRegularFile(roots.get(i))) continue;
            try (JarFile jar = new JarFile(roots.get(i).toFile())) {
                String cp = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("Class-Path");
                if (cp == null) continue;
                for (String url : cp.trim().split("\\s+")) {
                    Path p = Path.of(java.net.URI.create(url).isAbsolute() ? java.net.URI.create(url)
                            : roots.get(i).toUri().resolve(url));
                    if (!roots.contains(p)) roots.add(p);
                }
            }
        }
        for (Path root : roots) {
            String entry = root.toString();
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        String name = root.relativize(p).toString().replace(java.io.File.separatorChar, '/');
                        if (!name.endsWith(".class")) resources.add(name);
                        else if (annotated(Files.readAllBytes(p))) candidates.add(name);
                    }
                }
            } else if (Files.isRegularFile(root) && entry.endsWith(".jar")) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    boolean isMod = jar.getEntry("META-INF/neoforge.mods.toml") != null;
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry je = e.nextElement();
                        if (je.isDirectory()) continue;
                        if (!je.getName().endsWith(".class")) resources.add(je.getName());
                        else if (isMod) {
                            try (InputStream in = jar.getInputStream(je)) {
                                if (annotated(in.readAllBytes())) candidates.add(je.getName());
                            }
                        }
                    }
                }
            }
        }
        ClassLoader loader = ModLoading.class.getClassLoader();
        for (String file : candidates) {
            Class<?> c;
            try {
                c = Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false, loader);
            } catch (ClassNotFoundException e) {
                throw new IOException("Cannot load " + file, e);
            }
            if (c.isAnnotationPresent(Mod.class)) modClasses.add(c);
            if (c.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(c);
        }
        if (modClasses.isEmpty()) throw new IllegalStateException("No @Mod class on the classpath");
    }

    /** True when the class file names either loader annotation (its descriptor sits in the constant pool). */
    private static boolean annotated(byte[] classFile) {
        String text = new String(classFile, StandardCharsets.ISO_8859_1);
        return text.contains("Lnet/neoforged/fml/common/Mod;") || text.contains("Lnet/neoforged/fml/common/EventBusSubscriber;");
    }

    private static void construct(List<Class<?>> modClasses) throws Exception {
        // NeoForge can load any number of mods at once; this stub stops with an error as soon as
        // it finds more than one @Mod class.
        if (modClasses.size() > 1) throw new IllegalStateException("More than one @Mod class: " + modClasses);
        Class<?> modClass = modClasses.get(0);
        String modId = modClass.getAnnotation(Mod.class).value();
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        container = new ModContainer(modId, modBus);
        // NeoForge's Java mod loader also accepts a no-argument constructor and other mixes of
        // parameters, such as Dist or FMLModContainer. This stub only looks for a public
        // constructor taking exactly (IEventBus, ModContainer); for any other shape,
        // getConstructor throws NoSuchMethodException and the step fails.
        Constructor<?> ctor = modClass.getConstructor(IEventBus.class, ModContainer.class);
        ctor.newInstance(modBus, container);
        LOGGER.info("Constructed {} ({})", modId, modClass.getName());
    }

    private static void subscribe(List<Class<?>> subscribers) {
        for (Class<?> c : subscribers) {
            EventBusSubscriber a = c.getAnnotation(EventBusSubscriber.class);
            // This stub never reads the dist filter of @EventBusSubscriber, so classes limited to
            // one side are registered on both buses regardless. NeoForge skips a subscriber class
            // whose dists leave out the side that is running.
            if (!a.modid().isEmpty() && !a.modid().equals(container.getModId())) continue;
            (a.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        LOGGER.info("Registered {} event subscriber classes", subscribers.size());
    }

    /** Fills the language with every assets/<namespace>/lang/en_us.json on the classpath. */
    private static void loadLanguage(List<String> resources) throws IOException {
        int n = 0;
        for (String name : resources) {
            if (!name.startsWith("assets/") || !name.endsWith("/lang/en_us.json")) continue;
            JsonObject json = readJson(name).getAsJsonObject();
            json.entrySet().forEach(e -> Language.getInstance().put(e.getKey(), e.getValue().getAsString()));
            n += json.size();
        }
        LOGGER.info("Loaded {} translations", n);
    }

    private static JsonElement readJson(String resource) throws IOException {
        try (InputStream in = ModLoading.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IOException("Missing resource " + resource);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- loading

    private static void fireRegistries() throws ClassNotFoundException {
        // Vanilla content enters its registry when its holder class loads: load them all before the mod's data reads them.
        for (String c : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.item.alchemy.Potions", "net.minecraft.world.entity.ai.attributes.Attributes",
                "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.core.component.DataComponents",
                "net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType")) {
            Class.forName(c, true, ModLoading.class.getClassLoader());
        }
        List<Registry<?>> order = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : FIRST) order.add(BuiltInRegistries.REGISTRY.get(key.location()));
        order.add(NeoForgeRegistries.ATTACHMENT_TYPES);
        for (Registry<?> r : BuiltInRegistries.REGISTRY) if (!order.contains(r)) order.add(r);
        for (Registry<?> r : order) modBus.post(new RegisterEvent(r));
        // Every entry of every attached register must now sit in its registry.
        List<String> missing = new ArrayList<>();
        for (DeferredRegister<?> dr : DeferredRegister.attached()) {
            Registry<?> registry = dr.getRegistryKey().equals(NeoForgeRegistries.ATTACHMENT_TYPES.key())
                    ? NeoForgeRegistries.ATTACHMENT_TYPES : BuiltInRegistries.REGISTRY.get(dr.getRegistryKey().location());
            for (DeferredHolder<?, ?> h : dr.getEntries()) {
                if (registry == null || !registry.containsKey(h.getId())) missing.add(h.getKey().toString());
            }
        }
        if (!missing.isEmpty()) throw new IllegalStateException("Entries not registered: " + missing);
    }

    private static void loadConfigs() {
        for (ModConfig config : container.getConfigs()) {
            // No config file is read or written here; each spec is only marked loaded and keeps
            // its default values. NeoForge instead loads each config from its file and creates
            // that file when it is missing.
            config.getSpec().setLoaded(true);
            LOGGER.info("Loaded {} config {} ({} values, defaults)", config.getType(), config.getFileName(),
                    config.getSpec().getValues().size());
        }
    }

    /** Posts a setup event and then fails on the first work it enqueued that threw. */
    private static void postSetup(ParallelDispatchEvent event) {
        modBus.post(event);
        for (CompletableFuture<Void> work : event.enqueuedWork()) work.join();
    }

    private static void registerPayloads() {
        RegisterPayloadHandlersEvent event = modBus.post(new RegisterPayloadHandlersEvent());
        for (PayloadRegistrar r : event.getRegistrars()) PAYLOADS.putAll(r.getRegistrations());
        PacketDistributor.toServer = payload -> {
            PayloadRegistrar.Registration<?> r = registration(payload, PayloadRegistrar.Direction.TO_SERVER);
            ServerPlayer sender = player();
            cross(r, payload, context(() -> sender)).run();
        };
        PacketDistributor.toClient = (target, payload) -> {
            PayloadRegistrar.Registration<?> r = registration(payload, PayloadRegistrar.Direction.TO_CLIENT);
            // Only Dev has a client; the payload is encoded now and decoded when the client reads it.
            if (dev == null || !target.getUUID().equals(dev.getUUID())) return;
            clientInbox.add(cross(r, payload, context(() -> Minecraft.getInstance().player)));
            flushClient();
        };
    }

    private static PayloadRegistrar.Registration<?> registration(CustomPacketPayload payload, PayloadRegistrar.Direction direction) {
        PayloadRegistrar.Registration<?> r = PAYLOADS.get(payload.type().id());
        if (r == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        if (r.direction() != direction && r.direction() != PayloadRegistrar.Direction.BOTH) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is registered " + r.direction() + ", sent " + direction);
        }
        return r;
    }

    private static IPayloadContext context(java.util.function.Supplier<Player> player) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player.get();
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The task runs at once on the thread that delivers the payload, and the returned
                // future is already complete. NeoForge instead queues the work for the main thread
                // of the receiving side and completes the future later.
                return CompletableFuture.runAsync(task, Runnable::run);
            }
        };
    }

    /** Encodes the payload with its codec now; the returned delivery decodes it and runs the handler. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Runnable cross(PayloadRegistrar.Registration<T> r, CustomPacketPayload payload,
                                                                  IPayloadContext context) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        r.codec().encode(buf, (T) payload);
        return () -> {
            T decoded = r.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + r.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            r.handler().handle(decoded, context);
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void clientRegistrations() throws IOException {
        Minecraft mc = Minecraft.getInstance();
        postSetup(new FMLClientSetupEvent());
        KEY_MAPPINGS.addAll(modBus.post(new RegisterKeyMappingsEvent()).getMappings());
        GUI_LAYERS.putAll(modBus.post(new RegisterGuiLayersEvent()).getLayers());

        EntityRenderersEvent.RegisterRenderers renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        EntityRendererProvider.Context entityContext = mc.getEntityRenderDispatcher().context();
        renderers.getEntityRenderers().forEach((type, provider) -> {
            EntityRenderers.register((EntityType) type, (EntityRendererProvider) provider);
            ENTITY_RENDERERS.put(type, provider.create(entityContext));
        });
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(mc.getBlockRenderer(),
                entityContext.getItemRenderer(), mc.getEntityRenderDispatcher(), new EntityModelSet(), mc.font);
        renderers.getBlockEntityRenderers().forEach((type, provider) -> BLOCK_ENTITY_RENDERERS.put(type, provider.create(blockContext)));

        RegisterParticleProvidersEvent particles = modBus.post(new RegisterParticleProvidersEvent());
        particles.getSpriteSets().forEach((type, registration) ->
                mc.particleEngine.register((net.minecraft.core.particles.ParticleType) type, registration, sprites(type)));
        modBus.post(new RegisterMenuScreensEvent()).getScreens().forEach((type, ctor) ->
                MenuScreens.register((net.minecraft.world.inventory.MenuType) type, (MenuScreens.ScreenConstructor) ctor));
        SHADERS.addAll(modBus.post(new RegisterShadersEvent(mc.getResourceManager())).getShaders());
        ITEM_COLORS.putAll(modBus.post(new RegisterColorHandlersEvent.Item()).getColors());
        DIMENSION_EFFECTS.putAll(modBus.post(new RegisterDimensionSpecialEffectsEvent()).getEffects());
        RELOAD_LISTENERS.addAll(modBus.post(new RegisterClientReloadListenersEvent()).getListeners());
        for (PreparableReloadListener l : RELOAD_LISTENERS) {
            if (l instanceof ResourceManagerReloadListener r) r.onResourceManagerReload(mc.getResourceManager());
        }
        LOGGER.info("Client: {} key mappings, {} GUI layers, {} entity and {} block entity renderers, {} particle providers",
                KEY_MAPPINGS.size(), GUI_LAYERS.size(), ENTITY_RENDERERS.size(), BLOCK_ENTITY_RENDERERS.size(),
                particles.getSpriteSets().size());
    }

    /** One plain sprite named after the particle type. */
    private static SpriteSet sprites(net.minecraft.core.particles.ParticleType<?> type) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        TextureAtlasSprite sprite = new TextureAtlasSprite(ResourceLocation.withDefaultNamespace("textures/atlas/particles.png"),
                id == null ? ResourceLocation.withDefaultNamespace("missingno") : id, 0F, 1F, 0F, 1F);
        return new SpriteSet() {
            @Override
            public TextureAtlasSprite get(int age, int lifetime) {
                return sprite;
            }

            @Override
            public TextureAtlasSprite get(RandomSource random) {
                return sprite;
            }
        };
    }

    // ---------------------------------------------------------------- the server

    /**
     * The overworld with a flat floor around spawn, plus one level per data/<ns>/dimension/<name>.json; a level whose
     * generator type is registered (a mod's chunk generator codec) is generated by it, any other level starts empty.
     */
    private static void startServer(List<String> resources) throws IOException {
        RegistryAccess.Frozen access = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        MinecraftServer srv = new MinecraftServer(Path.of("").toAbsolutePath()) {
            {
                registryAccess = access;
                recipeManager = new RecipeManager();
                structureManager = new StructureTemplateManager();
            }
        };
        server = srv;
        // Datapack contents (damage and dimension types, tags, recipes, loot) before the levels that read them.
        DataPackLoader.loadAll(srv);
        // The console's world starts with natural mob spawning off, so a session replays the same; an operator
        // turns doMobSpawning on to watch the spawns (NaturalSpawner).
        GameRules rules = new GameRules();
        rules.getRule(GameRules.RULE_DOMOBSPAWNING).set(false, null);
        PrimaryLevelData worldData = new PrimaryLevelData("world", GameType.SURVIVAL, Difficulty.NORMAL, false, rules,
                new WorldOptions(0L, false, false), false);
        worldData.setSpawn(new BlockPos(0, 64, 0), 0F);
        ServerLevel overworld = new ServerLevel(srv, srv, null, worldData, Level.OVERWORLD,
                new LevelStem(dimensionType(access, Level.OVERWORLD.location()), overworldGenerator()), null, false, 0L, List.of(), true, null);
        srv.addLevel(overworld);
        // The spawn chunks are generated before anyone joins, as the host prepares them.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) overworld.getChunk(x, z);
        for (String name : resources) {
            if (!name.startsWith("data/") || !name.endsWith(".json")) continue;
            String[] parts = name.split("/", 4);
            if (parts.length != 4 || !parts[2].equals("dimension") || parts[3].contains("/")) continue;
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5)));
            JsonObject json = readJson(name).getAsJsonObject();
            Holder<DimensionType> type = dimensionType(access, ResourceLocation.parse(json.get("type").getAsString()));
            ServerLevel level = new ServerLevel(srv, srv, null, new DerivedLevelData(worldData, worldData), dim,
                    new LevelStem(type, generator(json.getAsJsonObject("generator"))), null, false, 0L, List.of(), false,
                    overworld.getRandomSequences());
            srv.addLevel(level);
        }
        srv.getCommands();
        for (ServerLevel level : srv.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        // Trade lists are gathered once, before the server is up, as the host does on start.
        for (net.minecraft.world.entity.npc.VillagerProfession prof : BuiltInRegistries.VILLAGER_PROFESSION) {
            Map<Integer, List<net.minecraft.world.entity.npc.VillagerTrades.ItemListing>> trades = new LinkedHashMap<>();
            for (int lvl = 1; lvl <= 5; lvl++) trades.put(lvl, new ArrayList<>());
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.village.VillagerTradesEvent(trades, prof));
            VILLAGER_TRADES.put(prof, trades);
        }
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.village.WandererTradesEvent(WANDERER_GENERIC, WANDERER_RARE));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(srv));
        List<String> names = new ArrayList<>();
        for (ServerLevel level : srv.getAllLevels()) names.add(level.dimension().location().toString());
        LOGGER.info("Server started with levels {}", names);
    }

    /** The overworld's generator: a floor of bedrock (y 60), two dirt and grass (y 63), plains and sea level 63. */
    private static ChunkGenerator overworldGenerator() {
        var settings = new net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings(
                java.util.Optional.empty(), net.minecraft.world.level.biome.Biome.PLAINS_HOLDER, List.of());
        for (int y = -64; y <= 63; y++) {
            settings.getLayers().add(y < 60 ? null : (y == 60 ? Blocks.BEDROCK : y < 63 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState());
        }
        return new net.minecraft.world.level.levelgen.FlatLevelSource(settings) {
            @Override
            public int getSeaLevel() {
                return 63;
            }
        };
    }

    /** A data-defined generator whose type is a registered chunk generator codec, or null (an empty level). */
    private static ChunkGenerator generator(JsonObject json) {
        if (json == null || !json.has("type")) return null;
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.get(ResourceLocation.parse(json.get("type").getAsString()));
        if (codec == null) return null;
        return codec.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    /** The dimension type of that id as the datapack entered it, or the plain overworld kind when there is none. */
    private static Holder<DimensionType> dimensionType(RegistryAccess access, ResourceLocation id) {
        Registry<DimensionType> types = access.registryOrThrow(Registries.DIMENSION_TYPE);
        ResourceKey<DimensionType> key = ResourceKey.create(Registries.DIMENSION_TYPE, id);
        Holder.Reference<DimensionType> known = types.getHolder(key).orElse(null);
        return known != null ? known : types.register(key, DimensionType.DEFAULT_OVERWORLD);
    }

    /** Dev: an operator (level 4) on a live connection, standing on the floor at the overworld spawn. */
    private static void loginDev() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server.getPlayerList().op(profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        player.moveTo(0.5, 64.0, 0.5, 0F, 0F);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // An open in-memory channel; what the server writes to it is dropped, as payloads travel through PacketDistributor.
        new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                promise.setSuccess();
            }
        }, connection);
        dev = player;
        server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        clientJoin.accept(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }
}
