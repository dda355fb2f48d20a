// Stand-in for Iris's TriView (Iris cannot be had here): read access to a polygon's vertices.
package net.irisshaders.iris.vertices.views;

public interface TriView {
    float x(int index);

    float y(int index);

    float z(int index);

    float u(int index);

    float v(int index);
}
