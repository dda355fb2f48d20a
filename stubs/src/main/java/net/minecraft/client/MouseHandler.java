// Stand-in for Minecraft's MouseHandler (the game cannot be had here): the cursor position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean grabbed;

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    /** Moves the cursor (the host or a test). */
    public void mover(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public boolean isMouseGrabbed() { return grabbed; }

    public void grabMouse() { grabbed = true; }

    public void releaseMouse() { grabbed = false; }
}
