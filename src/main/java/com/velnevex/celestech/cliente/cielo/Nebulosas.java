/*
 * Builds square RGBA float sprites for eleven kinds of nebula, cluster or galaxy, each drawn in a
 * space of −1 to 1. calcular seeds one Procedural.Azar from the seed and the class, and crear
 * hands it to that class's factory. The factory draws every random parameter once, in a fixed
 * order, and returns a Pixel lambda that captures them. calcular then calls the lambda at each
 * pixel centre, fades the colour toward the rim and writes RGBA with alpha 1. The lambdas only
 * read their captured values, so the per-pixel work adds no further draws.
 */
package com.velnevex.celestech.cliente.cielo;

import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

/**
 * Sprites RGBA de las 11 clases de nebulosa.
 *
 * <p>Cada clase elige un sub-algoritmo propio (fbm+crestas+deformar+
 * rampas de color) y AQUÍ se pintan sus pixeles.
 *
 * <p>TODO el azar es DETERMINISTA: misma semilla y clase → misma nebulosa.
 */
public final class Nebulosas {

    /**
     * Each constant's ordinal feeds the seed in calcular. Reordering or inserting constants
     * changes the sprite every later class gets for the same seed.
     */
    public enum Clase {
        EMISION, REFLEXION, PLANETARIA, FILAMENTOS, CASCARON, BIPOLAR,
        ECOS, CUMULO, GLOBULAR, ESPIRAL, ELIPTICA }

    /** Pixel procedural: muestrea (u,v ∈[-1,1]) → RGB. */
    private interface Pixel { float[] pintar(float u, float v, float r); }

    /**
     * The class holds only static members and is never instantiated.
     */
    private Nebulosas() {}

    /** Devuelve un sprite RGBA (lado×lado) de la clase dada. */
    public static float[] calcular(Clase clase, long semilla, int lado) {
        // This mixes the class into the seed so classes sharing a seed still differ. For example,
        // semilla 1 gives 31 for EMISION (ordinal 0) and 31 + 7919 = 7950 for REFLEXION (ordinal
        // 1).
        Pixel p = crear(clase, new Procedural.Azar(semilla * 31L + clase.ordinal() * 7919L));
        // The array holds four floats per pixel in row-major order. With lado 0 it is empty and
        // both loops are skipped.
        float[] rgba = new float[lado * lado * 4];
        for (int y = 0; y < lado; y++)
            for (int x = 0; x < lado; x++) {
                // The 0.5 offset samples pixel centres, so u and v never reach exactly ±1. For
                // lado = 4, x = 0 gives u = −0.75 and x = 3 gives u = 0.75.
                float u = ((x + 0.5f) / lado) * 2f - 1f, v = ((y + 0.5f) / lado) * 2f - 1f;
                // At the corners r exceeds 1, so corner pixels fall past the outer edge passed to
                // suave below.
                float r = Mth.sqrt(u * u + v * v);
                // The fade band is fixed by the 0.8 and 1.0 edges and depends only on r, whatever
                // the class. Every sprite therefore shares the same round outline.
                float borde = 1f - Curvas.suave(0.8f, 1.0f, r);
                float[] c = p.pintar(u, v, r);
                // For example, lado = 4, x = 1, y = 2 gives o = (8 + 1) × 4 = 36.
                int o = (y * lado + x) * 4;
                rgba[o] = c[0] * borde; rgba[o + 1] = c[1] * borde; rgba[o + 2] = c[2] * borde;
                rgba[o + 3] = 1f;   // alpha fijo; el borde ya atenúa el color
            }
        return rgba;
    }

    /**
     * The switch expression has no default, so adding a Clase constant without a case here stops
     * compiling. Each branch consumes the same Azar from its first draw.
     */
    private static Pixel crear(Clase c, Procedural.Azar a) {
        return switch (c) {
            case EMISION -> emision(a);
            case REFLEXION -> reflexion(a);
            case PLANETARIA -> planetaria(a);
            case FILAMENTOS -> filamentos(a);
            case CASCARON -> cascaron(a);
            case BIPOLAR -> bipolar(a);
            case ECOS -> ecos(a);
            case CUMULO -> cumulo(a);
            case GLOBULAR -> globular(a);
            case ESPIRAL -> espiral(a);
            case ELIPTICA -> eliptica(a);
        };
    }

    // ── EMISIÓN: nube + filamentos + carriles de polvo oscuro ──
    // Paletas (base, núcleo, exterior).
    private static final float[][][] PALETAS_EMISION = {
            {Procedural.rgb(0xFF5C85), Procedural.rgb(0x73F2E0), Procedural.rgb(0xFF8FA8)},
            {Procedural.rgb(0xFF3A48), Procedural.rgb(0xFFB8A0), Procedural.rgb(0x8A8CFF)},
            {Procedural.rgb(0x4DE6D6), Procedural.rgb(0xFFFFFF), Procedural.rgb(0xFF6E8C)},
            {Procedural.rgb(0xFF9E4D), Procedural.rgb(0xFFF0C8), Procedural.rgb(0x80B0FF)},
            {Procedural.rgb(0xE04DA6), Procedural.rgb(0x8FE0FF), Procedural.rgb(0xFF9A9A)},
            {Procedural.rgb(0xFF6A5A), Procedural.rgb(0xFFE29A), Procedural.rgb(0xC0A0FF)}};

