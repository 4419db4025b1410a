/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.entity.player;

import java.util.Optional;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChestInventory =
            new net.minecraft.world.inventory.PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;
    private Optional<GlobalPos> lastDeathLocation = Optional.empty();
    @Nullable private Component displayName;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK)
                .add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE)
                .add(Attributes.FLYING_SPEED);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public net.minecraft.world.inventory.PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public float getLuck() {
        return (float) getAttributeValue(Attributes.LUCK);
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public float getDestroySpeed(BlockState state) {
        // Vanilla also applies Efficiency, Haste, Mining Fatigue, the underwater penalty and the
        // BreakSpeed event, but this stub uses only the tool's speed and the off-ground fifth.
        float speed = getMainHandItem().getDestroySpeed(state);
        if (!onGround()) speed /= 5.0F;
        return speed;
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public Optional<GlobalPos> getLastDeathLocation() {
        return lastDeathLocation;
    }

    public void setLastDeathLocation(Optional<GlobalPos> location) {
        this.lastDeathLocation = location;
    }

    // ---------------------------------------------------------------- equipment through the inventory

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int index = inventoryIndex(slot);
        return index < 0 ? ItemStack.EMPTY : inventory.getItem(index);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int index = inventoryIndex(slot);
        if (index >= 0) inventory.setItem(index, stack);
    }

    /** Inventory slot of an equipment slot: the selected hotbar slot, armor at 36-39, offhand at 40. */
    private int inventoryIndex(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.selected;
            case OFFHAND -> 40;
            case FEET, LEGS, CHEST, HEAD -> 36 + slot.getIndex();
            default -> -1;
        };
    }

    // ---------------------------------------------------------------- menus

    protected int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, inventory, this);
        if (menu == null) return OptionalInt.empty();
        // Here the vanilla server player also sends the open-screen packet and posts the
        // container-open event, but this stub only swaps containerMenu.
        containerMenu = menu;
        return OptionalInt.of(id);
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    // ---------------------------------------------------------------- messages / names

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public Component getDisplayName() {
        // Vanilla wraps this name with team formatting, a hover event and a click insertion, but
        // this stub returns the NameFormat answer bare.
        if (displayName == null) refreshDisplayName();
        return displayName;
    }

    /** The display name is the NameFormat event's answer for this player's name. */
    public void refreshDisplayName() {
        var event = new net.neoforged.neoforge.event.entity.player.PlayerEvent.NameFormat(this, getName());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        displayName = event.getDisplayname();
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    // ---------------------------------------------------------------- items / combat

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        return drop(stack, false, includeThrower);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (randomly) {
            float f = random.nextFloat() * 0.5F;
            float a = random.nextFloat() * ((float) Math.PI * 2F);
            item.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0, 0.1, 0));
        }
        if (captureDrops() != null) captureDrops().add(item);
        else if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    /** On death the whole inventory falls out, unless the keepInventory rule holds it. */
    @Override
    protected void dropEquipment() {
        // Vanilla first destroys items carrying Curse of Vanishing before it drops the rest, but
        // this stub drops them all.
        if (level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) return;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                inventory.setItem(i, ItemStack.EMPTY);
                drop(stack, true, false);
            }
        }
    }

    /** A hit: AttackEntityEvent (cancelling stops it), then the attack damage and knock-back strength of this player. */
    public void attack(Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) return;
        detectEquipmentUpdates();
        // Only the attack-damage attribute is used here, while vanilla also scales the hit by
        // attack charge and adds critical, sweep, knock-back and enchantment effects.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurt(damageSources().playerAttack(this), damage)) setLastHurtMob(target);
    }

    /**
     * A right-click on an entity: PlayerInteractEvent.EntityInteract (cancelling answers with its result), then the
     * entity's own interaction, then the held item's on a living target.
     */
    public net.minecraft.world.InteractionResult interactOn(Entity target, net.minecraft.world.InteractionHand hand) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        var event = new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        // Vanilla keeps a creative player's held stack from shrinking when the entity or the item
        // consumes it, but this stub lets the stack shrink.
        net.minecraft.world.InteractionResult result = target.interact(this, hand);
        if (result.consumesAction()) return result;
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            result = stack.getItem().interactLivingEntity(stack, this, living, hand);
            if (stack.isEmpty()) setItemInHand(hand, ItemStack.EMPTY);
        }
        return result;
    }

    @Override
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem)) return ItemStack.EMPTY;
        // Only plain arrows are found, scanning from slot 0 upward, whereas vanilla checks the
        // hands first and takes any projectile the weapon accepts, such as tipped or spectral
        // arrows and fireworks.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(net.minecraft.world.item.Items.ARROW)) return stack;
        }
        return abilities.instabuild ? new ItemStack(net.minecraft.world.item.Items.ARROW) : ItemStack.EMPTY;
    }

    public void stopFallFlying() {
        setFallFlying(false);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source)
                || (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    @Override
    public boolean isPushable() {
        return !abilities.flying;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /** PlayerTickEvent.Pre, the living tick, food, cooldowns and each carried item's inventoryTick, PlayerTickEvent.Post. */
    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        foodData.tick();
        cooldowns.tick();
        if (abilities.flying && !abilities.mayfly) abilities.flying = false;
        if (!level().isClientSide) {
            // Stacks here get their overall index 0-40 and tick only on the server, while vanilla
            // passes each list's own index and ticks them on both sides.
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty()) stack.inventoryTick(level(), this, i, i == inventory.selected);
            }
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    /** A flying player keeps its height: no gravity, only air drag. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (!abilities.flying || isPassenger()) {
            super.travel(input);
            return;
        }
        // Acceleration is a fixed 0.05 that ignores setFlyingSpeed and sprinting, and fall
        // distance is not reset, unlike vanilla.
        moveRelative(0.05F, input);
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().multiply(0.91, 0.6, 0.91));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Inventory contents and ender chest items are neither read here nor written below,
        // whereas vanilla keeps them under "Inventory" and "EnderItems".
        inventory.selected = tag.getInt("SelectedItemSlot");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SelectedItemSlot", inventory.selected);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }
}
