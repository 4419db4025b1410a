package net.minecraft.world.level.border;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public interface BorderChangeListener {
    void onBorderSizeSet(WorldBorder border, double size);

    void onBorderCenterSet(WorldBorder border, double x, double z);

    class DelegateBorderChangeListener implements BorderChangeListener {
        private final WorldBorder worldBorder;

        public DelegateBorderChangeListener(WorldBorder worldBorder) {
            this.worldBorder = worldBorder;
        }

        @Override
        public void onBorderSizeSet(WorldBorder border, double size) {
            worldBorder.setSize(size);
        }

        @Override
        public void onBorderCenterSet(WorldBorder border, double x, double z) {
            worldBorder.setCenter(x, z);
        }
    }
}
