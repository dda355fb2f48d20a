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
    /** Writes the twelve edges of the box as line segments into the consumer. */
    public static void renderLineBox(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                                     net.minecraft.world.phys.AABB box, float red, float green, float blue, float alpha) {
        double[] x = {box.minX, box.maxX}, y = {box.minY, box.maxY}, z = {box.minZ, box.maxZ};
        org.joml.Matrix4f m = poseStack.last().pose();
        for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) {
            linea(m, consumer, x[0], y[a], z[b], x[1], y[a], z[b], red, green, blue, alpha);
            linea(m, consumer, x[a], y[0], z[b], x[a], y[1], z[b], red, green, blue, alpha);
            linea(m, consumer, x[a], y[b], z[0], x[a], y[b], z[1], red, green, blue, alpha);
        }
    }

    private static void linea(org.joml.Matrix4f m, com.mojang.blaze3d.vertex.VertexConsumer c, double x0, double y0, double z0,
                              double x1, double y1, double z1, float r, float g, float b, float a) {
        org.joml.Vector3f p = m.transformPosition((float) x0, (float) y0, (float) z0, new org.joml.Vector3f());
        org.joml.Vector3f q = m.transformPosition((float) x1, (float) y1, (float) z1, new org.joml.Vector3f());
        float nx = (float) (x1 - x0), ny = (float) (y1 - y0), nz = (float) (z1 - z0);
        // The normal is the raw edge vector, not a unit axis turned by the pose as in Minecraft.
        c.addVertex(p.x, p.y, p.z).setColor(r, g, b, a).setNormal(nx, ny, nz);
        c.addVertex(q.x, q.y, q.z).setColor(r, g, b, a).setNormal(nx, ny, nz);
    }

    /**
     * This is always full sky light and no block light here; Minecraft reads both from the level.
     */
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

    private float tamanoLuna, brilloEstrellas;

    /** The sky is not drawn here: the fog setup runs and the moon's size and the stars' brightness it would be drawn with are kept. */
    public void renderSky(org.joml.Matrix4f frustumMatrix, org.joml.Matrix4f projectionMatrix, float partialTick,
                          net.minecraft.client.Camera camera, boolean isFoggy, Runnable skyFogSetup) {
        skyFogSetup.run();
        if (minecraft.level == null) return;
        tamanoLuna = 20.0F;
        brilloEstrellas = minecraft.level.getStarBrightness(partialTick);
    }

    /** The moon's half size and the stars' brightness of the last sky (the host or a test reads them). */
    public float tamanoLuna() { return tamanoLuna; }

    public float brilloEstrellas() { return brilloEstrellas; }

    public void allChanged() {}

    @Override public void close() {}
}
