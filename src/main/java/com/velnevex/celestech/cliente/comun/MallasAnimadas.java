package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.comun.sodium.CompatSodium;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Montaje animado de las mallas de {@link MallasMaquina}: parte cada malla en
 * piezas conexas, les asigna un guion con {@link PiezasMontaje} y apunta cada
 * pieza según su estado (holograma, en vuelo o colocada). {@link #escribir} es la
 * única que escribe vértices.
 */
final class MallasAnimadas {

    /** Programas ya calculados por modelo y hueso. */
    private static final Map<ResourceLocation, Map<String, Parte[]>> PROGRAMAS = new HashMap<>();

    private MallasAnimadas() {}

    /** Descarta los programas calculados. */
    static void olvidar() {
        PROGRAMAS.clear();
    }

    /** Llave de posición cuantizada a 1/1024: un vértice compartido da la misma. */
    private static long clave(float x, float y, float z) {
        // Each axis takes 20 bits (wraps beyond ±512 units); XOR packs them into distinct bit
        // ranges of the long.
        return ((Math.round(x * 1024.0F) & 0xFFFFFL) << 40)
                ^ ((Math.round(y * 1024.0F) & 0xFFFFFL) << 20)
                ^ (Math.round(z * 1024.0F) & 0xFFFFFL);
    }

    /**
     * Union-find root with path halving: each step points the node at its grandparent.
     */
    private static int raiz(int[] padre, int i) {
        while (padre[i] != i) i = padre[i] = padre[padre[i]];
        return i;
    }

    /**
     * Parte la malla (quads de 4 vértices × 9 floats) en grupos de quads unidos por
     * vértices compartidos. Devuelve los quads reordenados por grupo, el índice de
     * inicio de cada grupo y su caja {min xyz, max xyz}.
     */
    static Partida partir(float[] d) {
        // 36 floats per quad (4 vertices × 9); any leftover floats that do not make a whole quad
        // are ignored.
        int n = d.length / 36;
        int[] padre = new int[n];
        for (int i = 0; i < n; i++) padre[i] = i;
        Map<Long, Integer> vistos = new HashMap<>(n * 4);
        for (int q = 0; q < n; q++)
            for (int v = 0; v < 4; v++) {
                int o = q * 36 + v * 9;
                // The first quad to reach a position keeps it; later ones merge with it, joining
                // quads that touch only at a corner.
                Integer otro = vistos.putIfAbsent(clave(d[o], d[o + 1], d[o + 2]), q);
                if (otro != null) padre[raiz(padre, q)] = raiz(padre, otro);
            }
        Map<Integer, Integer> numero = new HashMap<>();
        // Cada caja: {min xyz, max xyz, número de quads}.
        List<float[]> cajas = new ArrayList<>();
        // Group of each quad, numbered in order of first appearance, so the original order of the
        // groups is kept.
        int[] de = new int[n];
        for (int q = 0; q < n; q++) {
            int r = raiz(padre, q);
            Integer c = numero.get(r);
            if (c == null) {
                c = cajas.size();
                numero.put(r, c);
                cajas.add(new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                        -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, 0.0F});
            }
            de[q] = c;
            float[] b = cajas.get(c);
            for (int v = 0; v < 4; v++) {
                int o = q * 36 + v * 9;
                for (int k = 0; k < 3; k++) {
                    b[k] = Math.min(b[k], d[o + k]);
                    b[3 + k] = Math.max(b[3 + k], d[o + k]);
                }
            }
            // Slot 6 counts quads and is used to size the slices; it is not copied into the output
            // boxes.
            b[6] += 1.0F;
        }
        int m = cajas.size();
        // Prefix sums: group c occupies quads [inicio[c], inicio[c+1]); inicio[m] equals n.
        int[] inicio = new int[m + 1];
        for (int c = 0; c < m; c++) inicio[c + 1] = inicio[c] + (int) cajas.get(c)[6];
        int[] relleno = new int[m];
        float[] nuevos = new float[d.length];
        for (int q = 0; q < n; q++) {
            int c = de[q];
            // Within each group the original order of the quads is kept.
            int destino = inicio[c] + relleno[c]++;
            System.arraycopy(d, q * 36, nuevos, destino * 36, 36);
        }
        float[] salida = new float[m * 6];
        for (int c = 0; c < m; c++) System.arraycopy(cajas.get(c), 0, salida, c * 6, 6);
        return new Partida(nuevos, inicio, salida);
    }

    /**
     * La malla partida en piezas conexas: quads reordenados (cada parte una
     * rebanada), el inicio de cada parte y su caja {min xyz, max xyz}.
     */
    record Partida(float[] datos, int[] inicio, float[] cajas) {}

    /** Se suma al índice del guion para formar el índice de la pieza montada. */
    static final int DESPLAZAMIENTO = 50000;

    /** Rebanada [ini, fin) de quads de una malla y la pieza del guion que le toca. */
    record Parte(MallasMaquina.Pieza lista, int ini, int fin, PiezasMontaje.Pieza pieza) {}

    /** Modos de escritura: sin tinte, tinte cian de holograma y tinte naranja de calor. */
    static final int SOLIDO = 0, HOLOGRAMA = 1, CALOR = 2;

    private static final float[] CIAN = {0.25F, 0.8F, 1.0F};
    private static final float[] NARANJA = {1.0F, 0.55F, 0.15F};
    /** Piezas menores que esto son enjambre. */
    private static final float DIMINUTA = 0.3125F;
    /** Piezas de este tamaño o mayores son celda. */
    private static final float GRANDE = 1.5F;

    /** Separación por la normal de las pasadas teñidas respecto a la malla. */
    private static final float SOBRE_LUZ = 0.004F;

    static void apuntarMontaje(PoseStack ps, ResourceLocation geo, Map<String, MallasMaquina.Pieza[]> mallas,
            GeoBone hueso, int luz, int overlay, int bases, float t, boolean porLuz,
            PiezasMontaje montaje, ControladorBE controlador, Vec3 camara,
            List<Construccion.CajaHolograma> cajas, BitSet apuntadas) {
        Parte[] partes = programa(geo, mallas).get(hueso.getName());
        if (partes == null) return;
        // holoF ≤ 0 means the hologram is not drawn; pulso > 0 adds a glow to parts already
        // placed.
        float holoF = Construccion.holograma(t), pulso = Construccion.pulso(t);
        PoseStack.Pose p = ps.last();
        for (Parte pt : partes) {
            PiezasMontaje.Pieza pz = pt.pieza();
            // In light mode the flight is skipped: each part is either a hologram or solid,
            // depending on when its centre switches on.
            if (porLuz) {
                // Antes de encenderse la pieza solo se ve como holograma.
                if (t < montaje.encendidoEn(pz.centro())) {
                    if (holoF > 0.0F)
                        agregar(pt, p.pose(), p.normal(), luz, overlay, bases,
                                HOLOGRAMA, holoF * 0.30F);
                } else {
                    agregar(pt, p.pose(), p.normal(), luz, overlay, bases, SOLIDO, 0.0F);
                }
                continue;
            }
            switch (Construccion.estado(pz, t)) {
                case FANTASMA -> {
                    // Break exits the switch only, so the loop continues with the next part.
                    if (holoF <= 0.0F) break;
                    agregar(pt, p.pose(), p.normal(), luz, overlay, bases,
                            HOLOGRAMA, holoF * 0.17F);
                    // Las piezas no diminutas reciben además su caja de holograma, una vez cada una.
                    if (pz.tam() > 0.18F && !apuntadas.get(pz.indice())) {
                        apuntadas.set(pz.indice());
                        cajas.add(new Construccion.CajaHolograma(new Matrix4f(p.pose()), pz, holoF));
                    }
                }
                case VUELO -> {
                    // Copies the pose so placing the part in flight does not move the one shared
                    // by the rest of the parts.
                    PoseStack vuelo = new PoseStack();
                    vuelo.last().pose().set(p.pose());
                    vuelo.last().normal().set(p.normal());
                    Construccion.colocar(vuelo, pz, t);
                    agregar(pt, vuelo.last().pose(), vuelo.last().normal(),
                            luz, overlay, bases, SOLIDO, 0.0F);
                    // From arrival until the state changes, controlador gets the world position
                    // each frame.
                    if (t < pz.llegada()) {
                        // Mientras vuela, el holograma marca su sitio final.
                        agregar(pt, p.pose(), p.normal(), luz, overlay, bases,
                                HOLOGRAMA, holoF * 0.4F);
                    } else if (controlador != null) {
                        Vector3f w = vuelo.last().pose().transformPosition(
                                new Vector3f(pz.centro()));
                        // The transformed point is relative to the camera; adding camara turns it
                        // into a world coordinate.
                        Construccion.llega(controlador, pz, t, camara.add(w.x, w.y, w.z));
                    }
                }
                default -> {
                    agregar(pt, p.pose(), p.normal(), luz, overlay, bases, SOLIDO, 0.0F);
                    // Brillo de calor que se apaga tras la llegada.
                    float llego = t - pz.llegada();
                    if (llego < 1.3F && pz.tipo() != PiezasMontaje.Tipo.ENJAMBRE)
                        agregar(pt, p.pose(), p.normal(), luz, overlay, bases,
                                CALOR, 1.0F * (float) Math.exp(-llego * 3.2F));
                    if (pulso > 0.0F)
                        agregar(pt, p.pose(), p.normal(), luz, overlay, bases,
                                HOLOGRAMA, pulso * 0.30F);
                }
            }
        }
    }

    /** Programa de montaje del modelo, agrupado por hueso; se calcula una vez y se guarda. */
    private static Map<String, Parte[]> programa(ResourceLocation geo,
            Map<String, MallasMaquina.Pieza[]> mallas) {
        // The cache is keyed by model only; if the meshes change, olvidar must be called to
        // recompute it.
        Map<String, Parte[]> p = PROGRAMAS.get(geo);
        if (p != null) return p;
        List<PiezasMontaje.Pieza> brutas = new ArrayList<>();
        List<Object[]> origen = new ArrayList<>(); // {hueso, malla, parte}
        for (var e : mallas.entrySet())
            for (MallasMaquina.Pieza l : e.getValue())
                for (int c = 0; c < l.inicio().length - 1; c++) {
                    Vector3f lo = new Vector3f(l.cajas()[c * 6],
                            l.cajas()[c * 6 + 1], l.cajas()[c * 6 + 2]);
                    Vector3f hi = new Vector3f(l.cajas()[c * 6 + 3],
                            l.cajas()[c * 6 + 4], l.cajas()[c * 6 + 5]);
                    float tam = Math.max(hi.x - lo.x, Math.max(hi.y - lo.y, hi.z - lo.z));
                    // Index = position in brutas, which lets origen be paired with the guion by
                    // position.
                    brutas.add(new PiezasMontaje.Pieza(brutas.size(),
                            tam < DIMINUTA ? PiezasMontaje.Tipo.ENJAMBRE
                                    : tam >= GRANDE ? PiezasMontaje.Tipo.CELDA
                                    : PiezasMontaje.Tipo.PIEZA,
                            lo, hi, new Vector3f(lo).add(hi).mul(0.5F), tam,
                            new Vector3f(), new Vector3f(0, 1, 0),
                            0.0F, 0.0F, 0.0F));
                    origen.add(new Object[]{e.getKey(), l, c});
                }
        // origen.get(i) is assumed to match guion.get(i), so programar must keep the order and
        // size.
        List<PiezasMontaje.Pieza> guion = PiezasMontaje.programar(brutas);
        Map<String, List<Parte>> porHueso = new HashMap<>();
        for (int i = 0; i < guion.size(); i++) {
            PiezasMontaje.Pieza g = guion.get(i);
            Object[] o = origen.get(i);
            MallasMaquina.Pieza l = (MallasMaquina.Pieza) o[1];
            int c = (int) o[2];
            // Las piezas grandes giran casi en vertical y con el ángulo limitado.
            Vector3f eje = g.eje();
            float giro = g.giro();
            // Example: a giro of -2.4 becomes -1.7; the axis leans at most 0.2 away from Y before
            // normalising.
            if (g.tam() > 0.90F) {
                eje = new Vector3f(eje.x * 0.2F, 1.0F, eje.z * 0.2F).normalize();
                giro = Math.signum(giro) * Math.min(Math.abs(giro), 1.7F);
            }
            PiezasMontaje.Pieza real = new PiezasMontaje.Pieza(DESPLAZAMIENTO + g.indice(),
                    g.tipo(), g.min(), g.max(), g.centro(), g.tam(), g.desde(), eje,
                    giro, g.llegada(), g.vuelo());
            porHueso.computeIfAbsent((String) o[0], k -> new ArrayList<>())
                    .add(new Parte(l, l.inicio()[c], l.inicio()[c + 1], real));
        }
        Map<String, Parte[]> salida = new HashMap<>();
        porHueso.forEach((k, v) -> salida.put(k, v.toArray(Parte[]::new)));
        PROGRAMAS.put(geo, salida);
        return salida;
    }

    private static void agregar(Parte p, Matrix4f pose, Matrix3f normal, int luz, int overlay, int color,
            int modo, float cual) {
        MallasMaquina.APUNTES.add(new MallasMaquina.Apunte(new MallasMaquina.Pieza[]{p.lista()},
                new Matrix4f(pose), new Matrix3f(normal), luz, overlay, color, Float.MAX_VALUE, p.ini(), p.fin(), modo, cual));
    }

    /** Franja en Y fuera de la cual los quads no se escriben. */
    static float corteMin = -Float.MAX_VALUE, corteMax = Float.MAX_VALUE;

    /**
     * Escribe los quads [ini, fin) de la malla. Cada vértice ocupa 9 floats:
     * posición, UV, normal y oclusión. Devuelve el número de quads escritos.
     */
    static int escribir(VertexConsumer vc, float[] d, int ini, int fin, Matrix4f m, Matrix3f nm,
            int colorBase, int overlay, int luz, int modo, float cual) {
        // Color in ARGB: alpha in the top byte.
        int al = colorBase >>> 24, r = (colorBase >> 16) & 255, ve = (colorBase >> 8) & 255, az = colorBase & 255;
        float[] tinte = modo == HOLOGRAMA ? CIAN : modo == CALOR ? NARANJA : null;
        // Las pasadas teñidas se separan un poco por la normal para no pelear con la malla.
        float empuje = tinte != null ? SOBRE_LUZ : 0.0F;
        float[] bx = new float[4], by = new float[4], bz = new float[4];
        float[] bnx = new float[4], bny = new float[4], bnz = new float[4];
        int escritas = 0;
        boolean lote = CompatSodium.HAY && CompatSodium.empezarMontaje(vc);
        // If the batched path overwrites the normals, they are not calculated and zero is sent.
        boolean sinNrm = lote && CompatSodium.montajePisaNormales();
        // Intensity is capped at 1.5, so a channel can reach 255 before the other ones.
        int colorTinte = tinte != null ? componer(tinte, Mth.clamp(cual, 0.0F, 1.5F)) : 0;
        float m00 = m.m00(), m01 = m.m01(), m02 = m.m02(), m10 = m.m10(), m11 = m.m11(), m12 = m.m12(),
                m20 = m.m20(), m21 = m.m21(), m22 = m.m22(), m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
        for (int q = ini; q < fin; q++) {
            int i = q * 36;
            // Only the Y of the first vertex of each quad is checked against the band, before
            // transforming; skipped quads are not counted.
            if (d[i + 1] > corteMax || d[i + 1] < corteMin) continue;
            for (int v = 0; v < 4; v++) {
                int o = i + v * 9;
                float nX = d[o + 5], nY = d[o + 6], nZ = d[o + 7];
                // Pushed in model space, before transforming, by 0.004 along the normal.
                float x = d[o] + nX * empuje, y = d[o + 1] + nY * empuje, z = d[o + 2] + nZ * empuje;
                // Column-vector product written out by hand, with the matrix components kept in
                // local variables outside the loop.
                bx[v] = m00 * x + m10 * y + m20 * z + m30;
                by[v] = m01 * x + m11 * y + m21 * z + m31;
                bz[v] = m02 * x + m12 * y + m22 * z + m32;
                if (sinNrm) { bnx[v] = 0F; bny[v] = 0F; bnz[v] = 0F; }
                else {
                    bnx[v] = nm.m00() * nX + nm.m10() * nY + nm.m20() * nZ;
                    bny[v] = nm.m01() * nX + nm.m11() * nY + nm.m21() * nZ;
                    bnz[v] = nm.m02() * nX + nm.m12() * nY + nm.m22() * nZ;
                    float largo = (float) Math.sqrt(bnx[v] * bnx[v] + bny[v] * bny[v] + bnz[v] * bnz[v]);
                    // Degenerate normals are left unnormalised so there is no division by zero.
                    if (largo > 1.0e-6F) { bnx[v] /= largo; bny[v] /= largo; bnz[v] /= largo; }
                }
            }
            for (int v = 0; v < 4; v++) {
                int o = i + v * 9;
                // Sin tinte, el color base se oscurece con la oclusión del vértice.
                int col = tinte != null ? colorTinte
                        : (al << 24) | ((int) (r * d[o + 8])) << 16 | ((int) (ve * d[o + 8])) << 8
                        | (int) (az * d[o + 8]);
                if (lote) {
                    CompatSodium.verticeMontaje(bx[v], by[v], bz[v], col, d[o + 3], d[o + 4],
                            overlay, luz, bnx[v], bny[v], bnz[v]);
                } else {
                    vc.addVertex(bx[v], by[v], bz[v], col, d[o + 3], d[o + 4],
                            overlay, luz, bnx[v], bny[v], bnz[v]);
                }
            }
            escritas++;
        }
        // Closes the batch begun by empezarMontaje even if no quad was written.
        if (lote) CompatSodium.terminarMontaje();
        return escritas;
    }

    /** Color opaco con cada canal de {@code c} escalado por {@code k} y limitado a 1. */
    private static int componer(float[] c, float k) {
        // Example: CIAN with k 1.2 gives 76, 244, 255.
        return 0xFF000000 | ((int) (255F * Math.min(1F, c[0] * k))) << 16
                | ((int) (255F * Math.min(1F, c[1] * k))) << 8
                | (int) (255F * Math.min(1F, c[2] * k));
    }

}
