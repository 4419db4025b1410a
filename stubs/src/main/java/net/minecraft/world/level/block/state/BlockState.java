/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block state that forwards each query to its owner block or reads its Properties on every call,
 * where Minecraft caches many of these answers.
 */
public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    private BlockBehaviour.Properties props() {
        return ((BlockBehaviour) owner).properties;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(Holder<Block> holder) {
        return holder.value() == owner;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(owner);
    }

    public boolean isAir() {
        return props().isAir;
    }

    public boolean liquid() {
        return props().liquid;
    }

    public boolean canBeReplaced() {
        return props().replaceable;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public boolean isRandomlyTicking() {
        return owner.isRandomlyTicking(this);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.randomTick(this, level, pos, random);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public BlockState updateShape(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, dir, neighbour, level, pos, neighbourPos);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return owner.getShape(this, level, pos, ctx);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return owner.getCollisionShape(this, level, pos, ctx);
    }

    /**
     * Compares only the bounding box, unlike Minecraft, which needs the shape to equal the full
     * cube. Stairs, whose bounds run from 0 to 1 on every axis, count as full here but not in
     * Minecraft.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape s = getCollisionShape(level, pos);
        return !s.isEmpty() && s.bounds().equals(new AABB(0, 0, 0, 1, 1, 1));
    }

    /**
     * Uses the same bounding-box test, on the outline shape rather than the occlusion shape.
     */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        if (!props().canOcclude) return false;
        VoxelShape s = getShape(level, pos);
        return !s.isEmpty() && s.bounds().equals(new AABB(0, 0, 0, 1, 1, 1));
    }

    /**
     * Tests only that the bounds reach the face, not that the face is fully covered as Minecraft
     * requires, so every face of a stair passes here.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction dir) {
        VoxelShape s = getCollisionShape(level, pos);
        if (s.isEmpty()) return false;
        AABB b = s.bounds();
        return switch (dir) {
            case UP -> b.maxY >= 1.0 && b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
            case DOWN -> b.minY <= 0.0 && b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
            case NORTH -> b.minZ <= 0.0 && b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
            case SOUTH -> b.maxZ >= 1.0 && b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
            case WEST -> b.minX <= 0.0 && b.minZ <= 0 && b.maxZ >= 1 && b.minY <= 0 && b.maxY >= 1;
            case EAST -> b.maxX >= 1.0 && b.minZ <= 0 && b.maxZ >= 1 && b.minY <= 0 && b.maxY >= 1;
        };
    }

    /**
     * Built from flags alone, unlike Minecraft, which derives solidity from the size of the
     * collision shape.
     */
    public boolean isSolid() {
        return props().hasCollision && !props().liquid && !props().isAir && !props().replaceable;
    }

    /**
     * Minecraft instead uses isSolid and excludes cobweb and bamboo sapling.
     */
    public boolean blocksMotion() {
        return props().hasCollision && !props().isAir;
    }

    public boolean canOcclude() {
        return props().canOcclude;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return props().destroyTime;
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        return owner.getDestroyProgress(this, player, level, pos);
    }

    public boolean requiresCorrectToolForDrops() {
        return props().requiresCorrectToolForDrops;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public int getLightEmission() {
        return props().lightEmission.applyAsInt(this);
    }

    public SoundType getSoundType() {
        return props().soundType;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return props().mapColor;
    }

    public PushReaction getPistonPushReaction() {
        return props().pushReaction;
    }

    public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
        return props().isValidSpawn.test(this, level, pos, type);
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return props().isRedstoneConductor.test(this, level, pos);
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return props().isSuffocating.test(this, level, pos);
    }

    public boolean isViewBlocking(BlockGetter level, BlockPos pos) {
        return props().isViewBlocking.test(this, level, pos);
    }

    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return owner.getMenuProvider(this, level, pos);
    }

    public void entityInside(Level level, BlockPos pos, Entity entity) {
        owner.entityInside(this, level, pos, entity);
    }

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) {
        owner.onPlace(this, level, pos, old, moved);
    }

    public void onRemove(Level level, BlockPos pos, BlockState next, boolean moved) {
        owner.onRemove(this, level, pos, next, moved);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
}
