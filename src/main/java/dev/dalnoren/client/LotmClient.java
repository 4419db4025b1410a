/*
 * Wires the mod's client side into the NeoForge mod event bus: each static handler answers one
 * registration event and supplies particle providers, entity and block-entity renderers, a menu
 * screen, key mappings, a reload listener, dimension sky effects, HUD layers and item tint
 * handlers. Client setup also fills the static VfxHooks fields with client handlers. It then
 * queues item model property registrations and the tutorial system's start onto the main thread.
 * The private pathwayColor helper is shared by several tint handlers.
 */
package dev.dalnoren.client;

import dev.dalnoren.client.render.AbilityDecoyRenderer;
import dev.dalnoren.client.render.AbilityProjectileRenderer;
import dev.dalnoren.client.render.BossCreatureRenderer;
import dev.dalnoren.client.render.CreatureBoulderRenderer;
import dev.dalnoren.client.render.DeathServantRenderer;
import dev.dalnoren.client.render.EchoRenderer;
import dev.dalnoren.client.render.HeartrootRenderer;
import dev.dalnoren.client.render.HoloRenderer;
import dev.dalnoren.client.render.LotmCreatureRenderer;
import dev.dalnoren.client.render.RitualCauldronRenderer;
import dev.dalnoren.client.render.RogueBeyonderRenderer;
import dev.dalnoren.client.render.SpiritDoorRenderer;
import dev.dalnoren.client.render.StatueRenderer;
import dev.dalnoren.client.screen.RitualCauldronScreen;
import dev.dalnoren.client.vfx.VfxClient;
import dev.dalnoren.client.vfx.VfxParticle;
import dev.dalnoren.gear.ModGear;
import dev.dalnoren.registry.ModBlockEntities;
import dev.dalnoren.registry.ModComponents;
import dev.dalnoren.registry.ModCreatures;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.registry.ModMenus;
import dev.dalnoren.vfx.VfxParticles;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/** Client-only mod-bus registrations. */
@EventBusSubscriber(modid = "lotm", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LotmClient {
    /**
     * The private constructor blocks instances from outside; the bus calls only the static
     * handlers.
     */
    private LotmClient() {}

    /**
     * Kinds are paired by hand, one call each, so a new particle type needs both a VfxParticles
     * entry and a line here.
     */
    @SubscribeEvent
    public static void onParticles(RegisterParticleProvidersEvent event) {
        reg(event, VfxParticles.MOTE.get(), VfxParticle.Kind.MOTE);
        reg(event, VfxParticles.SPARK.get(), VfxParticle.Kind.SPARK);
        reg(event, VfxParticles.FLAME.get(), VfxParticle.Kind.FLAME);
        reg(event, VfxParticles.FOG.get(), VfxParticle.Kind.FOG);
        reg(event, VfxParticles.RUNE.get(), VfxParticle.Kind.RUNE);
        reg(event, VfxParticles.RING.get(), VfxParticle.Kind.RING);
        reg(event, VfxParticles.ARC.get(), VfxParticle.Kind.ARC);
        reg(event, VfxParticles.DROPLET.get(), VfxParticle.Kind.DROPLET);
        reg(event, VfxParticles.CARD.get(), VfxParticle.Kind.CARD);
        reg(event, VfxParticles.STAR.get(), VfxParticle.Kind.STAR);
        reg(event, VfxParticles.MIST.get(), VfxParticle.Kind.MIST);
        reg(event, VfxParticles.GLOW.get(), VfxParticle.Kind.GLOW);
        reg(event, VfxParticles.SHARD.get(), VfxParticle.Kind.SHARD);
        reg(event, VfxParticles.LEAF.get(), VfxParticle.Kind.LEAF);
        reg(event, VfxParticles.TWINKLE.get(), VfxParticle.Kind.TWINKLE);
    }

    /**
     * The cast requires every type passed in to be a VfxParticleType; any other ParticleType
     * throws ClassCastException at registration. The lambda captures kind, so each provider builds
     * particles of its own kind from the sprites loaded for that type.
     */
    private static void reg(RegisterParticleProvidersEvent event,
                            net.minecraft.core.particles.ParticleType<?> type, VfxParticle.Kind kind) {
        event.registerSpriteSet((dev.dalnoren.vfx.VfxParticleType) type,
                sprites -> VfxParticle.provider(kind, sprites));
    }

    /**
     * The hook assignments happen immediately on the thread delivering the event, while the item
     * property registrations and tutorial start are queued.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Plugs client-only handlers into the static VfxHooks fields (payload here, then
        // projectile, cauldron and door ticks); anything reading those fields before this handler
        // runs sees their earlier value.
        dev.dalnoren.vfx.VfxHooks.payload = VfxClient::handle;
        DoorClient.init();
        FlightClient.init();
        dev.dalnoren.vfx.VfxHooks.projectileTick = dev.dalnoren.client.vfx.ProjectileVfx::tick;
        dev.dalnoren.vfx.VfxHooks.cauldronTick = dev.dalnoren.client.vfx.RitualFx::cauldronTick;
        dev.dalnoren.vfx.VfxHooks.doorTick = dev.dalnoren.client.vfx.DoorFx::doorTick;
        // enqueueWork defers the body to the main client thread after the parallel setup phase,
        // since ItemProperties keeps its registrations in plain maps.
        event.enqueueWork(() -> {
            // Model overrides pick a variant once the property reaches an override's threshold, so
            // the Icon ordinal is the selector and reordering the Icon enum changes which model
            // each icon gets. A stack with no info reads as GENERIC's ordinal.
            net.minecraft.client.renderer.item.ItemProperties.register(ModItems.MYSTICAL_INGREDIENT.get(),
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm", "icon"),
                    (stack, level, entity, seed) -> {
                        dev.dalnoren.data.IngredientInfo info = dev.dalnoren.item.MysticalIngredientItem.info(stack);
                        return info == null ? dev.dalnoren.data.IngredientInfo.Icon.GENERIC.ordinal() : info.icon().ordinal();
                    });
            net.minecraft.client.renderer.item.ItemProperties.register(ModItems.SEALED_ARTIFACT.get(),
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm", "artifact"),
                    (stack, level, entity, seed) -> {
                        // 0 is kept for a stack with no info or an id absent from
                        // ArtifactCatalog.ids(), so found ids are shifted by one: index 0 yields
                        // 1, index 4 yields 5. Values follow the catalog's list order.
                        var info = dev.dalnoren.item.SealedArtifactItem.info(stack);
                        if (info == null) return 0;
                        int i = dev.dalnoren.data.ArtifactCatalog.ids().indexOf(info.id());
                        return i < 0 ? 0 : i + 1;
                    });
            // A second property on the same item: 0 once Artifacts.unsealed reports the stack
            // unsealed, 1 otherwise.
            net.minecraft.client.renderer.item.ItemProperties.register(ModItems.SEALED_ARTIFACT.get(),
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm", "sealed"),
                    (stack, level, entity, seed) -> dev.dalnoren.gear.Artifacts.unsealed(stack) ? 0 : 1);
            // Reads 1 while the cylinder holds anything, 0 when it is empty.
            net.minecraft.client.renderer.item.ItemProperties.register(
                    dev.dalnoren.gear.ModGear.REVOLVER.get(),
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm", "loaded"),
                    (stack, level, entity, seed) ->
                            dev.dalnoren.gear.RevolverItem.cylinder(stack).isEmpty() ? 0 : 1);
            // Runs inside the queued work, on the main thread, after the property registrations.
            new dev.dalnoren.client.TutorialSystem().init();
        });
    }

    /**
     * Several types share a renderer: every ModCreatures type gets LotmCreatureRenderer, four
     * servant types use DeathServantRenderer factory methods, and eleven boss types use
     * BossCreatureRenderer.
     */
    @SubscribeEvent
    public static void onRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.ROGUE_BEYONDER.get(), RogueBeyonderRenderer::new);
        // NoopRenderer draws nothing, so this entity has no visible model.
        event.registerEntityRenderer(ModEntities.EXTRAORDINARY_CREATURE.get(), net.minecraft.client.renderer.entity.NoopRenderer::new);
        event.registerEntityRenderer(ModEntities.CREATURE_BOULDER.get(), CreatureBoulderRenderer::new);
        // Any type listed in ModCreatures.types() gets a renderer without its own line here.
        for (var reg : ModCreatures.types()) event.registerEntityRenderer(reg.get(), LotmCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.ABILITY_PROJECTILE.get(), AbilityProjectileRenderer::new);
        // Bullets render as their item through the vanilla thrown-item renderer at 0.6 scale, with
        // full brightness off so they take the world's light.
        event.registerEntityRenderer(ModGear.BULLET.get(),
                ctx -> new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(ctx, 0.6f, false));
        event.registerEntityRenderer(ModEntities.ABILITY_DECOY.get(), AbilityDecoyRenderer::new);
        event.registerEntityRenderer(ModEntities.SPIRIT_DOOR.get(), SpiritDoorRenderer::new);
        event.registerEntityRenderer(ModEntities.ECHO.get(), EchoRenderer::new);
        event.registerEntityRenderer(ModEntities.RISEN_CORPSE.get(), DeathServantRenderer::corpse);
        event.registerEntityRenderer(ModEntities.BONE_ARCHER.get(), DeathServantRenderer::archer);
        event.registerEntityRenderer(ModEntities.WRAITH.get(), DeathServantRenderer::wraith);
        event.registerEntityRenderer(ModEntities.PALE_GIRL.get(), DeathServantRenderer::paleGirl);
        event.registerEntityRenderer(ModEntities.HOLO.get(), HoloRenderer::new);
        event.registerEntityRenderer(ModEntities.STATUE.get(), StatueRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.RITUAL_CAULDRON.get(), RitualCauldronRenderer::new);
        event.registerEntityRenderer(ModEntities.BOSS_CREATURE.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.AHAB.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.THE_FOOLS_AVATAR.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.WITCH_KING.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.THE_FOOLS_TRUE_FORM.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.HOLLOW_NIGHTWATCHER.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.ARCHIVIST.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.FATESPINNER.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.GREENMOTHER.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.FILTHY_MONARCH.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.LAWGIVER.get(), BossCreatureRenderer::new);
        event.registerEntityRenderer(ModEntities.HEARTROOT.get(), HeartrootRenderer::new);
    }

    /**
     * Opening the ritual cauldron menu on the client shows RitualCauldronScreen.
     */
    @SubscribeEvent
    public static void onScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.RITUAL_CAULDRON.get(), RitualCauldronScreen::new);
    }

    /**
     * A Keybinds mapping appears in the controls list and receives input only once registered
     * here.
     */
    @SubscribeEvent
    public static void onKeys(RegisterKeyMappingsEvent event) {
        event.register(Keybinds.TOGGLE_CASTING);
        event.register(Keybinds.QUICK_CAST);
        event.register(Keybinds.NEXT_PAGE);
        event.register(Keybinds.OPEN);
        event.register(Keybinds.CYCLE_VARIANT);
        event.register(Keybinds.WORN_ARTIFACT_1);
        event.register(Keybinds.WORN_ARTIFACT_2);
        event.register(Keybinds.FOLDED_POCKETS);
        event.register(Keybinds.TOGGLE_FLIGHT);
    }

    /**
     * Clears the AbilityIcons cache on every client resource reload, so entries built before the
     * reload are not reused.
     */
    @SubscribeEvent
    public static void onReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener)
                rm -> AbilityIcons.clearCache());
    }

    /**
     * Each custom dimension gets its own LotmSky under its location id. All pass Float.NaN as
     * cloud height, which the vanilla renderer treats as no clouds; the other arguments are the
     * foggy flag, sky type, forced bright lightmap, constant ambient light and the fixed fog
     * colour.
     */
    @SubscribeEvent
    public static void onDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // spirit world — pale amethyst fog
        event.register(dev.dalnoren.world.LotmDimensions.SPIRIT.location(),
                new LotmSky(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, true,
                        new net.minecraft.world.phys.Vec3(0.72, 0.62, 0.9)));
        // forsaken land — near-black fog
        event.register(dev.dalnoren.world.LotmDimensions.FORSAKEN.location(),
                new LotmSky(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false,
                        new net.minecraft.world.phys.Vec3(0.05, 0.05, 0.07)));
        // astral plane — vanilla end sky, not foggy
        event.register(dev.dalnoren.world.LotmDimensions.ASTRAL.location(),
                new LotmSky(Float.NaN, false, DimensionSpecialEffects.SkyType.END, true, false,
                        new net.minecraft.world.phys.Vec3(0.15, 0.08, 0.22)));
        // gray fog — grey fog, constant ambience
        event.register(dev.dalnoren.world.LotmDimensions.GRAY_FOG.location(),
                new LotmSky(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, true,
                        new net.minecraft.world.phys.Vec3(0.62, 0.62, 0.64)));
        // the cosmos — end sky, near-black fog
        event.register(dev.dalnoren.world.LotmDimensions.COSMOS.location(),
                new LotmSky(Float.NaN, true, DimensionSpecialEffects.SkyType.END, false, false,
                        new net.minecraft.world.phys.Vec3(0.04, 0.0, 0.06)));
        // the underworld — near-black fog
        event.register(dev.dalnoren.world.LotmDimensions.UNDERWORLD.location(),
                new LotmSky(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false,
                        new net.minecraft.world.phys.Vec3(0.06, 0.05, 0.08)));
    }

    /**
     * Both layers sit above all vanilla layers; the variant wheel is registered second, so it
     * draws over the Beyonder HUD.
     */
    @SubscribeEvent
    public static void onGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm", "beyonder_hud"),
                new BeyonderHud());
        event.registerAboveAll(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("lotm", "variant_wheel"),
                VariantWheel::render);
    }

    /**
     * A missing SEQUENCE component or a reference with no pathway falls back to the fixed default;
     * otherwise the pathway colour is OR-ed with 0xFF000000 to force full alpha, e.g. 0x336699
     * becomes 0xFF336699.
     */
    private static int pathwayColor(net.minecraft.world.item.ItemStack stack) {
        var ref = stack.get(ModComponents.SEQUENCE.get());
        var pathway = ref == null ? null : ref.getPathway();
        return pathway == null ? 0xFFAA88FF : 0xFF000000 | pathway.color();
    }

    /**
     * Tint handlers get the tint index of the model layer being drawn; returning 0xFFFFFFFF leaves
     * that layer untinted, so each handler colours only one layer.
     */
    @SubscribeEvent
    public static void onItemColors(RegisterColorHandlersEvent.Item event) {
        // Beyonder potions tint by their sequence potion color.
        event.register((stack, layer) -> {
            // Only layer 1 is tinted: a stack without a sequence gets the fixed fallback,
            // otherwise the sequence's potion colour with alpha forced opaque.
            if (layer != 1) return 0xFFFFFFFF;
            var ref = stack.get(ModComponents.SEQUENCE.get());
            var seq = ref == null ? null : ref.getSequence();
            return seq == null ? 0xFF6040A0 : 0xFF000000 | seq.potionColor();
        }, ModItems.BEYONDER_POTION.get());
        // Formulas and invocations tint layer 1, characteristics and uniqueness tint layer 0, all
        // via pathwayColor.
        event.register((s, l) -> l == 1 ? pathwayColor(s) : 0xFFFFFFFF,
                ModItems.POTION_FORMULA.get());
        event.register((s, l) -> l == 0 ? pathwayColor(s) : 0xFFFFFFFF,
                ModItems.CHARACTERISTIC.get(), ModItems.UNIQUENESS.get());
        event.register((s, l) -> l == 1 ? pathwayColor(s) : 0xFFFFFFFF,
                ModItems.INVOCATION.get());
        // Layer 0 is coloured by looking up the pathway named in the ingredient's info; missing
        // info and an unknown pathway id share the same fixed fallback.
        event.register((stack, layer) -> {
            if (layer != 0) return 0xFFFFFFFF;
            var info = dev.dalnoren.item.MysticalIngredientItem.info(stack);
            if (info == null) return 0xFFBBBBBB;
            var p = dev.dalnoren.data.PathwayRegistry.get(info.pathway());
            return p == null ? 0xFFBBBBBB : 0xFF000000 | p.color();
        }, ModItems.MYSTICAL_INGREDIENT.get());
    }
}
