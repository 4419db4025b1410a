/*
 * Seven material tiers, each implementing the vanilla Tier interface with tool stats and a lazily
 * resolved repair item. Each tier also carries an id used in translation keys, the highest
 * Beyonder sequence that awakens it, and its armor reduction per piece. Gear compares the sequence
 * and sums reductionPerPiece. Gear's focus cost and getIncorrectBlocksForDrops both compare
 * ordinals with FOGSTEEL, so the declaration order is part of the behaviour.
 */
package dev.dalnoren.gear;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

/** Material tiers for Beyonder gear. */
public enum GearTier implements Tier {
    //          id            seq  reduc/piece
    // uses/speed/damage/enchant/repair ingredient holder
    MOONSILVER("moonsilver", 9, 0.0375f, 900, 7.0f, 2.5f, 18, () -> ModGear.MOONSILVER_INGOT.get()),     // Iron+
    /**
     * Hellsteel and Wraithglass share sequence and reduction but differ in durability and
     * enchantability.
     */
    HELLSTEEL("hellsteel", 6, 0.0625f, 1900, 8.5f, 4.5f, 12, () -> ModGear.HELLSTEEL_INGOT.get()),     // Diamond
    WRAITHGLASS("wraithglass", 6, 0.0625f, 1500, 8.5f, 4.5f, 20, () -> ModGear.POLISHED_WRAITHGLASS.get()),
    RELIC_BRONZE("relic_bronze", 4, 0.0875f, 2400, 9.0f, 6.5f, 16, () -> ModGear.RELIC_BRONZE_INGOT.get()),
    STARMETAL("starmetal", 4, 0.0875f, 2200, 10.0f, 6.5f, 22, () -> ModGear.STARMETAL_INGOT.get()),
    FOGSTEEL("fogsteel", 2, 0.1125f, 3000, 11.0f, 9.0f, 24, () -> ModGear.FOGSTEEL_INGOT.get()),
    /**
     * Awakens only at sequence 1, the strictest requirement here.
     */
    VOIDGLASS("voidglass", 1, 0.1375f, 4000, 12.0f, 12.0f, 26, () -> ModGear.POLISHED_VOIDGLASS.get());

    public final String id;
    /**
     * Highest sequence number that awakens this tier; lower is stricter.
     */
    public final int sequence;
    public final float reductionPerPiece;
    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchant;
    /**
     * A supplier, so the repair item is looked up only when getRepairIngredient runs, not when the
     * enum is initialised.
     */
    private final java.util.function.Supplier<Item> repair;

    GearTier(String id, int sequence, float reductionPerPiece, int uses, float speed, float damage, int enchant, java.util.function.Supplier<Item> repair) {
        this.id = id;
        this.sequence = sequence;
        this.reductionPerPiece = reductionPerPiece;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchant = enchant;
        this.repair = repair;
    }

    @Override public int getUses() { return uses; }
    @Override public float getSpeed() { return speed; }
    @Override public float getAttackDamageBonus() { return damage; }
    /** Drop bracket: iron for moonsilver, netherite from fogsteel upward,
     *  diamond for everything in between. */
    @Override public net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> getIncorrectBlocksForDrops() {
        // Only Fogsteel and Voidglass sit at or after FOGSTEEL, so they get the netherite bracket.
        return this == MOONSILVER ? net.minecraft.tags.BlockTags.INCORRECT_FOR_IRON_TOOL
                : ordinal() >= FOGSTEEL.ordinal() ? net.minecraft.tags.BlockTags.INCORRECT_FOR_NETHERITE_TOOL
                : net.minecraft.tags.BlockTags.INCORRECT_FOR_DIAMOND_TOOL;
    }
    @Override public int getEnchantmentValue() { return enchant; }
    @Override public net.minecraft.world.item.crafting.Ingredient getRepairIngredient() {
        // Builds a new Ingredient on each call from the supplied item.
        return net.minecraft.world.item.crafting.Ingredient.of(repair.get());
    }
}
