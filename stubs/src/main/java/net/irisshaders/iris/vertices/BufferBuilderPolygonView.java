// Stand-in for Iris's BufferBuilderPolygonView (Iris cannot be had here): reads a quad's positions and uv
// from vertex memory (position at 0, uv at 16 of each vertex).
package net.irisshaders.iris.vertices;

import net.irisshaders.iris.vertices.views.QuadView;
import org.lwjgl.system.MemoryUtil;

public class BufferBuilderPolygonView implements QuadView {
    private long ptr;
    private long[] offsets;
    private int stride;
    private int vertexAmount;

    public void setup(long ptr, long[] offsets, int stride, int vertexAmount) {
        this.ptr = ptr;
        this.offsets = offsets;
        this.stride = stride;
        this.vertexAmount = vertexAmount;
    }

    private long at(int i) { return ptr + offsets[i]; }

    @Override public float x(int i) { return MemoryUtil.memGetFloat(at(i)); }

    @Override public float y(int i) { return MemoryUtil.memGetFloat(at(i) + 4); }

    @Override public float z(int i) { return MemoryUtil.memGetFloat(at(i) + 8); }

    @Override public float u(int i) { return MemoryUtil.memGetFloat(at(i) + 16); }

    @Override public float v(int i) { return MemoryUtil.memGetFloat(at(i) + 20); }
}
