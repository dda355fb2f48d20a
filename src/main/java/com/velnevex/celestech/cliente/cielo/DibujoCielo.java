/*
 * Collects sky sprites into texture-grouped quad lists and draws them after the vanilla sky. A
 * caller hands a painting callback to sprites(). The callback fills a Sprites builder with quads
 * placed on a sphere of radius DISTANCIA, split into ordered layers. Each non-empty layer is then
 * batched per texture and drawn in turn. Vertices are transformed on the CPU by the captured view
 * matrix. Without a shader pack, the GL model-view is set to identity for the draw and restored
 * afterwards; with a pack, colours are remapped and fog is pushed away instead.
 */
package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

final class DibujoCielo {

    /**
     * Radius of the sphere that sprite centres and cuadro corners are pushed out to, in view-space
     * units.
     */
    static final float DISTANCIA = 100f;

    /**
     * Exponent and brightness applied to additive sprite colours when a shader pack is active.
     * Both are global and are replaced together by fijarPack.
     */
    private static float exponentePack = 1.25f;
    private static float brilloPack = 0.85f;

    static float exponentePack() { return exponentePack; }

    static void fijarPack(float exponente, float brillo) {
        exponentePack = exponente;
        brilloPack = brillo;
    }

    /**
     * Per-channel r, g, b multipliers applied to additive colours under a pack, before the
     * exponent, so blue is kept whole and red is damped most.
     */
    static final float[] BALANCE_PACK = { 0.70f, 0.855f, 1.0f };

    private DibujoCielo() {}

    /**
     * Only the AFTER_SKY stage returns true, so callers can ignore every other stage of the event.
     */
    static boolean toca(RenderLevelStageEvent e) {
        return e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY;
    }

    static void sprites(RenderLevelStageEvent e, Consumer<Sprites> pintar) {
        sprites(e.getModelViewMatrix(), e.getProjectionMatrix(), pintar);
    }

    /**
     * Variant with no projection: the current GL projection is left as it is, even when shielding
     * applies.
     */
    static void sprites(Matrix4f vista, Consumer<Sprites> pintar) {
        sprites(vista, null, pintar);
    }

    /**
     * The view matrix is copied, so later changes by the caller do not move the quads. Painting
     * runs before any GL state is touched. Shielding happens only when there is no pack and at
     * least one layer holds quads. The finally block restores the stack, the model-view and the
     * previous projection with its vertex sorting, even if drawing throws.
     */
    private static void sprites(Matrix4f vista, Matrix4f proyeccion, Consumer<Sprites> pintar) {
        Sprites s = new Sprites(new Matrix4f(vista));
        pintar.accept(s);
        boolean pack = CompatShaders.packActivo();
        Matrix4fStack pila = RenderSystem.getModelViewStack();
        org.joml.Matrix4f proyeccionAntes = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordenAntes = RenderSystem.getVertexSorting();
        boolean blindar = !pack && s.capas.stream().anyMatch(c -> !c.isEmpty());
        if (blindar) {
            avisarSiRara(pila, proyeccion);
            // Identity is pushed because each vertex already passes through the view matrix in
            // addVertex; keeping the camera transform on the stack would apply it twice.
            pila.pushMatrix();
            pila.identity();
            RenderSystem.applyModelViewMatrix();
            if (proyeccion != null) {
                RenderSystem.setProjectionMatrix(proyeccion, VertexSorting.DISTANCE_TO_ORIGIN);
            }
        }
        try {
            for (Map<TexturasCielo.Clave, List<float[]>> capa : s.capas) {
                if (!capa.isEmpty()) dibujar(s.m, capa, pack);
            }
        } finally {
            if (blindar) {
                pila.popMatrix();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(proyeccionAntes, ordenAntes);
            }
        }
    }

    /**
     * Static one-shot flag, so the mismatch warning is logged at most once.
     */
    private static boolean avisado = false;

