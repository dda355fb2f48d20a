package com.velnevex.celestech.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Da acceso al formato de vértices de un BufferBuilder.
 */
@Mixin(BufferBuilder.class)
public interface BufferBuilderAccessor {
    /**
     * Used to read which vertex format a builder was started with.
     */
    @Accessor("format")
    VertexFormat celestech$formato();
}
