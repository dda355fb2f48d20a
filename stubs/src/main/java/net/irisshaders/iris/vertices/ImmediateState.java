// Stand-in for Iris's ImmediateState (Iris cannot be had here): whether the level is being drawn.
package net.irisshaders.iris.vertices;

public class ImmediateState {
    public static boolean isRenderingLevel;
    public static boolean renderWithExtendedVertexFormat = true;
}