    /**
     * Runs before the stack is replaced. It checks whether the stacked or applied model-view
     * differs from identity by more than 1e-4 per element, or whether the GL projection differs
     * from the event's. A null projection counts as matching.
     */
    private static void avisarSiRara(Matrix4fStack pila, Matrix4f proyeccion) {
        if (avisado) return;
        boolean modeloVistaRara = !pila.equals(new org.joml.Matrix4f(), 1e-4f)
                || !RenderSystem.getModelViewMatrix().equals(new org.joml.Matrix4f(), 1e-4f);
        boolean proyeccionRara = proyeccion != null
                && !RenderSystem.getProjectionMatrix().equals(proyeccion, 1e-4f);
        if (!modeloVistaRara && !proyeccionRara) return;
        avisado = true;
        CelesTech.LOGGER.warn("Cielo propio: a esa altura del fotograma GL no tenía la matriz esperada "
                + "(modelo-vista {} y proyección {}); se dibuja con la identidad y la proyección del evento.\n"
                + " modelo-vista: {}\n proyección GL: {}\n proyección evento: {}",
                modeloVistaRara ? "distinta de la identidad" : "identidad",
                proyeccionRara ? "distinta de la del evento" : "igual",
                RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), proyeccion);
    }

    /**
     * Sets state shared by every batch: blending on, no depth writes so overlapping sprites don't
     * hide one another, and culling off so either winding shows. Under a pack, fog start and end
     * are pushed to 1e8 and 2e8 so fog does not fade sprites at DISTANCIA; the saved values are
     * put back afterwards.
     */
    private static void dibujar(Matrix4f m, Map<TexturasCielo.Clave, List<float[]>> capa, boolean pack) {
        RenderSystem.enableBlend();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        float nieblaIni = RenderSystem.getShaderFogStart();
        float nieblaFin = RenderSystem.getShaderFogEnd();
        if (pack) {
            RenderSystem.setShaderFogStart(1.0E8f);
            RenderSystem.setShaderFogEnd(2.0E8f);
        }
        for (Map.Entry<TexturasCielo.Clave, List<float[]>> entrada : capa.entrySet()) {
            ResourceLocation id = TexturasCielo.id(entrada.getKey(), pack);
            // Keys with no texture id for the current mode are skipped entirely.
            if (id == null) continue;
            boolean opaca = entrada.getKey().t().opaca;
            // Opaque textures use ordinary alpha blending. The rest are additive (SRC_ALPHA, ONE),
            // so the stacked quads from anadir add up in brightness.
            if (opaca) {
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            } else {
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            }
            BufferBuilder buf = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (float[] q : entrada.getValue()) quad(buf, m, q, pack, opaca);
            MeshData malla = buf.build();
            // A null mesh is skipped before any texture is bound or anything is drawn.
            if (malla == null) continue;
            RenderSystem.setShaderTexture(0, id);
            CompatShaders.comoCieloDelPack(() -> BufferUploader.drawWithShader(malla));
        }
        if (pack) {
            RenderSystem.setShaderFogStart(nieblaIni);
            RenderSystem.setShaderFogEnd(nieblaFin);
        }
        // Resets to cull on, depth writes on, the default blend function and blending off, not to
        // whatever state was found on entry.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Brightness boost for a point whose elevation sine is seno. Negative sines count as 0. x =
     * √seno goes through x²(3−2x), and the result is 1/√f clamped to [1, 3.2]. Example: seno 0.25
     * gives x 0.5, f 0.5 and about 1.414. Seno 0 hits the 0.01 floor, giving 1/0.1 = 10, which is
     * clamped to 3.2. Seno 1 gives 1.
     */
    static float factorHorizonte(float seno) {
        float v = Math.max(seno, 0f);
        float x = Mth.sqrt(v);
        float f = x * x * (3f - 2f * x);
        return Mth.clamp(1f / Mth.sqrt(Math.max(f, 0.01f)), 1f, 3.2f);
    }

    /**
     * Turns one packed quad (layout in anadir) into vertices. Under a pack, opaque colours get a
     * square root. Additive colours are scaled by min(1, i)·brilloPack and the channel balance,
     * then raised to exponentePack; for example, r = 1 and i = 1 with the defaults give
     * (0.85·0.70)^1.25 ≈ 0.52. Without a pack, opaque quads carry intensity in alpha, while
     * additive ones multiply it into rgb.
     */
    private static void quad(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f m,
            float[] q, boolean pack, boolean opaca) {
        float r = q[20], g = q[21], b = q[22], i = q[23];
        if (pack) {
            if (opaca) {
                r = Mth.sqrt(r); g = Mth.sqrt(g); b = Mth.sqrt(b);
            } else {
                float k = Math.min(1f, i) * brilloPack;
                r = (float) Math.pow(r * k * BALANCE_PACK[0], exponentePack);
                g = (float) Math.pow(g * k * BALANCE_PACK[1], exponentePack);
                b = (float) Math.pow(b * k * BALANCE_PACK[2], exponentePack);
            }
        }
        float alfa = 1f;
        if (!pack) {
            if (opaca) alfa = Math.min(1f, i);
            else { float k = Math.min(1f, i); r *= k; g *= k; b *= k; }
        }
        // Horizon compensation only applies to additive quads under a pack whose flag at q[24] is
        // set.
        boolean compensar = pack && !opaca && q.length > 24 && q[24] > 0f;
        if (compensar) {
            // The sine of elevation of each corner (y over its distance) gives the quad's vertical
            // spread. 9 and −9 are starting bounds outside any sine.
            float hmin = 9f, hmax = -9f;
            for (int c = 0; c < 4; c++) {
                float x = q[c * 5], y = q[c * 5 + 1], z = q[c * 5 + 2];
                float h = y / Mth.sqrt(x * x + y * y + z * z);
                hmin = Math.min(hmin, h);
                hmax = Math.max(hmax, h);
            }
            // Quads that reach below sine 0.45 and span more than 0.02 are split, so the boost
            // follows elevation across the surface instead of being interpolated between four
            // corners. n is one step per 0.02 of spread, clamped to 2..10. Example: a spread of
            // 0.05 gives ceil(2.5) = 3, a 3×3 grid.
            if (hmin < 0.45f && hmax - hmin > 0.02f) {
                subdividido(vc, m, q, r, g, b, alfa,
                        Mth.clamp((int) Math.ceil((hmax - hmin) / 0.02f), 2, 10));
                return;
            }
        }
        for (int c = 0; c < 4; c++) {
            vertice(vc, m, q[c * 5], q[c * 5 + 1], q[c * 5 + 2], q[c * 5 + 3], q[c * 5 + 4],
                    r, g, b, alfa, compensar);
        }
    }

    private static void vertice(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f m,
            float x, float y, float z, float u, float v, float r, float g, float b, float alfa,
            boolean compensar) {
        float k = 1f;
        // The boost scales rgb only, capping each channel at 1; alpha is untouched.
        if (compensar) k = factorHorizonte(y / Mth.sqrt(x * x + y * y + z * z));
        vc.addVertex(m, x, y, z).setUv(u, v).setColor(
                Math.min(1f, r * k), Math.min(1f, g * k), Math.min(1f, b * k), alfa);
    }

    /**
     * Bilinearly interpolates position and UV over an (n+1)×(n+1) grid. Corner 0 sits at (s,t) =
     * (0,0), corner 1 at (0,1), corner 2 at (1,1) and corner 3 at (1,0). It then emits n² cells in
     * that same corner order, so winding matches the source quad. Grid points lie on the flat
     * quad, and each vertex computes its own boost.
     */
    private static void subdividido(com.mojang.blaze3d.vertex.VertexConsumer vc, Matrix4f m,
            float[] q, float r, float g, float b, float alfa, int n) {
        float[] p = new float[5 * (n + 1) * (n + 1)];
        for (int fila = 0; fila <= n; fila++) {
            for (int columna = 0; columna <= n; columna++) {
                float s = (float) fila / n, t = (float) columna / n;
                float w0 = (1 - s) * (1 - t), w1 = (1 - s) * t, w2 = s * t, w3 = s * (1 - t);
                float[] v = new float[5];
                for (int d = 0; d < 5; d++) {
                    v[d] = w0 * q[d] + w1 * q[5 + d] + w2 * q[10 + d] + w3 * q[15 + d];
                }
                System.arraycopy(v, 0, p, 5 * (fila * (n + 1) + columna), 5);
            }
        }
        for (int fila = 0; fila < n; fila++) {
            for (int columna = 0; columna < n; columna++) {
                int[] celda = {
                        fila * (n + 1) + columna, fila * (n + 1) + columna + 1,
                        (fila + 1) * (n + 1) + columna + 1, (fila + 1) * (n + 1) + columna
                };
                for (int idx : celda) {
                    int o = 5 * idx;
                    vertice(vc, m, p[o], p[o + 1], p[o + 2], p[o + 3], p[o + 4],
                            r, g, b, alfa, true);
                }
            }
        }
    }

    /**
     * Builder handed to painting callbacks. It holds the copied view matrix and an ordered list of
     * layers, each mapping a texture key to its packed quads. curva and compensar are modal: they
     * are read when quads are added, so they must be set before the poner calls they should
     * affect.
     */
    static final class Sprites {

        private final Matrix4f m;
        private final List<Map<TexturasCielo.Clave, List<float[]>>> capas = new ArrayList<>();

        private float curva = 1f;
        private boolean compensar = false;

        Sprites(Matrix4f m) {
            this.m = m;
            capas.add(new LinkedHashMap<>());
        }

        void compensarHorizonte(boolean si) {
            this.compensar = si;
        }

        void curva(float exponente) {
            // Exponents below 1 are raised to 1, which leaves fractional intensities unchanged.
            this.curva = Math.max(1f, exponente);
        }

        /**
         * Opens a new layer only if the current one holds quads, so repeated calls never create
         * empty layers. Later layers are drawn after earlier ones.
         */
        void capa() {
            if (!capas.getLast().isEmpty()) capas.add(new LinkedHashMap<>());
        }

        void poner(TexturasCielo.Textura t, Vec3 d, float tam, float aspecto,
                float giro, int color, float intensidad) {
            poner(new TexturasCielo.Clave(t), d, 0f, 0f, tam, aspecto, giro, color, intensidad);
        }

        void poner(TexturasCielo.Textura t, long semilla, Vec3 d, float tam, float aspecto,
                float giro, int color, float intensidad) {
            poner(new TexturasCielo.Clave(t, semilla), d, 0f, 0f, tam, aspecto, giro, color, intensidad);
        }

        void poner(TexturasCielo.Textura t, Vec3 d, float dx, float dy, float tam, float aspecto,
                float giro, int color, float intensidad) {
            poner(new TexturasCielo.Clave(t), d, dx, dy, tam, aspecto, giro, color, intensidad);
        }

        /**
         * Builds a billboard around direction d. The basis u0, v0 is perpendicular to d, crossing
         * with x instead of y when d is nearly vertical so the cross product does not degenerate.
         * The basis is rotated by giro radians. The centre is d·DISTANCIA, shifted by dx along u
         * and dy along v. tam is the half-width and tam·aspecto the half-height. Faint (≤ 0.003)
         * or zero-sized sprites are dropped.
         */
        void poner(TexturasCielo.Clave t, Vec3 d, float dx, float dy, float tam, float aspecto,
                float giro, int color, float intensidad) {
            if (intensidad <= 0.003f || tam <= 0f) return;

            Vector3f w = new Vector3f((float) d.x, (float) d.y, (float) d.z);
            Vector3f eje = Math.abs(d.y) > 0.95 ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
            Vector3f u0 = new Vector3f(w).cross(eje).normalize();
            Vector3f v0 = new Vector3f(w).cross(u0).normalize();
            float cs = Mth.cos(giro), sn = Mth.sin(giro);
            Vector3f u = new Vector3f(u0).mul(cs).add(new Vector3f(v0).mul(sn));
            Vector3f v = new Vector3f(v0).mul(cs).sub(new Vector3f(u0).mul(sn));

            Vector3f c = new Vector3f(w).mul(DISTANCIA)
                    .add(new Vector3f(u).mul(dx))
                    .add(new Vector3f(v).mul(dy));
            float ax = tam, ay = tam * aspecto;

            // Corner signs along u and v with their UVs, in the order (−,−), (−,+), (+,+), (+,−)
            // that subdividido's corner weights assume.
            float[][] esquinas = {
                    { -1, -1, 0, 0 }, { -1, 1, 0, 1 }, { 1, 1, 1, 1 }, { 1, -1, 1, 0 }
            };
            float[] xyz = new float[12];
            float[] uv = new float[8];
            for (int k = 0; k < 4; k++) {
                float[] e = esquinas[k];
                xyz[k * 3] = c.x + u.x * e[0] * ax + v.x * e[1] * ay;
                xyz[k * 3 + 1] = c.y + u.y * e[0] * ax + v.y * e[1] * ay;
                xyz[k * 3 + 2] = c.z + u.z * e[0] * ax + v.z * e[1] * ay;
                uv[k * 2] = e[2];
                uv[k * 2 + 1] = e[3];
            }
            anadir(t, xyz, uv, color, intensidad);
        }

        /**
         * Quad from four caller-given directions, each scaled to length DISTANCIA, with UVs as
         * four (u, v) pairs. No basis or rotation is built, so the caller controls winding.
         */
        void cuadro(TexturasCielo.Textura t0, Vector3f[] dirs, float[] uv, int color, float intensidad) {
            TexturasCielo.Clave t = new TexturasCielo.Clave(t0);
            if (intensidad <= 0.003f) return;
            float[] xyz = new float[12];
            for (int k = 0; k < 4; k++) {
                Vector3f p = new Vector3f(dirs[k]).normalize(DISTANCIA);
                xyz[k * 3] = p.x;
                xyz[k * 3 + 1] = p.y;
                xyz[k * 3 + 2] = p.z;
            }
            anadir(t, xyz, uv, color, intensidad);
        }

        private void anadir(TexturasCielo.Clave t, float[] xyz, float[] uv, int color, float intensidad) {
            // Colour is read as 0xRRGGBB; the top byte is ignored.
            float r = ((color >> 16) & 0xFF) / 255f;
            float g = ((color >> 8) & 0xFF) / 255f;
            float b = (color & 0xFF) / 255f;
            // Las intensidades mayores que 1 se reparten en varios quads apilados (salvo texturas opacas)
            for (float resto = intensidad; resto > 0.003f; resto -= 1f) {
                // q: 4 vértices (x, y, z, u, v), color rgb, intensidad y marca de compensación de horizonte
                float[] q = new float[25];
                for (int k = 0; k < 4; k++) {
                    q[k * 5] = xyz[k * 3];
                    q[k * 5 + 1] = xyz[k * 3 + 1];
                    q[k * 5 + 2] = xyz[k * 3 + 2];
                    q[k * 5 + 3] = uv[k * 2];
                    q[k * 5 + 4] = uv[k * 2 + 1];
                }

                q[20] = r;
                q[21] = g;
                q[22] = b;
                // Full passes get 1, and the final fraction is raised to curva when curva exceeds
                // 1. Example: intensity 2.4 with curva 2 gives quads at 1, 1 and about 0.16; with
                // curva 1 the last one is about 0.4.
                q[23] = (curva == 1f || resto >= 1f)
                        ? Math.min(1f, resto)
                        : (float) Math.pow(resto, curva);
                q[24] = compensar ? 1f : 0f;
                // Quads go into the last layer, grouped by key. LinkedHashMap keeps the textures'
                // first-use order for drawing.
                capas.getLast().computeIfAbsent(t, k -> new ArrayList<>()).add(q);
                // Opaque textures keep only the first pass, so their intensity never exceeds 1.
                if (t.t().opaca) break;
            }
        }

        /**
         * Beam starting at d: the centre is offset by half the length along v and the half-height
         * is largo/2, so it spans 0..largo along v and ancho to each side.
         */
        void chorro(Vec3 d, float giro, float largo, float ancho, int color, float intensidad) {
            poner(TexturasCielo.Textura.CHORRO, d, 0f, largo / 2f, ancho,
                    (largo / 2f) / ancho, giro, color, intensidad);
        }
    }
}
