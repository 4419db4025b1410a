/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.server.level;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    public boolean isSurvival() {
        return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE;
    }

    /** A right-click in the air: the held item's use; the stack it hands back replaces the held one. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // No PlayerInteractEvent.RightClickItem is posted here, while NeoForge fires it before the
        // item is used and lets a cancel decide the result.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> r = stack.use(level, player, hand);
        ItemStack after = r.getObject();
        if (after != stack || after.isEmpty()) player.setItemInHand(hand, after.isEmpty() ? ItemStack.EMPTY : after);
        return r.getResult();
    }

    /**
     * A right-click on a block: PlayerInteractEvent.RightClickBlock (cancelling answers with its result), then the
     * block's useItemOn and useWithoutItem (skipped when sneaking with an item), then the held block item's placement
     * at the clicked spot if it can be replaced, else on the clicked face.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        var event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        boolean hasItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean bypass = player.isSecondaryUseActive() && hasItems;
        if (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && !bypass)) {
            ItemInteractionResult r = state.useItemOn(stack, level, player, hand, hit);
            if (r.consumesAction()) return r.result();
            if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = state.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (event.getUseItem().isTrue() || (!stack.isEmpty() && !event.getUseItem().isFalse())) {
            if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
            // Only block items and spawn eggs act on a block here, whereas the game calls every
            // held item's useOn.
            if (stack.getItem() instanceof BlockItem item) {
                BlockPos at = state.canBeReplaced() ? pos : pos.relative(hit.getDirection());
                return item.place(new BlockPlaceContext(level, player, hand, stack, at, hit.getDirection()));
            }
            // A spawn egg hatches its mob on the clicked face, as it does in the game.
            if (stack.getItem() instanceof net.neoforged.neoforge.common.DeferredSpawnEggItem egg && level instanceof ServerLevel sl) {
                BlockPos at = state.getCollisionShape(level, pos).isEmpty() ? pos : pos.relative(hit.getDirection());
                net.minecraft.world.entity.Entity e = egg.getType(stack).create(sl);
                if (e == null) return InteractionResult.FAIL;
                e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360F, 0F);
                if (e instanceof net.minecraft.world.entity.Mob mob) {
                    mob.finalizeSpawn(sl, sl.getCurrentDifficultyAt(at), net.minecraft.world.entity.MobSpawnType.SPAWN_EGG, null);
                }
                sl.addFreshEntity(e);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                return InteractionResult.CONSUME;
            }
        }
        return InteractionResult.PASS;
    }

    /**
     * A block broken by the player: BlockEvent.BreakEvent (cancelling keeps it), playerWillDestroy, removal, then
     * (not in creative) the block's drops offered as BlockDropsEvent before they enter the level.
     */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL_IMMEDIATE);
        if (isCreative() || !removed || !(level instanceof ServerLevel sl)) return removed;
        ItemStack tool = player.getMainHandItem();
        // Any held item counts as the right tool here, while the game drops loot only when the
        // tool is correct for the block.
        if (destroyed.requiresCorrectToolForDrops() && tool.isEmpty()) return true;
        if (!sl.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOBLOCKDROPS)) return true;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : blockLoot(destroyed)) {
            drops.add(new ItemEntity(sl, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s));
        }
        if (!NeoForge.EVENT_BUS.post(new BlockDropsEvent(sl, pos, destroyed, drops, player, tool)).isCanceled()) {
            for (ItemEntity item : drops) sl.addFreshEntity(item);
        }
        return true;
    }

    /**
     * The block's loot, plainly: each item entry of data/<ns>/loot_table/blocks/<name>.json on the classpath, once
     * (conditions and functions are not read); without such a file, the block's own item.
     */
    private static List<ItemStack> blockLoot(BlockState state) {
        List<ItemStack> out = new ArrayList<>();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) return out;
        String path = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
        InputStream in = ServerPlayerGameMode.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            Item own = state.getBlock().asItem();
            if (own != null && own != Items.AIR) out.add(new ItemStack(own));
            return out;
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject table = JsonParser.parseReader(r).getAsJsonObject();
            if (!table.has("pools")) return out;
            for (JsonElement pool : table.getAsJsonArray("pools")) {
                if (!pool.getAsJsonObject().has("entries")) continue;
                for (JsonElement e : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    if (!"minecraft:item".equals(entry.has("type") ? entry.get("type").getAsString() : "")) continue;
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()));
                    if (item != null && item != Items.AIR) out.add(new ItemStack(item));
                }
            }
        } catch (IOException | RuntimeException ex) {
            return out;
        }
        return out;
    }
}
