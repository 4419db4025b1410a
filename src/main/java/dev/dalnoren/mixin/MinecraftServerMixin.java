/*
 * Adds extra dimensions when the server is a game-test server. After the normal levels are
 * created, each stem from GameTestDimensions that has no level yet gets a new ServerLevel. That
 * level's data is derived from the overworld, its world border follows the overworld's, it goes
 * into the server's level map, and a level-load event is posted for it.
 */
package dev.dalnoren.mixin;

import com.google.common.collect.ImmutableList;

import dev.dalnoren.world.GameTestDimensions;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.border.BorderChangeListener;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
    @Shadow @Final private Map<ResourceKey<Level>, ServerLevel> levels;
    @Shadow @Final protected LevelStorageSource.LevelStorageAccess storageSource;
    @Shadow @Final private Executor executor;
    @Shadow @Final protected WorldData worldData;

    @Inject(method = "createLevels", at = @At("TAIL"))
    private void lotm$addGametestDimensions(ChunkProgressListener listener, CallbackInfo ci) {
        // Regular servers skip this method entirely.
        if (!((Object) this instanceof GameTestServer)) return;
        MinecraftServer server = (MinecraftServer) (Object) this;
        ServerLevel overworld = server.overworld();
        ServerLevelData overworldData = this.worldData.overworldData();
        // BiomeManager needs the hashed seed, not the raw world seed.
        long seed = BiomeManager.obfuscateSeed(this.worldData.worldGenOptions().seed());
        boolean debug = this.worldData.isDebugWorld();
        for (Map.Entry<ResourceKey<Level>, LevelStem> entry : GameTestDimensions.stems(server.registryAccess()).entrySet()) {
            // Keys that already have a level are skipped, so a dimension defined elsewhere is
            // never created twice.
            if (this.levels.containsKey(entry.getKey())) continue;
            // Derived data reads shared values such as time and weather from the overworld's data.
            DerivedLevelData data = new DerivedLevelData(this.worldData, overworldData);
            // An empty spawner list adds no custom spawners, and the false tick-time flag leaves
            // time advancement to the overworld, as with other secondary dimensions.
            ServerLevel level = new ServerLevel(
                    server,
                    this.executor,
                    this.storageSource,
                    data,
                    entry.getKey(),
                    entry.getValue(),
                    listener,
                    debug,
                    seed,
                    ImmutableList.of(),
                    false,
                    overworld.getRandomSequences());
            // Overworld border changes are forwarded to this level's border, keeping the two in
            // step.
            overworld.getWorldBorder().addListener(new BorderChangeListener.DelegateBorderChangeListener(level.getWorldBorder()));
            this.levels.put(entry.getKey(), level);
            // The load event is posted after registration, so listeners can find the level through
            // the server.
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
    }
}
