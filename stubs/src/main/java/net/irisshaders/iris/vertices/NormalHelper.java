// Stand-in for Iris's NormalHelper (Iris cannot be had here): face normal and packed tangent of a polygon.
package net.irisshaders.iris.vertices;

import net.irisshaders.iris.vertices.views.QuadView;
import net.irisshaders.iris.vertices.views.TriView;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class NormalHelper {
    private NormalHelper() {}

    /** Normal of the quad from its diagonals (v2 - v0) x (v3 - v1), normalised. */
    public static void computeFaceNormal(Vector3f saveTo, QuadView q) {
        float dx0 = q.x(2) - q.x(0), dy0 = q.y(2) - q.y(0), dz0 = q.z(2) - q.z(0);
        float dx1 = q.x(3) - q.x(1), dy1 = q.y(3) - q.y(1), dz1 = q.z(3) - q.z(1);
        saveTo.set(dy0 * dz1 - dz0 * dy1, dz0 * dx1 - dx0 * dz1, dx0 * dy1 - dy0 * dx1);
        if (saveTo.lengthSquared() > 0) saveTo.normalize();
    }

    public static int computeTangent(float nx, float ny, float nz, TriView t) {
        return computeTangent(null, nx, ny, nz, t.x(0), t.y(0), t.z(0), t.u(0), t.v(0), t.x(1), t.y(1), t.z(1), t.u(1), t.v(1),
                t.x(2), t.y(2), t.z(2), t.u(2), t.v(2));
    }

    /** Tangent from the first three vertices' positions and uv, packed with its handedness in w. */
    public static int computeTangent(@Nullable Vector3f normal, float nx, float ny, float nz,
                                     float x0, float y0, float z0, float u0, float v0,
                                     float x1, float y1, float z1, float u1, float v1,
                                     float x2, float y2, float z2, float u2, float v2) {
        float e1x = x1 - x0, e1y = y1 - y0, e1z = z1 - z0, e2x = x2 - x0, e2y = y2 - y0, e2z = z2 - z0;
        float du1 = u1 - u0, dv1 = v1 - v0, du2 = u2 - u0, dv2 = v2 - v0;
        float det = du1 * dv2 - du2 * dv1;
        float f = det == 0.0F ? 1.0F : 1.0F / det;
        Vector3f t = new Vector3f(f * (dv2 * e1x - dv1 * e2x), f * (dv2 * e1y - dv1 * e2y), f * (dv2 * e1z - dv1 * e2z));
        Vector3f b = new Vector3f(f * (-du2 * e1x + du1 * e2x), f * (-du2 * e1y + du1 * e2y), f * (-du2 * e1z + du1 * e2z));
        if (t.lengthSquared() > 0) t.normalize();
        Vector3f n = new Vector3f(nx, ny, nz);
        float w = n.cross(t, new Vector3f()).dot(b) < 0.0F ? -1.0F : 1.0F;
        return NormI8.pack(t.x, t.y, t.z, w);
    }
}
