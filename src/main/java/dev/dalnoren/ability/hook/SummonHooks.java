package dev.dalnoren.ability.hook;

import dev.dalnoren.ability.AbilityContext;
import dev.dalnoren.ability.AbilityHooks;
import dev.dalnoren.ability.FallenLog;
import dev.dalnoren.ability.effect.SummonEffect;
import dev.dalnoren.registry.ModEntities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * summon.mutated: looking at a whitelisted creature summons that creature;
 * light and wetness decide its extra trait.
 *
 * summon.fallen: raises a fallen record from the log as an echo.
 *
 * summon.projection: the summon copies the caster's beneficial effects and
 * main-hand weapon.
 *
 * Built on SummonEffect's lifecycle: adjust() picks what spawns,
 * onSpawn() dresses it.
 */
public final class SummonHooks {
    /**
     * Persistent-data flag that onSpawn of MUTATED sets on summons whose hits should poison.
     */
    public static final String POISON_HIT = "lotm_poison_hit";

    private SummonHooks() {}

    private static int remainingTicks(AbilityContext c, net.minecraft.world.entity.LivingEntity e) {
        // This is an absolute game time. A missing key reads as 0, giving the 20-tick floor.
        long until = e.getPersistentData().getLong("lotm_summon_until");
        // The remaining lifetime is never below 20 ticks.
        return (int) Math.max(20, until - c.level.getGameTime());
    }

