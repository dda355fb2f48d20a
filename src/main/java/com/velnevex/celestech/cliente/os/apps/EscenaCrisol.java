/*
 * Renders an animated forge scene entirely on the CPU into two W×H int buffers, an opaque
 * background and an alpha foreground, then uploads them to two per-instance dynamic textures and
 * blits them so a caller can draw between the layers. dibujarFondo recomposes both buffers at most
 * about 30 times a second via componer, then blits the background; dibujarFrente blits the
 * foreground with blending. componer switches the shared pix/capaFrente pair to send every px, luz
 * and brillo call to one buffer. Calls should run in that order each frame, since only
 * dibujarFondo refreshes the buffers. Texture pairs live in a static access-ordered cache capped
 * at MAX_FORJAS instances, which evicts and releases the least recently used pair.
 */
package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.astro.TipoAstro;
import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * El Crisol: escena dibujada 100% por píxeles, con dos capas (fondo y frente)
 * para poder intercalar el giroscopio entre el fondo y la estrella sin
 * geometría 3D ni shaders.
 */
final class EscenaCrisol {
    /**
     * Texture size in pixels and the default star center; jx/jy from the Vista shift the center on
     * each composition.
     */
    static final int W = 376, H = 216, CX = 188, CY = 100;
    /**
     * PLATAFORMA_Y is the vertical center of the platform ellipses and the lower end of the beam;
     * MAX_FORJAS caps how many scene instances keep texture pairs registered at once.
     */
    private static final int PLATAFORMA_Y = 192, MAX_FORJAS = 6;

    /**
     * The third constructor argument makes iteration follow access order, so each get moves an
     * entry to the end and the first key is the least recently accessed instance, which texturas
     * evicts.
     */
    private static final Map<Long, DynamicTexture[]> TEXTURAS = new LinkedHashMap<>(8, 0.75f, true);
    private static final float[][] ESTRELLAS = new float[150][];
    static {
        // Each star stores x, y, base brightness (0.25–1), twinkle speed (0.6–3.0) and phase,
        // taken from hsh with third argument 2, so the sky is identical for every instance and
        // run.
        for (int q = 0; q < ESTRELLAS.length; q++)
            ESTRELLAS[q] = new float[]{hsh(q,11,2)*W, hsh(q,12,2)*H, 0.25f + 0.75f*hsh(q,13,2), 0.6f + 2.4f*hsh(q,14,2), hsh(q,15,2)};
    }

    /**
     * VACIA hides all star effects; FUSION, COLAPSO and ENFRIADO count as active forging; FORJADO
     * shows the finished star with lower ring and sky activity.
     */
    enum Fase { VACIA, LISTA, FUSION, COLAPSO, ENFRIADO, FORJADO }
    enum Clase { NORMAL, MARRON, FULGURANTE, BLANCA, MASIVA, GIGANTE, VARIABLE, HIPER, NEUTRONES, MAGNETAR }

    /** De TipoAstro a (masa ~[0,1], clase): la masa controla cuán dramático es el espectáculo. */
    record Perfil(float masa, Clase clase) {
        /**
         * Any TipoAstro not listed falls back to mass 0.5 and NORMAL.
         */
        static Perfil de(TipoAstro t) {
            return switch (t) {
                case ENANA_MARRON     -> new Perfil(0.05f, Clase.MARRON);
                case ENANA_ROJA       -> new Perfil(0.15f, Clase.NORMAL);
                case ESTRELLA_FULGURANTE -> new Perfil(0.15f, Clase.FULGURANTE);
                case ENANA_NARANJA    -> new Perfil(0.30f, Clase.NORMAL);
                case ENANA_AMARILLA   -> new Perfil(0.40f, Clase.NORMAL);
                case ENANA_BLANCA     -> new Perfil(0.45f, Clase.BLANCA);
                case ESTRELLA_AZUL    -> new Perfil(0.75f, Clase.MASIVA);
                case GIGANTE_ROJA     -> new Perfil(0.60f, Clase.GIGANTE);
                case VARIABLE_CEFEIDA -> new Perfil(0.65f, Clase.VARIABLE);
                case SUPERGIGANTE_ROJA-> new Perfil(0.85f, Clase.GIGANTE);
                case HIPERGIGANTE     -> new Perfil(1.00f, Clase.HIPER);
                case PULSAR           -> new Perfil(0.90f, Clase.NEUTRONES);
                case MAGNETAR         -> new Perfil(0.95f, Clase.MAGNETAR);
                default               -> new Perfil(0.50f, Clase.NORMAL);
            };
        }
        /**
         * Compact classes get bluer collapse glows and narrower, bluer jets.
         */
        boolean compacto() { return clase == Clase.NEUTRONES || clase == Clase.MAGNETAR || clase == Clase.BLANCA; }
    }

