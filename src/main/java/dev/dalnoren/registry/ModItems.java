/*
 * Declares the items of the "lotm" namespace through the shared ITEMS register. Each entry pairs
 * an id with a factory that receives the built Item.Properties, along with stack size, rarity and
 * fire resistance. Block items wrap holders from ModBlocks and spawn eggs wrap holders from
 * ModEntities. Three helpers, waygate, bossEgg and relic, stamp out families that share a class
 * and differ by a parameter. Nothing is built at class load: the factories run during the item
 * registry event.
 */
package dev.dalnoren.registry;

import dev.dalnoren.item.ArtifactCodexItem;
import dev.dalnoren.item.BelieverTokenItem;
import dev.dalnoren.item.BeyonderPotionItem;
import dev.dalnoren.item.CharacteristicItem;
import dev.dalnoren.item.GuildTagItem;
import dev.dalnoren.item.InvocationItem;
import dev.dalnoren.item.MysticalIngredientItem;
import dev.dalnoren.item.MysticismPrimerItem;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.item.RelicItem;
import dev.dalnoren.item.SealedArtifactItem;
import dev.dalnoren.item.StarChartItem;
import dev.dalnoren.item.WaygateItem;
import dev.dalnoren.world.LotmDimensions;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * Must precede every other static field, because those fields and the helpers call into it
     * during class initialization, which runs in textual order.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("lotm");

    public static final DeferredItem<BeyonderPotionItem> BEYONDER_POTION =
        ITEMS.registerItem("beyonder_potion",
            BeyonderPotionItem::new,
            new Item.Properties().stacksTo(1));

    public static final DeferredItem<PotionFormulaItem> POTION_FORMULA =
        ITEMS.registerItem("potion_formula",
            PotionFormulaItem::new,
            new Item.Properties().stacksTo(1));

    public static final DeferredItem<MysticalIngredientItem> MYSTICAL_INGREDIENT =
        ITEMS.registerItem("mystical_ingredient",
            MysticalIngredientItem::new,
            new Item.Properties());

    /**
     * CHARACTERISTIC and UNIQUENESS share one class and differ only in the boolean passed in, plus
     * stack size, rarity and id. The registry id here is beyonder_characteristic, not the field
     * name. fireResistant keeps a dropped stack from burning in fire or lava.
     */
    public static final DeferredItem<CharacteristicItem> CHARACTERISTIC =
        ITEMS.registerItem("beyonder_characteristic",
            p -> new CharacteristicItem(p, false),
            new Item.Properties().stacksTo(16).fireResistant());

    public static final DeferredItem<CharacteristicItem> UNIQUENESS =
        ITEMS.registerItem("uniqueness",
            p -> new CharacteristicItem(p, true),
            new Item.Properties().stacksTo(1).fireResistant().rarity(Rarity.EPIC));

    public static final DeferredItem<MysticismPrimerItem> MYSTICISM_PRIMER =
        ITEMS.registerItem("mysticism_primer",
            MysticismPrimerItem::new,
            new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));

    public static final DeferredItem<ArtifactCodexItem> ARTIFACT_CODEX =
        ITEMS.registerItem("artifact_codex",
            ArtifactCodexItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /**
     * registerSimpleBlockItem takes its id from the block holder, so each of these items shares
     * its block's name and uses default properties.
     */
    public static final DeferredItem<BlockItem> RITUAL_CAULDRON =
        ITEMS.registerSimpleBlockItem(ModBlocks.RITUAL_CAULDRON);

    public static final DeferredItem<BlockItem> WAYHOME =
        ITEMS.registerSimpleBlockItem(ModBlocks.WAYHOME);

    public static final DeferredItem<BlockItem> STYX_WATER =
        ITEMS.registerSimpleBlockItem(ModBlocks.STYX_WATER);

    public static final DeferredItem<BlockItem> RITUAL_CANDLE =
        ITEMS.registerSimpleBlockItem(ModBlocks.RITUAL_CANDLE);

    public static final DeferredItem<BelieverTokenItem> BELIEVER_TOKEN =
        ITEMS.registerItem("believer_token",
            BelieverTokenItem::new,
            new Item.Properties().stacksTo(16));

    public static final DeferredItem<GuildTagItem> GUILD_TAG =
        ITEMS.registerItem("guild_tag",
            GuildTagItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.COMMON));

    /**
     * Builds one single-stack WaygateItem bound to a dimension key. The key is captured by the
     * factory, so each of the five entries below targets its own LotmDimensions key.
     */
    private static DeferredItem<WaygateItem> waygate(
        String name, ResourceKey<Level> dimension, Rarity rarity
    ) {
        return ITEMS.registerItem(name,
            p -> new WaygateItem(p, dimension),
            new Item.Properties().stacksTo(1).rarity(rarity));
    }

    /**
     * Rarity only changes how the item name is tinted. COSMOS_BREACH is the only epic waygate.
     */
    public static final DeferredItem<WaygateItem> SPIRIT_KEY =
        waygate("spirit_key", LotmDimensions.SPIRIT, Rarity.UNCOMMON);

    public static final DeferredItem<WaygateItem> FORSAKEN_SIGIL =
        waygate("forsaken_sigil", LotmDimensions.FORSAKEN, Rarity.UNCOMMON);

    public static final DeferredItem<WaygateItem> ASTRAL_KEY =
        waygate("astral_key", LotmDimensions.ASTRAL, Rarity.RARE);

    public static final DeferredItem<WaygateItem> GRAY_FOG_INVITATION =
        waygate("gray_fog_invitation", LotmDimensions.GRAY_FOG, Rarity.UNCOMMON);

    public static final DeferredItem<WaygateItem> COSMOS_BREACH =
        waygate("cosmos_breach", LotmDimensions.COSMOS, Rarity.EPIC);

    /**
     * DeferredSpawnEggItem takes the entity holder rather than the type, so the type is resolved
     * after registration instead of when the item is built. The two ints are the egg's base and
     * spot colours as RGB values.
     */
    public static final DeferredItem<DeferredSpawnEggItem> ROGUE_BEYONDER_SPAWN_EGG =
        ITEMS.registerItem("rogue_beyonder_spawn_egg",
            p -> new DeferredSpawnEggItem(
                ModEntities.ROGUE_BEYONDER, 0x1B1B2F, 0x9B59D0, p),
            new Item.Properties());

    /**
     * These inline eggs repeat what bossEgg does, with the full id written out. BOSS_CREATURE gets
     * no egg in this file.
     */
    public static final DeferredItem<DeferredSpawnEggItem> AHAB_SPAWN_EGG =
        ITEMS.registerItem("ahab_spawn_egg",
            p -> new DeferredSpawnEggItem(
                ModEntities.AHAB, 0x14232E, 0x3FB8AF, p),
            new Item.Properties());

    public static final DeferredItem<DeferredSpawnEggItem> THE_FOOLS_AVATAR_SPAWN_EGG =
        ITEMS.registerItem("the_fools_avatar_spawn_egg",
            p -> new DeferredSpawnEggItem(
                ModEntities.THE_FOOLS_AVATAR, 0x16161C, 0xB8C4D6, p),
            new Item.Properties());

    public static final DeferredItem<DeferredSpawnEggItem> WITCH_KING_SPAWN_EGG =
        ITEMS.registerItem("witch_king_spawn_egg",
            p -> new DeferredSpawnEggItem(
                ModEntities.WITCH_KING, 0x3A0A0E, 0xF2A33A, p),
            new Item.Properties());

    public static final DeferredItem<DeferredSpawnEggItem> THE_FOOLS_TRUE_FORM_SPAWN_EGG =
        ITEMS.registerItem("the_fools_true_form_spawn_egg",
            p -> new DeferredSpawnEggItem(
                ModEntities.THE_FOOLS_TRUE_FORM, 0x8C8F96, 0xE8ECF4, p),
            new Item.Properties());

    /**
     * Appends "_spawn_egg" to id, so bossEgg("archivist", ...) registers archivist_spawn_egg,
     * matching the inline entries above. The wildcard holder type accepts any entity type whose
     * instances are Mobs.
     */
    private static DeferredItem<DeferredSpawnEggItem> bossEgg(
        String id,
        DeferredHolder<EntityType<?>, ? extends EntityType<? extends Mob>> type,
        int primaryColor,
        int secondaryColor
    ) {
        return ITEMS.registerItem(id + "_spawn_egg",
            p -> new DeferredSpawnEggItem(
                type, primaryColor, secondaryColor, p),
            new Item.Properties());
    }

    public static final DeferredItem<DeferredSpawnEggItem> HOLLOW_NIGHTWATCHER_SPAWN_EGG =
        bossEgg("hollow_nightwatcher", ModEntities.HOLLOW_NIGHTWATCHER,
            0x0B0A12, 0x6A5A9A);

    public static final DeferredItem<DeferredSpawnEggItem> ARCHIVIST_SPAWN_EGG =
        bossEgg("archivist", ModEntities.ARCHIVIST, 0x2A2418, 0xE8C766);

    public static final DeferredItem<DeferredSpawnEggItem> FATESPINNER_SPAWN_EGG =
        bossEgg("fatespinner", ModEntities.FATESPINNER, 0x1C2A2A, 0xC8D8E0);

    public static final DeferredItem<DeferredSpawnEggItem> GREENMOTHER_SPAWN_EGG =
        bossEgg("greenmother", ModEntities.GREENMOTHER, 0x24361A, 0xB5E07A);

    public static final DeferredItem<DeferredSpawnEggItem> FILTHY_MONARCH_SPAWN_EGG =
        bossEgg("filthy_monarch", ModEntities.FILTHY_MONARCH, 0x2A0E0E, 0x8F2A2A);

    public static final DeferredItem<DeferredSpawnEggItem> LAWGIVER_SPAWN_EGG =
        bossEgg("lawgiver", ModEntities.LAWGIVER, 0xE8E4D8, 0xD4AF37);

    /**
     * A single-stack, epic, fire-resistant item. Its crafting serializer is registered under the
     * same "invocation" id in ModRecipes.
     */
    public static final DeferredItem<InvocationItem> INVOCATION =
        ITEMS.registerItem("invocation",
            InvocationItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    public static final DeferredItem<SealedArtifactItem> SEALED_ARTIFACT =
        ITEMS.registerItem("sealed_artifact",
            SealedArtifactItem::new,
            new Item.Properties().stacksTo(1).fireResistant());

    /**
     * This overload also takes Properties, used here only to mark the item epic. The id still
     * comes from the block holder.
     */
    public static final DeferredItem<BlockItem> SEAL =
        ITEMS.registerSimpleBlockItem(ModBlocks.SEAL,
            new Item.Properties().rarity(Rarity.EPIC));

    public static final DeferredItem<BlockItem> CREATURE_ANCHOR =
        ITEMS.registerSimpleBlockItem(ModBlocks.CREATURE_ANCHOR,
            new Item.Properties().rarity(Rarity.EPIC));

    public static final DeferredItem<StarChartItem> STAR_CHART =
        ITEMS.registerItem("star_chart",
            StarChartItem::new,
            new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /**
     * Registers a fire-resistant relic that stacks to 16. The name is both the registry id and a
     * constructor argument to RelicItem, so renaming an entry changes both at once.
     */
    private static DeferredItem<RelicItem> relic(String name, Rarity rarity) {
        return ITEMS.registerItem(name,
            p -> new RelicItem(p, name),
            new Item.Properties().stacksTo(16).rarity(rarity).fireResistant());
    }

    /**
     * GRAY_FOG_KEY is the only epic relic; the other three are rare.
     */
    public static final DeferredItem<RelicItem> DROWNED_COMPASS =
        relic("drowned_compass", Rarity.RARE);
    public static final DeferredItem<RelicItem> RED_SUMMER_EMBER =
        relic("red_summer_ember", Rarity.RARE);
    public static final DeferredItem<RelicItem> BLANK_TAROT =
        relic("blank_tarot", Rarity.RARE);
    public static final DeferredItem<RelicItem> GRAY_FOG_KEY =
        relic("gray_fog_key", Rarity.EPIC);

    private ModItems() {}
}
