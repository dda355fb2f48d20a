// Stand-in for Minecraft's Lighting (the game cannot be had here): shader light directions; no GL.
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

/**
 * All methods are empty here; the game sets shader light directions.
 */
public class Lighting {
    public static void setupForFlatItems() {}

    public static void setupFor3DItems() {}

    public static void setupForEntityInInventory() {}

    public static void setupForEntityInInventory(org.joml.Quaternionf rotation) {}

    public static void setupLevel() {}

    public static void setupNetherLevel() {}

    public static void setupLevel(Matrix4f matrix) {}
}
