// Stand-in for Iris's CapturedRenderingState (Iris cannot be had here): the ids of what is being drawn (none).
package net.irisshaders.iris.uniforms;

public class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();
    private int entity = -1;
    private int blockEntity = -1;
    private int item = -1;

    public int getCurrentRenderedEntity() { return entity; }

    public int getCurrentRenderedBlockEntity() { return blockEntity; }

    public int getCurrentRenderedItem() { return item; }

    public void setCurrentEntity(int id) { this.entity = id; }

    public void setCurrentBlockEntity(int id) { this.blockEntity = id; }

    public void setCurrentRenderedItem(int id) { this.item = id; }
}
