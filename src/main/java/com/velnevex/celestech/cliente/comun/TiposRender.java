/*
 * Builds and hands out the render types used by the client drawing code. Fixed types are static
 * fields created once, and texture-keyed types come from Util.memoize, so every call with an equal
 * texture gets the same RenderType instance and therefore the same batch. Light, veil and disc
 * types each have a plain form and an entity-format pack form, and every accessor calls
 * CompatShaders.packActivo() to choose between them. On the pack side, a consumer goes through
 * paraPack, which tries CompatSodium first and falls back to LuzParaPack, and it may then be
 * wrapped in LuzConDiscos. Batched callers close their batches with acabarLuz or terminar, which
 * also end DISCO_PACK when discs were sent there.
 */
package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.sodium.CompatSodium;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/** Tipos de render de CelesTech; extiende RenderType para poder usar sus estados protegidos. */
public final class TiposRender extends RenderType {

    /** Textura blanca para trazos sin textura propia. */
    public static final ResourceLocation BLANCO = CelesTech.id("textures/misc/blanco.png");

    /**
     * Untextured colored quads blended with lightning transparency and written to color only, so
     * overlapping strokes never hide each other through depth. The view-offset layering pulls them
     * slightly toward the camera. luz() and luzLote pick this type when no pack is active.
     */
    public static final RenderType LUZ = create("celestech_luz",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setWriteMaskState(COLOR_WRITE)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /* Capa texturizada del cielo, sin escritura de profundidad. */
    private static final Function<ResourceLocation, RenderType> CIELO = Util.memoize(textura -> create(
            "celestech_cielo", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 2048,
            false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                    .setTextureState(new RenderStateShard.TextureStateShard(textura, true, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false)));

    /**
     * Because CIELO is memoized, repeated calls with an equal ResourceLocation return the same
     * instance, which lets a MultiBufferSource gather all sky quads for one texture into a single
     * batch.
     */
    public static RenderType cielo(ResourceLocation textura) {
        return CIELO.apply(textura);
    }

    /* Pase que sólo escribe profundidad, sin color. */
    public static final RenderType PROFUNDIDAD = create("celestech_profundidad",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setWriteMaskState(DEPTH_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /**
     * Additive blending with the eyes shader on entity-format vertices and texture blur off. It
     * has view-offset layering, and unlike LLAMA it leaves the builder's default back-face culling
     * in place, so only front faces show.
     */
    private static final Function<ResourceLocation, RenderType> ADITIVO =
            Util.memoize(textura -> create(
                    "celestech_aditivo",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_EYES_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(textura, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

    /**
     * Same as ADITIVO except for a larger buffer (4096), culling turned off so both faces show,
     * and no layering offset.
     */
    private static final Function<ResourceLocation, RenderType> LLAMA =
            Util.memoize(textura -> create(
                    "celestech_llama",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_EYES_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(textura, false, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false)));

    /**
     * Additive like LLAMA, but with blur enabled on the texture and the smallest buffer of the
     * additive family (512).
     */
    private static final Function<ResourceLocation, RenderType> RESPLANDOR =
            Util.memoize(textura -> create(
                    "celestech_resplandor",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 512, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_EYES_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(textura, true, false))
                            .setTransparencyState(ADDITIVE_TRANSPARENCY)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false)));

    /**
     * Uses the text shader with the POSITION_COLOR_TEX_LIGHTMAP format, so each vertex needs a
     * position, color, UV and lightmap value. The lightmap state is on, so world light affects
     * holograms, unlike the additive types above.
     */
    private static final Function<ResourceLocation, RenderType> HOLOGRAMA =
            Util.memoize(textura -> create(
                    "celestech_holograma",
                    DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 256, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_TEXT_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(textura, false, false))
                            .setTransparencyState(LIGHTNING_TRANSPARENCY)
                            .setLightmapState(LIGHTMAP)
                            .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                            .setWriteMaskState(COLOR_WRITE)
                            .setCullState(NO_CULL)
                            .createCompositeState(false)));

    /** Velo translúcido (color de vértice como alfa). */
    public static final RenderType VELO = create("celestech_velo",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(POSITION_COLOR_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /* Variante de LUZ en formato de entidad, usada cuando hay un shaderpack activo. */
    private static final RenderType LUZ_PACK = create("celestech_luz_pack",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_EYES_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(BLANCO, false, false))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /* Disco de luz con textura redonda, sin shaderpack. */
    private static final RenderType DISCO = create("celestech_disco_luz",
            DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, 1024, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(GameRenderer::getPositionTexColorShader))
                    .setTextureState(new RenderStateShard.TextureStateShard(CelesTech.id("textures/misc/halo_disco.png"), true, false))
                    .setWriteMaskState(COLOR_WRITE)
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /* Disco de luz con textura redonda, con shaderpack. */
    private static final RenderType DISCO_PACK = create("celestech_disco_luz_pack",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1024, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_EYES_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(CelesTech.id("textures/misc/halo_disco_pack.png"), true, false))
                    .setTransparencyState(ADDITIVE_TRANSPARENCY)
                    .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false));

    /** Destino del disco de luz: DISCO sin shaderpack, DISCO_PACK con él. */
    public static VertexConsumer discoLote(MultiBufferSource buffers) {
        // When a pack is active, the DISCO_PACK buffer goes through paraPack with both flags true.
        // Otherwise the raw DISCO buffer is returned without any wrapper.
        return CompatShaders.packActivo()
                ? paraPack(buffers.getBuffer(DISCO_PACK), true, true)
                : buffers.getBuffer(DISCO);
    }

    /** Destino de la luz para dibujar por lotes. */
    public static VertexConsumer luzLote(MultiBufferSource buffers) {
        // The pack branch stacks two layers: paraPack over LUZ_PACK, then conDiscos, which may add
        // LuzConDiscos on top. Pass the result to terminar together with luz() so that any extra
        // DISCO_PACK batch also gets closed.
        return CompatShaders.packActivo()
                ? conDiscos(paraPack(buffers.getBuffer(LUZ_PACK), true, false), buffers, true)
                : buffers.getBuffer(LUZ);
    }

    /** Con discos texturizados y el búfer por lotes de Iris, envuelve la luz en LuzConDiscos. */
    private static VertexConsumer conDiscos(VertexConsumer luz, MultiBufferSource buffers, boolean lote) {
        // Both conditions must hold: the discosConTextura switch, and a buffer source whose class
        // name starts with the Iris batched-entity package. The check goes by name, so no type
        // from that package is referenced here.
        if (Interruptores.discosConTextura
                && buffers.getClass().getName().startsWith("net.irisshaders.batchedentityrendering.")) {
            return new LuzConDiscos(luz, buffers, lote);
        }
        // Any other buffer source gets the light consumer back unchanged, so callers cannot assume
        // the result is a LuzConDiscos.
        return luz;
    }

    /**
     * Disc destination for pack mode. With lote true it goes through paraPack and may take the
     * Sodium path; with lote false it always builds a LuzParaPack. This mirrors how luzLote
     * differs from luz(buffers).
     */
    static VertexConsumer discosPack(MultiBufferSource buffers, boolean lote) {
        return lote
                ? paraPack(buffers.getBuffer(DISCO_PACK), true, true)
                : new LuzParaPack(buffers.getBuffer(DISCO_PACK), true, true);
    }

    /** Cierra el lote de la luz y, con shaderpack, el de los discos. */
    public static void acabarLuz(MultiBufferSource.BufferSource buffers) {
        // luz() picks LUZ or LUZ_PACK from the current pack state. This ends the same type luzLote
        // requested only while packActivo keeps returning the same value between the two calls.
        buffers.endBatch(luz());
        // DISCO_PACK is ended whenever a pack is active, without checking whether any disc was
        // drawn, unlike terminar, which asks LuzConDiscos.usado().
        if (CompatShaders.packActivo()) buffers.endBatch(DISCO_PACK);
    }

    /**
     * The pack branch wraps the VELO_PACK buffer with both paraPack flags false, so neither suma
     * nor conUv is requested, unlike the light and disc destinations.
     */
    public static VertexConsumer veloLote(MultiBufferSource buffers) {
        return CompatShaders.packActivo()
                ? paraPack(buffers.getBuffer(VELO_PACK), false, false)
                : buffers.getBuffer(VELO);
    }

    /** Vacía y cierra un lote; si se desviaron discos, cierra también DISCO_PACK. */
    public static void terminar(MultiBufferSource.BufferSource buffers, VertexConsumer vc, RenderType tipo) {
        // vc is handed to CompatSodium.vaciar before the batch for tipo is ended, because endBatch
        // draws whatever the buffer holds at that moment.
        CompatSodium.vaciar(vc);
        buffers.endBatch(tipo);
        // Only a LuzConDiscos that reports usado() causes DISCO_PACK to be ended. Plain consumers,
        // such as the no-pack LUZ buffer, end just tipo.
        if (vc instanceof LuzConDiscos l && l.usado()) {
            buffers.endBatch(DISCO_PACK);
        }
    }

    /** Destino con shaderpack: el camino rápido de Sodium si existe, si no LuzParaPack. */
    private static VertexConsumer paraPack(VertexConsumer destino, boolean suma, boolean conUv) {
        // A null from luzRapida selects the LuzParaPack fallback, built with the same destination
        // and the same suma and conUv flags.
        VertexConsumer rapido = CompatSodium.luzRapida(destino, suma, conUv);
        return rapido != null ? rapido : new LuzParaPack(destino, suma, conUv);
    }

    /**
     * The RenderType that matches the light consumers: LUZ_PACK with a pack, LUZ without. Use it
     * when ending the batch they wrote to, as acabarLuz does.
     */
    public static RenderType luz() {
        return CompatShaders.packActivo() ? LUZ_PACK : LUZ;
    }

    /**
     * Non-batched variant. In pack mode it always wraps the buffer in a new LuzParaPack, skipping
     * the Sodium path, and passes lote=false to conDiscos.
     */
    public static VertexConsumer luz(MultiBufferSource buffers) {
        return CompatShaders.packActivo()
                ? conDiscos(new LuzParaPack(buffers.getBuffer(LUZ_PACK), true, false), buffers, false)
                : buffers.getBuffer(LUZ);
    }

    /**
     * Pack-mode veil uses the vanilla translucent emissive entity type on the white texture, so
     * color and alpha come from the vertices. The false argument turns off the outline variant.
     */
    private static final RenderType VELO_PACK = RenderType.entityTranslucentEmissive(BLANCO, false);

    /**
     * The type matching veloLote and velo(buffers), to be used when ending their batch.
     */
    public static RenderType velo() {
        return CompatShaders.packActivo() ? VELO_PACK : VELO;
    }

    /**
     * Like veloLote, but the pack branch always creates a LuzParaPack instead of trying the Sodium
     * path.
     */
    public static VertexConsumer velo(MultiBufferSource buffers) {
        return CompatShaders.packActivo()
                ? new LuzParaPack(buffers.getBuffer(VELO_PACK), false, false)
                : buffers.getBuffer(VELO);
    }

    /**
     * Cutout entity type over the block atlas with culling off, for block textures drawn with
     * entity-format vertices.
     */
    public static RenderType bloque() {
        return RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
    }

    public static RenderType cristal(ResourceLocation textura) {
        return RenderType.entityTranslucent(textura);
    }

    /**
     * Emissive translucent variant, unlike fluidoDentro and fluidoTanque, which use the regular
     * translucent types.
     */
    public static RenderType fluidoTuberia(ResourceLocation textura) {
        return RenderType.entityTranslucentEmissive(textura, false);
    }

    /**
     * Translucent with back-face culling kept, whereas fluidoTanque's entityTranslucent draws both
     * faces.
     */
    public static RenderType fluidoDentro(ResourceLocation textura) {
        return RenderType.entityTranslucentCull(textura);
    }

    public static RenderType fluidoTanque(ResourceLocation textura) {
        return RenderType.entityTranslucent(textura);
    }

    public static RenderType solido(ResourceLocation textura) {
        return RenderType.entityCutoutNoCull(textura);
    }

    public static RenderType armadura(ResourceLocation textura) {
        return RenderType.armorCutoutNoCull(textura);
    }

    /**
     * Translucent culled type over the fixed block atlas, so it takes no texture argument.
     */
    public static RenderType itemTraslucido() {
        return RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);
    }

    /**
     * Memoized per texture like the other texture-keyed types here: one RenderType per distinct
     * ResourceLocation.
     */
    public static RenderType holograma(ResourceLocation textura) {
        return HOLOGRAMA.apply(textura);
    }

    /**
     * Memoizes the vanilla translucent emissive type per texture, so repeated calls for one
     * texture return one instance.
     */
    private static final Function<ResourceLocation, RenderType> CUERPO_HOLOGRAMA =
            Util.memoize(textura -> RenderType.entityTranslucentEmissive(textura, false));

    public static RenderType cuerpoHolograma(ResourceLocation textura) {
        return CUERPO_HOLOGRAMA.apply(textura);
    }

    /**
     * One additive type per texture. The memoized function keeps quads for the same texture in a
     * shared batch.
     */
    public static RenderType aditivo(ResourceLocation textura) {
        return ADITIVO.apply(textura);
    }

    /**
     * One LLAMA type per texture, returned from the memoized cache after the first call.
     */
    public static RenderType llama(ResourceLocation textura) {
        return LLAMA.apply(textura);
    }

    /* Velo translúcido emisivo con textura blanca. */
    private static final RenderType VELO_LLAMA = RenderType.create("celestech_velo_llama",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1024, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(BLANCO, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setCullState(NO_CULL)
                    /* Sólo color, sin escribir profundidad. */
                    .setWriteMaskState(COLOR_WRITE)
                    .setOverlayState(OVERLAY)
                    .createCompositeState(false));

    /**
     * Always returns the single VELO_LLAMA type, which does not vary with pack state, unlike
     * velo().
     */
    public static RenderType veloLlama() {
        return VELO_LLAMA;
    }

    /**
     * One RESPLANDOR type per texture, served from the memoized cache.
     */
    public static RenderType resplandor(ResourceLocation textura) {
        return RESPLANDOR.apply(textura);
    }

    /**
     * Never called anywhere here. It exists because extending RenderType requires a super call,
     * which gets a placeholder name and no-op setup and clear actions. Being private, it stops any
     * instance from being made.
     */
    private TiposRender() {
        super("celestech_nada", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
    }

    /* Malla sólida con textura filtrada y mipmap. */
    private static final Function<ResourceLocation, RenderType> MALLA =
            Util.memoize(textura -> create(
                    "celestech_malla",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_SOLID_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(textura, true, true))
                            .setTransparencyState(NO_TRANSPARENCY)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .createCompositeState(true)));

    /**
     * Solid, opaque entity-format mesh with lightmap and overlay. affectsCrumbling is true, so
     * block-break cracks can draw over it, and createCompositeState(true) gives it an outline
     * variant.
     */
    public static RenderType malla(ResourceLocation textura) {
        return MALLA.apply(textura);
    }

    /* Malla sólida sin filtrado de textura (píxel nítido), con mipmap. */
    private static final Function<ResourceLocation, RenderType> MALLA_PIXEL =
            Util.memoize(textura -> create(
                    "celestech_malla_pixel",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_SOLID_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(textura, false, true))
                            .setTransparencyState(NO_TRANSPARENCY)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .createCompositeState(true)));

    /**
     * Identical to malla except that texture blur is off; the mipmap flag stays on.
     */
    public static RenderType mallaPixel(ResourceLocation textura) {
        return MALLA_PIXEL.apply(textura);
    }

    /* Malla translúcida, ordenada y sin culling. */
    private static final Function<ResourceLocation, RenderType> MALLA_TRANSLUCIDA =
            Util.memoize(textura -> create(
                    "celestech_malla_translucida",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
                    RenderType.CompositeState.builder()
                            .setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(textura, true, true))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY)
                            .createCompositeState(true)));

    /**
     * Translucent mesh whose last create flag, sortOnUpload, is true. Quads are therefore sorted
     * by distance before upload, so blending comes out back to front even though culling is off.
     */
    public static RenderType mallaTranslucida(ResourceLocation textura) {
        return MALLA_TRANSLUCIDA.apply(textura);
    }
}
