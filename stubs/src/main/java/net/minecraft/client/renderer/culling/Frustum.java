// Stand-in for Minecraft's Frustum (the game cannot be had here): the view volume; with no projection set
// up everything counts as visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private final boolean identidad;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        Matrix4f m = new Matrix4f(projection).mul(frustum);
        this.identidad = m.equals(new Matrix4f());
        intersection.set(m);
    }

    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    /**
     * An identity view counts every box visible; Minecraft would test boxes against it.
     */
    public boolean isVisible(AABB box) {
        if (identidad) return true;
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
