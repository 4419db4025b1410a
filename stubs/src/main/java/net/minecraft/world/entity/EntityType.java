/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    /**
     * Unlike the game, most entries keep the builder's default eye height of 0.85 × height and the
     * default tracking range and update interval. A zombie here gets 1.6575 where the game sets
     * 1.74, and range 5 where the game sets 8.
     */
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie",
            Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F), EntityTypeTags.UNDEAD);
    public static final EntityType<Husk> HUSK = vanilla("husk",
            Builder.<Husk>of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F), EntityTypeTags.UNDEAD);
    /**
     * The game registers drowned with its own Drowned class; this stub builds a plain Zombie for
     * it.
     */
    public static final EntityType<Zombie> DROWNED = vanilla("drowned",
            Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F), EntityTypeTags.UNDEAD);
    public static final EntityType<Vindicator> VINDICATOR = vanilla("vindicator",
            Builder.<Vindicator>of(Vindicator::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Skeleton> SKELETON = vanilla("skeleton",
            Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F), EntityTypeTags.UNDEAD);
    public static final EntityType<Stray> STRAY = vanilla("stray",
            Builder.<Stray>of(Stray::new, MobCategory.MONSTER).sized(0.6F, 1.99F), EntityTypeTags.UNDEAD);
    public static final EntityType<WitherBoss> WITHER = vanilla("wither",
            Builder.<WitherBoss>of(WitherBoss::new, MobCategory.MONSTER).sized(0.9F, 3.5F).fireImmune(), EntityTypeTags.UNDEAD);
    public static final EntityType<Spider> SPIDER = vanilla("spider",
            Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F), EntityTypeTags.ARTHROPOD);
    public static final EntityType<Silverfish> SILVERFISH = vanilla("silverfish",
            Builder.<Silverfish>of(Silverfish::new, MobCategory.MONSTER).sized(0.4F, 0.3F), EntityTypeTags.ARTHROPOD);
    public static final EntityType<Creeper> CREEPER = vanilla("creeper",
            Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<Vex> VEX = vanilla("vex",
            Builder.<Vex>of(Vex::new, MobCategory.MONSTER).sized(0.4F, 0.8F).fireImmune());
    public static final EntityType<Warden> WARDEN = vanilla("warden",
            Builder.<Warden>of(Warden::new, MobCategory.MONSTER).sized(0.9F, 2.9F).fireImmune());
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = vanilla("elder_guardian",
            Builder.<ElderGuardian>of(ElderGuardian::new, MobCategory.MONSTER).sized(1.9975F, 1.9975F), EntityTypeTags.AQUATIC);
    public static final EntityType<EnderDragon> ENDER_DRAGON = vanilla("ender_dragon",
            Builder.<EnderDragon>of(EnderDragon::new, MobCategory.MONSTER).sized(16.0F, 8.0F).fireImmune());
    public static final EntityType<Pig> PIG = vanilla("pig",
            Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Wolf> WOLF = vanilla("wolf",
            Builder.<Wolf>of(Wolf::new, MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<Cow> COW = vanilla("cow",
            Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<IronGolem> IRON_GOLEM = vanilla("iron_golem",
            Builder.<IronGolem>of(IronGolem::new, MobCategory.MISC).sized(1.4F, 2.7F));
    public static final EntityType<Villager> VILLAGER = vanilla("villager",
            Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = vanilla("wandering_trader",
            Builder.<WanderingTrader>of(WanderingTrader::new, MobCategory.CREATURE).sized(0.6F, 1.95F));
    public static final EntityType<Bat> BAT = vanilla("bat",
            Builder.<Bat>of(Bat::new, MobCategory.AMBIENT).sized(0.5F, 0.9F));
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    /**
     * The game also gives lightning a tracking range of 16 and an update interval of
     * Integer.MAX_VALUE; here both keep the builder defaults.
     */
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt",
            Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).noSave().sized(0.0F, 0.0F));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = vanilla("block_display",
            Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM = vanilla("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Arrow> ARROW = vanilla("arrow",
            Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Snowball> SNOWBALL = vanilla("snowball",
            Builder.<Snowball>of(Snowball::new, MobCategory.MISC).sized(0.25F, 0.25F));
    /**
     * The game also sets a 1.62 eye height, tracking range 32 and update interval 2 for players;
     * here the eye height falls to 0.85 × 1.8 = 1.53.
     */
    public static final EntityType<Player> PLAYER = vanilla("player",
            Builder.<Player>createNothing(MobCategory.MISC).noSave().noSummon().sized(0.6F, 1.8F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final Set<TagKey<EntityType<?>>> tags;
    @Nullable private String descriptionId;
    @Nullable private Component description;
    @Nullable private final String builtId;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize,
            boolean summon, boolean fireImmune, int clientTrackingRange, int updateInterval,
            Set<TagKey<EntityType<?>>> tags, @Nullable String builtId) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.tags = tags;
        this.builtId = builtId;
    }

    @SafeVarargs
    private static <T extends Entity> EntityType<T> vanilla(String id, Builder<T> builder, TagKey<EntityType<?>>... tags) {
        builder.tags = Set.of(tags);
        EntityType<T> type = builder.build(id);
        type.descriptionId = "entity.minecraft." + id;
        return net.minecraft.core.Registry.register(BuiltInRegistries.ENTITY_TYPE,
                ResourceLocation.withDefaultNamespace(id), type);
    }

    @Nullable
    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
    }

    /** An entity of the type named by the tag's "id", loaded from the tag. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(t -> t.create(level)).map(e -> {
            e.load(tag);
            return e;
        });
    }

    @Nullable
    public T create(Level level) {
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean canSerialize() {
        return serialize;
    }

    public boolean canSummon() {
        return summon;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    /** Its built-in tags, or membership added from data. */
    public boolean is(TagKey<EntityType<?>> tag) {
        // In the game, tag membership comes only from tag data bound to the registry holder; this
        // stub also answers from the set fixed at registration.
        return tags.contains(tag) || tag.contains(this);
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            // The game's entity registry is defaulted, so its key lookup falls back to the default
            // key instead of giving null; the unregistered branch has no counterpart there.
            descriptionId = key != null ? "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.')
                    : "entity.unregistered." + builtId;
        }
        return descriptionId;
    }

    public Component getDescription() {
        if (description == null) description = Component.translatable(getDescriptionId());
        return description;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }

    @Override
    public Class<? extends Entity> getBaseClass() {
        return Entity.class;
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private Set<TagKey<EntityType<?>>> tags = Set.of();

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = new EntityDimensions(dimensions.width(), dimensions.height(), eyeHeight, dimensions.fixed());
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, serialize, summon, fireImmune,
                    clientTrackingRange, updateInterval, tags, id);
        }
    }
}
