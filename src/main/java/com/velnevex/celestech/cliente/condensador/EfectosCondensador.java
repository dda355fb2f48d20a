/*
 * Draws the client-side gas effects of condenser block entities: three twisting streaks and
 * drifting puffs along a funnel ending at the emitter mouth, a haze around the beam, a pulsing
 * glow at the mouth and the beam impact. dibujarEfectos is called on two render stages. On
 * AFTER_BLOCK_ENTITIES it first runs prepararFotograma, which advances each tracked cannon in
 * SEGUIDOS, stores its mouth position, direction, opening progress and clock in its
 * VisualCondensador, and moves it in or out of ACTIVOS. It then draws a dark smoke batch before a
 * light batch. On AFTER_WEATHER it only reads those stored values to draw the impact. Along the
 * funnel, u in [0, U_MAX] maps to a distance that grows without bound.
 */
package com.velnevex.celestech.cliente.condensador;

import com.velnevex.celestech.cielo.ObjetoProfundo;
import com.velnevex.celestech.cliente.comun.HazInfinito;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.comun.sodium.CompatSodium;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.condensador.EstadoCondensador;
import com.velnevex.celestech.condensador.VisualCondensador;
import com.velnevex.celestech.util.Curvas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * El gas del cañón: jirones y bocanadas que recorren el embudo hasta la
 * boca del emisor, con el color de la nebulosa objetivo, más la bruma,
 * la boca encendida y el impacto del haz.
 */
public final class EfectosCondensador {

    /** Cañones con el chorro encendido. */
    public static final Set<CondensadorBE> ACTIVOS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Colores del gas. */
    static final float[] VIOLETA = {0.55f, 0.18f, 0.95f};
    /**
     * Each colour is {r, g, b} in 0..1. gas and bocaEncendida use these arrays as they are, while
     * oscuro and claro build new arrays from them.
     */
    static final float[] NARANJA = {1.0f, 0.46f, 0.12f};
    static final float[] ROSA    = {1.0f, 0.62f, 0.95f};

    /** Color de la nebulosa cuando no hay objetivo (0xB25CFF). */
    private static final int SIN_OBJETIVO = 11689215;
    /** Escala de la distancia a lo largo del embudo. */
    private static final float K = 24f;
    /**
     * Keeps u below 1 so that distancia never divides by zero; at U_MAX the far end lies at 24 *
     * 0.9995 / 0.0005 = 47976 blocks.
     */
    private static final float U_MAX = 0.9995f;
    /**
     * Distance past which radioEmbudo, anchoJiron and the puff width stop growing.
     */
    private static final float ABRE_HASTA = 90f;
    /**
     * Number of segments per streak; the per-section arrays hold TRAMOS_JIRON + 1 = 65 entries.
     */
    private static final int TRAMOS_JIRON = 64;
    /**
     * Number of puffs drawn per cannon and per batch.
     */
    private static final int BOCANADAS = 84;
    /** Anchura mínima visible, proporcional a la distancia a la cámara. */
    private static final float ANCHO_MIN = 0.006f;

    /**
     * Cache of one beam style per target, filled lazily by estilo(CondensadorBE), so each enum
     * value builds its style only once.
     */
    private static final Map<ObjetoProfundo, HazInfinito.Estilo> ESTILOS =
            new EnumMap<>(ObjetoProfundo.class);

    /** Estilo del haz teñido con el color del objetivo. */
    private static HazInfinito.Estilo estilo(int col) {
        // Takes the colour channels from a packed 0xRRGGBB int; for example 0xFF8000 gives r = 1,
        // g = 128/255 ≈ 0.502 and b = 0.
        float r = ((col >> 16) & 0xFF) / 255f;
        float g = ((col >> 8) & 0xFF) / 255f;
        float b = (col & 0xFF) / 255f;
        return new HazInfinito.Estilo(
                new float[][]{
                        {1.3f, VIOLETA[0], VIOLETA[1], VIOLETA[2], 0.07f},
                        {0.55f, mezcla(r, 0.85f, 0.6f),
                                mezcla(g, 0.5f, 0.6f),
                                mezcla(b, 1.0f, 0.6f), 0.08f},
                }, 0.025f, 60f, 2.5f, 0f, 0f, 0f, 0.3f,
                new float[][]{
                        {24f, r, g, b, 0.20f},
                        {9f, VIOLETA[0], VIOLETA[1], VIOLETA[2], 0.28f},
                        {2.6f, mezcla(r, 1f, 0.5f), mezcla(g, 0.75f, 0.5f), 1f, 0.40f},
                }, new float[]{0f, r, g, b}, 0.15f, 1.6f, 0f);
    }