    /**
     * Every parameter comes from a in this exact order. Inserting or moving a draw shifts all
     * later values and changes the result for every existing seed.
     */
    private static Pixel emision(Procedural.Azar a) {
        // ease and eas stretch the two rotated axes independently, giving an oval outline.
        float rot = a.angulo(), ease = a.entre(0.82f, 1.25f), eas = a.entre(0.82f, 1.25f);
        float escala = a.entre(1.6f, 3.1f), warp = a.entre(0.22f, 0.5f), dark = a.entre(0.2f, 0.34f);
        float filEsc = a.entre(2.8f, 4.8f);
        // Three separate sub-seeds keep the cloud, the filament and the dust-lane noise
        // uncorrelated.
        int sBase = a.semilla(), sWisp = a.semilla(), sDust = a.semilla();
        float dustK = a.entre(0.4f, 1.0f), cs = a.entre(0.2f, 0.4f), cK = a.entre(0.5f, 0.95f), eL = a.entre(0.5f, 0.95f);
        float[][] pc = a.de(PALETAS_EMISION);
        // Each lane stores an x offset, a y offset and a frequency, and is sampled with the shared
        // sDust seed. Varying offset and frequency is what makes the lanes differ.
        int nLanes = a.entre(1, 3); float[][] lanes = new float[nLanes][3];
        for (int i = 0; i < nLanes; i++) lanes[i] = new float[]{a.entre(0, 9), a.entre(0, 9), a.entre(2f, 3.2f)};
        int nStarY = a.entre(3, 9), nStarB = a.entre(8, 18);
        float spr = a.entre(0.1f, 0.4f);
        float[][] stY = new float[nStarY][3], stBw = new float[nStarB][3];
        // Taking the square root of the draw spreads these embedded stars over the disc of radius
        // spr by area, rather than bunching them at the centre.
        for (float[] s : stY) {
            float ang = a.angulo(), rr = spr * (float) Math.sqrt(a.entre(0f, 1f));
            s[0] = Mth.cos(ang) * rr; s[1] = Mth.sin(ang) * rr; s[2] = a.entre(0.4f, 1.0f); }
        // This second, fainter set covers radius 0.85 instead of spr.
        for (float[] s : stBw) {
            float ang = a.angulo(), rr = 0.85f * (float) Math.sqrt(a.entre(0f, 1f));
            s[0] = Mth.cos(ang) * rr; s[1] = Mth.sin(ang) * rr; s[2] = a.entre(0.15f, 0.5f); }
        return (u, v, r) -> {
            float[] rr0 = Procedural.girar(u, v, rot);
            // rr is measured after the axis stretch, so the falloff follows the oval and not the
            // raw r.
            float px = rr0[0] * ease, py = rr0[1] * eas, rr = Mth.sqrt(px * px + py * py);
            float[] w = Procedural.deformar(px * 1.2f, py * 1.2f, sBase, warp);
            float fbm = Procedural.fbm(w[0] * escala, w[1] * escala, sBase + 2, 6);
            // fbm jitters the radius the edge is tested against. An fbm of 0.5 leaves rr unchanged
            // and an fbm of 1 adds 0.25, which makes the boundary ragged.
            float shape = 1f - Curvas.suave(0.25f, eL, rr + (fbm - 0.5f) * 0.5f);
            // Noise below dark contributes nothing, and the rest is rescaled and sharpened. With
            // dark = 0.3 and fbm = 0.65: 0.35 / 0.7 = 0.5, and 0.5^1.4 ≈ 0.38.
            float wisps = (float) Math.pow(Math.max(0f, fbm - dark) / (1f - dark), 1.4) * shape;
            float ridge = (float) Math.pow(Procedural.crestas(w[0] * filEsc, w[1] * filEsc, sWisp), 3) * shape * 0.6f;
            float dm = 0f;
            // The maximum over lanes, not the sum, is kept, so crossing lanes do not darken the
            // same pixel twice.
            for (float[] lane : lanes)
                dm = Math.max(dm, Curvas.suave(0.55f, 0.75f,
                        Procedural.crestas(w[0] * lane[2] + lane[0], w[1] * lane[2] + lane[1], sDust)) * shape);
            float core = Procedural.exp(-Curvas.sq(rr / cs));
            // Dust removes at most 0.8·dustK of the glow. With dustK = 1 and dm = 1, the factor is
            // 0.2.
            float inten = (wisps * 1.1f + ridge) * (1f - 0.8f * dm * dustK);
            // The base colour shifts toward the outer colour with radius, then toward the core
            // colour where core is high, scaled by cK.
            float[] col = Procedural.mezcla(Procedural.mezcla(pc[0], pc[2], 0.55f * Curvas.suave(0.3f, 0.9f, rr)), pc[1], core * cK);
            float stars = 0f;
            // Both star sets use the unrotated u and v, so stars do not turn with the cloud.
            for (float[] s : stY) stars += s[2] * 0.9f * Procedural.punto(u, v, s[0], s[1], 0.03f) * 0.9f;
            for (float[] s : stBw) stars += s[2] * 0.6f * Procedural.exp(-(Curvas.sq(u - s[0]) + Curvas.sq(v - s[1])) / 0.0004f);
            // Stars add with channel weights 0.85, 0.92 and 1.0. Nothing here clamps the sum, so
            // channels can exceed 1.
            return new float[]{col[0] * inten + stars * 0.85f, col[1] * inten + stars * 0.92f,
                    col[2] * inten + stars * 1.0f};
        };
    }