    public static final AbilityHooks.SummonHook MUTATED = new AbilityHooks.SummonHook() {

        /**
         * Looking at a whitelisted creature turns the summon into that
         * creature's type; otherwise the defaults stand.
         */
        @Override
        public AbilityHooks.SummonParams adjust(AbilityContext c, AbilityHooks.SummonParams base) {
            LivingEntity look = c.findTarget(32, false);
            if (look == null) {
                return base;
            }
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(look.getType());
            List<String> whitelist = c.p().strings("mutated_whitelist");
            // Only an exact full id string in namespace:path form matches.
            return whitelist.contains(id.toString()) ? base.withEntity(id) : base;
        }

        @Override
        public void onSpawn(AbilityContext c, LivingEntity e) {
            int ticks = remainingTicks(c, e);
            // Light and wetness are judged at the caster's position, not the summon's.
            BlockPos at = c.caster.blockPosition();

            // In the dark: invisible.
            if (c.level.getMaxLocalRawBrightness(at) < 7) {
                e.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, ticks, 0, false, false));
            } else if (!c.caster.isInWater() && !wetBiome(c.level.getBiome(at))) {
                // In light and dry: its hits poison.
                e.getPersistentData().putBoolean(POISON_HIT, true);
            } else {
                // In water or a wet biome: speed.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks, 1, false, true));
            }
        }
    };

    static boolean wetBiome(Holder<Biome> biome) {
        // The biome needs precipitation and must also be ocean, river, swamp or mangrove swamp.
        return biome.value().hasPrecipitation()
                && (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER)
                        || biome.is(Biomes.SWAMP) || biome.is(Biomes.MANGROVE_SWAMP));
    }

    public static final AbilityHooks.SummonHook PROJECTION = new AbilityHooks.SummonHook() {
        @Override
        public void onSpawn(AbilityContext c, LivingEntity e) {
            int ticks = remainingTicks(c, e);

            // Copies the caster's beneficial effects, capped at the summon's lifetime.
            for (MobEffectInstance inst : c.caster.getActiveEffects()) {
                if (inst.getEffect().value().isBeneficial()) {
                    // Infinite effects, and any longer than the summon, are cut to its remaining
                    // lifetime.
                    int dur = inst.isInfiniteDuration() ? ticks : Math.min(ticks, inst.getDuration());
                    e.addEffect(new MobEffectInstance(inst.getEffect(), dur, inst.getAmplifier(), false, true));
                }
            }

            ItemStack held = c.caster.getMainHandItem();
            if (held.isEmpty()) {
                return;
            }
            if (e instanceof Mob mob) {
                // Copying a single item keeps the caster's own stack untouched.
                mob.setItemSlot(EquipmentSlot.MAINHAND, held.copyWithCount(1));
                mob.setDropChance(EquipmentSlot.MAINHAND, 0f); // the copied weapon never drops
            }
            // Attack bonus: half the weapon's damage, capped at 15.
            float bonus = Math.min(15f, weaponDamage(held) * 0.5f);
            AttributeInstance attack = e.getAttribute(Attributes.ATTACK_DAMAGE);
            if (bonus > 0f && attack != null) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath("lotm", "projection_weapon");
                // Removing first keeps a second onSpawn from stacking or clashing with the same
                // modifier id.
                attack.removeModifier(id);
                attack.addPermanentModifier(new AttributeModifier(id, bonus, AttributeModifier.Operation.ADD_VALUE));
            }
        }
    };

    /**
     * summon.fallen — raises the first candidate record that is not already
     * standing as one of the caster's echoes nearby.
     */
    public static final AbilityHooks.SummonHook FALLEN = new AbilityHooks.SummonHook() {
        @Override
        public void onSpawn(AbilityContext c, LivingEntity e) {
            Set<UUID> bound = new HashSet<>();
            // Echoes within 128 blocks of the caster and owned by it count as already raised.
            for (dev.dalnoren.entity.EchoEntity already : c.level.getEntitiesOfClass(
                    dev.dalnoren.entity.EchoEntity.class,
                    c.caster.getBoundingBox().inflate(128.0),
                    x -> c.caster.getUUID().equals(dev.dalnoren.ability.Allies.ownerOf(x)))) {
                bound.add(already.fallenId());
            }
            // Candidate order decides which record is raised. If every one is bound, nothing is
            // raised and the plain summon remains.
            for (FallenLog.Record r : FallenLog.get(c.level.getServer()).candidates(c.level, c.caster.position())) {
                if (bound.contains(r.id())) {
                    continue; // already standing as an echo
                }
                raise(c, e, r);
                return;
            }
        }
    };

    /**
     * Spawns an echo bound to a fallen record in place of {@code like},
     * carrying over its base stats and effects and the record's gear.
     * Returns null if no echo could be spawned.
     */
    public static LivingEntity raise(AbilityContext c, LivingEntity like, FallenLog.Record r) {
        int ticks = remainingTicks(c, like);
        // The echo lives only as long as the summon it replaces.
        LivingEntity made = SummonEffect.spawnBound(
                c, ModEntities.ECHO.get(), like.position(), ticks, "", 0f, 0f, "");
        // Returns null when the spawn failed or did not produce an echo.
        if (!(made instanceof dev.dalnoren.entity.EchoEntity echo)) {
            return null;
        }
        // Stats are copied before setHealth so the echo starts at the copied maximum.
        copyBase(like, echo, Attributes.MAX_HEALTH);
        copyBase(like, echo, Attributes.ATTACK_DAMAGE);
        for (MobEffectInstance inst : like.getActiveEffects()) {
            echo.addEffect(new MobEffectInstance(inst));
        }
        echo.setFallen(r);
        // Slots and gear are paired by index, stopping at the shorter list.
        for (int i = 0; i < FallenLog.SLOTS.length && i < r.gear().size(); i++) {
            EquipmentSlot slot = FallenLog.SLOTS[i];
            echo.setItemSlot(slot, r.gear().get(i).copy());
            echo.setDropChance(slot, 0f);
        }
        echo.setCustomName(Component.translatable("entity.lotm.echo.named", r.name()).withColor(0x9CF5C8));
        echo.setHealth(echo.getMaxHealth());

        // like may be the caster itself, which is never discarded.
        if (like != c.caster) {
            like.discard(); // the echo replaces the original summon
        }
        return echo;
    }

    private static void copyBase(LivingEntity from, LivingEntity to, net.minecraft.core.Holder<Attribute> attr) {
        AttributeInstance a = from.getAttribute(attr);
        AttributeInstance b = to.getAttribute(attr);
        if (a == null || b == null) {
            return;
        }
        // Source base plus its summon_boost modifier; the larger value wins.
        var boost = a.getModifier(ResourceLocation.fromNamespaceAndPath("lotm", "summon_boost"));
        // Never lowers the echo's base. For example, source 20 plus a boost of 10 gives 30 against
        // an echo base of 24, so 30.
        b.setBaseValue(Math.max(b.getBaseValue(), a.getBaseValue() + (boost == null ? 0 : boost.amount())));
    }

    /** Sum of the item's flat main-hand attack damage modifiers plus 1; 0 if it has none. */
    static float weaponDamage(ItemStack stack) {
        float[] sum = {0f};
        stack.forEachModifier(EquipmentSlotGroup.MAINHAND, (attr, mod) -> {
            if (attr.is(Attributes.ATTACK_DAMAGE)
                    && mod.operation() == AttributeModifier.Operation.ADD_VALUE) {
                sum[0] += (float) mod.amount();
            }
        });
        // The 1 matches a player's base attack damage. A +6 modifier gives 7; no positive flat
        // damage gives 0.
        return sum[0] > 0f ? sum[0] + 1f : 0f;
    }
}
