// Stand-in for REI's math Rectangle (REI cannot be had here): a rectangle on screen.
package me.shedaniel.math;

public class Rectangle {
    public int x, y, width, height;

    public Rectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    @Override
    public String toString() {
        return "Rectangle[" + x + ", " + y + ", " + width + "x" + height + "]";
    }
}