    // ── REFLEXIÓN (polvo azul + estrellas que lo iluminan) ─────────────
    private static Pixel reflexion(Procedural.Azar a) {
        // These draws are read in the order written. The rest of the factory depends on their
        // positions in the sequence.
        float rot = a.angulo(), esc = a.entre(1.5f, 2.7f), warp = a.entre(0.3f, 0.55f), filEsc = a.entre(3.0f, 5.0f), eL = a.entre(0.6f, 0.95f);
        int sBase = a.semilla(), sWisp = a.semilla();
        float[][] blues = {Procedural.rgb(0x6E9CFF), Procedural.rgb(0x7DB4FF), Procedural.rgb(0x9A8CFF), Procedural.rgb(0x66C8FF)};
        // rim is the chosen blue blended 25% toward a fixed colour. It is used for the outer part
        // of the cloud.
        float[] blue = a.de(blues), rim = Procedural.mezcla(blue, Procedural.rgb(0xFFFFFF), 0.25f);
        // This flag only enables the oc term in the lambda, and its draw always happens, so the
        // later draws stay aligned either way.
        boolean orange = a.prob(0.45f);
        // One to a few illuminating stars lie at a radius of 0.02 to 0.3 from the centre.
        int nStar = a.entre(1, 3); float[][] stars = new float[nStar][3];
        for (float[] s : stars) {
            float ang = a.angulo(), rr = a.entre(0.02f, 0.3f);
            s[0] = Mth.cos(ang) * rr; s[1] = Mth.sin(ang) * rr; s[2] = a.entre(0.7f, 1.0f); }
        return (u, v, r) -> {
            float[] rr0 = Procedural.girar(u, v, rot);
            float[] w = Procedural.deformar(rr0[0] * 1.3f, rr0[1] * 1.3f, sBase, warp);
            float fbm = Procedural.fbm(w[0] * esc, w[1] * esc, sBase + 3, 6);
            // The edge radius uses the unrotated r jittered by fbm. This factory has no axis
            // stretch, so the outline stays roughly round.
            float shape = 1f - Curvas.suave(0.2f, eL, r + (fbm - 0.5f) * 0.6f);
            float blob = (float) Math.pow(fbm, 1.6f) * shape, ridge = (float) Math.pow(Procedural.crestas(w[0] * filEsc, w[1] * filEsc, sWisp), 2) * shape * 0.4f;
            float bI = blob * 0.95f + ridge;
            float[] col = Procedural.mezcla(blue, rim, Curvas.suave(0.2f, 0.8f, r));
            float or = 0f, og = 0f, ob = 0f;
            for (float[] s : stars) {
                float d2 = Curvas.sq(u - s[0]) + Curvas.sq(v - s[1]), d = Mth.sqrt(d2);
                // Scattered light decays with plain distance over a 0.28 scale. It is also scaled
                // by 0.4 + 0.6·fbm, so denser dust reflects more.
                float refl = s[2] * 0.55f * Procedural.exp(-d / 0.28f) * (0.4f + 0.6f * fbm);
                // Each star has a tight Gaussian point plus a wider exponential glow.
                float star = s[2] * (Procedural.exp(-d2 / 0.0007f) + 0.4f * Procedural.exp(-d / 0.05f));
                // The two spikes run along the unrotated u and v axes. Each is narrow across, with
                // width set by 0.00018, and decays along its length at rate 3.2.
                float spikes = s[2] * 0.5f * (Procedural.exp(-Curvas.sq(v - s[1]) / 0.00018f) * Procedural.exp(-Math.abs(u - s[0]) * 3.2f)
                        + Procedural.exp(-Curvas.sq(u - s[0]) / 0.00018f) * Procedural.exp(-Math.abs(v - s[1]) * 3.2f));
                // Point and spike light is added equally to red and blue, with green for the point
                // scaled by 0.97.
                or += refl * col[0] + star + spikes; og += refl * col[1] + star * 0.97f + spikes; ob += refl * col[2] + star + spikes;
            }
            float oc = 0f;
            // When the flag is set, a term confined to mid radii and noisy patches is added. It is
            // weighted 1, 0.5 and 0.15 across the channels.
            if (orange) oc = Curvas.suave(0.4f, 0.8f, r) * Curvas.suave(0.4f, 0.7f, Procedural.ruido(w[0] * 3.0f, w[1] * 3.0f, sBase + 9)) * blob * 0.6f;
            return new float[]{col[0] * bI + or + oc, col[1] * bI + og + oc * 0.5f, col[2] * bI + ob + oc * 0.15f};
        };
    }

    // ── PLANETARIA (anillo teñido + halo calor + integrada) ────────────
    private static final float[][][] PALETAS_PLANETARIA = {
            {Procedural.rgb(0x59F2D9), Procedural.rgb(0xFF525E)}, {Procedural.rgb(0x66FF8C), Procedural.rgb(0x4D80FF)},
            {Procedural.rgb(0xFFA14D), Procedural.rgb(0x4DE6D9)}, {Procedural.rgb(0x8CF2FF), Procedural.rgb(0xFF7AA6)},
            {Procedural.rgb(0xB8FF73), Procedural.rgb(0xFF6A3D)}};