    /** Estado que lee la escena en cada frame. */
    record Vista(Fase fase, float f, int color, Perfil perfil, int radio, int jx, int jy,
                 float radioAnillos, float giro, float energia, float brillo, float t) {}

    // ── píxeles en CPU ──────────────────────────────────────────────────────────
    private final int[] fondo = new int[W * H], frente = new int[W * H];
    /**
     * Points at fondo or frente; componer switches it, and px and luz write through it, so it must
     * agree with capaFrente.
     */
    private int[] pix = fondo;            // a dónde van los splat ahora
    /**
     * false: px mixes into an opaque pixel and luz adds channels; true: both alpha-composite onto
     * frente.
     */
    private boolean capaFrente;           // true → compositar con alfa
    /**
     * Time of the last composition; -1 forces the next dibujarFondo to compose.
     */
    private double ultimo = -1;
    /**
     * Unique per instance, it names this scene's textures and keys the cache; CONTADOR is static,
     * so it is initialized before any instance exists.
     */
    private final long clave = CONTADOR.incrementAndGet();
    private static final AtomicLong CONTADOR = new AtomicLong();
    /**
     * Cached sky vignette, rebuilt only when its tint inputs change, because rebuilding it costs
     * 81,216 square roots.
     */
    private final int[] cieloBase = new int[W * H];
    /**
     * -1 can never equal col, which is always a 24-bit value, so the first composition always
     * builds the vignette.
     */
    private int cieloColor = -1; private float cieloAct = -1f;

    /**
     * Layer 0 is the background and layer 1 the foreground; the hex key keeps names distinct
     * across instances.
     */
    private static ResourceLocation id(long clave, int capa) {
        return ResourceLocation.fromNamespaceAndPath("celestech", "dinamica/crisol_" + Long.toHexString(clave) + "_" + capa);
    }

    /** Recompone la escena (a ~30 fps) y dibuja la capa de fondo (cielo, plataforma, mitad trasera de anillos y partículas). */
    void dibujarFondo(GuiGraphics g, net.minecraft.core.BlockPos pos, int x, int y, Vista v) {
        // pos is passed on but texturas does not use it.
        DynamicTexture[] tx = texturas(pos);
        double ahora = Blaze3D.getTime();
        // Composes on first use, right after textures were recreated, once 1/30 of a second has
        // passed, or if the clock went backwards; otherwise the last upload is reblitted, so Vista
        // changes inside that window are not shown.
        if (ultimo < 0 || ahora - ultimo >= 1.0 / 30 || ahora < ultimo) {
            ultimo = ahora; componer(v); subir(tx[0], fondo, false); subir(tx[1], frente, true);
        }
        g.blit(id(clave, 0), x, y, 0, 0, W, H, W, H);
    }

    /** Dibuja la capa frente con alfa (mitad delantera de anillos y partículas, chorros, remanente). */
    void dibujarFrente(GuiGraphics g, net.minecraft.core.BlockPos pos, int x, int y) {
        // Makes sure the textures exist even if this runs before dibujarFondo; the frente texture
        // then holds no composed scene until a composition runs.
        texturas(pos);
        // The frente texture carries real alpha, so blending must be on; it is turned off
        // afterwards so later GUI drawing starts without blending.
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        g.blit(id(clave, 1), x, y, 0, 0, W, H, W, H);
        RenderSystem.disableBlend();
    }

