// Stand-in for Iris's QuadView (Iris cannot be had here): read access to a quad's four vertices.
package net.irisshaders.iris.vertices.views;

public interface QuadView extends TriView {
}