    private static Pixel planetaria(Procedural.Azar a) {
        // ey squeezes the ring along the rotated y axis, r0 is the ring radius and wd its Gaussian
        // width.
        float rot = a.angulo(), ey = a.entre(0.6f, 1.0f), r0 = a.entre(0.28f, 0.52f), wd = a.entre(0.08f, 0.2f), warp = a.entre(0.05f, 0.15f);
        float clump = a.entre(3.0f, 5.5f), nRay = a.entre(6, 14);
        int sBase = a.semilla(); float[][] pcore = a.de(PALETAS_PLANETARIA);
        boolean bip = a.prob(0.45f); float bipS = a.entre(0.3f, 0.45f), bipW = a.entre(0.1f, 0.18f), fill = a.entre(0.25f, 0.5f);
        return (u, v, r) -> {
            float[] rr0 = Procedural.girar(u, v, rot);
            // Dividing by ey below 1 enlarges py. With ey = 0.5, a rotated y of 0.2 is treated as
            // 0.4, so the ring appears flattened along that axis.
            float px = rr0[0], py = rr0[1] / ey;
            float[] w = Procedural.deformar(px, py, sBase, warp);
            float rm = Mth.sqrt(w[0] * w[0] + w[1] * w[1]);
            float cl = 0.55f + 0.6f * Procedural.fbm(w[0] * clump, w[1] * clump, sBase + 4, 5);
            // ring peaks where the warped radius equals r0 and falls off over wd. cl breaks it
            // into clumps.
            float ring = Procedural.exp(-Curvas.sq((rm - r0) / wd)) * cl;
            // This is a soft inner fill that peaks at the centre and spreads to about 0.9·r0.
            float fillI = fill * Procedural.exp(-Curvas.sq(rm / (r0 * 0.9f))) * (0.7f + 0.3f * Procedural.fbm(px * 6, py * 6, sBase + 6, 4));
            float ang = (float) Mth.atan2(py, px);
            // The halo sits near 1.5·r0. Sampling crestas on the angle times nRay turns it into
            // radial rays.
            float halo = 0.18f * Procedural.exp(-Curvas.sq((rm - r0 * 1.5f) / 0.12f)) * Procedural.crestas(ang * nRay, rm * 3f, sBase + 8);
            // The colour moves from the first to the second palette entry between 0.8·r0 and
            // 1.3·r0.
            float t = Curvas.suave(r0 * 0.8f, r0 * 1.3f, rm);
            float[] col = Procedural.mezcla(pcore[0], pcore[1], t);
            float iInt = ring + fillI, bi = 0f;
            if (bip) {
                // These lobes use the unscaled rotated y, so ey does not stretch them.
                float a1 = Math.abs(px), w2 = rr0[1];
                bi = 0.7f * Procedural.exp(-Curvas.sq((a1 - bipS) / 0.17f)) * Procedural.exp(-Curvas.sq(w2 / bipW))
                        * (0.6f + 0.6f * Procedural.fbm(px * 5, py * 5, sBase + 12, 4));
            }
            // The central star uses px and py after the ey division, so it is slightly elongated
            // when ey is below 1.
            float central = 0.9f * Procedural.exp(-(px * px + py * py) / 0.0006f);
            // Halo and bipolar lobes are tinted only with the second palette colour, whatever t
            // is.
            return new float[]{col[0] * iInt + pcore[1][0] * (halo + bi) + central, col[1] * iInt + pcore[1][1] * (halo + bi) + central,
                    col[2] * iInt + pcore[1][2] * (halo + bi) + central};
        };
    }

    // ── FILAMENTOS (vela de viento delgada, muy oscura) ────────────────
    private static Pixel filamentos(Procedural.Azar a) {
        // ex and ey shrink the two rotated axes separately before the radius is measured.
        float rot = a.angulo(), ex = a.entre(0.7f, 1.0f), ey = a.entre(0.45f, 0.8f), filEsc = a.entre(3.5f, 6.2f), warp = a.entre(0.15f, 0.35f);
        float fillI = a.entre(0.35f, 0.7f), fK = a.entre(1.0f, 1.5f);
        int sBase = a.semilla(), sF = a.semilla();
        float[][] veils = {Procedural.rgb(0x8CB8FF), Procedural.rgb(0x66E0CC), Procedural.rgb(0xB89CFF), Procedural.rgb(0x99C4FF)};
        float[][] filams = {Procedural.rgb(0xFF7A3D), Procedural.rgb(0xFF4D5E), Procedural.rgb(0xD8FF66), Procedural.rgb(0xFFA05C)};
        float[] blue = a.de(veils), fila = a.de(filams);
        return (u, v, r) -> {
            float[] rr0 = Procedural.girar(u, v, rot);
            float x = rr0[0] / ex, y = rr0[1] / ey, rm = Mth.sqrt(x * x + y * y);
            float env = 1f - Curvas.suave(0.55f, 0.95f, rm);
            float[] w = Procedural.deformar(x * 1.3f, y * 1.3f, sBase, warp);
            // The veil is a soft glow centred on rm = 0, over a 0.6 scale, broken by low-frequency
            // noise.
            float vi = fillI * Procedural.exp(-Curvas.sq(rm / 0.6f)) * (0.6f + 0.4f * Procedural.fbm(w[0] * 3f, w[1] * 3f, sBase + 6, 4));
            // Cubing crestas keeps only its sharpest ridges. The 0.5 + 0.7·suave factor weights
            // the filaments more at larger rm, and env cuts them off near the outer edge.
            float fm = (float) Math.pow(Procedural.crestas(w[0] * filEsc, w[1] * filEsc, sF), 3) * env * (0.5f + 0.7f * Curvas.suave(0.2f, 0.75f, rm)) * fK;
            float st = 0.8f * Procedural.exp(-(x * x + y * y) / 0.0005f);
            // The veil, the filaments and the central star are simply summed per channel, with no
            // clamp.
            return new float[]{blue[0] * vi + fila[0] * fm + st, blue[1] * vi + fila[1] * fm + st, blue[2] * vi + fila[2] * fm + st};
        };
    }

    // ── CASCARÓN (burbuja irregular con arcos + filo) ──────────────────
    private static final float[][][] PALETAS_CASCARON = {
            {Procedural.rgb(0xFF546B), Procedural.rgb(0x73FFC7), Procedural.rgb(0x99CCFF)},
            {Procedural.rgb(0xFF8C33), Procedural.rgb(0xFFE673), Procedural.rgb(0xA0C8FF)},
            {Procedural.rgb(0x59B3FF), Procedural.rgb(0xFF66A0), Procedural.rgb(0xFFFFFF)},
            {Procedural.rgb(0xFF5A5A), Procedural.rgb(0xFFB866), Procedural.rgb(0x66E6FF)}};

