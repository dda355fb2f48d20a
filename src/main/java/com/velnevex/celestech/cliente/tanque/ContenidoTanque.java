package com.velnevex.celestech.cliente.tanque;

import com.velnevex.celestech.cliente.TuberiaRenderer;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.joml.Matrix4f;

/**
 * El contenido del tanque. Líquidos: un cilindro con la textura del fluido,
 * tintado con su color, con ondas en la superficie y cubitos que caen hacia
 * ella mientras se llena. Gases: parches de nube alrededor del tanque que se
 * mueven según el gas flote o se hunda. El nivel mostrado sigue al real con
 * suavidad, más despacio cuanto más viscoso es el fluido.
 */
final class ContenidoTanque {

    private ContenidoTanque() {}

    /**
     * P is one model pixel, 1/16 of a block. The liquid spans from 2.6 to 13.4 pixels high.
     */
    private static final float P = 0.0625F;
    private static final float Y0 = P * 2.6F;
    private static final float Y1 = P * 13.4F;
    private static final float RADIO_LIQUIDO = 0.35F;
    private static final int LADOS = 40;
    private static final float BLANCO_U = 0.5F, BLANCO_V = 0.5F;
    // Radios de las capas de gas, de dentro a fuera.
    private static final float[] CAPAS_GAS = {0.40625F, 0.41375F, 0.4225F};
    /** Niveles vistos: [0]=nivel (0-1), [1]=reloj del último frame, [2]=dirección
     *  del cambio suavizada (+1 subiendo, -1 bajando, 0 en nivel). */
    private static final Map<TanqueBE, float[]> VISTO = new MapaDeMaquinas<>();

