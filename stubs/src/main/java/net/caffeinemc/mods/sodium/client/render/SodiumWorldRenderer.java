// Stand-in for Sodium's SodiumWorldRenderer (Sodium cannot be had here): there is no Sodium renderer here,
// so instanceNullable() is null and instance() throws.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import org.jetbrains.annotations.Nullable;

public class SodiumWorldRenderer {
    @Nullable
    private static SodiumWorldRenderer instance;
    @Nullable
    private RenderSectionManager renderSectionManager;

    public static SodiumWorldRenderer instance() {
        if (instance == null) throw new IllegalStateException("No renderer attached to active level");
        return instance;
    }

    @Nullable
    public static SodiumWorldRenderer instanceNullable() { return instance; }

    public boolean isBoxVisible(double x1, double y1, double z1, double x2, double y2, double z2) { return true; }

    public boolean isTerrainRenderComplete() { return true; }
}