    private static Pixel cascaron(Procedural.Azar a) {
        // Here rr0 is the float shell radius, not the rotated-point array it names in the other
        // factories.
        float rot = a.angulo(), ey = a.entre(0.78f, 1.0f), rr0 = a.entre(0.42f, 0.68f), wd = a.entre(0.1f, 0.2f), warp = a.entre(0.04f, 0.11f), nodeF = a.entre(4.0f, 8.0f), arcF = a.entre(1.6f, 3.2f);
        // When false, arcM is 1, so the whole ring shows.
        boolean arc = a.prob(0.5f);
        int sBase = a.semilla(); float[][] cols = a.de(PALETAS_CASCARON);
        float fill = a.entre(0.06f, 0.18f);
        return (u, v, r) -> {
            float[] w0 = Procedural.girar(u, v, rot);
            float px = w0[0], py = w0[1] / ey;
            float[] w = Procedural.deformar(px, py, sBase, warp);
            float rm = Mth.sqrt(w[0] * w[0] + w[1] * w[1]);
            float ang = (float) Mth.atan2(w[1], w[0]);
            // Noise is sampled on a circle of the angle only, so arcM varies around the ring and
            // not with radius. This cuts the shell into arcs, and the +3 offsets the sample.
            float arcM = arc ? Curvas.suave(0.38f, 0.62f, Procedural.fbm(Mth.cos(ang) * arcF + 3, Mth.sin(ang) * arcF, sBase + 20, 3)) : 1f;
            float shell = Procedural.exp(-Curvas.sq((rm - rr0) / wd)) * arcM;
            // Knots combine squared ridges at nodeF with fbm at nodeF − 1. Since they multiply the
            // shell below, they only show on the ring.
            float nodes = (float) Math.pow(Procedural.crestas(w[0] * nodeF, w[1] * nodeF, sBase + 3), 2) * 1.5f + (float) Math.pow(Procedural.fbm(w[0] * (nodeF - 1), w[1] * (nodeF - 1), sBase + 4, 5), 1.5) * 1.1f;
            // A thin outer rim lies at 1.38 times the shell radius with width 0.022, and shares
            // the same arc mask.
            float rim = 0.6f * Procedural.exp(-Curvas.sq((rm - rr0 * 1.38f) / 0.022f)) * (0.45f + 0.55f * Procedural.fbm(ang * 3.0f, 0f, sBase + 7, 3)) * arcM;
            float fillI = fill * Procedural.exp(-Curvas.sq(rm / (rr0 * 0.85f))) * (0.6f + 0.4f * Procedural.fbm(w[0] * 7f, w[1] * 7f, sBase + 9, 3));
            float tt = Procedural.fbm(w[0] * 1.6f, w[1] * 1.6f, sBase + 11, 3);
            float[] col = Procedural.mezcla(cols[0], cols[1], Curvas.suave(0.45f, 0.62f, tt));
            // Knots modulate the shell while the fill is added on top, so the interior still glows
            // where there are no knots.
            float iS = shell * nodes + fillI;
            // The rim takes the third palette colour with channel weights 0.7, 0.8 and 1.
            return new float[]{col[0] * iS + cols[2][0] * 0.7f * rim, col[1] * iS + cols[2][1] * 0.8f * rim, col[2] * iS + cols[2][2] * rim};
        };
    }

    // ── BIPOLAR (dos lóbulos en reloj de arena + cintura como grieta) ──
    private static Pixel bipolar(Procedural.Azar a) {
        // lenT and lenB are drawn independently, so the upper and lower lobes can differ in
        // length.
        float rot = a.angulo(), wRoot = a.entre(0.32f, 0.58f), cinch = a.entre(0.04f, 0.09f), lenT = a.entre(0.72f, 0.95f), lenB = a.entre(0.72f, 0.95f), warpF = a.entre(3.0f, 5.5f), warp = a.entre(0.06f, 0.13f);
        int sBase = a.semilla();
        float[][] hots = {Procedural.rgb(0xB3CCFF), Procedural.rgb(0x99F2D9), Procedural.rgb(0xE0B8FF)};
        float[][] dusts = {Procedural.rgb(0xFF8052), Procedural.rgb(0xFFB35C), Procedural.rgb(0xFF6A8C)};
        float[] hot = a.de(hots), dust = a.de(dusts);
        return (u, v, r) -> {
            float[] rr0 = Procedural.girar(u, v, rot);
            float[] w = Procedural.deformar(rr0[0], rr0[1], sBase, warp);
            // The sign of w[1] picks the lobe. w[1] = 0 falls to lenB.
            float ay = Math.abs(w[1]), len = w[1] > 0 ? lenT : lenB;
            // At ay = 0 the half-width is just 0.05, which forms the pinched waist. It grows with
            // a 0.7 power until ay reaches 0.6·len, then tapers by up to 60% toward the tip.
            float hw = 0.05f + wRoot * (float) Math.pow(Math.min(1f, ay / (len * 0.6f)), 0.7f) * (1f - Curvas.suave(len * 0.65f, len, ay) * 0.6f);
            // horiz is 1 exactly at the lobe's computed edge. Values above 1 lie outside it.
            float horiz = Math.abs(w[0]) / hw;
            float lobe = (1f - Curvas.suave(0.75f, 1.05f, horiz)) * (1f - Curvas.suave(len * 0.82f, len, ay));
            // Brightening around horiz = 0.85 makes the lobe walls brighter than their centre.
            float rim = Procedural.exp(-Curvas.sq((horiz - 0.85f) / 0.2f)) * (1f - Curvas.suave(len * 0.84f, len, ay));
            float turb = 0.3f + 0.75f * Procedural.fbm(w[0] * warpF, w[1] * warpF, sBase + 5, 5) + 0.45f * (float) Math.pow(Procedural.crestas(w[0] * (warpF + 2), w[1] * (warpF + 2), sBase + 8), 2);
            float iS = (0.45f * lobe + 0.55f * rim) * turb;
            // cin is a bright flat band across the waist, at most about 0.2 wide in x and cinch in
            // y.
            float cin = Procedural.exp(-Curvas.sq(w[1] / cinch)) * Procedural.exp(-Curvas.sq(w[0] / 0.2f)) * 1.2f;
            // The colour drifts toward the dust tone both sideways and along the lobes.
            float[] col = Procedural.mezcla(hot, dust, Curvas.suave(0.15f, 0.9f, horiz * 0.6f + ay * 0.7f));
            return new float[]{col[0] * iS + cin, col[1] * iS + 0.95f * cin, col[2] * iS + 0.85f * cin};
        };
    }

