// Stand-in for Minecraft's ParticleRenderType (the game cannot be had here): how a group of particles begins its buffer.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureManager;
import org.jetbrains.annotations.Nullable;

public interface ParticleRenderType {
    ParticleRenderType PARTICLE_SHEET_OPAQUE = simple("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = simple("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType PARTICLE_SHEET_LIT = simple("PARTICLE_SHEET_LIT");
    ParticleRenderType CUSTOM = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator tesselator, TextureManager textures) { return null; }

        @Override public String toString() { return "CUSTOM"; }
    };
    ParticleRenderType NO_RENDER = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator tesselator, TextureManager textures) { return null; }

        @Override public String toString() { return "NO_RENDER"; }
    };

    private static ParticleRenderType simple(String name) {
        return new ParticleRenderType() {
            @Override
            public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
                // Starts the buffer without the render-state setup (shader, texture, blending)
                // that Minecraft's sheet types do first.
                return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }

            @Override public String toString() { return name; }
        };
    }

    @Nullable
    BufferBuilder begin(Tesselator tesselator, TextureManager textures);

    default boolean isTranslucent() { return true; }
}
