package com.velnevex.celestech.cliente.condensador;

import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.condensador.VisualCondensador;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import org.joml.Vector3f;

/**
 * El torbellino del condensador: el embudo de la boca del canon con su garganta, y dentro
 * de los tanques la galaxia de gas y el líquido de entrada. Todo se dibuja relativo a la
 * cámara con marcos construidos en mundo, a través de {@link Marco}.
 */
final class TorbellinoCondensador {

    /**
     * Static helpers only; no instances.
     */
    private TorbellinoCondensador() {}

    // Distancias máximas a la cámara para dibujar la boca y los tanques.
    private static final float VER_BOCA = 96f;
    private static final float VER_TANQUE = 48f;

    /** Estructura del embudo: 6 brazos espirales de 26 tramos y 36 chispas. */
    private static final int BRAZOS = 6;
    private static final int TRAMOS = 26;
    private static final int CHISPAS = 36;

    /** Profundidades del embudo en el marco del canon. */
    private static final float Z_FUERA = -76f;    // el brocal, cara a la boca
    private static final float Z_GARGANTA = -54.5f;
    /** Radio del anillo de la garganta. */
    private static final float DISCO = 3.4f;
    /** El tanque de gas: posición en modelo, alto y radio interior. */
    private static final float TQ_X = 19.0f, TQ_Z = 26.0f, TQ_Y0 = 25.8f, TQ_ALTO = 25.8f;
    private static final float TQ_RADIO = 5.9f;

    /** Rosa cálido tocado de blanco: estrellas-gota y chispas de la embocadura. */
    private static final float[] BLANCO_ROSA = {1.0f, 0.85f, 1.0f};
    /** Radio de la columna de gas dentro del tanque. */
    private static final float NEBULOSA = 6.25f;

    /** Columna de entrada: posición en modelo, alto y radio. */
    private static final float EN_X = -20.0f, EN_Z = 27.0f, EN_Y0 = 24.4f, EN_ALTO = 15.2f;
    private static final float EN_RADIO = 5.3f;

    /** Un marco local construido en mundo: origen + ejes. Punto -> posición relativa a cámara. */
    private record Marco(Vector3f o, Vector3f x, Vector3f y, Vector3f z) {
        Vector3f punto(float px, float py, float pz) {
            // Copies o so the frame's origin is not changed by each point.
            return new Vector3f(o).add(
                    x.x * px + y.x * py + z.x * pz,
                    x.y * px + y.y * py + z.y * pz,
                    x.z * px + y.z * py + z.z * pz);
        }
    }

