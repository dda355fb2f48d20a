package com.velnevex.celestech.cliente.comun;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Textura con cadena de mipmaps, filtrado lineal y, si hay soporte, filtrado
 * anisótropo de hasta 8×.
 */
public final class TexturaMalla extends AbstractTexture {
    private static final int NIVELES = 7;

    private final ResourceLocation ruta;

    /** @param ruta textura del paquete de recursos. */
    public TexturaMalla(ResourceLocation ruta) {
        this.ruta = ruta;
    }

    @Override
    public void load(ResourceManager recursos) throws IOException {
        NativeImage imagen;
        try (InputStream in = recursos.getResourceOrThrow(ruta).open()) {
            imagen = NativeImage.read(in);
        }
        // Tantos niveles como divisiones exactas por 2 admita el lado menor, hasta NIVELES.
        int niveles = Math.min(NIVELES, Integer.numberOfTrailingZeros(
                Math.min(imagen.getWidth(), imagen.getHeight())));
        NativeImage[] mips = MipmapGenerator.generateMipLevels(new NativeImage[]{imagen}, niveles);
        if (RenderSystem.isOnRenderThreadOrInit()) {
            // Upload needs the GL context; off the render thread it is queued instead. The mips
            // array is captured and must stay alive until the queued call runs.
            subir(mips, niveles);
        } else {
            RenderSystem.recordRenderCall(() -> subir(mips, niveles));
        }
    }

    private void subir(NativeImage[] mips, int niveles) {
        TextureUtil.prepareImage(getId(), niveles, mips[0].getWidth(), mips[0].getHeight());
        // Goes from 0 to niveles inclusive, so mips must hold niveles+1 images, which
        // generateMipLevels is given niveles to produce.
        for (int nivel = 0; nivel <= niveles; nivel++) {
            mips[nivel].upload(nivel, 0, 0, 0, 0,
                    mips[nivel].getWidth(), mips[nivel].getHeight(), true, false, true, true);
        }
        // Muestreo lineal dentro de cada nivel y entre niveles.
        setFilter(true, true);
        if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
            // 34047: GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT.
            float max = GL11.glGetFloat(34047);
            // 3553: GL_TEXTURE_2D; 34046: GL_TEXTURE_MAX_ANISOTROPY_EXT.
            GL11.glTexParameterf(3553, 34046, Math.min(8.0F, max));
        }
    }
}