    private DynamicTexture[] texturas(net.minecraft.core.BlockPos pos) {
        DynamicTexture[] tx = TEXTURAS.get(clave);
        if (tx == null) {
            tx = new DynamicTexture[]{
                    new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, W, H, false)),
                    new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, W, H, false))};
            // Registering under the per-instance id is what lets the blits in dibujarFondo and
            // dibujarFrente find these textures.
            for (int c = 0; c < 2; c++) Minecraft.getInstance().getTextureManager().register(id(clave, c), tx[c]);
            TEXTURAS.put(clave, tx);
            // The new entry sits at the end, so the evicted first key is never the one just added.
            if (TEXTURAS.size() > MAX_FORJAS) {
                Long vieja = TEXTURAS.keySet().iterator().next();
                TEXTURAS.remove(vieja);
                // Both layers of the evicted instance are released; if that instance draws again,
                // texturas gives it a new pair.
                for (int c = 0; c < 2; c++) Minecraft.getInstance().getTextureManager().release(id(vieja, c));
            }
            // New textures hold no composed scene yet, so the next dibujarFondo must compose
            // instead of waiting for the 30 fps window.
            ultimo = -1;
        }
        return tx;
    }

    private static void subir(DynamicTexture tex, int[] buf, boolean conAlfa) {
        // Returns without uploading if the texture has no pixel image.
        NativeImage img = tex.getPixels(); if (img == null) return;
        for (int j = 0; j < H; j++) for (int i = 0; i < W; i++) {
            // fondo is drawn without alpha, so its alpha is forced to 255; frente keeps its own
            // alpha byte.
            int c = buf[j * W + i], a = conAlfa ? (c >>> 24) : 255;
            // Swaps red and blue into the packing setPixelRGBA takes, e.g. 0x80FF9A3A becomes
            // 0x803A9AFF.
            img.setPixelRGBA(i, j, (a << 24) | ((c & 0xFF) << 16) | (c & 0xFF00) | ((c >> 16) & 0xFF));
        }
        tex.upload();
    }

    private void componer(Vista v) {
        // frente is cleared to fully transparent each time; fondo needs no clear because the sky
        // copy overwrites all of it.
        Arrays.fill(frente, 0);
        Fase fase = v.fase(); Perfil per = v.perfil();
        float t = v.t(); float f = v.f();
        boolean forja = fase == Fase.FUSION || fase == Fase.COLAPSO || fase == Fase.ENFRIADO;
        // A zero color or the VACIA phase turns off every star effect, leaving sky, platform and
        // rings.
        boolean hay = v.color() != 0 && fase != Fase.VACIA;
        // The fallback orange only tints the sky, since every other use of col is guarded by hay.
        int col = hay ? (v.color() & 0xFFFFFF) : 0xFF9A3A;
        int cx = CX + v.jx(), cy = CY + v.jy(); int r = v.radio();

        pix = fondo; capaFrente = false;

        // CIELO: viñeta teñida con el color (más intensa durante la forja) + estrellas titilantes.
        float act = forja ? 1f : (fase == Fase.FORJADO ? 0.7f * v.brillo() : 0.15f);
        // A change in act of 0.02 or less reuses the cached vignette.
        if (col != cieloColor || Math.abs(act - cieloAct) > 0.02f) {
            cieloColor = col; cieloAct = act;
            // The center tint mixes a dark brown toward the star color by 0.14 to 0.26.
            int centro = mz(0x16100A, col, 0.14f + 0.12f * act), borde = 0x070504;
            for (int j = 0; j < H; j++) for (int i = 0; i < W; i++) {
                // Normalized elliptical distance from the center; e.g. corner (0,0) gives about
                // 1.10, clamped to 1, so corners are pure borde.
                float dx = (i - CX) / (W * 0.55f), dy = (j - CY) / (H * 0.75f);
                cieloBase[j * W + i] = mz(centro, borde, Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy)));
            }
        }
        System.arraycopy(cieloBase, 0, fondo, 0, fondo.length);
        for (float[] e : ESTRELLAS) {
            // b oscillates in [0.3, 1] with each star's own speed and phase.
            float b = 0.3f + 0.7f * (0.5f + 0.5f * (float) Math.sin(t * e[3] + e[4] * 20f));
            int x = (int) e[0], y = (int) e[1]; luz(x, y, 0xC8D4E8, e[2] * 0.55f * b);
            // Stars brighter than 0.9 get a dim four-pixel cross.
            if (e[2] > 0.9f) { luz(x - 1, y, 0xC8D4E8, 0.2f * b); luz(x + 1, y, 0xC8D4E8, 0.2f * b); luz(x, y - 1, 0xC8D4E8, 0.2f * b); luz(x, y + 1, 0xC8D4E8, 0.2f * b); }
        }

        // Resplandor de la estrella y del colapso (entre el cielo y la plataforma).
        if (hay && fase != Fase.LISTA) {
            int resplandor = col; float al = 0.3f;
            if (fase == Fase.COLAPSO) {
                // Brown stars glow a fixed red; the rest shift toward bluish white (compact) or
                // warm white as f goes from 0 to 1.
                resplandor = per.clase() == Clase.MARRON ? 0xB04020 : mz(col, per.compacto() ? 0xDDEEFF : 0xFFF0D0, 0.4f + 0.5f * f);
                al = per.clase() == Clase.MARRON ? 0.25f : 0.5f + 0.2f * per.masa();
            }
            if (per.clase() == Clase.MARRON) al *= 0.6f;
            // Radius is at least 14·2.6 rounded, e.g. r=10 gives 36.
            brillo(cx, cy, Math.round(Math.max(r, 14) * 2.6f), resplandor, al * v.brillo());
        }

        plataforma(v.energia(), forja, fase == Fase.FORJADO, t);
        // The beam needs positive energy; at zero it would still draw at alpha 0.55.
        if (hay && forja && v.energia() > 0) haz(cx, cy, r, v.energia(), t);

        // Back halves go into fondo, behind whatever the caller draws between the two layers.
        giroscopio(v, false);                                            // fondo de los anillos (tras la estrella)
        if (hay) nube(fase, f, per, cx, cy, r, t, false);
        if (hay) disco(fase, f, per, cx, cy, r, t, false);
        if (hay) despues(fase, f, per, col, cx, cy, r, t, v.brillo(), false);

        // CAPA FRENTE (alfa): disco, nube, chorros, remanente y anillos delanteros.
        pix = frente; capaFrente = true;
        if (hay) disco(fase, f, per, cx, cy, r, t, true);
        if (hay) nube(fase, f, per, cx, cy, r, t, true);
        // Jets exist only during collapse and only in front.
        if (hay && fase == Fase.COLAPSO) chorros(per, cx, cy, r, f, t);
        if (hay) despues(fase, f, per, col, cx, cy, r, t, v.brillo(), true);
        // Front ring halves are drawn last so they cover jets and particles.
        giroscopio(v, true);                                             // delante de la estrella
        // Restores the opaque target as the default between compositions.
        pix = fondo; capaFrente = false;
    }

    // ── Fondo ───────────────────────────────────────────────────────────────────
    private void plataforma(float energia, boolean forja, boolean hecho, float t) {
        int[] colores = {0xB87333, 0xFF9A3A, 0xFFC24D};
        for (int k = 0; k < 3; k++) {
            // Three concentric ellipses, 150×20, 112×15 and 74×10, with 1050, 784 and 518 points.
            float rx = 150 - k * 38, ry = 20 - k * 5;
            int puntos = Math.round(rx * 7f);
            // Neighbouring ellipses run in opposite directions, faster with more energy.
            float corre = (k % 2 == 0 ? t : -t) * (0.4f + 1.6f * energia);
            float base = forja ? (0.45f + 0.35f * energia) : (hecho ? 0.35f : 0.2f);
            for (int i = 0; i < puntos; i++) {
                double a = i * Math.PI * 2 / puntos;
                int x = Math.round(CX + rx * (float) Math.cos(a)), y = Math.round(PLATAFORMA_Y + ry * (float) Math.sin(a));
                // A highlight lobe around angle 2·corre; cubing it narrows the hot spot, and it is
                // only 30% strong outside forging.
                float luzAqui = (float) Math.max(0, Math.cos(a - corre * 2));
                // Positive sine is the lower half of the ellipse, nearer the viewer, drawn at full
                // strength; the far half is drawn at 60%.
                boolean delante = Math.sin(a) > 0;
                int c = mz(colores[k], 0xFFE2B8, luzAqui * luzAqui * luzAqui * (forja ? 1f : 0.3f));
                px(x, y, c, base * (delante ? 1f : 0.6f));
                // A darker pixel underneath gives each ellipse thickness.
                px(x, y + 1, mz(c, 0, 0.5f), base * 0.6f * (delante ? 1f : 0.6f));
            }
        }
        if (forja) brillo(CX, PLATAFORMA_Y, 40, 0xFFC27A, 0.15f + 0.25f * energia);
    }

    private void haz(int cx, int cy, int r, float energia, float t) {
        // Starts below the star, at least 4 pixels from its center, and ends at the platform.
        int y0 = cy + Math.max(4, r / 2), y1 = PLATAFORMA_Y;
        for (int y = y0; y < y1; y++) {
            // Half-width grows from 1.5 to 5 with energy and wobbles by 0.6 along y and over time.
            float w = 1.5f + 3.5f * energia + 0.6f * (float) Math.sin(y * 0.35f + t * 9f);
            for (int q = -Math.round(w); q <= Math.round(w); q++) {
                // Falloff (1-d)² with d=|q|/(w+1) never reaches zero at the edge; e.g. w=5, q=5
                // gives about 0.028 of full strength.
                float d = Math.abs(q) / (w + 1f);
                luz(cx + q, y, q == 0 ? 0xFFF4E0 : 0xFFC27A, (0.55f + 0.4f * energia) * (1 - d) * (1 - d));
            }
        }
    }

    // ── 3 anillos orbitales: se dibujan por delante y por detrás según estén en z≥0/z<0 ──
    private void giroscopio(Vista v, boolean delante) {
        int[] colores = {0xFF9A3A, 0xFFC24D, 0xD08850};
        // Same levels as the sky while forging, but FORJADO uses 0.6 and idle 0.25.
        float act = v.fase() == Fase.FUSION || v.fase() == Fase.COLAPSO || v.fase() == Fase.ENFRIADO ? 1f : (v.fase() == Fase.FORJADO ? 0.6f : 0.25f);
        for (int k = 0; k < 3; k++) {
            // Each inner ring is 14 pixels smaller; rings under 8 pixels are skipped.
            float rr = v.radioAnillos() - k * 14; if (rr < 8) continue;
            // a2 tilts the ring about x, a1 spins it about y at a rate growing with k, and a3
            // rotates it in the screen plane; z3 from these decides depth.
            float a1 = v.giro() * (0.7f + k * 0.35f) + k, a2 = 0.9f + k * 0.55f + v.giro() * 0.08f, a3 = k * 0.7f;
            int puntos = Math.round(rr * 9f);
            for (int i = 0; i < puntos; i++) {
                double u = i * Math.PI * 2 / puntos;
                float x = (float) Math.cos(u) * rr, y = (float) Math.sin(u) * rr;
                float y2 = y * (float) Math.cos(a2), z2 = y * (float) Math.sin(a2);
                float x3 = x * (float) Math.cos(a1) + z2 * (float) Math.sin(a1), z3 = -x * (float) Math.sin(a1) + z2 * (float) Math.cos(a1);
                float xr = x3 * (float) Math.cos(a3) - y2 * (float) Math.sin(a3), yr = x3 * (float) Math.sin(a3) + y2 * (float) Math.cos(a3);
                // Points with z3≥0 go in the front pass and the rest in the back pass, so each
                // point is drawn exactly once across both calls.
                if (z3 >= 0 != delante) continue;
                // A bright runner covering 7% of the ring travels along it, faster for higher k.
                float corredor = frac((float) (u / (Math.PI * 2)) - v.giro() * 0.25f * (k + 1));
                boolean luz = corredor < 0.07f;
                int c = luz ? mz(colores[k], 0xFFF4E0, 0.7f) : colores[k];
                // Depth shading from 0.55 at the far side to 1 at the near side.
                float profundidad = 0.55f + 0.45f * (z3 / rr * 0.5f + 0.5f);
                float al = (delante ? 1f : 0.55f) * (0.55f + 0.45f * act) * profundidad;
                int px0 = Math.round(v.jx() + CX + xr), py0 = Math.round(v.jy() + CY + yr * 0.92f);
                // Each point is a short vertical strip: lighter pixel above, two-pixel core, two
                // darker pixels below, giving a beveled band.
                px(px0, py0 - 1, mz(c, 0xFFFFFF, 0.35f), (luz ? 1f : al) * 0.85f); px(px0, py0, c, luz ? 1f : al); px(px0 + 1, py0, c, luz ? 1f : al);
                px(px0, py0 + 1, mz(c, 0, 0.35f), al); px(px0, py0 + 2, mz(c, 0, 0.6f), al * 0.7f);
                if (luz && delante) brillo(px0, py0, 5, 0xFFE2B8, 0.25f);
            }
        }
    }

    // ── Animaciones temporalizadas por la fase ──────────────────────────────────
    private void nube(Fase fase, float fFase, Perfil per, int cx, int cy, int r, float t, boolean delante) {
        // Visible through FUSION and the first 30% of COLAPSO.
        if (!(fase == Fase.FUSION || (fase == Fase.COLAPSO && fFase < 0.3f))) return;
        // e.g. masa 0.4 gives 66 particles.
        int n = Math.round(30 + 90 * per.masa());
        // Share of particles kept: 1 falling to 0.65 during FUSION, then 0.6 falling to 0 across
        // the first 30% of COLAPSO.
        float queda = fase == Fase.FUSION ? (1.0f - fFase * 0.35f) : (0.3f - fFase) / 0.3f * 0.6f;
        int[] pal = {0x6A2A9A, 0xB04AC0, 0xFF7AA0, 0xFFB0D0};
        float prisa = 0.6f + 0.8f * per.masa();
        for (int q = 0; q < n; q++) {
            float a0 = hsh(q, 1, 1) * 6.2832f, r0 = 0.45f + 0.75f * hsh(q, 2, 1);
            float vel = (0.14f + 0.18f * hsh(q, 3, 1)) * prisa, off = hsh(q, 6, 1);
            // Each particle cycles its own life u from 0 to 1 at its own speed and offset.
            float u = frac(t * vel + off);
            // Radius shrinks from r0·150 plus 0.8r down to 0.8r, so particles spiral into the
            // star.
            float rr = r0 * 150 * (1 - u) + r * 0.8f;
            // More massive stars wind particles through more turns.
            float a = a0 + u * (4 + 3 * per.masa());
            float z = (float) Math.sin(a);
            if ((z > 0) != delante) continue;
            // Culling by a fixed per-particle hash makes particles vanish one by one in a stable
            // order instead of flickering.
            if (hsh(q, 1, 3) > queda) continue;
            float x = cx + (float) Math.cos(a) * rr, y = cy + z * rr * 0.4f;
            // Fades in over the first 5% of life and out over the last third.
            float al = Math.min(1f, (1 - u) * 3f) * (u < 0.05f ? u / 0.05f : 1f);
            int c = u > 0.85f ? 0xFFE6FF : pal[(int) (hsh(q, 5, 1) * pal.length)];
            int tam = 2 + Math.round(2 * (1 - u));
            brillo(Math.round(x), Math.round(y), tam, c, 0.8f * al);
            luz(Math.round(x), Math.round(y), 0xFFFFFF, 0.4f * al);
        }
    }

    private void disco(Fase fase, float fFase, Perfil per, int cx, int cy, int r, float t, boolean delante) {
        if (!(fase == Fase.COLAPSO || (fase == Fase.ENFRIADO && fFase < 0.35f))) return;
        // Ramps in over the first half of COLAPSO, then fades out across the first 35% of
        // ENFRIADO.
        float fuerza = fase == Fase.COLAPSO ? Math.min(1f, fFase * 2f) : (1 - fFase / 0.35f);
        if (per.clase() == Clase.MARRON) fuerza *= 0.35f;
        // Disk radius with r floored at 10, e.g. r=20 gives 42.
        float rDisco = Math.max(r, 10) * 1.6f + 10;
        for (int q = 0; q < 140; q++) {
            float r0 = 0.75f + 0.6f * hsh(q, 8, 1);
            // Speed is divided by r0, so inner particles orbit faster.
            float vel = (1.2f + 3.0f * per.masa()) / r0, a = q / 140f * 6.2832f + hsh(q, 7, 1) * 0.3f + t * vel;
            float z = (float) Math.sin(a);
            if ((z > 0) != delante) continue;
            float rr = rDisco * r0;
            float x = cx + (float) Math.cos(a) * rr, y = cy + z * rr * 0.22f;
            // The inner edge (r0 0.75) is warm white, the outer edge (1.35) orange.
            int c = mz(0xFF8A30, 0xFFF0D0, 1f - (r0 - 0.75f) / 0.6f);
            luz(Math.round(x), Math.round(y), c, 0.85f * fuerza); luz(Math.round(x) + 1, Math.round(y), c, 0.45f * fuerza);
        }
    }

    private void chorros(Perfil per, int cx, int cy, int r, float f, float t) {
        if (per.clase() == Clase.MARRON) return;
        // e.g. masa 0.9 and f 0.5 give 111·0.7, about 78 pixels.
        float largo = (30 + 90 * per.masa()) * (0.4f + 0.6f * f);
        int c0 = per.compacto() ? 0xEAF6FF : 0xF0F8FF, c1 = per.compacto() ? 0x8FD0FF : 0x6FB4FF;
        // s=-1 draws the upward jet and s=1 the downward one, both starting at the star edge.
        for (int s = -1; s <= 1; s += 2) for (int d = 0; d < largo; d++) {
            // Jets widen by 3 along their length and sway sideways with a travelling wave.
            float u = d / largo, w = (per.compacto() ? 1 : 2) + u * 3, ondula = (float) Math.sin(d * 0.25f - t * 14f) * 0.8f;
            for (int q = -Math.round(w); q <= Math.round(w); q++) {
                // Alpha falls along and across the jet and flickers between 0.2 and 1 times that.
                float al = (1 - u) * (1 - Math.abs(q) / (w + 1f)) * (0.6f + 0.4f * (float) Math.sin(d * 0.4f - t * 20f));
                luz(Math.round(cx + q + ondula), cy + s * (Math.max(r, 4) + d), mz(c0, c1, u), al);
            }
        }
    }

    private void despues(Fase fase, float f, Perfil per, int col, int cx, int cy, int r, float t, float brillo, boolean delante) {
        if (!(fase == Fase.ENFRIADO || fase == Fase.FORJADO)) return;
        // Effects fade in with f during ENFRIADO and stay full in FORJADO, scaled by brillo.
        float fuerza = (fase == Fase.ENFRIADO ? f : 1f) * brillo;
        switch (per.clase()) {
            case FULGURANTE -> { // un arco chispeante cada ~2 s
                if (!delante) break;                              // sólo en la capa frente
                // The cycle lasts 1/0.45, about 2.2 units of t; vuelta counts cycles and seeds a
                // new arc angle for each.
                float ciclo = frac(t * 0.45f); int vuelta = (int) Math.floor(t * 0.45f);
                if (ciclo < 0.35f) {
                    // Arc height grows from 6 to 20 over the first 35% of the cycle while its
                    // alpha fades.
                    float base = hsh(vuelta, 41, 1) * 6.2832f, alto = 6 + 14 * (ciclo / 0.35f);
                    for (int i = 0; i <= 40; i++) {
                        float u = i / 40f, a = base + (u - 0.5f) * 0.6f, d = r + (float) Math.sin(u * Math.PI) * alto;
                        luz(Math.round(cx + (float) Math.cos(a) * d), Math.round(cy + (float) Math.sin(a) * d), 0xFFE2B8, 0.9f * (1 - ciclo / 0.35f) * fuerza);
                    }
                }
            }
            case MASIVA, HIPER -> { // viento solar (por detrás) + anillos si es hipergigante
                // 48 wind particles move outward to 90 pixels past the surface, behind the star
                // only.
                if (!delante) for (int q = 0; q < 48; q++) {
                    float a = hsh(q, 31, 1) * 6.2832f, u = frac(t * (0.25f + 0.2f * hsh(q, 32, 1)) + hsh(q, 33, 1));
                    float d = r + 4 + u * 90;
                    luz(Math.round(cx + (float) Math.cos(a) * d), Math.round(cy + (float) Math.sin(a) * d * 0.85f), mz(col, 0xFFFFFF, 0.4f), 0.6f * (1 - u) * fuerza);
                }
                // Hypergiants also emit an expanding ring every 1/0.18, about 5.6 units of t.
                if (per.clase() == Clase.HIPER && !delante) anilloSuave(cx, cy, r + 6 + frac(t * 0.18f) * 110, mz(col, 0xFFE2B8, 0.3f), 0.5f * (1 - frac(t * 0.18f)) * fuerza);
            }
            case NEUTRONES, MAGNETAR -> { // pulso de baliza (cruza la estrella; por delante) + magnetosfera
                if (delante) {
                    // Beam rotation rate in radians per unit of t: 3.2 for pulsars, 2.2 for
                    // magnetars.
                    float ang = t * (per.clase() == Clase.NEUTRONES ? 3.2f : 2.2f);
                    for (int s = -1; s <= 1; s += 2) {
                        // The second beam points opposite the first.
                        float a = ang + (s < 0 ? (float) Math.PI : 0);
                        for (int d = r + 2; d < r + 120; d++) {
                            float u = (d - r) / 120f;
                            float x = cx + (float) Math.cos(a) * d, y = cy + (float) Math.sin(a) * d * 0.55f;
                            luz(Math.round(x), Math.round(y), mz(0xEAF6FF, 0x8FD0FF, u), 0.8f * (1 - u) * fuerza);
                            luz(Math.round(x), Math.round(y) + 1, 0x8FD0FF, 0.35f * (1 - u) * fuerza);
                        }
                    }
                }
                // Four field loops per side, with reach l from r+24 to r+66.
                if (per.clase() == Clase.MAGNETAR && !delante) for (int k = 1; k <= 4; k++) {
                    float l = r + 10 + k * 14;
                    for (int s = -1; s <= 1; s += 2) for (int i = 0; i <= 120; i++) {
                        float u = i / 120f;
                        // x bulges out by l·sin(πu)^1.3 while y runs from 0.8l above to 0.8l below
                        // the center.
                        float x = cx + s * l * (float) Math.pow(Math.sin(u * Math.PI), 1.3), y = cy - l * 0.8f + u * l * 1.6f;
                        boolean corre = frac(u - t * 0.5f + k * 0.2f) < 0.08f;
                        luz(Math.round(x), Math.round(y), corre ? 0xF0D8FF : 0xA060E0, (corre ? 0.9f : 0.35f) * fuerza);
                    }
                }
            }
            default -> { }
        }
        // Onda que se expande alrededor de la estrella ya forjada.
        if (fase == Fase.FORJADO && !delante) {
            // An expanding wave every 2.5 units of t, reaching 126 pixels beyond r.
            float s = frac(t * 0.4f); anilloSuave(cx, cy, r + 6 + s * 120, mz(col, 0xFFFFFF, 0.4f), 0.45f * (1 - s) * brillo);
        }
    }


    private void anilloSuave(int cx, int cy, float r, int c, float al) {
        // Seven points per pixel of radius keep the ring gap-free; the vertical radius is 0.85 of
        // the horizontal.
        if (al <= 0) return; int puntos = Math.round(r * 7f);
        for (int i = 0; i < puntos; i++) { double a = i * Math.PI * 2 / puntos; luz(Math.round(cx + (float) Math.cos(a) * r), Math.round(cy + (float) Math.sin(a) * r * 0.85f), c, al); }
    }

    // ── píxeles (alfa sólo en la capa frente; el fondo es siempre opaco) ─────────
    private void px(int x, int y, int c, float al) {
        // Out-of-frame pixels or non-positive alpha do nothing, and alpha is capped at 1.
        if (x < 0 || y < 0 || x >= W || y >= H || al <= 0) return; al = Math.min(1f, al);
        int i = y * W + x;
        // Opaque layer: straight mix toward c, or replacement at full alpha.
        if (!capaFrente) { pix[i] = al >= 1f ? c : mz(pix[i], c, al); return; }
        int o = pix[i]; float ao = (o >>> 24) / 255f;
        // An empty destination takes the new color with its own alpha.
        if (ao <= 0) { pix[i] = (((int) (al * 255)) << 24) | (c & 0xFFFFFF); return; }
        // Non-premultiplied over compositing; e.g. ao 0.5 and al 0.5 give an 0.75 and a 2/3 weight
        // for the new color.
        float an = al + ao * (1 - al);
        pix[i] = (((int) (an * 255)) << 24) | mz(o & 0xFFFFFF, c, al / an);
    }
    private void luz(int x, int y, int c, float al) {
        if (x < 0 || y < 0 || x >= W || y >= H || al <= 0) return;
        // On frente, light is alpha-composited instead of added.
        if (capaFrente) { px(x, y, c, al); return; }
        int i = y * W + x, o = pix[i];
        // The opaque layer adds channels clamped at 255; e.g. 0x202020 plus 0xFF9A3A at 0.5 gives
        // 0x9F6D3D.
        int r = Math.min(255, ((o >> 16) & 0xFF) + (int) (((c >> 16) & 0xFF) * al));
        int gr = Math.min(255, ((o >> 8) & 0xFF) + (int) (((c >> 8) & 0xFF) * al));
        int b = Math.min(255, (o & 0xFF) + (int) ((c & 0xFF) * al));
        pix[i] = (r << 16) | (gr << 8) | b;
    }
    private void brillo(int cx, int cy, int r, int c, float al) {
        if (r <= 0 || al <= 0) return;
        // Scans the bounding square but skips d≥1, so the glow is a disc with (1-d)² falloff
        // through luz.
        for (int j = -r; j <= r; j++) for (int i = -r; i <= r; i++) {
            float d = (float) Math.sqrt(i * i + j * j) / r; if (d >= 1f) continue;
            luz(cx + i, cy + j, c, al * (1 - d) * (1 - d));
        }
    }

    private static int mz(int a, int b, float f) {
        // Clamps f to [0,1] and mixes each channel with truncation; the result has no alpha byte,
        // e.g. mz(0, 0xFFFFFF, 0.5) is 0x7F7F7F.
        f = f < 0 ? 0 : (f > 1 ? 1 : f);
        int r = (int) (((a >> 16) & 0xFF) + (((((b >> 16) & 0xFF)) - (((a >> 16) & 0xFF))) * f));
        int g = (int) (((a >> 8) & 0xFF) + (((((b >> 8) & 0xFF)) - (((a >> 8) & 0xFF))) * f));
        int bl = (int) ((a & 0xFF) + ((((b & 0xFF)) - ((a & 0xFF))) * f));
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * v minus floor(v), e.g. frac(-0.25) is 0.75, so negative phases still wrap.
     */
    private static float frac(float v) { return v - (float) Math.floor(v); }
    /**
     * Deterministic hash of three ints, scaled by dividing the unsigned 32-bit result by 2^32; the
     * same arguments always give the same value, which keeps particles and stars stable between
     * frames.
     */
    private static float hsh(int i, int j, int k) {
        int h = i * 374761393 ^ j * 668265263 ^ k * 1274126177; h = (h ^ (h >>> 13)) * 1274126177; h ^= (h >>> 16);
        return (h & 0xFFFFFFFFL) / 4294967296f;
    }
}