    // ── ÉCOS (resplandor de polvo por reflexión, anillos concéntricos) ──
    private static final float[][][] PALETAS_ECOS = {
            {Procedural.rgb(0x99CCFF), Procedural.rgb(0xFFA052), Procedural.rgb(0xB35233)},
            {Procedural.rgb(0x99FFB8), Procedural.rgb(0xFFE066), Procedural.rgb(0xCC4D33)},
            {Procedural.rgb(0xC8A0FF), Procedural.rgb(0xFF80B0), Procedural.rgb(0xFFA052)}};

    private static Pixel ecos(Procedural.Azar a) {
        // rFreq sets how many rings fit across the sprite, and break_ the noise level where rings
        // start to appear.
        float rFreq = a.entre(13.0f, 22.0f), warp = a.entre(0.15f, 0.3f), break_ = a.entre(0.3f, 0.5f);
        float rot = a.angulo();
        int sBase = a.semilla(); float[][] pc = a.de(PALETAS_ECOS);
        return (u, v, r) -> {
            float[] rr0 = Procedural.girar(u, v, rot);
            float[] w = Procedural.deformar(rr0[0], rr0[1], sBase, warp);
            float rm = Mth.sqrt(w[0] * w[0] + w[1] * w[1]);
            // The sine maps into 0–1. Adding 7·fbm to its phase bends the concentric rings into
            // wavy ones.
            float qR = 0.5f + 0.5f * Mth.sin(rm * rFreq + 7 * Procedural.fbm(w[0] * 2.5f, w[1] * 2.5f, sBase + 4, 4));
            // Where noise is below break_, rings fade toward the 0.35 floor applied in inten.
            float rings = Curvas.suave(break_, break_ + 0.3f, Procedural.fbm(w[0] * 3.5f, w[1] * 3.5f, sBase + 8, 3));
            float fi = 0.25f + 0.75f * Procedural.fbm(w[0] * 5f, w[1] * 5f, sBase + 12, 5) + 0.5f * (float) Math.pow(Procedural.crestas(w[0] * 7f, w[1] * 7f, sBase + 16), 3);
            // Cubing qR narrows each bright ring. The last two suave factors clear a small hole at
            // the centre and fade the outer edge.
            float inten = (float) Math.pow(qR, 3) * (0.35f + 0.65f * rings) * fi * (1f - Curvas.suave(0.6f, 0.95f, rm)) * Curvas.suave(0.03f, 0.2f, rm) * 1.5f;
            // The colour is piecewise in radius. Past 0.45 the blend parameter reaches 1 at rm =
            // 0.95 and exceeds 1 beyond that. For example, rm = 0.7 gives 0.5.
            float[] col = rm < 0.45f ? Procedural.mezcla(pc[0], pc[1], rm / 0.45f) : Procedural.mezcla(pc[1], pc[2], (rm - 0.45f) / 0.5f);
            // A small bright core sits on top, even inside the hole carved out of inten.
            float core = 0.9f * Procedural.exp(-Curvas.sq(rm / 0.05f));
            return new float[]{col[0] * inten + core, col[1] * inten + core, col[2] * inten + core};
        };
    }

    // ── CÚMULO (derramado sin fondo + estrellas por núcleo integrado) ──
    /** Color de estrella: blanco azulado → crema → naranja (calidez 0..1). */
    private static float[] colorEstrella(float cal) {
        // Both branches meet at cal = 0.5 on the shared middle colour, so the ramp is continuous.
        // For example, cal = 0.75 maps to (0.75 − 0.5) × 2 = 0.5, halfway between the last two
        // colours.
        return cal < 0.5f
                ? Procedural.mezcla(Procedural.rgb(0xAFCBFF), Procedural.rgb(0xFFF4E6), cal * 2f)
                : Procedural.mezcla(Procedural.rgb(0xFFF4E6), Procedural.rgb(0xFFB27E), (cal - 0.5f) * 2f);
    }

