// Stand-in for Minecraft's VertexSorting (the game cannot be had here): how translucent quads are ordered.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);
    VertexSorting ORTHOGRAPHIC_Z = byDistance(v -> -v.z());

    static VertexSorting byDistance(float x, float y, float z) { return byDistance(new Vector3f(x, y, z)); }

    static VertexSorting byDistance(Vector3f origin) { return byDistance(v -> origin.distanceSquared(v)); }

    static VertexSorting byDistance(DistanceFunction function) {
        return centroids -> {
            float[] d = new float[centroids.length];
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < centroids.length; i++) {
                d[i] = function.apply(centroids[i]);
                order[i] = i;
            }
            java.util.Arrays.sort(order, (a, b) -> Float.compare(d[b], d[a]));
            int[] out = new int[order.length];
            for (int i = 0; i < out.length; i++) out[i] = order[i];
            return out;
        };
    }

    int[] sort(Vector3f[] centroids);

    interface DistanceFunction {
        float apply(Vector3f point);
    }
}