    private static Vector3f rel(net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 cam) {
        // Subtracts in double before casting to float, so precision is kept even far from the
        // world origin.
        return new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));
    }

    /** El marco de la boca del canon, que sigue la puntería. */
    private static Marco marcoCanon(CondensadorBE c, net.minecraft.world.phys.Vec3 cam) {
        // The axes come from unit differences in enCanon, so the frame follows the aim and any
        // scaling of the model.
        float g = c.visual.punteria.giro, e = c.visual.punteria.elevacion;
        float s = 58f;
        // s=58 and -8 place the origin at the barrel's mouth.
        net.minecraft.world.phys.Vec3 o = c.enCanon(g, e, 0, s, -8);
        var ro = rel(o, cam);
        return new Marco(ro,
                rel(c.enCanon(g, e, 1, s, -8), cam).sub(ro),
                rel(c.enCanon(g, e, 0, s + 1, -8), cam).sub(ro),
                rel(c.enCanon(g, e, 0, s, -7), cam).sub(ro));
    }

    private static Marco marcoFijo(CondensadorBE c, net.minecraft.world.phys.Vec3 cam,
                                   float mx, float my, float mz) {
        var ro = rel(c.enMundo(mx, my, mz), cam);
        return new Marco(ro,
                rel(c.enMundo(mx + 1, my, mz), cam).sub(ro),
                rel(c.enMundo(mx, my + 1, mz), cam).sub(ro),
                rel(c.enMundo(mx, my, mz + 1), cam).sub(ro));
    }

    // ====================================================================== CUERPO OSCURO
    // Capa oscura: tapa de la garganta, sombra de los brazos y columnas de los tanques.
    static void cuerpo(VertexConsumer vc, CondensadorBE c, net.minecraft.world.phys.Vec3 cam,
                       Vector3f izq, Vector3f arriba) {
        var v = c.visual;
        if (v.chorro > 0.01f) {
            Marco m = marcoCanon(c, cam);
            // m.o is already relative to the camera, so its length is the distance to the viewer.
            if (m.o.length() <= VER_BOCA) {
                // Disco oscuro que tapa la garganta; se desvanece con el chorro.
                float t = v.chorro;
                // At -54.45, slightly off the throat plane at -54.5.
                Luz.disco(vc, m.punto(0, 0, -54.45f), izq, arriba,
                        0.875f,
                        0.02f, 0f, 0.05f, 0.98f * t);
                brazos(vc, m, v, null, true);
            }
        }

        Marco tanque = marcoFijo(c, cam, TQ_X, TQ_Y0, TQ_Z);
        // Tank distance decides for both columns: if the tank is out of range, the input column is
        // not drawn either.
        if (tanque.o.length() > VER_TANQUE) return;
        float lleno = c.llenado();
        if (lleno > 0.002f) {
            boolean amb = c.gasEnriquecido();
            // Amber tones for enriched gas, violet otherwise.
            float[] oscuro = amb ? new float[]{0.5f, 0.2f, 0.04f} : new float[]{0.22f, 0.05f, 0.45f};
            float[] claro = amb ? new float[]{1.0f, 0.58f, 0.18f} : new float[]{0.55f, 0.25f, 0.95f};
            columna(vc, tanque, NEBULOSA, TQ_ALTO * lleno, v.tiempo,
                    0.35f + 0.5f * v.agitacion, oscuro, 0.62f, claro, 0.34f);
        }
        // Input amount as a fraction of 8000. It scales the height of the input column.
        float entrada = c.fluidoEntrada().getAmount() / (float) CondensadorBE.CAPACIDAD_ENTRADA;
        if (entrada > 0.002f) {
            float[] col = colorFluido(c);
            float[] osc = {col[0] * 0.42f, col[1] * 0.55f, col[2] * 0.72f};
            float[] cla = {col[0] * 0.7f, col[1] * 0.82f, col[2] * 0.95f};
            columna(vc, marcoFijo(c, cam, EN_X, EN_Y0, EN_Z), EN_RADIO,
                    EN_ALTO * entrada, v.tiempo, 0.12f, osc, 0.55f, cla, 0.32f);
        }
    }

    // ====================================================================== LUZ / NEBULOSA
    // Capa aditiva: brazos de luz, anillo de la garganta, galaxia condensando.
    static void luz(VertexConsumer vc, CondensadorBE c, net.minecraft.world.phys.Vec3 cam,
                    Vector3f izq, Vector3f arriba) {
        var v = c.visual;
        float[] neb = EfectosCondensador.colorNebulosa(c);

        if (v.chorro > 0.01f) {
            Marco m = marcoCanon(c, cam);
            if (m.o.length() <= VER_BOCA) {
                brazos(vc, m, v, neb, false);  // el vórtice entero, con su canal de luz
                garganta(vc, m, v, izq, arriba); // el ojo: corona de destellos cerrándose
                pulso(vc, m, v);               // la onda que recorre el embudo
                chispas(vc, m, v, izq, arriba);
            }
        }

        Marco tanque = marcoFijo(c, cam, TQ_X, TQ_Y0, TQ_Z);
        // Same cut as in cuerpo, so the dark and light layers appear and disappear together.
        if (tanque.o.length() > VER_TANQUE) return;
        float lleno = c.llenado();
        if (lleno > 0.002f) {
            galaxia(vc, tanque, v, lleno, c.gasEnriquecido(), neb, izq, arriba);
            superficieGas(vc, tanque, v, TQ_ALTO * lleno, c.gasEnriquecido(), izq, arriba);
        }
        float entrada = c.fluidoEntrada().getAmount() / (float) CondensadorBE.CAPACIDAD_ENTRADA;
        float[] col = colorFluido(c);
        if (entrada > 0.002f) {
            liquido(vc, marcoFijo(c, cam, EN_X, EN_Y0, EN_Z), v, EN_ALTO * entrada,
                    col, izq, arriba);
        }
        // Pulsos por el conducto del chorro y por el arco de entrada del fluido.
        if (v.chorro > 0.05f) {
            flujo(vc, c, cam, CONDUCTO, v.tiempo, 1.6f, 5, EfectosCondensador.VIOLETA, 0.7f * v.chorro, izq, arriba);
        }
        if (c.condensando() && entrada > 0.002f) {
            flujo(vc, c, cam, ARCO, v.tiempo, 1.1f, 7, col, 0.8f, izq, arriba);
        }
    }

    /** Puntos del conducto del chorro, en coordenadas de modelo. */
    private static final float[][] CONDUCTO = {
            {8f, 24f, 14.5f}, {8f, 24f, 19f}, {11.6f, 24f, 19f}};

    /** El arco de vuelta: rebosadero(-20,43,27) -> sube -> cruza el tanque. */
    private static final float[][] ARCO = {
            {-20f, 43f, 27f}, {-20f, 56.7f, 27f}, {10.6f, 56.7f, 27f}};

    /** Tinte del fluido de entrada; celeste claro si no hay fluido. */
    private static float[] colorFluido(CondensadorBE c) {
        var fs = c.fluidoEntrada();
        // Default light blue when there is no fluid.
        if (fs.isEmpty()) return new float[]{0.8f, 0.9f, 1.0f};
        int tinte = IClientFluidTypeExtensions.of(fs.getFluid()).getTintColor(fs);
        // Takes the RGB channels of the tint and ignores the top byte.
        return new float[]{((tinte >> 16) & 0xff) / 255f, ((tinte >> 8) & 0xff) / 255f, (tinte & 0xff) / 255f};
    }

    // ---------------------------------------------------------------- columna volumétrica
    /**
     * Líquido/gas dentro de un recipiente cilíndrico: costado en gradiente vertical (color
     * y alfa de abajo a los de arriba) y tapa superior con olas, cerrada hacia el centro.
     */
    private static void columna(VertexConsumer vc, Marco m, float radio, float altoMax,
                                float tiempo, float agit, float[] colInf, float aInf,
                                float[] colSup, float aSup) {
        final int LADOS = 16;
        Vector3f centro = m.punto(0, altoMax, 0);
        for (int i = 0; i < LADOS; i++) {
            float a0 = i * Mth.TWO_PI / LADOS, a1 = (i + 1) * Mth.TWO_PI / LADOS;
            // Olas: la cara SUPERIOR deja de ser plana; la amplitud crece con la agitación.
            float am = Math.min(1f, altoMax / 3f);
            float h0 = altoMax + agit * Mth.sin(a0 * 3 + tiempo * 2.3f) * am;
            float h1 = altoMax + agit * Mth.sin(a1 * 3 + tiempo * 2.3f) * am;
            Vector3f b0 = m.punto(Mth.cos(a0) * radio, 0, Mth.sin(a0) * radio);
            Vector3f b1 = m.punto(Mth.cos(a1) * radio, 0, Mth.sin(a1) * radio);
            Vector3f s0 = m.punto(Mth.cos(a0) * radio, h0, Mth.sin(a0) * radio);
            Vector3f s1 = m.punto(Mth.cos(a1) * radio, h1, Mth.sin(a1) * radio);
            vertice(vc, b0, colInf, aInf); vertice(vc, b1, colInf, aInf);
            vertice(vc, s1, colSup, aSup); vertice(vc, s0, colSup, aSup);
            // Top cap: each group of four vertices repeats the centre at both ends, closing a
            // triangle from the centre to the edge s0–s1.
            vertice(vc, centro, colSup, aSup * 0.7f); vertice(vc, s0, colSup, aSup * 0.9f);
                vertice(vc, s1, colSup, aSup * 0.9f); vertice(vc, centro, colSup, aSup * 0.7f);
        }
    }

    private static void vertice(VertexConsumer vc, Vector3f p, float[] c, float a) {
        vc.addVertex(p.x, p.y, p.z).setColor(c[0], c[1], c[2], a);
    }

    /** Aro de luz en el plano y constante del marco, con brillo ondulante. */
    private static void aroY(VertexConsumer vc, Marco m, float radio, float y, float ancho,
                             float[] col, float al, float tiempo) {
        final int SEG = 24;
        Vector3f[] p = new Vector3f[SEG + 1];
        for (int i = 0; i <= SEG; i++) {
            float a = i * Mth.TWO_PI / SEG;
            p[i] = m.punto(Mth.cos(a) * radio, y, Mth.sin(a) * radio);
        }
        Vector3f tan = new Vector3f();
        for (int i = 0; i < SEG; i++) {
            float w0 = al * (0.7f + 0.3f * Mth.sin(i * 0.9f + tiempo * 3f));
            float w1 = al * (0.7f + 0.3f * Mth.sin((i + 1) * 0.9f + tiempo * 3f));
            // tan is a reused buffer. l1 uses the same tangent that was just set for l0, so both
            // ends of the segment share one direction.
            Vector3f l0 = Luz.lado(tan.set(p[i + 1]).sub(p[i]), p[i]).mul(ancho / 16f);
            Vector3f l1 = Luz.lado(tan, p[i + 1]).mul(ancho / 16f);
            EfectosCondensador.cintaSuave(vc, p[i], p[i + 1], l0, l1, col[0], col[1], col[2], w0, w1);
        }
    }

    /** Superficie viva del gas: disco en la cara y aro que respira. */
    private static void superficieGas(VertexConsumer vc, Marco m, VisualCondensador v, float altoActual,
                                      boolean amb, Vector3f izq, Vector3f arriba) {
        // El brillo respira con el tiempo y sube con la agitación; solo el color cambia
        // entre gas normal y enriquecido.
        float col[] = amb ? new float[]{1f, 0.62f, 0.25f} : new float[]{0.75f, 0.45f, 1f};
        // With agitation=1 the pulse reaches 1.3, so the alpha can exceed its base.
        float pulso = 0.8f + 0.2f * Mth.sin(v.tiempo * 1.7f) + 0.3f * v.agitacion;
        Luz.disco(vc, m.punto(0, altoActual, 0), izq, arriba, 0.34375f,
                col[0], col[1], col[2], 0.22f * pulso);
        aroY(vc, m, 6.05f, altoActual, 0.6f, col, 0.30f * pulso, v.tiempo);
    }

    /** Líquido: superficie calmada y burbujas que *suben* desde el fondo. */
    private static void liquido(VertexConsumer vc, Marco m, VisualCondensador v, float yCara,
                                float[] col, Vector3f izq, Vector3f arriba) {
        // Superficie más clara y tranquila que el gas (cara libre de un líquido).
        float[] claro = {mezclar(col[0], 1f, 0.6f), mezclar(col[1], 1f, 0.6f), mezclar(col[2], 1f, 0.6f)};
        aroY(vc, m, 5.2000003f, yCara, 0.35f, claro, 0.45f, v.tiempo);
        Luz.disco(vc, m.punto(-1.5f, yCara + 0.05f, -1.5f), izq, arriba, 0.1f,
                claro[0], claro[1], claro[2], 0.25f);
        // Burbujas que suben: posición repetida por oleadas, amanecen en la base y suben con
        // una derivita transversal que ondula (como en el agua de verdad).
        for (int j = 0; j < 16; j++) {
            float sube = frac(hash(j + 200) + v.tiempo * (0.18f + 0.22f * hash(j + 230)));
            float y = sube * yCara;
            // 2.39996 rad is the golden angle; it spreads the bubbles without lining them up.
            float ang = j * 2.39996f + Mth.sin(v.tiempo * 2f + j) * 0.3f;
            float dist = 0.6f + 4.2f * hash(j + 260);
            // Fades in and out over the first and last sixth of the rise. sube=0.05 gives
            // 0.55*0.3.
            float alfa = 0.55f * Math.min(1f, sube * 6f) * Math.min(1f, (1f - sube) * 6f);
            Luz.disco(vc, m.punto(Mth.cos(ang) * dist, y, Mth.sin(ang) * dist), izq, arriba,
                    (0.3f + 0.35f * hash(j + 290)) / 16f, claro[0], claro[1], claro[2], alfa);
        }
    }

    /** Pulsos viajando por un camino de tramos rectos, con halo y cabeza brillante. */
    private static void flujo(VertexConsumer vc, CondensadorBE c, net.minecraft.world.phys.Vec3 cam,
                              float[][] arco, float tiempo, float velocidad, int pulsos,
                              float[] col, float alfa, Vector3f izq, Vector3f arriba) {
        // Longitudes de cada tramo del camino.
        float[] lon = new float[arco.length];
        float total = 0;
        for (int i = 1; i < arco.length; i++) {
            float dx = arco[i][0] - arco[i - 1][0], dy = arco[i][1] - arco[i - 1][1], dz = arco[i][2] - arco[i - 1][2];
            lon[i] = Mth.sqrt(dx * dx + dy * dy + dz * dz);
            total += lon[i];
        }
        float[] cabeza = {mezclar(col[0], 1f, 0.4f), mezclar(col[1], 1f, 0.4f), mezclar(col[2], 1f, 0.4f)};
        for (int p = 0; p < pulsos; p++) {
            // Speed is divided by the path length, so short and long paths move their pulses at
            // the same linear pace. Math.max keeps a zero-length path from dividing by zero.
            // Spreading the phases by p/pulsos puts the pulses evenly along the path.
            float t = frac(p / (float) pulsos + tiempo * velocidad * 16 / Math.max(1f, total));
            float dist = t * total;
            int tramo = 1;
            // Walks the segments, taking each length off the distance. lon[0] is never set, so
            // indexing starts at 1. The last segment takes any remainder, so dist can never run
            // past the end of the array.
            while (tramo < arco.length - 1 && dist > lon[tramo]) { dist -= lon[tramo]; tramo++; }
            // A repeated point gives a zero-length segment; this guard keeps the division from
            // producing NaN.
            float f = lon[tramo] == 0 ? 0 : dist / lon[tramo];
            float mx = mezclar(arco[tramo - 1][0], arco[tramo][0], f);
            float my = mezclar(arco[tramo - 1][1], arco[tramo][1], f);
            float mz = mezclar(arco[tramo - 1][2], arco[tramo][2], f);
            var pos = rel(c.enMundo(mx, my, mz), cam);
            Luz.disco(vc, pos, izq, arriba, 0.13f / 1.6f, col[0], col[1], col[2], 0.35f * alfa);
            Luz.disco(vc, pos, izq, arriba, 0.05f / 1.6f, cabeza[0], cabeza[1], cabeza[2], 1f * alfa);
        }
    }

    // ======================================================================= EL VÓRTICE
    /** Medio ancho de un brazo: se estrecha hacia la garganta; la sombra es más ancha. */
    private static float anchoBrazo(float q, boolean shell) {
        // q=0 gives (3.4+0.6)/16=0.25. q=1 gives 0.6/16=0.0375. The shadow is 1.6 times wider, so
        // it borders the light.
        float R = (3.4f * (1f - q) + 0.6f) / 16f * (shell ? 1.6f : 1f);
        return R;
    }

    private static float brilloBrazo(float q, int brazo, float tiempo, float golpe) {
        float grumo = 0.55f + 0.45f * Mth.sin(q * 14f - tiempo * 9f + brazo * 1.3f);
        // Math.min(1, q*4) fades the first quarter of the funnel. q=0 gives zero brightness, and
        // the full value is reached at q=0.25.
        return (0.10f + 0.55f * (float) Math.pow(q, 1.3f)) * grumo
                * (1f + 0.6f * golpe * q) * Math.min(1f, q * 4f);
    }

    private static final float FONDO = Z_FUERA;

    private static Vector3f brazo(Marco m, VisualCondensador v, int i, float q) {
        float ang = i * Mth.TWO_PI / BRAZOS
                + 6.5f * (float) Math.pow(q, 1.2f)
                + v.remolino * 0.017453292f;
        return embudo(m, q, ang, 1f);
    }

    /** Punto de la tela: q va de la boca del embudo (0) a la garganta (1). s escala el radio. */
    private static Vector3f embudo(Marco m, float q, float ang, float s) {
        // Radius goes from 4.0+26.6=30.6 at the mouth (q=0) to 4.0 at the throat (q=1). The 1.5
        // exponent makes it close quickly at first.
        float R = (4.0f + 26.6f * (float) Math.pow(1f - q, 1.5f)) * s;
        // z goes from FONDO (-76) at q=0 to Z_GARGANTA (-54.5) at q=1.
        float z = FONDO + (Z_GARGANTA - FONDO) * (float) Math.pow(q, 0.9f);
        float x = Mth.cos(ang) * R, y = Mth.sin(ang) * R;
        return m.punto(x, y, z);
    }

    private static void brazos(VertexConsumer vc, Marco m, VisualCondensador v, float[] neb, boolean sombra) {
        // Casi todos hacia violeta, con rosa y un naranjito.
        float[][] paleta = neb == null ? null
                : new float[][]{neb, EfectosCondensador.VIOLETA, EfectosCondensador.ROSA,
                neb, EfectosCondensador.VIOLETA, EfectosCondensador.NARANJA};
        Vector3f[] p = new Vector3f[TRAMOS + 1];
        Vector3f tan = new Vector3f();
        // El golpe del trago viaja por el embudo: los brazos brillan más hacia la garganta.
        float golpe = CondensadorModel.golpe(v.tiempo * 1.10f);
        for (int b = 0; b < BRAZOS; b++) {
            // 27 points for 26 segments. Segment i runs from p[i] to p[i+1].
            for (int i = 0; i <= TRAMOS; i++) p[i] = brazo(m, v, b, i / (float) TRAMOS);
            Vector3f prev = null;
            for (int i = 0; i < TRAMOS; i++) {
                float q0 = i / (float) TRAMOS, q1 = (i + 1) / (float) TRAMOS;
                // Only the first edge is computed here; after that each segment reuses the
                // previous cur. Adjacent ribbons share the same edge, so no seams open between
                // them.
                if (prev == null) prev = ladoEn(p, 0, tan).mul(anchoBrazo(q0, sombra));
                Vector3f cur = ladoEn(p, i + 1, tan).mul(anchoBrazo(q1, sombra));

                if (sombra) {
                    // Sombra muy translúcida: aparece suave pasada la mitad del embudo y se
                    // apaga con el chorro.
                    float d0 = 0.4f * v.chorro * Curvas.suave((q0 - 0.35f) / 0.25f) * (1f - 0.5f * q0);
                    float d1 = 0.4f * v.chorro * Curvas.suave((q1 - 0.35f) / 0.25f) * (1f - 0.5f * q1);
                    // Segments that would be invisible are skipped so they are never written.
                    if (d0 > 0.002f || d1 > 0.002f) {
                        EfectosCondensador.cintaSuave(vc, p[i], p[i + 1], prev, cur,
                                0.20f, 0.05f, 0.34f, d0, d1);
                    }
                } else {
                    // Aditivo: el vórtice entero con su canal de luz. Brilla más hacia la
                    // garganta, con grumos que avanzan por cada brazo, y se aclara al blanco.
                    float[] col = paleta[b];
                    float w0 = brilloBrazo(q0, b, v.tiempo, golpe) * v.chorro;
                    float w1 = brilloBrazo(q1, b, v.tiempo, golpe) * v.chorro;
                    float cr = mezclar(col[0], 1f, q1 * 0.5f);
                    float cgn = mezclar(col[1], 0.85f, q1 * 0.5f);
                    float cb = mezclar(col[2], 1f, q1 * 0.5f);
                    EfectosCondensador.cintaSuave(vc, p[i], p[i + 1], prev, cur, cr, cgn, cb, w0, w1);
                }
                prev = cur;
            }
        }
    }

    private static Vector3f ladoEn(Vector3f[] p, int i, Vector3f tan) {
        // Central difference, clamped at both ends. The first and last points fall back to a
        // one-sided tangent.
        tan.set(p[Math.min(p.length - 1, i + 1)]).sub(p[Math.max(0, i - 1)]);
        return Luz.lado(tan, p[i]);
    }

    /** La garganta: halo violeta y anillo blanco-rosado que laten con el trago. */
    private static void garganta(VertexConsumer vc, Marco m, VisualCondensador v,
                                 Vector3f izq, Vector3f arriba) {
        float golpe = CondensadorModel.golpe(v.tiempo * 1.10f);
        Vector3f centro = m.punto(0, 0, Z_GARGANTA);
        // Halo del hueco: se ensancha y brilla más con el golpe.
        halo(vc, m, 5.0f, (2.2f + 1.2f * golpe), 0.62f, 0.22f, 1.0f, (0.25f + 0.25f * golpe) * v.chorro);

        // El anillo de la garganta, blanco-rosado, con un brillo que gira.
        int SEGV = 28;
        Vector3f[] p = new Vector3f[SEGV + 1];
        for (int i = 0; i <= SEGV; i++) {
            float a = i * Mth.TWO_PI / SEGV;
            // Ring at -0.05 and halo at -0.08 sit in slightly different planes from the throat, so
            // the layers do not coincide.
            p[i] = m.punto(Mth.cos(a) * DISCO, Mth.sin(a) * DISCO, Z_GARGANTA - 0.05f);
        }
        Vector3f tan = new Vector3f();
        for (int i = 0; i < SEGV; i++) {
            float a0 = i * Mth.TWO_PI / SEGV, a1 = (i + 1) * Mth.TWO_PI / SEGV;
            Vector3f l0 = Luz.lado(tan.set(p[i + 1]).sub(p[i]), p[i]).mul((0.55f + 0.4f * golpe) / 16f);
            Vector3f l1 = Luz.lado(tan, p[i + 1]).mul((0.55f + 0.4f * golpe) / 16f);
            // The brightness peak turns around the ring at 4 rad per unit of time.
            float w0 = (0.55f + 0.45f * Mth.cos(a0 - v.tiempo * 4f)) * (0.7f + 0.5f * golpe) * v.chorro;
            float w1 = (0.55f + 0.45f * Mth.cos(a1 - v.tiempo * 4f)) * (0.7f + 0.5f * golpe) * v.chorro;
            EfectosCondensador.cintaSuave(vc, p[i], p[i + 1], l0, l1, BLANCO_ROSA[0], BLANCO_ROSA[1], BLANCO_ROSA[2], w0, w1);
        }
    }

    /** Aro de luz uniforme en z constante, perpendicular al eje, de grosor dado. */
    private static void halo(VertexConsumer vc, Marco m, float radio, float grosor,
                             float r, float g, float b, float al) {
        aro(vc, m, radio, Z_GARGANTA - 0.08f, grosor, r, g, b, al, al, 0f);
    }

    /** Aro con brillo ondulante según el ángulo, entre alMin y alMax. */
    private static void aro(VertexConsumer vc, Marco m, float radio, float z, float grosor,
                            float r, float g, float b, float alMax, float alMin, float fase) {
        final int SEG = 32;
        Vector3f[] p = new Vector3f[SEG + 1];
        for (int i = 0; i <= SEG; i++) {
            float a = i * Mth.TWO_PI / SEG;
            p[i] = m.punto(Mth.cos(a) * radio, Mth.sin(a) * radio, z);
        }
        Vector3f tan = new Vector3f();
        for (int i = 0; i < SEG; i++) {
            float a0 = i * Mth.TWO_PI / SEG, a1 = (i + 1) * Mth.TWO_PI / SEG;
            Vector3f l0 = Luz.lado(tan.set(p[i + 1]).sub(p[i]), p[i]).mul(grosor / 16f);
            Vector3f l1 = Luz.lado(tan, p[i + 1]).mul(grosor / 16f);
            float w0 = alMin + (alMax - alMin) * (0.5f + 0.5f * Mth.cos(a0 - fase));
            float w1 = alMin + (alMax - alMin) * (0.5f + 0.5f * Mth.cos(a1 - fase));
            EfectosCondensador.cintaSuave(vc, p[i], p[i + 1], l0, l1, r, g, b, w0, w1);
        }
    }

    /** La onda que nace en la boca del embudo y se traga hacia la garganta. */
    private static void pulso(VertexConsumer vc, Marco m, VisualCondensador v) {
        // r0 sube de 0 a 1 en cada ciclo; r acelera el avance hacia la garganta.
        float r0 = frac(v.tiempo * 1.10f);
        // The 0.6 exponent speeds the wave near the mouth and slows it near the throat.
        float r = (float) Math.pow(r0, 0.6f);
        // Anillo fino que sale del brocal (Z_FUERA) y baja por el embudo a la garganta.
        // Grosor cae con r.
        float rad = 4.0f + (26.6f) * (float) Math.pow(1f - r, 1.5f);   // brocal (30.6) -> garganta (4.0)
        float z = Z_FUERA + (Z_GARGANTA - Z_FUERA) * (float) Math.pow(r, 0.9f);
        // Fades in over the first eighth of the cycle and drops to half at the end. For example,
        // r0=0.0625 gives 0.5 of the peak.
        float al = 0.55f * v.chorro * Math.min(1f, r0 * 8f) * (1f - r0 * 0.5f);
        aro(vc, m, rad, z, 0.9f + 1.4f * (1f - r), 1f, 0.75f, 1f, al, al * 0.35f, v.tiempo * 3f);
    }

    /** Chispas: puntos que nacen lejos anclados a la espiral y aceleran al desagüe. */
    private static void chispas(VertexConsumer vc, Marco m, VisualCondensador v,
                                Vector3f izq, Vector3f arriba) {
        // Misma función de tela que los brazos, con el remolino acumulado.
        for (int i = 0; i < CHISPAS; i++) {
            float h = hash(i);
            // Golden-ratio offsets spread the sparks along the funnel, and each spark's speed
            // varies with its hash.
            float q = frac(i * 0.618034f + v.tiempo * (0.45f + 0.3f * h));
            float ang = i * 2.39996f                   // ángulo dorado
                    + 6.5f * (float) Math.pow(q, 1.2f)
                    + v.remolino * 0.017453292f;
            // The radius scale of 0.75–1.25 scatters the sparks inside and outside the cloth.
            Vector3f pos = embudo(m, q, ang, 0.75f + 0.5f * hash(i + 31));
            // Alpha is zero at q=0 and q=1, so sparks are born and swallowed without popping. The
            // square root widens the bright middle.
            float alfa = 0.9f * (float) Math.sqrt(Mth.sin(q * Mth.PI)) * v.chorro;
            float[] col = i % 4 == 0 ? EfectosCondensador.NARANJA : BLANCO_ROSA;
            Luz.disco(vc, pos, izq, arriba, (1.1f * (1f - q) + 0.35f) / 16f, col[0], col[1], col[2], alfa);
        }
    }

    // ====================================================================== LA GALAXIA
    /**
     * Galaxia que condensa dentro del tanque: un núcleo que late, estrellas en tres brazos
     * que giran más rápido con la agitación y el chorro, y motas que suben por el tanque.
     * Todo es luz difusa con discos aditivos de alfa bajo.
     */
    private static void galaxia(VertexConsumer vc, Marco m, VisualCondensador v, float lleno,
                                boolean amb, float[] neb, Vector3f izq, Vector3f arriba) {
        float t = v.tiempo, agit = v.agitacion;
        // Adds 2 so the galaxy has height even when the tank is almost empty.
        float altoActual = 2.0f + TQ_ALTO * lleno;
        float eje = altoActual * 0.55f;
        float giro = t * (0.7f + 2.6f * agit + 0.8f * v.chorro);
        float[] brazo = amb ? EfectosCondensador.NARANJA : neb;
                // Brightness rises with fill up to a third of the tank. lleno=0 gives 0.55; from
                // 1/3 up it is 1.
                float caramelo = 0.55f + 0.45f * Math.min(1f, lleno * 3f);
        float base = caramelo * (0.85f + 0.35f * agit);

        // Núcleo: resplandor violeta y corazón blanco-rosado que late.
        float amag = 1f + 0.15f * Mth.sin(t * 3f) + 0.4f * agit * Math.max(0, Mth.sin(t * 9f));
        Luz.disco(vc, m.punto(0, eje, 0), izq, arriba, 0.46875f, EfectosCondensador.VIOLETA[0],
                EfectosCondensador.VIOLETA[1], EfectosCondensador.VIOLETA[2], 0.14f * base);
        Luz.disco(vc, m.punto(0, eje, 0), izq, arriba, 1.9f * amag / 16f, BLANCO_ROSA[0], BLANCO_ROSA[1],
                BLANCO_ROSA[2], 0.42f * base);
        final int ESTRELLAS = 120;
        for (int i = 0; i < ESTRELLAS; i++) {
            // Tres brazos; el radio se concentra hacia afuera.
            int b = i % 3;
            // The 0.7 exponent pushes the radius outward.
            float r0 = (float) Math.pow(hash(i), 0.7f);
            // Cada brazo arranca en su sector (120°) y se enrosca con el radio.
            float ang = b * Mth.TWO_PI / 3f + 3.4f * r0 + (hash(i + 7) - 0.5f) * 0.7f + giro
                    + 0.25f * Mth.sin(t * 0.7f + i);
            float r = TQ_RADIO * r0;
            // Vertical spread is capped at 6 and narrows toward the edge, so the disc stays flat
            // outside.
            float y = eje + (hash(i + 13) - 0.5f) * Math.min(altoActual * 0.5f, 6f) * (1f - r0 * 0.7f);
            var pos = m.punto(Mth.cos(ang) * r, y, Mth.sin(ang) * r);
            // The stars closest to the core are white-pink.
            float[] col = r0 < 0.12f ? BLANCO_ROSA
                    : i % 5 == 0 ? EfectosCondensador.ROSA : (i % 2 == 0 ? brazo : EfectosCondensador.VIOLETA);
            float vida = 0.75f + 0.25f * Mth.sin(t * (2f + hash(i + 3) * 3f) + i);
            Luz.disco(vc, pos, izq, arriba, (0.7f + 1.3f * (1f - r0)) / 16f,
                    col[0], col[1], col[2], 0.45f * base * vida);
        }

        // Partículas flotando: motas que SUBEN despacio derivando por el oleaje.
        final int FLOR = 44;
        for (int i = 0; i < FLOR; i++) {
            // Each mote starts at a different height and rises faster with agitation.
            float prog = frac(hash(i + 50) + t * 0.12f * (1f + agit));       // 0 abajo -> 1 arriba, lento
            float y = prog * altoActual;                                     // sube hasta llenar el tanque
            float ang = i * 2.39996f + giro * 1.4f + prog * 5f;              // derivan por el oleaje
            float r = 1.5f + 4.5f * hash(i + 70);
            var pos = m.punto(Mth.cos(ang) * r, y, Mth.sin(ang) * r);
            float[] col = i % 3 == 0 ? brazo : EfectosCondensador.VIOLETA;
            // Aparecen abajo, brillan a media subida y se apagan en el tope.
            float alfa = 0.16f * base * Mth.sin(prog * Mth.PI);
            float ptam = (1.6f + hash(i) * 1.4f) / 16f;                     // chicaditas
            Luz.disco(vc, pos, izq, arriba, ptam, col[0], col[1], col[2], alfa);
        }
    }

    // ======================================================================= HELPERS
    private static float mezclar(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static float hash(int i) {
        // A sine-based pseudo-random value in [0,1). It depends only on the index, so each star,
        // spark or bubble keeps the same place from frame to frame. Different offsets (i+7, i+13…)
        // give separate values for the same element.
        return frac(Mth.sin(i * 12.9898f) * 43758.547f);
    }

    private static float frac(float x) {
        // Uses floor rather than a cast, so negative inputs also land in [0,1). For example, -0.25
        // gives 0.75.
        return x - Mth.floor(x);
    }
}
