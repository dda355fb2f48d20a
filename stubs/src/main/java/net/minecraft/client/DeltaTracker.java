// Stand-in for Minecraft's DeltaTracker (the game cannot be had here): the frame's partial tick.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new Fijo(0.0F);
    DeltaTracker ONE = new Fijo(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A tracker the client sets each frame. */
    final class Fijo implements DeltaTracker {
        private float partialTick;

        public Fijo(float partialTick) { this.partialTick = partialTick; }

        public void poner(float partialTick) { this.partialTick = partialTick; }

        @Override public float getGameTimeDeltaTicks() { return 1.0F; }

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }

        @Override public float getRealtimeDeltaTicks() { return 1.0F; }
    }
}
