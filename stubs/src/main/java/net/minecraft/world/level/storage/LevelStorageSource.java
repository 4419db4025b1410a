/*
 * Maps level ids to folders under baseDir; unlike the real class, createAccess takes no session
 * lock and close releases none.
 */
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(levelId, baseDir.resolve(levelId));
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;

        public LevelStorageAccess(String levelId, Path levelDirectory) {
            this.levelId = levelId;
            this.levelDirectory = levelDirectory;
        }

        public String getLevelId() {
            return levelId;
        }

        public Path getLevelDirectory() {
            return levelDirectory;
        }

        @Override
        public void close() {
        }
    }
}
