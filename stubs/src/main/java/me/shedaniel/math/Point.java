// Stand-in for REI's math Point (REI cannot be had here): a point on screen.
package me.shedaniel.math;

public class Point {
    public int x, y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
