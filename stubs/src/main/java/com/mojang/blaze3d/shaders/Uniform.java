// Stand-in for Minecraft's Uniform (the game cannot be had here): keeps the values a shader uniform was set to; no GL.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class Uniform implements AutoCloseable {
    private final String name;
    private final float[] values;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = new float[count];
    }

    public String getName() { return name; }

    public float[] valores() { return values; }

    public void set(float x) { values[0] = x; }

    public void set(float x, float y) { values[0] = x; values[1] = y; }

    public void set(float x, float y, float z) { values[0] = x; values[1] = y; values[2] = z; }

    public void set(float x, float y, float z, float w) { values[0] = x; values[1] = y; values[2] = z; values[3] = w; }

    public void set(int x) { values[0] = x; }

    public void set(float[] v) { System.arraycopy(v, 0, values, 0, Math.min(v.length, values.length)); }

    public void set(Matrix4f m) { m.get(values); }

    public void set(Matrix3f m) { m.get(values); }

    /**
     * Sends nothing; Minecraft's uploads the stored values to the shader program's uniform
     * location.
     */
    public void upload() {}

    @Override public void close() {}
}