    private static Pixel cumulo(Procedural.Azar a) {
        // The veil's frequency and strength, plus the radius over which the stars spread.
        float velF = a.entre(2.4f, 3.8f), velI = a.entre(0.15f, 0.55f), dispersion = a.entre(0.4f, 0.85f);
        int sBase = a.semilla();
        int nStars = a.entre(7, 18);
        boolean gaussiano = a.prob(0.6f);   // núcleo denso ↔ repartido uniforme
        float[] velo = a.prob(0.7f) ? Procedural.rgb(0x8CB8FF) : Procedural.rgb(0xFF9AB8); // azul o rosa
        float cal = a.entre(0.0f, 0.55f);   // calidez MEDIA con variación por estrella
        // [x, y, brillo, calidez, núcleoσ]
        float[][] stars = new float[nStars][5];
        for (float[] s : stars) {
            float ang = a.angulo(), rr;
            if (gaussiano) {   // radio de perfil gaussiano → núcleo denso
                // This is a Gaussian-profile radius: sqrt(−2 ln x), scaled by 0.3·dispersion.
                // Flooring the draw at 1e-4 avoids log(0) and caps the radius near 4.29 × 0.3 ×
                // dispersion, for example about 0.64 when dispersion is 0.5.
                rr = dispersion * 0.6f * (float) Math.sqrt(-2.0 * Math.log(Math.max(1e-4, a.entre(0f, 1f)))) * 0.5f;
            } else {
                rr = dispersion * (float) Math.sqrt(a.entre(0f, 1f));   // uniforme en el disco
            }
            // The clamp works per axis, so far stars are pinned to the ±0.8 square, not pulled
            // back along their ray.
            s[0] = Mth.clamp(Mth.cos(ang) * rr, -0.8f, 0.8f);
            s[1] = Mth.clamp(Mth.sin(ang) * rr, -0.8f, 0.8f);
            // Brightness stays between 0.35 and 1.0, with most stars toward the lower end because
            // of the product of two draws.
            s[2] = 0.35f + 0.65f * a.entre(0f, 1f) * a.entre(0.4f, 1.0f);   // brillo variado
            // Per-star warmth is 60% random and 40% the shared cal, clamped to the 0–1 range
            // colorEstrella expects.
            s[3] = Mth.clamp(a.entre(0f, 1f) * 0.6f + cal * 0.4f, 0f, 1f);  // calidez por estrella centrada en cal
            s[4] = a.entre(0.012f, 0.03f);                                // núcleo σ
        }
        return (u, v, r) -> {
            // velo difuso de fondo
            float vel = Procedural.fbm(u * velF + 7, v * velF, sBase + 4, 5) * (1f - Curvas.suave(0.2f, 0.9f, r));
            // leve toque de hebras tenues, no protagonista
            float hebra = (float) Math.pow(Procedural.crestas(u * 5 + 1, v * 5, sBase + 8), 4) * (1f - Curvas.suave(0.3f, 0.85f, r)) * 0.4f;
            // The veil and strands are summed first and tinted only with the veil colour. Stars
            // are then added per channel.
            float inten = vel * velI + hebra * 0.9f;
            float rB = velo[0] * inten, gB = velo[1] * inten, bB = velo[2] * inten;
            for (float[] s : stars) {
                float d2 = Curvas.sq(u - s[0]) + Curvas.sq(v - s[1]);
                // The second Gaussian uses 18σ² against 2σ², which makes it three times wider at a
                // quarter of the weight. The result is a soft halo around each sharp core.
                float core = s[2] * (Procedural.exp(-d2 / (s[4] * s[4] * 2f)) + 0.25f * Procedural.exp(-d2 / (s[4] * s[4] * 18f)));
                float[] c = colorEstrella(s[3]);
                rB += core * c[0]; gB += core * c[1]; bB += core * c[2];
            }
            return new float[]{rB, gB, bB};
        };
    }

    // ── GLOBULAR (cáscara esférica densa de estrellas, fondo negro) ────
    private static Pixel globular(Procedural.Azar a) {
        // rMax sets the cluster's scale radius. The core glow below is also sized from it.
        float rMax = a.entre(0.14f, 0.26f);
        float coreI = a.entre(0.55f, 1.0f);   // brillo del núcleo VARÍA por sistema
        // This count is fixed, so each pixel evaluation loops over all 220 stars. The d2 test
        // below keeps that cheap.
        int n = 220;
        float cal = a.entre(0.2f, 0.7f);
        // [x, y, brillo, calidez] — distribución INVERSA de masa → esfera de estrellas
        float[][] sv = new float[n][4];
        for (float[] s : sv) {
            // Keeping x above 1e-4 avoids dividing by zero. Keeping it at most 0.985 bounds the
            // radius: x = 0.985 gives about 9.9·rMax.
            float x = Math.max(1e-4f, a.entre(0f, 0.985f));
            // This inverts the Plummer cumulative-mass law. x = 0.5 gives rr = rMax / sqrt(1.587 −
            // 1) ≈ 1.31·rMax, and small x gives stars close to the centre.
            float rr = rMax / (float) Math.sqrt(Math.pow(x, -2.0 / 3.0) - 1f);
            float ang = a.angulo();
            s[0] = Mth.clamp(Mth.cos(ang) * rr, -0.9f, 0.9f);
            s[1] = Mth.clamp(Mth.sin(ang) * rr, -0.9f, 0.9f);
            float h = a.entre(0f, 1f);
            // Cubing h skews brightness low. h = 0.5 gives 0.12 + 0.88 × 0.125 = 0.23.
            s[2] = 0.12f + 0.88f * (float) Math.pow(h, 3.0);   // pocas muy brillantes + muchas tenues
            s[3] = Mth.clamp(0.35f + cal * 0.5f + a.entre(-0.2f, 0.2f), 0f, 1f);
        }
        float[] oro = Procedural.rgb(0xFFE8BE);   // núcleo cálido propio del globular
        return (u, v, r) -> {
            // A tight exponential core scaled by coreI is added to a fainter wider halo. Both are
            // measured on the plain r.
            float core = coreI * Procedural.exp(-r / (rMax * 0.55f)) * 0.8f + 0.3f * Procedural.exp(-r / (rMax * 1.8f));
            float rB = oro[0] * core, gB = oro[1] * core, bB = oro[2] * core;
            for (float[] s : sv) {
                float d2 = Curvas.sq(u - s[0]) + Curvas.sq(v - s[1]);
                // Stars farther than 0.1 away are skipped. At that distance the sprite's exponent
                // is −0.01 / 0.00012 ≈ −83, so almost nothing is lost.
                if (d2 > 0.01f) continue;
                float sprite = s[2] * Procedural.exp(-d2 / 0.00012f);   // estrellas nítidas (contrasta)
                float[] c = colorEstrella(s[3]);
                rB += sprite * c[0]; gB += sprite * c[1]; bB += sprite * c[2];
            }
            return new float[]{rB, gB, bB};
        };
    }