    /**
     * Draws the contents and advances the smoothed level in VISTO. It runs once per frame, and dt
     * is taken from the clock stored for each tank.
     */
    static void dibujar(TanqueBE be, float partialTick, PoseStack ps, MultiBufferSource buffers, int luzMundo) {
        FluidTank deposito = be.tanque();
        Level level = be.getLevel();
        if (level == null) return;
        float t = RelojAnimacion.segundos(level.getGameTime(), partialTick);
        float objetivo = deposito.isEmpty() ? 0F
                : Mth.clamp((float) deposito.getFluidAmount() / Math.max(1, deposito.getCapacity()), 0.03F, 1F);
        // The first time a tank is seen it starts at its target level, so it does not animate up
        // from empty.
        float[] v = VISTO.computeIfAbsent(be, k -> new float[]{objetivo, t, 0F});
        // dt is capped at 0.25 s so a pause or lag spike does not make the level jump. A clock
        // that goes backwards gives 0.
        float dt = Mth.clamp(t - v[1], 0F, 0.25F);
        v[1] = t;
        // Emptying resets the state at once, with no draining animation.
        if (deposito.isEmpty()) { v[0] = 0F; v[2] = 0F; return; }
        Fluid fluido = deposito.getFluid().getFluid();
        boolean gas = be.familia().esGas();
        // La viscosidad frena el llenado; el gas no. Cerca de la meta el nivel
        // se fija en ella.
        float visc = gas ? 1F : Mth.clamp(1000F / Math.max(100, fluido.getFluidType().getViscosity()), 0.3F, 1.5F);
        float delta = objetivo - v[0];
        // Exponential approach to the target. With visc 1 and dt 0.05, each frame closes about 22%
        // of the remaining gap.
        v[0] += delta * (1F - (float) Math.exp(-dt * 5F * visc));
        if (Math.abs(objetivo - v[0]) < 0.002F) v[0] = objetivo;
        // Dirección del cambio, con un umbral contra el ruido.
        float meta = delta > 0.004F ? 1F : delta < -0.004F ? -1F : 0F;
        // The direction is smoothed the same way at rate 6, so a short flicker in delta does not
        // toggle the flowing look.
        v[2] += (meta - v[2]) * (1F - (float) Math.exp(-dt * 6F));
        float nivel = v[0], flujo = v[2];
        if (nivel < 0.005F) return;
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluido);
        int tinte = ext.getTintColor(deposito.getFluid());
        // Only the RGB bits are checked. If the stack tint has no colour, the world-aware tint is
        // tried, then a pale blue default.
        if ((tinte & 0xFFFFFF) == 0) {
            tinte = ext.getTintColor(fluido.defaultFluidState(), level, be.getBlockPos());
        }
        if ((tinte & 0xFFFFFF) == 0) tinte = 0xDDEEFF;
        float r = ((tinte >> 16) & 0xFF) / 255F, g = ((tinte >> 8) & 0xFF) / 255F, b = (tinte & 0xFF) / 255F;
        // Luz: los fluidos que emiten luz van a brillo pleno; el resto, luz de
        // bloque plena y cielo de al menos 12.
        int luz = fluido.getFluidType().getLightLevel() > 0 ? 0xF000F0
                : LightTexture.pack(15, Math.max(LightTexture.sky(luzMundo), 12));
        Matrix4f pose = ps.last().pose();
        if (gas) {
            gas(buffers.getBuffer(TiposRender.fluidoTanque(TiposRender.BLANCO)), pose,
                    TuberiaRenderer.flotacion(fluido), r, g, b, nivel, flujo, luz, t);
        } else {
            Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.getInstance()
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
            liquido(buffers.getBuffer(TiposRender.fluidoTanque(InventoryMenu.BLOCK_ATLAS)), pose,
                    atlas.apply(ext.getStillTexture()), atlas.apply(ext.getFlowingTexture()),
                    r, g, b, nivel, flujo, luz, t);
        }
    }

    /** Repliega x en [0, 1] como un espejo de periodo 2. */
    private static float espejo(float x) {
        // Java's % keeps the sign, so a negative remainder is shifted up. For example, -0.5
        // becomes 1.5 and then mirrors to 0.5.
        float m = x % 2F;
        if (m < 0F) m += 2F;
        // Folding back instead of wrapping keeps the texture continuous. For example, 1.3 maps to
        // 0.7.
        return m <= 1F ? m : 2F - m;
    }

    // -----------------------------------------------------------------------
    //  Líquidos: cilindro con ondas en la superficie y cubitos al llenar.
    // -----------------------------------------------------------------------

    private static void liquido(VertexConsumer vc, Matrix4f pose, TextureAtlasSprite quieto,
                                TextureAtlasSprite corriente, float r, float g, float b,
                                float nivel, float flujo, int luz, float t) {
        float yArriba = Y0 + (Y1 - Y0) * nivel;
        // Corre mientras el nivel cambia con claridad.
        boolean corre = Math.abs(flujo) > 0.35F;
        // Ondas más bajas cerca del fondo y más fuertes mientras corre.
        float ondas = Math.min(1F, nivel * 8F) * (corre ? 2.2F : 1F);
        // Holds LADOS + 1 heights so ya[LADOS] closes the ring. Both wave terms are periodic in
        // the angle, so it equals ya[0].
        float[] ya = new float[LADOS + 1];
        for (int i = 0; i <= LADOS; i++) {
            float a = i * Mth.TWO_PI / LADOS;
            ya[i] = yArriba + (0.09F * Mth.sin(t * 2.4F + a * 3F)
                    + 0.05F * Mth.sin(t * 3.7F - a * 5F)) * P * ondas;
        }
        float fondo = 0.68F, sr = Math.min(1F, r * 1.1F + 0.05F),
              sg = Math.min(1F, g * 1.1F + 0.05F), sb = Math.min(1F, b * 1.1F + 0.05F);
        for (int i = 0; i < LADOS; i++) {
            float a0 = i * Mth.TWO_PI / LADOS, a1 = (i + 1) * Mth.TWO_PI / LADOS;
            float x0 = 0.5F + RADIO_LIQUIDO * Mth.cos(a0), z0 = 0.5F + RADIO_LIQUIDO * Mth.sin(a0);
            float x1 = 0.5F + RADIO_LIQUIDO * Mth.cos(a1), z1 = 0.5F + RADIO_LIQUIDO * Mth.sin(a1);
            float s0 = a0 * RADIO_LIQUIDO, s1 = a1 * RADIO_LIQUIDO;
            float nx = Mth.cos((a0 + a1) / 2F), nz = Mth.sin((a0 + a1) / 2F);
            // Caras del cilindro: textura quieta, o la corriente mientras cambia el nivel.
            float u0, u1, vArr0, vArr1, vAbajo;
            if (corre) {
                // While flowing, coordinates are halved before sampling the flowing sprite, and v
                // runs downward from the surface.
                u0 = corriente.getU(espejo(s0) * 0.5F); u1 = corriente.getU(espejo(s1) * 0.5F);
                vArr0 = corriente.getV(espejo(1F - (ya[i] - Y0)) * 0.5F);
                vArr1 = corriente.getV(espejo(1F - (ya[i + 1] - Y0)) * 0.5F);
                vAbajo = corriente.getV(0.5F);
            } else {
                u0 = quieto.getU(espejo(s0)); u1 = quieto.getU(espejo(s1));
                vAbajo = quieto.getV(espejo(0F));
                vArr0 = quieto.getV(espejo(ya[i] - Y0));
                vArr1 = quieto.getV(espejo(ya[i + 1] - Y0));
            }
            vertice(vc, pose, x0, Y0, z0, r * fondo, g * fondo, b * fondo, 1F, u0, vAbajo, luz, nx, 0F, nz);
            vertice(vc, pose, x1, Y0, z1, r * fondo, g * fondo, b * fondo, 1F, u1, vAbajo, luz, nx, 0F, nz);
            vertice(vc, pose, x1, ya[i + 1], z1, r, g, b, 1F, u1, vArr1, luz, nx, 0F, nz);
            vertice(vc, pose, x0, ya[i], z0, r, g, b, 1F, u0, vArr0, luz, nx, 0F, nz);
            // Tapa en abanico con la textura quieta.
            float cu = quieto.getU(0.5F), cv = quieto.getV(0.5F);
            float k0 = 0.5F + 0.5F * Mth.cos(a0), l0 = 0.5F + 0.5F * Mth.sin(a0);
            float k1 = 0.5F + 0.5F * Mth.cos(a1), l1 = 0.5F + 0.5F * Mth.sin(a1);
            // The cap is emitted as quads, so the last vertex is repeated to make each fan segment
            // a triangle.
            vertice(vc, pose, 0.5F, yArriba, 0.5F, sr, sg, sb, 1F, cu, cv, luz, 0F, 1F, 0F);
            vertice(vc, pose, x0, ya[i], z0, sr, sg, sb, 1F, quieto.getU(k0), quieto.getV(l0), luz, 0F, 1F, 0F);
            vertice(vc, pose, x1, ya[i + 1], z1, sr, sg, sb, 1F, quieto.getU(k1), quieto.getV(l1), luz, 0F, 1F, 0F);
            vertice(vc, pose, x1, ya[i + 1], z1, sr, sg, sb, 1F, quieto.getU(k1), quieto.getV(l1), luz, 0F, 1F, 0F);
        }
        // Cubes appear only while filling (flujo > 0.35), never while draining.
        if (flujo > 0.35F) {
            // Cubitos que caen acelerando hacia la superficie mientras se llena.
            float rc = Math.min(1F, r * 1.25F + 0.1F), gc = Math.min(1F, g * 1.25F + 0.1F),
                  bc = Math.min(1F, b * 1.25F + 0.1F);
            for (int k = 0; k < 5; k++) {
                // Each cube is offset by 0.21 in phase. ciclo advances once per fall, which picks
                // a new angle and radius for every drop.
                float fase = (t * 1.6F + k * 0.21F) % 1F;
                float ciclo = (float) Math.floor(t * 1.6F + k * 0.21F);
                float ang = k * 1.7F + ciclo * 2.3F;
                float rad = RADIO_LIQUIDO * (0.15F + 0.5F * ((k * 0.37F + ciclo * 0.61F) % 1F));
                // Falls from 0.8125 (13 pixels) to the surface, following fase squared, so it
                // speeds up as it falls.
                float y = 0.8125F - (0.8125F - yArriba) * fase * fase;
                float s = P * 0.4F;
                cubito(vc, pose, 0.5F + Mth.cos(ang) * rad, y, 0.5F + Mth.sin(ang) * rad, s, quieto, rc, gc, bc, luz);
            }
        }
    }

    private static void cubito(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz, float s,
                               TextureAtlasSprite sp, float r, float g, float b, int luz) {
        float u0 = sp.getU(0.25F), u1 = sp.getU(0.5F), v0 = sp.getV(0.25F), v1 = sp.getV(0.5F);
        float[][] c = {{cx - s, cy - s, cz - s}, {cx + s, cy - s, cz - s}, {cx + s, cy + s, cz - s},
                {cx - s, cy + s, cz - s}, {cx - s, cy - s, cz + s}, {cx + s, cy - s, cz + s},
                {cx + s, cy + s, cz + s}, {cx - s, cy + s, cz + s}};
        // Corner indices for each face, ordered so every face winds outward to match its normal
        // below.
        int[][] caras = {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}};
        float[][] normal = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
        for (int f = 0; f < 6; f++) {
            float[] u = {u0, u1, u1, u0}, w = {v1, v1, v0, v0};
            for (int k = 0; k < 4; k++)
                vertice(vc, pose, c[caras[f][k]][0], c[caras[f][k]][1], c[caras[f][k]][2],
                        r, g, b, 1F, u[k], w[k], luz, normal[f][0], normal[f][1], normal[f][2]);
        }
    }

    // -----------------------------------------------------------------------
    //  Gases: parches de nube alrededor del tanque.
    // -----------------------------------------------------------------------

    /**
     * Gases: cuatro parches repartidos alrededor del tanque, cada uno en tres
     * capas concéntricas, con una densidad que se mueve con el tiempo y más
     * deprisa mientras cambia el nivel.
     */
    private static void gas(VertexConsumer vc, Matrix4f pose, float flota,
                            float r, float g, float b, float nivel, float flujo, int luz, float t) {
        // Más opaco cuanto más lleno.
        float alfa = Mth.clamp(0.28F + 0.55F * nivel, 0.28F, 0.85F);
        // 0.218 rad is 12.5°, so each patch covers 25° of its 90° slot.
        float ancho = 0.21816616F;   // media anchura de cada parche, en radianes
        // Drift speed is 0.35 at rest and up to 0.85 while the level is clearly moving.
        float vel = 0.35F + 0.5F * Math.abs(flujo);
        for (int ranura = 0; ranura < 4; ranura++) {
            float centro = ranura * Mth.TWO_PI / 4F;
            for (int capa = 0; capa < CAPAS_GAS.length; capa++)
                parche(vc, pose, CAPAS_GAS[capa], centro - ancho, centro + ancho,
                        // La capa interior, más opaca.
                        r, g, b, alfa * (capa == 0 ? 0.55F : 0.4F), flota, nivel, luz,
                        t * vel + ranura * 1.9F + capa * 2.3F, capa);
        }
    }

    private static void parche(VertexConsumer vc, Matrix4f pose, float radio, float desde, float hasta,
                               float r, float g, float b, float alfa, float flota, float nivel,
                               int luz, float fase, int capa) {
        // Rejilla de celdas para que la densidad varíe por vértice.
        int ancho = 8, alto = 12;
        float yMin = 0.175F, yMax = 0.825F;
        for (int i = 0; i < ancho; i++) {
            float a0 = Mth.lerp(i / (float) ancho, desde, hasta);
            float a1 = Mth.lerp((i + 1) / (float) ancho, desde, hasta);
            float x0 = 0.5F + radio * Mth.cos(a0), z0 = 0.5F + radio * Mth.sin(a0);
            float x1 = 0.5F + radio * Mth.cos(a1), z1 = 0.5F + radio * Mth.sin(a1);
            float nx = Mth.cos((a0 + a1) / 2F), nz = Mth.sin((a0 + a1) / 2F);
            for (int k = 0; k < alto; k++) {
                float f0 = k / (float) alto, f1 = (k + 1) / (float) alto;
                float y0 = Mth.lerp(f0, yMin, yMax), y1 = Mth.lerp(f1, yMin, yMax);
                vertice(vc, pose, x0, y0, z0, r, g, b, alfa * densidad(a0, f0, fase, flota, nivel, capa), 0.5F, 0.5F, luz, nx, 0F, nz);
                vertice(vc, pose, x1, y0, z1, r, g, b, alfa * densidad(a1, f0, fase, flota, nivel, capa), 0.5F, 0.5F, luz, nx, 0F, nz);
                vertice(vc, pose, x1, y1, z1, r, g, b, alfa * densidad(a1, f1, fase, flota, nivel, capa), 0.5F, 0.5F, luz, nx, 0F, nz);
                vertice(vc, pose, x0, y1, z0, r, g, b, alfa * densidad(a0, f1, fase, flota, nivel, capa), 0.5F, 0.5F, luz, nx, 0F, nz);
            }
        }
    }

    /** Densidad de la nube: dos ondas cruzadas que se desplazan con la fase y
     *  con el sentido de flotación del gas. */
    private static float densidad(float angulo, float altura, float fase, float flota, float nivel, int capa) {
        // Only the sign of the buoyancy sets the scroll direction; its size acts in reparto below.
        float sube = flota == 0F ? 0F : Math.signum(flota);
        float onda = 0.5F + 0.5F * Mth.sin(angulo * 3F + altura * 5F - sube * fase * 1.4F + capa * 1.3F)
                * Mth.cos(altura * 4F - fase * 0.6F + angulo * (1 + capa));
        // Según flote o se hunda, el gas se carga arriba o abajo, menos cuanto más lleno.
        float reparto = 1F + 0.55F * flota * (2F * altura - 1F) * (1F - 0.6F * nivel);
        // Clamped to 0.2–1.25 so no cell vanishes. The alpha is clipped to 1 later.
        return Mth.clamp((0.35F + 0.65F * onda) * reparto, 0.2F, 1.25F);
    }

    private static void vertice(VertexConsumer vc, Matrix4f pose, float x, float y, float z,
                                float r, float g, float b, float a, float u, float v, int luz,
                                float nx, float ny, float nz) {
        // La densidad del gas puede pasar de 1; el alfa se recorta.
        vc.addVertex(pose, x, y, z).setColor(r, g, b, Math.min(1F, a)).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(luz).setNormal(nx, ny, nz);
    }
}
