package dev.dalnoren.gear;

import com.mojang.serialization.Codec;

import dev.dalnoren.unique.ModUnique;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry of the gear system: its data components, materials, ritual kits, tinctures, firearms,
 * sigils, the armor and weapons of every {@link GearTier}, the ores, harvest nodes and gear blocks
 * with their block entities, the bullet entity and the ritual recipe. {@link #register} binds all
 * of it, the regalia and the world uniques.
 */
public final class ModGear {

    /**
     * Ids sit under "lotm" and are stored in saved worlds and stacks, so they must not change.
     * Several registers share the namespace with the ones in registry/, which NeoForge allows as
     * long as no two entries share an id.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "lotm");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("lotm");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("lotm");
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "lotm");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "lotm");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "lotm");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "lotm");

    /**
     * Every gear item in creative-tab order. It is filled as the fields below are initialised, so
     * it must be declared before them; Regalia.init appends the regalia last.
     */
    public static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

    // ------------------------------------------------------------------ data components

    /** Whether an artifact stack has been unsealed. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> UNSEALED =
            flag("unsealed");

    /** Whether an artifact has been sealed away by the underworld. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> UNDERWORLD_SEALED =
            flag("underworld_sealed");

    /** Charges left on an unsealed artifact; absent means full. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CHARGES =
            COMPONENTS.registerComponentType("charges", b -> b.persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    /** The artifact held in a containment case, as "id:charges:unsealed". */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> CONTAINED =
            text("contained");

    /** The rounds loaded in a revolver, one bullet code letter each, next round first. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> CYLINDER =
            text("cylinder");

    /** The registry path of the material socketed into a gear piece. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> SOCKET =
            text("socket");

    /** The serial of a world-unique item; only the latest serial of each unique is real. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> UNIQUE_SERIAL =
            COMPONENTS.registerComponentType("unique_serial", b -> b.persistent(Codec.INT)
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    // ------------------------------------------------------------------ materials

    public static final DeferredItem<Item> MOONSILVER_INGOT = material("moonsilver_ingot", Rarity.COMMON);
    public static final DeferredItem<Item> HELLSTEEL_INGOT = material("hellsteel_ingot", Rarity.COMMON);
    public static final DeferredItem<Item> POLISHED_WRAITHGLASS = material("polished_wraithglass", Rarity.COMMON);
    public static final DeferredItem<Item> RELIC_BRONZE_INGOT = material("relic_bronze_ingot", Rarity.UNCOMMON);
    public static final DeferredItem<Item> STARMETAL_INGOT = material("starmetal_ingot", Rarity.UNCOMMON);
    public static final DeferredItem<Item> FOGSTEEL_INGOT = material("fogsteel_ingot", Rarity.RARE);
    public static final DeferredItem<Item> POLISHED_VOIDGLASS = material("polished_voidglass", Rarity.EPIC);

    /** Rite and socket materials; the socket ones are matched by these registry paths. */
    public static final DeferredItem<Item> FOGSALT = material("fogsalt", Rarity.COMMON);
    public static final DeferredItem<Item> MISTPEARL = material("mistpearl", Rarity.RARE);
    public static final DeferredItem<Item> SOULWAX = material("soulwax", Rarity.COMMON);
    public static final DeferredItem<Item> TIDEPEARL = material("tidepearl", Rarity.UNCOMMON);
    public static final DeferredItem<Item> THUNDERGLASS = material("thunderglass", Rarity.UNCOMMON);
    public static final DeferredItem<Item> ASHBLOOM = material("ashbloom", Rarity.COMMON);
    public static final DeferredItem<Item> NIGHTBLOOM_PETAL = material("nightbloom_petal", Rarity.COMMON);
    public static final DeferredItem<Item> DUST_OF_AGES = material("dust_of_ages", Rarity.UNCOMMON);
    /** Spent by every cast of an authority. */
    public static final DeferredItem<Item> ORIGIN_DUST = material("origin_dust", Rarity.EPIC);
    /** Dropped by claimed bosses and strong creatures. */
    public static final DeferredItem<Item> RELIC_CORE = material("relic_core", Rarity.RARE);
    public static final DeferredItem<Item> SEA_SERPENT_SCALE = material("sea_serpent_scale", Rarity.RARE);
    public static final DeferredItem<Item> FROST_DRAGON_SCALE = material("frost_dragon_scale", Rarity.RARE);
    public static final DeferredItem<Item> GIANT_TORC = material("giant_torc", Rarity.RARE);

    // ------------------------------------------------------------------ ritual kits

    /** Kit grades 2 to 4: the grade RiteMaterials.requiredKit asks of Sequences 2, 1 and 0. */
    public static final DeferredItem<RitualKitItem> SOULWAX_CENSER = kit("soulwax_censer", 2, Rarity.UNCOMMON);
    public static final DeferredItem<RitualKitItem> RELIC_BRONZE_THURIBLE =
            kit("relic_bronze_thurible", 3, Rarity.RARE);
    public static final DeferredItem<RitualKitItem> FOGSALT_CIRCLE = kit("fogsalt_circle", 4, Rarity.EPIC);

    // ------------------------------------------------------------------ tinctures

    public static final DeferredItem<TinctureItem> NIGHTBLOOM_TINCTURE =
            tincture("nightbloom_tincture", TinctureItem.Kind.NIGHTBLOOM);
    public static final DeferredItem<TinctureItem> ASHBLOOM_TINCTURE =
            tincture("ashbloom_tincture", TinctureItem.Kind.ASHBLOOM);
    public static final DeferredItem<TinctureItem> ASTRAL_DEW = tincture("astral_dew", TinctureItem.Kind.ASTRAL_DEW);
    public static final DeferredItem<TinctureItem> STABILIZER = tincture("stabilizer", TinctureItem.Kind.STABILIZER);

    // ------------------------------------------------------------------ firearms and case

    public static final DeferredItem<BulletItem> MOONSILVER_BULLET = bullet("moonsilver_bullet", BulletItem.Kind.MOONSILVER);
    public static final DeferredItem<BulletItem> HELLSTEEL_BULLET = bullet("hellsteel_bullet", BulletItem.Kind.HELLSTEEL);
    public static final DeferredItem<BulletItem> WRAITHGLASS_BULLET =
            bullet("wraithglass_bullet", BulletItem.Kind.WRAITHGLASS);

    /** One point of durability per shot. */
    public static final DeferredItem<RevolverItem> REVOLVER = item("revolver", RevolverItem::new,
            new Item.Properties().durability(750).rarity(Rarity.UNCOMMON));

    public static final DeferredItem<ContainmentCaseItem> CONTAINMENT_CASE = item("containment_case",
            ContainmentCaseItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant());

    // ------------------------------------------------------------------ sigils

    /** One sigil per SigilItem kind, keyed by kind, in SigilItem.KINDS order. */
    public static final Map<String, DeferredItem<SigilItem>> SIGILS = sigils();

    // ------------------------------------------------------------------ armor and weapons

    /** Four armor pieces per tier, each tier with its own armor material named after the tier. */
    public static final Map<GearTier, Map<ArmorItem.Type, DeferredItem<BeyonderArmorItem>>> ARMOR = armor();

    /** One weapon of every class per tier, named "{@code <tier>_<class>}". */
    public static final Map<GearTier, Map<WeaponClass, DeferredItem<BeyonderWeaponItem>>> WEAPONS = weapons();

    // ------------------------------------------------------------------ gear blocks

    /** Light follows the tier: 3, 6 and 9. */
    public static final DeferredBlock<BelieverShrineBlock> BELIEVER_SHRINE = block("believer_shrine",
            BelieverShrineBlock::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.STONE).noOcclusion()
                    .lightLevel(s -> 3 * s.getValue(BelieverShrineBlock.TIER)));

    public static final DeferredBlock<RitualWorkbenchBlock> RITUAL_WORKBENCH = block("ritual_workbench",
            RitualWorkbenchBlock::new, BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD));

    public static final DeferredBlock<FogCondenserBlock> FOG_CONDENSER = block("fog_condenser",
            FogCondenserBlock::new, BlockBehaviour.Properties.of().strength(3.0F, 6.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion());

    /** Fused by lightning out of {@link #THUNDERGLASS_SOURCE} blocks. */
    public static final DeferredBlock<TransparentBlock> THUNDERGLASS_BLOCK = block("thunderglass_block",
            TransparentBlock::new, BlockBehaviour.Properties.of().strength(0.6F).sound(SoundType.GLASS)
                    .noOcclusion().lightLevel(s -> 6));

    /**
     * Blocks a lightning strike turns into thunderglass. A tag, so data packs decide what counts
     * (data/lotm/tags/block/thunderglass_source.json).
     */
    public static final TagKey<Block> THUNDERGLASS_SOURCE =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("lotm", "thunderglass_source"));

    // ------------------------------------------------------------------ ores

    public static final DeferredBlock<DropExperienceBlock> MOONSILVER_ORE = ore("moonsilver_ore", 0, 2, 3.0F,
            SoundType.STONE);
    public static final DeferredBlock<DropExperienceBlock> DEEPSLATE_MOONSILVER_ORE =
            ore("deepslate_moonsilver_ore", 0, 2, 4.5F, SoundType.DEEPSLATE);
    public static final DeferredBlock<DropExperienceBlock> HELLSTEEL_ORE = ore("hellsteel_ore", 1, 3, 3.5F,
            SoundType.NETHER_ORE);
    public static final DeferredBlock<DropExperienceBlock> WRAITHGLASS_ORE = ore("wraithglass_ore", 2, 5, 3.5F,
            SoundType.AMETHYST);
    public static final DeferredBlock<DropExperienceBlock> RELIC_BRONZE_DEPOSIT = ore("relic_bronze_deposit", 2, 5,
            4.0F, SoundType.STONE);
    public static final DeferredBlock<DropExperienceBlock> STARMETAL_ORE = ore("starmetal_ore", 3, 7, 5.0F,
            SoundType.ANCIENT_DEBRIS);
    /** Breaking it costs loss of control; see VoidglassOreBlock. */
    public static final DeferredBlock<VoidglassOreBlock> VOIDGLASS_ORE = block("voidglass_ore",
            VoidglassOreBlock::new, BlockBehaviour.Properties.of().requiresCorrectToolForDrops()
                    .strength(6.0F, 9.0F).sound(SoundType.AMETHYST));

    // ------------------------------------------------------------------ harvest nodes

    public static final DeferredBlock<HarvestNodeBlock> NIGHTBLOOM = node("nightbloom", NIGHTBLOOM_PETAL,
            new HarvestNodeBlock.Rule(BlockTags.DIRT, HarvestNodeBlock.Window.NIGHT, false, 0.20F, 1, 3),
            Block.box(3, 0, 3, 13, 12, 13), plant());
    public static final DeferredBlock<HarvestNodeBlock> ASHBLOOM_NODE = node("ashbloom_node", ASHBLOOM,
            new HarvestNodeBlock.Rule(BlockTags.SOUL_FIRE_BASE_BLOCKS, HarvestNodeBlock.Window.ANY, false,
                    0.20F, 1, 2),
            Block.box(3, 0, 3, 13, 12, 13), plant());
    public static final DeferredBlock<HarvestNodeBlock> SOULWAX_NODE = node("soulwax_node", SOULWAX,
            new HarvestNodeBlock.Rule(soil("soulwax_node"), HarvestNodeBlock.Window.ANY, false, 0.15F, 1, 3),
            Block.box(3, 0, 3, 13, 8, 13), deposit(SoundType.CANDLE));
    public static final DeferredBlock<HarvestNodeBlock> SALT_DEPOSIT = node("salt_deposit", FOGSALT,
            new HarvestNodeBlock.Rule(BlockTags.SAND, HarvestNodeBlock.Window.ANY, false, 0.25F, 1, 2),
            Block.box(2, 0, 2, 14, 5, 14), deposit(SoundType.SAND));
    /** Grows only under water. */
    public static final DeferredBlock<HarvestNodeBlock> TIDEPEARL_CLAM = node("tidepearl_clam", TIDEPEARL,
            new HarvestNodeBlock.Rule(BlockTags.SAND, HarvestNodeBlock.Window.ANY, true, 0.10F, 1, 1),
            Block.box(4, 0, 4, 12, 5, 12), deposit(SoundType.CORAL_BLOCK));
    public static final DeferredBlock<HarvestNodeBlock> DUST_OF_AGES_NODE = node("dust_of_ages_node", DUST_OF_AGES,
            new HarvestNodeBlock.Rule(BlockTags.SOUL_FIRE_BASE_BLOCKS, HarvestNodeBlock.Window.ANY, false,
                    0.08F, 1, 1),
            Block.box(2, 0, 2, 14, 4, 14), deposit(SoundType.SOUL_SAND));
    /** Gathered at dawn only, as ready-to-drink astral dew. */
    public static final DeferredBlock<HarvestNodeBlock> DEW_POOL = node("dew_pool", ASTRAL_DEW,
            new HarvestNodeBlock.Rule(soil("dew_pool"), HarvestNodeBlock.Window.DAWN, false, 0.25F, 1, 1),
            Block.box(1, 0, 1, 15, 2, 15), deposit(SoundType.AMETHYST));
    public static final DeferredBlock<HarvestNodeBlock> ORIGIN_DRIFT = node("origin_drift", ORIGIN_DUST,
            new HarvestNodeBlock.Rule(soil("origin_drift"), HarvestNodeBlock.Window.ANY, false, 0.05F, 1, 1),
            Block.box(3, 0, 3, 13, 10, 13), deposit(SoundType.AMETHYST_CLUSTER).lightLevel(s -> 7));

    // ------------------------------------------------------------------ block entities, entity, recipe

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BelieverShrineBlockEntity>> BELIEVER_SHRINE_BE =
            BLOCK_ENTITIES.register("believer_shrine", () -> BlockEntityType.Builder
                    .of(BelieverShrineBlockEntity::new, BELIEVER_SHRINE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FogCondenserBlockEntity>> FOG_CONDENSER_BE =
            BLOCK_ENTITIES.register("fog_condenser", () -> BlockEntityType.Builder
                    .of(FogCondenserBlockEntity::new, FOG_CONDENSER.get()).build(null));

    /** Revolver rounds, drawn as their bullet item. */
    public static final DeferredHolder<EntityType<?>, EntityType<BulletEntity>> BULLET =
            ENTITIES.register("bullet", () -> EntityType.Builder
                    .<BulletEntity>of(BulletEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .updateInterval(2)
                    .build("bullet"));

    /** Data-pack recipes of type "lotm:ritual", crafted at the ritual workbench. */
    public static final DeferredHolder<RecipeType<?>, RecipeType<RitualRecipe>> RITUAL_RECIPE =
            RECIPE_TYPES.register("ritual",
                    () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("lotm", "ritual")));

    public static final DeferredHolder<RecipeSerializer<?>, RitualRecipe.Serializer> RITUAL_RECIPE_SERIALIZER =
            RECIPE_SERIALIZERS.register("ritual", RitualRecipe.Serializer::new);

    private ModGear() {}

    /**
     * Binds every gear register to the mod bus. The regalia are added first, while the registers
     * still accept entries, and the world uniques are bound here as well, since nothing else binds
     * them and the equipment tab lists their items.
     */
    public static void register(IEventBus bus) {
        Regalia.init();
        COMPONENTS.register(bus);
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ARMOR_MATERIALS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        RECIPE_TYPES.register(bus);
        RECIPE_SERIALIZERS.register(bus);
        ModUnique.register(bus);
    }

    // ------------------------------------------------------------------ helpers

    private static DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> flag(String id) {
        return COMPONENTS.registerComponentType(id, b -> b.persistent(Codec.BOOL)
                .networkSynchronized(ByteBufCodecs.BOOL));
    }

    private static DeferredHolder<DataComponentType<?>, DataComponentType<String>> text(String id) {
        return COMPONENTS.registerComponentType(id, b -> b.persistent(Codec.STRING)
                .networkSynchronized(ByteBufCodecs.STRING_UTF8));
    }

    /** Registers an item and lists it in the equipment tab. */
    private static <I extends Item> DeferredItem<I> item(String id, Function<Item.Properties, ? extends I> factory,
                                                         Item.Properties props) {
        DeferredItem<I> item = ITEMS.registerItem(id, factory, props);
        TAB.add(item);
        return item;
    }

    private static DeferredItem<Item> material(String id, Rarity rarity) {
        return item(id, Item::new, new Item.Properties().rarity(rarity));
    }

    private static DeferredItem<RitualKitItem> kit(String id, int grade, Rarity rarity) {
        return item(id, p -> new RitualKitItem(p, grade), new Item.Properties().stacksTo(1).rarity(rarity));
    }

    private static DeferredItem<TinctureItem> tincture(String id, TinctureItem.Kind kind) {
        return item(id, p -> new TinctureItem(p, kind), new Item.Properties().stacksTo(16));
    }

    private static DeferredItem<BulletItem> bullet(String id, BulletItem.Kind kind) {
        return item(id, p -> new BulletItem(p, kind), new Item.Properties());
    }

    private static Map<String, DeferredItem<SigilItem>> sigils() {
        Map<String, DeferredItem<SigilItem>> map = new LinkedHashMap<>();
        for (String kind : SigilItem.KINDS) {
            map.put(kind, item(kind + "_sigil", p -> new SigilItem(p, kind),
                    new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Armor stats per tier: defense for boots, leggings, chestplate and helmet, toughness,
     * knockback resistance and the durability multiplier. Damage reduction from awakened gear
     * comes on top, from GearTier.reductionPerPiece.
     */
    private record ArmorStats(int boots, int legs, int chest, int head, float toughness, float knockback,
                              int durability) {
    }

    private static ArmorStats stats(GearTier tier) {
        return switch (tier) {
            case MOONSILVER -> new ArmorStats(2, 5, 6, 2, 0.5F, 0.0F, 16);
            case HELLSTEEL -> new ArmorStats(3, 6, 8, 3, 2.0F, 0.0F, 30);
            case WRAITHGLASS -> new ArmorStats(3, 6, 8, 3, 1.5F, 0.0F, 26);
            case RELIC_BRONZE -> new ArmorStats(3, 6, 8, 3, 2.5F, 0.05F, 34);
            case STARMETAL -> new ArmorStats(3, 7, 8, 3, 2.5F, 0.05F, 32);
            case FOGSTEEL -> new ArmorStats(3, 7, 9, 4, 3.0F, 0.1F, 38);
            case VOIDGLASS -> new ArmorStats(4, 7, 9, 4, 3.5F, 0.1F, 42);
        };
    }

    private static Map<GearTier, Map<ArmorItem.Type, DeferredItem<BeyonderArmorItem>>> armor() {
        Map<GearTier, Map<ArmorItem.Type, DeferredItem<BeyonderArmorItem>>> all = new EnumMap<>(GearTier.class);
        ArmorItem.Type[] pieces = {ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
                ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS};
        for (GearTier tier : GearTier.values()) {
            ArmorStats s = stats(tier);
            // The material is named after the tier, which also names its armor layer texture.
            DeferredHolder<ArmorMaterial, ArmorMaterial> material = ARMOR_MATERIALS.register(tier.id,
                    () -> new ArmorMaterial(
                            Map.of(ArmorItem.Type.BOOTS, s.boots(), ArmorItem.Type.LEGGINGS, s.legs(),
                                    ArmorItem.Type.CHESTPLATE, s.chest(), ArmorItem.Type.HELMET, s.head(),
                                    ArmorItem.Type.BODY, s.chest()),
                            tier.getEnchantmentValue(),
                            SoundEvents.ARMOR_EQUIP_NETHERITE,
                            () -> tier.getRepairIngredient(),
                            List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("lotm", tier.id))),
                            s.toughness(), s.knockback()));
            Map<ArmorItem.Type, DeferredItem<BeyonderArmorItem>> set = new EnumMap<>(ArmorItem.Type.class);
            for (ArmorItem.Type type : pieces) {
                set.put(type, item(tier.id + "_" + type.name().toLowerCase(Locale.ROOT),
                        p -> new BeyonderArmorItem(tier, material, type, p),
                        new Item.Properties().durability(type.getDurability(s.durability()))));
            }
            all.put(tier, Collections.unmodifiableMap(set));
        }
        return Collections.unmodifiableMap(all);
    }

    private static Map<GearTier, Map<WeaponClass, DeferredItem<BeyonderWeaponItem>>> weapons() {
        Map<GearTier, Map<WeaponClass, DeferredItem<BeyonderWeaponItem>>> all = new EnumMap<>(GearTier.class);
        for (GearTier tier : GearTier.values()) {
            Map<WeaponClass, DeferredItem<BeyonderWeaponItem>> set = new EnumMap<>(WeaponClass.class);
            for (WeaponClass weaponClass : WeaponClass.values()) {
                // Durability comes from the tier, through the sword's constructor.
                set.put(weaponClass, item(tier.id + "_" + weaponClass.name().toLowerCase(Locale.ROOT),
                        p -> new BeyonderWeaponItem(tier, weaponClass, p), new Item.Properties()));
            }
            all.put(tier, Collections.unmodifiableMap(set));
        }
        return Collections.unmodifiableMap(all);
    }

    /** Registers a block with its plain block item, listed in the equipment tab. */
    private static <B extends Block> DeferredBlock<B> block(String id,
                                                           Function<BlockBehaviour.Properties, ? extends B> factory,
                                                           BlockBehaviour.Properties props) {
        DeferredBlock<B> block = BLOCKS.registerBlock(id, factory, props);
        TAB.add(ITEMS.registerSimpleBlockItem(block));
        return block;
    }

    /** An ore dropping {@code minXp} to {@code maxXp} experience; needs the right pickaxe. */
    private static DeferredBlock<DropExperienceBlock> ore(String id, int minXp, int maxXp, float hardness,
                                                          SoundType sound) {
        return block(id, p -> new DropExperienceBlock(UniformInt.of(minXp, maxXp), p),
                BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(hardness, 3.0F).sound(sound));
    }

    /** A harvest node yielding {@code yield}; growth, window and soil come from its rule. */
    private static DeferredBlock<HarvestNodeBlock> node(String id, Supplier<? extends Item> yield,
                                                        HarvestNodeBlock.Rule rule, VoxelShape shape,
                                                        BlockBehaviour.Properties props) {
        return block(id, p -> new HarvestNodeBlock(p, yield, rule, shape), props);
    }

    /** Flower-like nodes: walked through, broken in one hit, washed away by pistons. */
    private static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.of().noCollission().instabreak().noOcclusion()
                .sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY);
    }

    /** Mineral and shell nodes: low and quick to break, destroyed when pushed. */
    private static BlockBehaviour.Properties deposit(SoundType sound) {
        return BlockBehaviour.Properties.of().strength(0.5F).noOcclusion().sound(sound)
                .pushReaction(PushReaction.DESTROY);
    }

    /**
     * The soil tag of a node whose soil no vanilla tag describes
     * (data/lotm/tags/block/node_soil/{@code <node>}.json).
     */
    private static TagKey<Block> soil(String node) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("lotm", "node_soil/" + node));
    }
}
