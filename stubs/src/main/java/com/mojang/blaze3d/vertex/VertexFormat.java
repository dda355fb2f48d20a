// Stand-in for Minecraft's VertexFormat (the game cannot be had here): the ordered elements of a vertex.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int[] offsets = new int[32];
    private final int vertexSize;

    VertexFormat(List<VertexFormatElement> elements, List<String> names, int[] paddingAfter) {
        this.elements = elements;
        this.names = names;
        int off = 0;
        for (int i = 0; i < elements.size(); i++) {
            VertexFormatElement e = elements.get(i);
            offsets[e.id()] = off;
            off += e.byteSize() + paddingAfter[i];
        }
        this.vertexSize = off;
    }

    public static Builder builder() { return new Builder(); }

    public List<VertexFormatElement> getElements() { return elements; }

    public List<String> getElementAttributeNames() { return names; }

    public int getVertexSize() { return vertexSize; }

    public boolean contains(VertexFormatElement element) { return elements.contains(element); }

    /**
     * An element that is not in the format gives offset 0 in this stub, unlike Minecraft, which
     * gives -1.
     */
    public int getOffset(VertexFormatElement element) { return offsets[element.id()]; }

    public int getElementsMask() {
        int m = 0;
        for (VertexFormatElement e : elements) m |= e.mask();
        return m;
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final int[] padding = new int[32];

        public Builder add(String name, VertexFormatElement element) {
            names.add(name);
            elements.add(element);
            return this;
        }

        /** Bytes left empty after the last element added. */
        public Builder padding(int bytes) {
            if (!elements.isEmpty()) padding[elements.size() - 1] += bytes;
            return this;
        }

        public VertexFormat build() { return new VertexFormat(List.copyOf(elements), List.copyOf(names), padding.clone()); }
    }

    public enum Mode {
        /**
         * LINES here counts one index per vertex, unlike Minecraft, where LINES uses four vertices
         * per segment and counts its indices as QUADS does (vertexCount / 4 * 6).
         */
        LINES(2, 2, 2, false), LINE_STRIP(2, 2, 1, true), DEBUG_LINES(2, 2, 2, false),
        DEBUG_LINE_STRIP(2, 2, 1, true), TRIANGLES(3, 3, 3, false), TRIANGLE_STRIP(3, 3, 1, true),
        TRIANGLE_FAN(3, 3, 1, true), QUADS(4, 4, 4, false);

        public final int primitiveLength;
        public final int primitiveStride;
        public final boolean connectedPrimitives;
        private final int vertices;

        Mode(int vertices, int primitiveLength, int primitiveStride, boolean connectedPrimitives) {
            this.vertices = vertices;
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
            this.connectedPrimitives = connectedPrimitives;
        }

        public int indexCount(int vertexCount) {
            return this == QUADS ? vertexCount / 4 * 6 : vertexCount;
        }
    }

    public enum IndexType { SHORT, INT }
}
