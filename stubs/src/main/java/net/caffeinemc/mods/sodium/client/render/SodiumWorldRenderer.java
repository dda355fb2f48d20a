// Stand-in for Sodium's SodiumWorldRenderer (Sodium cannot be had here): with Sodium loaded, the client's
// level has one; it culls boxes by the render distance around the camera (the host draws no frames).
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;
import org.jetbrains.annotations.Nullable;

public class SodiumWorldRenderer {
    @Nullable
    private static SodiumWorldRenderer instance;
    private final ClientLevel level;
    private final RenderSectionManager renderSectionManager = new RenderSectionManager();

    private SodiumWorldRenderer(ClientLevel level) {
        this.level = level;
    }

    public static SodiumWorldRenderer instance() {
        SodiumWorldRenderer r = instanceNullable();
        if (r == null) throw new IllegalStateException("No renderer attached to active level");
        return r;
    }

    /** The renderer of the client's level (made when Sodium is loaded and the client has a level). */
    @Nullable
    public static SodiumWorldRenderer instanceNullable() {
        ClientLevel level = Minecraft.getInstance().level;
        if (!ModList.get().isLoaded("sodium") || level == null) return null;
        if (instance == null || instance.level != level) instance = new SodiumWorldRenderer(level);
        return instance;
    }

    /** Whether the box is within the render distance of the camera (sections farther away are not drawn). */
    public boolean isBoxVisible(double x1, double y1, double z1, double x2, double y2, double z2) {
        Entity camara = Minecraft.getInstance().getCameraEntity();
        if (camara == null) return false;
        // Only horizontal distance counts here, and y1 and y2 are ignored; Sodium instead asks
        // whether any section the box touches is visible.
        double dx = Math.max(0, Math.max(x1 - camara.getX(), camara.getX() - x2));
        double dz = Math.max(0, Math.max(z1 - camara.getZ(), camara.getZ() - z2));
        double alcance = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0;
        return dx * dx + dz * dz <= alcance * alcance;
    }

    /** Whether no section is waiting for its mesh. */
    public boolean isTerrainRenderComplete() {
        return renderSectionManager.getBuilder().getScheduledJobCount() == 0;
    }
}
