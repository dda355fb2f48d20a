// Stand-in for EMI's Bounds (EMI cannot be had here): a rectangle on screen.
package dev.emi.emi.api.widget;

public record Bounds(int x, int y, int width, int height) {
    public static final Bounds EMPTY = new Bounds(0, 0, 0, 0);

    public boolean empty() {
        return width <= 0 || height <= 0;
    }

    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
