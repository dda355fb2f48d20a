// Stand-in for Minecraft's Rect2i (the game cannot be had here): an integer rectangle.
package net.minecraft.client.renderer;

public class Rect2i {
    private int xPos;
    private int yPos;
    private int width;
    private int height;

    public Rect2i(int x, int y, int width, int height) {
        this.xPos = x;
        this.yPos = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return xPos; }

    public int getY() { return yPos; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setX(int x) { this.xPos = x; }

    public void setY(int y) { this.yPos = y; }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public void setPosition(int x, int y) {
        this.xPos = x;
        this.yPos = y;
    }

    public boolean contains(int x, int y) { return x >= xPos && x <= xPos + width && y >= yPos && y <= yPos + height; }

    public Rect2i intersect(Rect2i other) {
        int x0 = Math.max(xPos, other.xPos), y0 = Math.max(yPos, other.yPos);
        int x1 = Math.min(xPos + width, other.xPos + other.width), y1 = Math.min(yPos + height, other.yPos + other.height);
        return new Rect2i(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
    }
}
