// Stand-in for Iris's IrisVertexFormats (Iris cannot be had here): the entity format with Iris's extra elements.
package net.irisshaders.iris.vertices;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

public class IrisVertexFormats {
    public static final VertexFormatElement ENTITY_ELEMENT =
            new VertexFormatElement(10, 11, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.GENERIC, 2);
    public static final VertexFormatElement ENTITY_ID_ELEMENT =
            new VertexFormatElement(11, 11, VertexFormatElement.Type.USHORT, VertexFormatElement.Usage.UV, 3);
    public static final VertexFormatElement MID_TEXTURE_ELEMENT =
            new VertexFormatElement(12, 12, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 2);
    public static final VertexFormatElement TANGENT_ELEMENT =
            new VertexFormatElement(13, 13, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.GENERIC, 4);
    /**
     * Only the entity format is built here, and ENTITY_ELEMENT is in no format; Iris also builds
     * TERRAIN and other formats from these elements.
     */
    public static final VertexFormat ENTITY = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION).add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0).add("UV1", VertexFormatElement.UV1).add("UV2", VertexFormatElement.UV2)
            .add("Normal", VertexFormatElement.NORMAL).padding(1)
            .add("iris_Entity", ENTITY_ID_ELEMENT).add("mc_midTexCoord", MID_TEXTURE_ELEMENT).add("at_tangent", TANGENT_ELEMENT)
            .build();
}
