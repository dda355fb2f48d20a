// Stand-in for Minecraft's RenderType (the game cannot be had here): a named vertex format, mode and state
// set; the vanilla types are made (and kept) per texture. Nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> VANILLA = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Each vanilla type here carries at most a texture state (no shader, transparency or
     * lightmap), a buffer size of 1536, and neither crumbling nor sorting on upload; the game's
     * types each have their own shader and states, and translucent ones are sorted on upload.
     */
    private static RenderType vanilla(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        String clave = texture == null ? name : name + "[" + texture + "]";
        return VANILLA.computeIfAbsent(clave, k -> {
            CompositeState.CompositeStateBuilder b = CompositeState.builder();
            if (texture != null) b.setTextureState(new TextureStateShard(texture, false, false));
            return create(name, format, mode, 1536, b.createCompositeState(false));
        });
    }

    public static RenderType solid() { return vanilla("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null); }

    public static RenderType cutout() { return vanilla("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null); }

    public static RenderType cutoutMipped() { return vanilla("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null); }

    public static RenderType translucent() { return vanilla("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, null); }

    public static RenderType lines() { return vanilla("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, null); }

    public static RenderType gui() { return vanilla("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, null); }

    public static RenderType guiOverlay() { return vanilla("gui_overlay", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, null); }

    public static RenderType textBackground() {
        return vanilla("text_background", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType text(ResourceLocation texture) {
        return vanilla("text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entitySolid(ResourceLocation texture) { return entity("entity_solid", texture); }

    public static RenderType entityCutout(ResourceLocation texture) { return entity("entity_cutout", texture); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }

    /**
     * The outline flag is ignored, so both overloads give the same cached type; in the game it
     * decides whether the type's state allows drawing as an outline.
     */
    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) { return entityTranslucent(texture); }

    public static RenderType entityTranslucentCull(ResourceLocation texture) { return entity("entity_translucent_cull", texture); }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return entity("entity_translucent_emissive", texture); }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture, boolean outline) {
        return entityTranslucentEmissive(texture);
    }

    public static RenderType eyes(ResourceLocation texture) { return entity("eyes", texture); }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return entity("armor_cutout_no_cull", texture); }

    public static RenderType itemEntityTranslucentCull(ResourceLocation texture) { return entity("item_entity_translucent_cull", texture); }

    private static RenderType entity(String name, ResourceLocation texture) {
        return vanilla(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    public boolean affectsCrumbling() { return affectsCrumbling; }

    public boolean sortOnUpload() { return sortOnUpload; }

    public boolean canConsolidateConsecutiveGeometry() { return !mode.connectedPrimitives; }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() { return state; }
    }

    public static final class CompositeState {
        final java.util.List<RenderStateShard> states;
        final boolean outline;

        CompositeState(java.util.List<RenderStateShard> states, boolean outline) {
            this.states = states;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static class CompositeStateBuilder {
            /**
             * Only states that were set are kept, in order of first setting; the game fills each
             * kind left unset with a default shard, such as culling on, less-or-equal depth test
             * and the main target.
             */
            private final Map<Class<?>, RenderStateShard> states = new java.util.LinkedHashMap<>();

            private CompositeStateBuilder put(Class<?> kind, RenderStateShard state) {
                states.put(kind, state);
                return this;
            }

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard s) { return put(EmptyTextureStateShard.class, s); }

            public CompositeStateBuilder setShaderState(ShaderStateShard s) { return put(ShaderStateShard.class, s); }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard s) { return put(TransparencyStateShard.class, s); }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard s) { return put(DepthTestStateShard.class, s); }

            public CompositeStateBuilder setCullState(CullStateShard s) { return put(CullStateShard.class, s); }

            public CompositeStateBuilder setLightmapState(LightmapStateShard s) { return put(LightmapStateShard.class, s); }

            public CompositeStateBuilder setOverlayState(OverlayStateShard s) { return put(OverlayStateShard.class, s); }

            public CompositeStateBuilder setLayeringState(LayeringStateShard s) { return put(LayeringStateShard.class, s); }

            public CompositeStateBuilder setOutputState(OutputStateShard s) { return put(OutputStateShard.class, s); }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard s) { return put(WriteMaskStateShard.class, s); }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(java.util.List.copyOf(states.values()), outline);
            }
        }
    }
}
