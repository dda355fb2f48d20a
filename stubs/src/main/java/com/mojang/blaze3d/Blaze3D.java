// Stand-in for Minecraft's Blaze3D (the game cannot be had here): the clock, in seconds.
package com.mojang.blaze3d;

public class Blaze3D {
    /**
     * Unlike GLFW's time, this clock's origin is arbitrary.
     */
    public static double getTime() { return System.nanoTime() / 1.0E9; }
}
