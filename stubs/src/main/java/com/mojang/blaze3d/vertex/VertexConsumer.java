// Stand-in for Minecraft's VertexConsumer (the game cannot be had here): takes vertices; rendering is not rebuilt.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(nx, ny, nz);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setWhiteAlpha(int alpha) { return setColor(255, 255, 255, alpha); }

    default VertexConsumer setLight(int packedLight) { return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF); }

    default VertexConsumer setOverlay(int packedOverlay) { return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF); }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int packedLight, int packedOverlay) {
        putBulkData(pose, quad, red, green, blue, alpha, packedLight, packedOverlay, false);
    }

    /** Writes the quad's four vertices (8 ints each: x, y, z, ABGR colour, u, v, light, normal) through the pose. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int packedLight, int packedOverlay, boolean readExistingColor) {
        int[] v = quad.getVertices();
        Vector3f n = pose.transformNormal(quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                quad.getDirection().getStepZ(), new Vector3f());
        // Treats the array as exactly four vertices with a stride of a quarter of its length, and
        // writes none when that stride is under 6; Minecraft's writes length/8 vertices of 8 ints
        // each.
        int paso = v.length / 4;
        for (int i = 0; i < 4 && paso >= 6; i++) {
            int o = i * paso;
            float r = red, g = green, b = blue;
            if (readExistingColor) {
                r *= (v[o + 3] & 255) / 255.0F;
                g *= (v[o + 3] >> 8 & 255) / 255.0F;
                b *= (v[o + 3] >> 16 & 255) / 255.0F;
            }
            Vector3f p = pose.pose().transformPosition(Float.intBitsToFloat(v[o]), Float.intBitsToFloat(v[o + 1]),
                    Float.intBitsToFloat(v[o + 2]), new Vector3f());
            int color = (int) (alpha * 255.0F) << 24 | (int) (r * 255.0F) << 16 | (int) (g * 255.0F) << 8 | (int) (b * 255.0F);
            addVertex(p.x(), p.y(), p.z(), color, Float.intBitsToFloat(v[o + 4]), Float.intBitsToFloat(v[o + 5]),
                    packedOverlay, packedLight, n.x(), n.y(), n.z());
        }
    }

    default VertexConsumer addVertex(Vector3f pos) { return addVertex(pos.x(), pos.y(), pos.z()); }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f pos) { return addVertex(pose, pos.x(), pos.y(), pos.z()); }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(pose.pose(), x, y, z); }

    default VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z) {
        Vector3f v = matrix.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }
}
