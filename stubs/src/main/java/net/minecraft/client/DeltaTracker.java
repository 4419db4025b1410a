package net.minecraft.client;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0f);
    DeltaTracker ONE = new DefaultValue(1f);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    final class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) {
            this.value = value;
        }

        @Override
        public float getGameTimeDeltaTicks() { return value; }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }

        @Override
        public float getRealtimeDeltaTicks() { return value; }
    }

    /** The game's frame timer: the partial tick between two game ticks, frozen while paused. */
    class Timer implements DeltaTracker {
        private float deltaTicks;
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        /**
         * This takes the elapsed ticks directly and keeps only their fraction. The host's timer
         * works the ticks out from clock time in milliseconds and returns the number of whole
         * ticks that passed.
         */
        public void advance(float ticks) {
            deltaTicks = ticks;
            if (!paused) partialTick = (partialTick + ticks) % 1f;
        }

        public void setPartialTick(float partialTick) { this.partialTick = partialTick; }

        public void updatePauseState(boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }

        @Override
        public float getGameTimeDeltaTicks() { return deltaTicks; }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && paused ? pausedPartialTick : partialTick;
        }

        @Override
        public float getRealtimeDeltaTicks() { return deltaTicks; }
    }
}
