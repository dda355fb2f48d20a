// Stand-in for Minecraft's LevelRenderer (the game cannot be had here): the frustum and light lookups the
// mod reads; the world is not rendered.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import org.jetbrains.annotations.Nullable;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    @Nullable
    private Frustum frustum;

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Sky light full, block light none: the light engine is not rebuilt. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) { return LightTexture.pack(0, 15); }

    public Frustum getFrustum() {
        if (frustum == null) frustum = new Frustum(new org.joml.Matrix4f(), new org.joml.Matrix4f());
        return frustum;
    }

    public void setFrustum(Frustum frustum) { this.frustum = frustum; }

    public boolean hasRenderedAllSections() { return true; }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int z = minZ - 1; z <= maxZ + 1; z++)
            for (int x = minX - 1; x <= maxX + 1; x++)
                for (int y = minY - 1; y <= maxY + 1; y++) setSectionDirty(x >> 4, y >> 4, z >> 4, false);
    }

    /** A chunk section needs rebuilding (nothing is rebuilt here). */
    private void setSectionDirty(int sectionX, int sectionY, int sectionZ, boolean reRenderOnMainThread) {}

    /** The sky is not drawn here; the fog setup still runs. */
    public void renderSky(org.joml.Matrix4f frustumMatrix, org.joml.Matrix4f projectionMatrix, float partialTick,
                          net.minecraft.client.Camera camera, boolean isFoggy, Runnable skyFogSetup) {
        skyFogSetup.run();
    }

    public void allChanged() {}

    @Override public void close() {}
}