    // ── ESPIRAL (disco con 2–4 brazos log-espiral, azul+rosa (HII) vs núcleo dorado) ──
    private static Pixel espiral(Procedural.Azar a) {
        int arms = a.entre(2, 4);                 // nº de brazos (2/3/4 aleatorio)
        float pitch = a.entre(3.5f, 8f);          // qué tan enrollados (apretados ↔ abiertos)
        // Because incl is drawn from 0.3 to 1, the division on py below never divides by zero.
        float incl = a.entre(0.3f, 1f);           // inclinación: 1=de frente (espiral), 0=de canto (disco plano); ley disco por eje MENOR
        float rot = a.angulo();
        float bulgeR = a.entre(0.08f, 0.18f);     // tamaño del núcleo
        float scale = a.entre(0.22f, 0.32f);      // escala del disco
        boolean barra = a.prob(0.3f);             // centro en BARRA a veces
        int sBase = a.semilla();
        float[] disco = a.prob(0.65f) ? Procedural.rgb(0x9EBFFF) : Procedural.rgb(0xE6D9B3);
        float[] bulbo = Procedural.rgb(0xFFDB99);
        float hiiC = a.entre(3, 9); float dustK = a.entre(0.4f, 0.8f);
        int nFg = a.entre(2, 6); float[][] fg = new float[nFg][2];        // campo de estrellas
        for (float[] f : fg) { f[0] = a.entre(-0.8f, 0.8f); f[1] = a.entre(-0.8f, 0.8f); }
        return (u, v, r) -> {
            float[] rr0 = Procedural.girar(u, v, rot);
            float px = rr0[0];
            // Dividing by incl stretches py. With incl = 0.5, a rotated y of 0.1 acts as 0.2, so
            // the disc looks flattened along that axis.
            float py = rr0[1] / incl;            // disco por eje MENOR: de frente u≈v, de canto ancho×poco alto
            float rm = Mth.sqrt(px * px + py * py);
            float ang = (float) Mth.atan2(py, px);
            // The radius is floored at 0.02 before the log so the centre pixel does not take
            // log(0).
            float lr = (float) Math.log(Math.max(rm, 0.02f));
            // The phase arms·ang − pitch·ln r is constant along logarithmic spirals, so the cosine
            // traces that many arms. Cubing the 0–1 value narrows each arm.
            float arm = (float) Math.pow(0.5f + 0.5f * Mth.cos(arms * ang - pitch * lr), 3);
            float disc = Procedural.exp(-rm / scale);
            float clump = 0.6f + 0.5f * Procedural.fbm(px * 9, py * 9, sBase + 4, 4);
            float armI = arm * disc * clump * 1.4f;
            // The dust lane reuses the arm phase shifted by 0.6, so it trails each arm. The 8th
            // power makes it thin, and suave keeps it off the bulge.
            float dust = 1f - dustK * (float) Math.pow(0.5f + 0.5f * Mth.cos(arms * ang - pitch * lr + 0.6f), 8) * Curvas.suave(0.08f, 0.2f, rm);
            float bulge = Procedural.exp(-Curvas.sq(rm / bulgeR));
            // The 6th power of fbm leaves only rare noise peaks, and multiplying by arm·disc keeps
            // those knots on the arms.
            float hii = (float) Math.pow(Procedural.fbm(px * 18, py * 18, sBase + 8, 3), 6) * hiiC * arm * disc;
            // The bar is a Gaussian elongated along px, 2.6·bulgeR long and 0.75·bulgeR thick.
            float bar = barra ? 0.9f * Procedural.exp(-Curvas.sq(px / (bulgeR * 2.6f))) * Procedural.exp(-Curvas.sq(py / (bulgeR * 0.75f))) : 0f;
            float st = 0f; for (float[] f : fg) st += 0.5f * Procedural.exp(-(Curvas.sq(u - f[0]) + Curvas.sq(v - f[1])) / 0.0004f);
            // Dust multiplies disc, bulge, bar and knots, but not the foreground stars st, which
            // are added after.
            return new float[]{(disco[0] * armI + bulbo[0] * (bulge + bar) + hii) * dust + st,
                    (disco[1] * armI + bulbo[1] * (bulge + bar) + 0.35f * hii) * dust + st,
                    (disco[2] * armI + bulbo[2] * (bulge + bar) + 0.55f * hii) * dust + st};
        };
    }

    // ── ELÍPTICA (núcleo dorado liso, perfil de brillo, sin brazos/polvo) ──
    private static Pixel eliptica(Procedural.Azar a) {
        // re0 is the radius at which the profile's exponent becomes zero in the brightness formula
        // below.
        float re0 = a.entre(0.15f, 0.27f);      // radio efectivo
        float ey = a.entre(0.5f, 1.0f);          // achatamiento ALEATORIO: 1=esférica … 0.5=elíptica
        float rot = a.angulo();
        // halo envolvente SUAVE; el núcleo da el glow central
        float wing_ = a.entre(0.04f, 0.14f);
        // The colour draw happens before the star draws, so their positions depend on it in the
        // sequence.
        float[] core = a.prob(0.7f) ? Procedural.rgb(0xFFE0A8) : Procedural.rgb(0xFFF2E0);   // dorado o blanco-amarillo
        int nFg = a.entre(2, 6); float[][] fg = new float[nFg][2];
        for (float[] f : fg) { f[0] = a.entre(-0.8f, 0.8f); f[1] = a.entre(-0.8f, 0.8f); }
        return (u, v, r) -> {
            float[] rr0 = Procedural.girar(u, v, rot);
            float px = rr0[0], py = rr0[1] / ey;
            float rm = Mth.sqrt(px * px + py * py);
            // perfil de brillo: núcleo intenso (r^0.25, k=-7.67) + halo esférico suave
            float i = Math.min(2.5f, 0.55f * Procedural.exp(-7.67f * ((float) Math.pow(Math.max(rm, 0.001f) / re0, 0.25) - 1f))) + wing_ * Procedural.exp(-rm / 0.35f);
            // The stars use unrotated, unsquashed u and v, so they stay round and do not follow
            // the galaxy's rotation.
            float st = 0f; for (float[] f : fg) st += 0.5f * Procedural.exp(-(Curvas.sq(u - f[0]) + Curvas.sq(v - f[1])) / 0.0004f);
            return new float[]{core[0] * i + st, core[1] * i + st, core[2] * i + st};
        };
    }
}