    /** Estilo del haz cuando no hay objetivo. */
    private static final HazInfinito.Estilo ESTILO_SIN_OBJETIVO =
            estilo(SIN_OBJETIVO);

    /**
     * Returns the shared no-target style when objetivo() is null. Otherwise it returns the cached
     * style for that target's colour.
     */
    private static HazInfinito.Estilo estilo(CondensadorBE be) {
        ObjetoProfundo o = be.objetivo();
        return o == null ? ESTILO_SIN_OBJETIVO
                : ESTILOS.computeIfAbsent(o, k -> estilo(k.color()));
    }

    /**
     * Color de la nebulosa: el del objetivo; violeta mientras no hay
     * objetivo.
     */
    static float[] colorNebulosa(CondensadorBE be) {
        // Builds a new array on every call, so callers may keep or change the result without
        // affecting other cannons.
        int c = be.objetivo() != null
                ? be.objetivo().color() : SIN_OBJETIVO;
        return new float[]{((c >> 16) & 0xFF) / 255f,
                ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /**
     * Linear interpolation from de toward a by t; for example mezcla(0.2, 1, 0.5) = 0.6.
     */
    private static float mezcla(float de, float a, float t) {
        return de + (a - de) * t;
    }

    private EfectosCondensador() {}

    /** Cañones que se preparan y dibujan cada fotograma. */
    private static final Set<CondensadorBE> SEGUIDOS = Collections.newSetFromMap(new WeakHashMap<>());
    /** Paso entre tramos al comprobar si el chorro está a la vista. */
    private static final int PASO_VISTA = 4;

    /**
     * Registra el cañón para que {@link #dibujarEfectos} lo prepare y
     * dibuje. Lista débil: no retiene cañones descargados.
     */
    public static void seguir(CondensadorBE be) {
        // The set holds the cannon weakly, so a cannon that is never drawn again drops out once it
        // is garbage-collected. Adding the same cannon twice has no effect.
        SEGUIDOS.add(be);
    }

    /** Hay trabajo para el renderizador. */
    public static boolean hayGas() {
        // Checked before any per-frame work; if both sets are empty, dibujarEfectos returns at
        // once.
        return !SEGUIDOS.isEmpty() || !ACTIVOS.isEmpty();
    }

    /** Avanza el modelo y fija la boca y la dirección de cada cañón seguido. */
    private static void prepararFotograma(Minecraft mc, float pt) {
        // Goes through the iterator so that entries can be removed during the pass without a
        // ConcurrentModificationException.
        Iterator<CondensadorBE> it = SEGUIDOS.iterator();
        while (it.hasNext()) {
            CondensadorBE be = it.next();
            // A cannon that was removed, or that belongs to a different level than the one now
            // loaded, leaves both sets. This stops it being drawn with stale coordinates.
            if (be.isRemoved() || be.getLevel() != mc.level) {
                it.remove();
                ACTIVOS.remove(be);
                continue;
            }
            // The model has to advance before the mouth and direction are read, because both
            // depend on the current aim angles giro and elevacion.
            CondensadorModel.avanzar(be, pt);
            VisualCondensador v = be.visual;
            Vec3 b = be.boca(v.punteria.giro, v.punteria.elevacion);
            Vec3 d = be.direccionTubo(v.punteria.giro, v.punteria.elevacion);
            v.bocaX = b.x; v.bocaY = b.y; v.bocaZ = b.z;
            v.dirX = (float) d.x; v.dirY = (float) d.y; v.dirZ = (float) d.z;
            // Stamps when this cannon was last prepared for drawing.
            v.ultimoDibujo = Util.getMillis();
            actualizar(be, pt);
            // Se olvidan al apagarse del todo.
            if (v.chorro <= 0f && be.estado() != EstadoCondensador.EXTRAYENDO
                    && be.llenado() <= 0f) {
                // This runs after actualizar, so a cannon with chorro <= 0 has already left
                // ACTIVOS. It is dropped from tracking only when it is also not extracting and has
                // nothing filled, and seguir must register it again before it is drawn.
                it.remove();
            }
        }
    }

    /** Avanza la apertura del jirón y el reloj; da de alta o baja en ACTIVOS. */
    private static void actualizar(CondensadorBE be, float pt) {
        // Updates the opening progress and the animation clock, and adds the cannon to ACTIVOS
        // exactly when chorro > 0.
        VisualCondensador v = be.visual;
        long ahora = Util.getMillis();
        // The first update gives dt = 0, because ultimoEfecto is still 0. Each later frame gives
        // at most 0.1 s, so a stall cannot jump the opening. At rate 0.8 per second, lanzamiento
        // climbs from 0 to 1 in 1.25 s and falls back to 0 as soon as chorro drops to 0.02 or
        // below.
        float dt = v.ultimoEfecto == 0L ? 0f
                : Math.min(0.1f, (ahora - v.ultimoEfecto) / 1000f);
        v.ultimoEfecto = ahora;
        // La apertura del jirón avanza mientras hay chorro.
        v.lanzamiento = v.chorro > 0.02f ? Math.min(1f, v.lanzamiento + dt * 0.8f) : 0f;
        // The clock comes from game time plus the partial tick, and is 0 while the cannon has no
        // level.
        v.tiempo = RelojAnimacion.segundos(be.getLevel() == null
                ? 0L : be.getLevel().getGameTime(), pt);
        if (v.chorro > 0f) {
            ACTIVOS.add(be);
        } else {
            ACTIVOS.remove(be);
        }
    }

    /**
     * Tras las entidades de bloque: gas, bruma, boca y torbellino. Tras el
     * clima: el impacto del haz.
     */
    public static void dibujarEfectos(RenderLevelStageEvent e) {
        // The flag splits the two stages: true is the gas pass, false the impact pass.
        boolean antes = e.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES;
        // By operator precedence this returns on any other stage, and on either stage when there
        // is nothing to draw.
        if (!antes && e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || !hayGas()) return;
        Minecraft mc = Minecraft.getInstance();
        // Only the block-entity stage prepares the frame, so the impact pass reads the values
        // stored during it.
        if (antes) prepararFotograma(mc, e.getPartialTick().getGameTimeDeltaPartialTick(false));
        // Checked again because prepararFotograma can empty both sets.
        if (ACTIVOS.isEmpty() && SEGUIDOS.isEmpty()) return;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        Camera camara = mc.gameRenderer.getMainCamera();
        Vec3 cam = camara.getPosition();
        Luz.Limites lim = Luz.Limites.de(mc, cam);
        List<CondensadorBE> visibles = new ArrayList<>();
        // Only cannons with a positive jet get a jet, haze or impact. Cannons that are tracked but
        // idle may still get the vortex drawn from dentro.
        for (CondensadorBE be : ACTIVOS) {
            if (!be.isRemoved() && be.visual.chorro > 0f) visibles.add(be);
        }
        // The impact pass draws into a single light batch and returns, without frustum culling.
        if (!antes) {
            VertexConsumer vc = TiposRender.luzLote(buffers);
            for (CondensadorBE be : visibles) {
                VisualCondensador v = be.visual;
                HazInfinito.Estilo estilo = estilo(be);
                // Impact strength is zero until lanzamiento passes 0.6, so the impact appears
                // during the last 40% of the opening. The hash of the block position gives each
                // cannon its own seed.
                HazInfinito.impacto(vc, direccion(v), lim,
                        v.chorro * Curvas.suave((v.lanzamiento - 0.6f) / 0.4f),
                        v.tiempo, be.getBlockPos().hashCode(), estilo);
            }
            TiposRender.terminar(buffers, vc, TiposRender.luz());
            return;
        }
        // Copied from SEGUIDOS so that culling can prune it without touching the tracked set.
        List<CondensadorBE> dentro = new ArrayList<>(SEGUIDOS);
        Frustum campo = mc.levelRenderer.getFrustum();
        // Culling happens only when the switch is on and a frustum exists. Jets are tested along
        // their length, and vortices against their box, which must pass both the vanilla frustum
        // and the Sodium check.
        if (Interruptores.efectosEnVista && campo != null) {
            visibles.removeIf(be -> !chorroEnVista(boca(be.visual, cam), direccion(be.visual), cam, lim, campo));
            dentro.removeIf(be -> !campo.isVisible(be.cajaDibujo()) || !CompatSodium.seVe(be.cajaDibujo()));
        }
        // Ends early when culling removed everything.
        if (visibles.isEmpty() && dentro.isEmpty()) return;
        Vector3f izq = camara.getLeftVector();
        Vector3f arr = camara.getUpVector();
        // The dark smoke batch is drawn and finished before the light batch is started, so the
        // bright layers go on top of the smoke.
        VertexConsumer humo = TiposRender.veloLote(buffers);
        for (CondensadorBE be : visibles) {
            gas(humo, boca(be.visual, cam), direccion(be.visual), izq, arr, be, lim, true);
        }
        for (CondensadorBE be : dentro) {
            TorbellinoCondensador.cuerpo(humo, be, cam, izq, arr);
        }
        TiposRender.terminar(buffers, humo, TiposRender.velo());
        // The light batch holds the bright gas, the haze, the mouth glow and the vortex light.
        VertexConsumer luz = TiposRender.luzLote(buffers);
        for (CondensadorBE be : visibles) {
            Vector3f c = boca(be.visual, cam);
            gas(luz, c, direccion(be.visual), izq, arr, be, lim, false);
            bruma(luz, c, direccion(be.visual), be, lim);
            bocaEncendida(luz, c, izq, arr, be);
        }
        for (CondensadorBE be : dentro) {
            TorbellinoCondensador.luz(luz, be, cam, izq, arr);
        }
        TiposRender.terminar(buffers, luz, TiposRender.luz());
    }

    /**
     * Samples every PASO_VISTA-th section, 0, 4, ... 64, which gives 17 points. It tests the 16
     * boxes that join each pair of neighbouring points and stops at the first visible one.
     */
    private static boolean chorroEnVista(Vector3f c, Vector3f d,
                                         Vec3 cam, Luz.Limites lim, Frustum vista) {
        Vector3f antA = null;
        float antR = 0f;
        for (int i = 0; i <= TRAMOS_JIRON; i += PASO_VISTA) {
            float u = uTramo(i);
            float s = distancia(u);
            Vector3f p = new Vector3f(d).mul(s).add(c);
            // Adds a 10-block margin to the funnel radius so the test errs toward keeping the jet.
            Vector3f lado = new Vector3f(radioEmbudo(s) + 10f, 0f, 0f);
            Luz.acercar(p, lado, lim);
            // The padding never falls below 1.5 times the minimum visible width at that distance,
            // plus one block.
            float r = Math.max(lado.x, p.length() * ANCHO_MIN * 1.5f) + 1f;
            if (antA != null) {
                float m = Math.max(antR, r);
                // The points are relative to the camera, so cam is added back to build the box in
                // world coordinates that the frustum expects.
                AABB a = new AABB(cam.x + Math.min(antA.x, p.x) - m,
                        cam.y + Math.min(antA.y, p.y) - m,
                        cam.z + Math.min(antA.z, p.z) - m,
                        cam.x + Math.max(antA.x, p.x) + m,
                        cam.y + Math.max(antA.y, p.y) + m,
                        cam.z + Math.max(antA.z, p.z) + m);
                if (vista.isVisible(a)) return true;
            }
            antA = p;
            antR = r;
        }
        return false;
    }

    /**
     * When velo is true it draws the wide, dark smoke layer. When false it draws the narrower,
     * bright layer, and both come from the same geometry.
     */
    private static void gas(VertexConsumer b, Vector3f c, Vector3f d, Vector3f izq, Vector3f arr,
                            CondensadorBE be, Luz.Limites lim,
                            boolean velo) {
        VisualCondensador v = be.visual;
        // Scaling lanzamiento by 1.4 makes the streak strength reach its peak before the opening
        // is complete.
        float fuerza = v.chorro * Curvas.suave(v.lanzamiento * 1.4f);
        float t = v.tiempo;
        if (fuerza <= 0.01f) return;
        float[] neb = colorNebulosa(be);

        // Builds a unit basis u, w at right angles to the jet. When the jet is nearly vertical
        // (|d.y| > 0.95) it crosses with the x axis, because crossing with y would give a vector
        // close to zero.
        Vector3f u = new Vector3f(d).cross(Math.abs(d.y) > 0.95f
                ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0)).normalize();
        Vector3f w = new Vector3f(d).cross(u).normalize();
        // Sections with u below uDesde are not open yet. If suave gives 0, nothing is open; if it
        // gives 1, uDesde is 0 and the whole funnel is open.
        float uDesde = U_MAX * (1f - Curvas.suave(v.lanzamiento));

        // Draws three streaks: nebula colour, violet and orange. jiron spaces them by vi, 120
        // degrees apart.
        float[][] vetas = {neb, VIOLETA, NARANJA};
        Vector3f[] ctr = new Vector3f[TRAMOS_JIRON + 1];
        Vector3f[] lad = new Vector3f[TRAMOS_JIRON + 1];
        float[] vis = new float[TRAMOS_JIRON + 1];
        Vector3f ld = new Vector3f();
        for (int vi = 0; vi < vetas.length; vi++) {
            float[] col = velo ? oscuro(vetas[vi]) : claro(vetas[vi]);
            // The smoke layer is about twice as opaque as the light layer. The orange streak is
            // drawn at 70%.
            float p = (velo ? 0.30f : 0.14f) * (vi == 2 ? 0.7f : 1f) * fuerza;
            for (int i = 0; i <= TRAMOS_JIRON; i++) {
                // The ctr, lad and vis arrays are reused and fully overwritten for each streak.
                ctr[i] = jiron(c, d, u, w, distancia(uTramo(i)), vi, t);
            }
            for (int i = 0; i <= TRAMOS_JIRON; i++) {
                // Side vectors come from the neighbouring centres, so every centre of the streak
                // has to be computed first.
                lad[i] = ladoEn(ctr, i, ld).mul(anchoJiron(distancia(uTramo(i)), velo));
            }
            for (int i = 0; i <= TRAMOS_JIRON; i++) {
                Luz.acercar(ctr[i], lad[i], lim);
                vis[i] = visible(ctr[i], lad[i]);
                // The light layer fades with distance to 15% plus an exp(-s/110) share; at s = 110
                // it keeps about 0.15 + 0.85 * 0.37 ≈ 0.46.
                if (!velo) vis[i] *= 0.15f + 0.85f * (float) Math.exp(-distancia(uTramo(i)) / 110f);
            }
            for (int i = 0; i < TRAMOS_JIRON; i++) {
                float u0 = uTramo(i), u1 = uTramo(i + 1);
                if (u1 < uDesde) continue;   // lo que aún no se abrió
                float a0 = p * brilloJiron(u0, vi, t) * llegada(u0, uDesde);
                float a1 = p * brilloJiron(u1, vi, t) * llegada(u1, uDesde);
                cintaSuave(b, ctr[i], ctr[i + 1], lad[i], lad[i + 1], col[0], col[1], col[2],
                        a0 * vis[i], a1 * vis[i + 1]);
            }
        }

        // Bocanadas: partículas que recorren el embudo hacia la boca.
        Vector3f offD = new Vector3f();
        // The golden-ratio step in the phase and the golden angle in ang spread the puffs evenly
        // along the funnel and around it.
        for (int i = 0; i < BOCANADAS; i++) {
            float azar = hash(i);
            // Each puff gets its own speed from its hash. As fase rises, uu falls, so the puff
            // travels from the far end toward the mouth.
            float fase = frac(i * 0.618034f + t * (0.035f + 0.02f * azar));
            float uu = U_MAX * (1f - fase);
            float s = distancia(uu);
            // The distance is computed first, but a puff on a section that is not open yet is
            // still skipped.
            if (uu < uDesde) continue;   // tramo aún sin abrir
            float ang = i * 2.39996f + t * (1.2f + azar) + giro(s);
            float r = radioEmbudo(s) * (0.4f + 0.6f * hash(i + 97));
            Vector3f p = new Vector3f(d).mul(s).add(c)
                    .add(new Vector3f(u).mul(Mth.cos(ang) * r))
                    .add(new Vector3f(w).mul(Mth.sin(ang) * r));
            // Out of every five puffs, one is orange, two are violet, one is pink and one takes
            // the nebula colour.
            float[] col = switch (i % 5) {
                case 0 -> NARANJA;
                case 1, 2 -> VIOLETA;
                case 3 -> ROSA;
                default -> neb;
            };
            // Each puff fades in over the first sixth of its phase and fades out over the last
            // 1/40. It also follows the opening edge and the distance falloff.
            float vida = Math.min(1f, fase * 6f) * Math.min(1f, (1f - fase) * 40f)
                    * llegada(uu, uDesde) * lejos(s);
            // Radio mínimo visible en pantalla; el brillo se reparte al ensancharlo.
            offD.set((0.35f + 0.07f * Math.min(s, ABRE_HASTA) + 0.35f * azar) * (velo ? 1.35f : 0.75f), 0f, 0f);
            Luz.acercar(p, offD, lim);
            float dist = p.length();
            // When the puff is narrower than the minimum visible width, it is widened and its
            // brightness is multiplied by (old/new)^1.5; for example, doubling the width gives
            // about 0.35.
            float vAng = Math.max(offD.x, dist * ANCHO_MIN * 1.5f);
            vida *= (float) Math.pow(offD.x / vAng, 1.5);   // el brillo conserva la energía
            offD.x = vAng;
            col = velo ? oscuro(col) : claro(col);
            Luz.disco(b, p, izq, arr, offD.x,
                    col[0], col[1], col[2],
                    (velo ? 0.22f : 0.12f) * fuerza * vida);
        }
    }

    /** Ensancha el lado hasta la anchura mínima visible y devuelve el
     *  brillo que le corresponde. */
    private static float visible(Vector3f punto, Vector3f lado) {
        // Widens lado in place to 0.006 times the distance from the camera and returns the
        // brightness factor. For example, at 100 blocks the minimum is 0.6, so a side of 0.3 is
        // doubled and the factor is 0.5.
        float a = lado.length();
        float n = punto.length() * ANCHO_MIN;
        // A side that is already wide enough, or a zero-length side that cannot be scaled, keeps
        // full brightness.
        if (a >= n || a < 1e-6f) return 1f;
        lado.mul(n / a);
        return a / n;
    }

    /** Las capas de la bruma alrededor del haz. */
    private static final float[][] BRUMA = {
            {1.6f, 0.55f, 0.18f, 0.95f, 0.07f},   // {ancho, rgb, opacidad}
            {0.9f, 0, 0, 0, 0.05f},               // el color sale de la nebulosa
    };

    /**
     * Draws two straight ribbons along the beam axis, without twist, under the same opening rule
     * as the streaks.
     */
    private static void bruma(VertexConsumer b, Vector3f boca,
                              Vector3f d, CondensadorBE be, Luz.Limites lim) {
        VisualCondensador v = be.visual;
        if (v.chorro <= 0.01f) return;
        float[] neb = colorNebulosa(be);
        float uDesde = U_MAX * (1f - Curvas.suave(v.lanzamiento));
        Vector3f[] ctr = new Vector3f[TRAMOS_JIRON + 1];
        Vector3f[] lad = new Vector3f[TRAMOS_JIRON + 1];
        float[] vis = new float[TRAMOS_JIRON + 1];
        for (float[] c : BRUMA) {
            // The layers are told apart by reference. The first uses its own table colour; the
            // second mixes the nebula colour 40% toward violet, and its table colour is ignored.
            float r = c == BRUMA[0] ? c[1] : mezcla(neb[0], VIOLETA[0], 0.4f);
            float g = c == BRUMA[0] ? c[2] : mezcla(neb[1], VIOLETA[1], 0.4f);
            float bl = c == BRUMA[0] ? c[3] : mezcla(neb[2], VIOLETA[2], 0.4f);
            for (int i = 0; i <= TRAMOS_JIRON; i++) {
                float s = distancia(uTramo(i));
                ctr[i] = new Vector3f(d).mul(s).add(boca);
                // The haze widens by 2.5% per block up to 60 blocks, which makes it 2.5 times as
                // wide at the far end.
                lad[i] = Luz.lado(d, ctr[i]).mul(c[0] * (1f + 0.025f * Math.min(s, 60f)));
                Luz.acercar(ctr[i], lad[i], lim);
                vis[i] = visible(ctr[i], lad[i]);
            }
            for (int i = 0; i < TRAMOS_JIRON; i++) {
                float u0 = uTramo(i), u1 = uTramo(i + 1);
                if (u1 < uDesde) continue;
                // Opacity rises from 0 at the mouth to full at 2.5 blocks, so the haze does not
                // cover the mouth glow.
                float a0 = c[4] * v.chorro * llegada(u0, uDesde)
                        * Math.min(1f, distancia(u0) / 2.5f);
                float a1 = c[4] * v.chorro * llegada(u1, uDesde)
                        * Math.min(1f, distancia(u1) / 2.5f);
                cintaSuave(b, ctr[i], ctr[i + 1], lad[i], lad[i + 1], r, g, bl,
                        a0 * vis[i], a1 * vis[i + 1]);
            }
        }
    }

    /** Distancia a la boca para el parámetro u; crece sin tope al
     *  acercarse u a 1. */
    private static float distancia(float u) {
        // For example, u = 0.5 gives 24 and u = 0.9 gives 216. Equal steps in u therefore put
        // sections close together near the mouth and far apart in the distance.
        return K * u / (1f - u);
    }

    /** u del tramo i: de 0 a U_MAX en TRAMOS_JIRON tramos. */
    private static float uTramo(int i) {
        // For example, i = 32 gives about 0.49975 and i = TRAMOS_JIRON gives U_MAX exactly.
        return U_MAX * i / (float) TRAMOS_JIRON;
    }

    /** Giro del embudo, creciente con la distancia. */
    private static float giro(float s) {
        // The twist grows as a logarithm; at s = 10 it is 4.5 * ln 2 ≈ 3.12 radians.
        return 4.5f * (float) Math.log1p(s / 10f);
    }

    /** El embudo se ensancha con la distancia, hasta s = 90. */
    private static float radioEmbudo(float s) {
        // The radius is 0.6 at the mouth and 0.6 + 0.075 * 90 = 7.35 from s = 90 onward.
        return 0.6f + 0.075f * Math.min(s, ABRE_HASTA);
    }

    /** Punto de uno de los jirones del embudo a la distancia s. */
    private static Vector3f jiron(Vector3f c, Vector3f d, Vector3f u, Vector3f w,
                                  float s, int vi, float t) {
        // Each streak rotates with the funnel twist and with time, and vi places the three streaks
        // apart.
        float ang = vi * 2.0944f + giro(s) + t * 2.2f;
        // The radius wobbles by ±25%. The wobble is scaled by s/4 near the mouth, so every streak
        // starts exactly on the funnel radius.
        float radio = radioEmbudo(s)
                * (1f + 0.25f * Mth.sin(giro(s) * 0.7f + t * 1.3f + vi * 2)
                * Math.min(1f, s / 4f));
        float cs = Mth.cos(ang) * radio, sn = Mth.sin(ang) * radio;
        return new Vector3f(d).mul(s).add(c)
                .add(u.x * cs + w.x * sn, u.y * cs + w.y * sn, u.z * cs + w.z * sn);
    }

    /**
     * Takes the tangent from the neighbouring centres. At the first and last index the range is
     * clamped, which gives a one-sided difference.
     */
    private static Vector3f ladoEn(Vector3f[] ctr, int i, Vector3f trab) {
        Vector3f a = ctr[Math.max(0, i - 1)];
        Vector3f b = ctr[Math.min(ctr.length - 1, i + 1)];
        trab.set(b).sub(a);
        return Luz.lado(trab, ctr[i]);
    }

    /** Perfil transversal de la cinta: posición relativa y opacidad,
     *  del centro brillante al borde transparente. */
    private static final float[] PERFIL_X = {0f, 0.3f, 0.6f, 1f};
    /**
     * Opacity at each PERFIL_X stop. Between two stops the opacity is interpolated across the
     * vertices of each quad.
     */
    private static final float[] PERFIL_A = {1f, 0.7f, 0.24f, 0f};

    /** Cinta suave entre dos secciones: una cara por lado, del núcleo
     *  brillante al borde totalmente transparente. */
    static void cintaSuave(VertexConsumer b, Vector3f a, Vector3f c,
                           Vector3f la, Vector3f lc, float r, float g, float bl,
                           float aA, float aC) {
        // Both ends are scaled by Luz.cerca before the early exit, so a ribbon that cerca fades
        // out entirely is skipped.
        aA *= Luz.cerca(a);
        aC *= Luz.cerca(c);
        if (aA <= 0.002f && aC <= 0.002f) return;
        // Each side emits three quads from the centre outward, so one call writes 24 vertices. The
        // vertex order a-inner, a-outer, c-outer, c-inner keeps each quad closed.
        for (int lado = -1; lado <= 1; lado += 2) {
            for (int i = 0; i + 1 < PERFIL_X.length; i++) {
                float xa = PERFIL_X[i] * lado, xb = PERFIL_X[i + 1] * lado;
                b.addVertex(a.x + la.x * xa, a.y + la.y * xa, a.z + la.z * xa)
                        .setColor(r, g, bl, aA * PERFIL_A[i]);
                b.addVertex(a.x + la.x * xb, a.y + la.y * xb, a.z + la.z * xb)
                        .setColor(r, g, bl, aA * PERFIL_A[i + 1]);
                b.addVertex(c.x + lc.x * xb, c.y + lc.y * xb, c.z + lc.z * xb)
                        .setColor(r, g, bl, aC * PERFIL_A[i + 1]);
                b.addVertex(c.x + lc.x * xa, c.y + lc.y * xa, c.z + lc.z * xa)
                        .setColor(r, g, bl, aC * PERFIL_A[i]);
            }
        }
    }

    /** Los jirones engordan con la distancia. */
    private static float anchoJiron(float s, boolean velo) {
        // The width goes from 0.35 at the mouth to 3.5 at 90 blocks, then is scaled by 1.4 for
        // smoke and 0.8 for light.
        return (0.35f + 0.035f * Math.min(s, ABRE_HASTA)) * (velo ? 1.4f : 0.8f);
    }

    /** Brillo con grumos que corren por el jirón y desvanecimiento en
     *  la lejanía. */
    private static float brilloJiron(float u, int vi, float t) {
        // The two sine waves have different spatial and time frequencies, so the clumps do not
        // repeat in step along the streak.
        float grumo = 0.5f + 0.5f * Mth.sin(u * 40f + t * 4.5f + vi * 1.7f);
        float grumo2 = 0.5f + 0.5f * Mth.sin(u * 15f + t * 2.1f + vi * 4.1f);
        float s = distancia(u);
        // The brightness starts at 0.25 at the mouth and reaches full at s = 1.2. The clumps vary
        // it between 0.3 and 1.
        return (0.3f + 0.7f * grumo * grumo * grumo2)
                * Math.min(1f, (s + 0.4f) / 1.6f) * lejos(s);
    }

    /** Atenuación con la distancia. */
    private static float lejos(float s) {
        // The falloff goes from 1 at the mouth toward a floor of 0.55; at s = 140 it is about
        // 0.72.
        return 0.55f + 0.45f * (float) Math.exp(-s / 140f);
    }

    /** Cuánto del jirón ya se abrió en u. */
    private static float llegada(float u, float llegada) {
        // The opening edge ramps from 0 at u = llegada to 1 at llegada + 0.04, which softens the
        // front as it moves.
        return Math.min(1f, Math.max(0f, (u - llegada) / 0.04f));
    }

    /** Versión oscura del color, para el cuerpo del gas. */
    private static float[] oscuro(float[] c) {
        // Green is darkened most, so dark colours keep a purple cast.
        return new float[]{c[0] * 0.75f, c[1] * 0.6f, c[2] * 0.8f};
    }

    /**
     * Moves red and blue 30% and green 20% toward white, giving the brighter colours of the light
     * layer.
     */
    private static float[] claro(float[] c) {
        return new float[]{mezcla(c[0], 1f, 0.3f), mezcla(c[1], 1f, 0.2f),
                mezcla(c[2], 1f, 0.3f)};
    }

    /**
     * Returns a pseudo-random value in [0, 1) that depends only on i, so each puff keeps the same
     * traits from frame to frame.
     */
    private static float hash(int i) {
        return frac(Mth.sin(i * 12.9898f) * 43758.5453f);
    }

    /**
     * Fractional part toward negative infinity; for example, -0.3 gives 0.7, which keeps puff
     * phases in [0, 1).
     */
    private static float frac(float v) {
        return v - Mth.floor(v);
    }

    /** Latido de luz en la boca del emisor. */
    private static void bocaEncendida(VertexConsumer b, Vector3f c,
                                      Vector3f izq, Vector3f arr, CondensadorBE be) {
        VisualCondensador v = be.visual;
        float[] neb = colorNebulosa(be);
        // The pulse varies the size by ±12% at 7 radians per second of animation time. Both discs
        // scale with chorro, so they vanish when the jet is off.
        float lat = 1f + 0.12f * Mth.sin(v.tiempo * 7f);
        Luz.disco(b, c, izq, arr, 1.8f * lat,
                mezcla(neb[0], VIOLETA[0], 0.5f),
                mezcla(neb[1], VIOLETA[1], 0.5f),
                mezcla(neb[2], VIOLETA[2], 0.5f), 0.35f * v.chorro);
        Luz.disco(b, c, izq, arr, 0.7f * lat, ROSA[0], ROSA[1], ROSA[2], 0.4f * v.chorro);
    }

    /**
     * Gives the mouth relative to the camera, so float values keep their precision far from the
     * world origin.
     */
    private static Vector3f boca(VisualCondensador v, Vec3 cam) {
        return new Vector3f((float) (v.bocaX - cam.x),
                (float) (v.bocaY - cam.y), (float) (v.bocaZ - cam.z));
    }

    /**
     * Builds a new vector each call, because gas, bruma and chorroEnVista each build their own.
     */
    private static Vector3f direccion(VisualCondensador v) {
        return new Vector3f(v.dirX, v.dirY, v.dirZ);
    }
}
