package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.cliente.comun.sodium.CompatSodium;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Resplandores acumulados durante el dibujado y dibujados juntos al final con
 * {@link #dibujar}. Las piezas cercanas de una misma llamada a {@link #apuntar} se
 * funden en una sola fuente.
 *
 * <p>Con un pack de shaders activo la intensidad se atenúa (0,3).
 */
public final class Resplandores {
    /** Distancia, en fracción de la escala, a la que dos piezas se juntan en una fuente. */
    private static final float JUNTAR = 0.1375f;

    /** Resplandor en construcción: los centros de las piezas se suman para el centroide. */
    private static final class Resplandor {
        final Vector3f suma = new Vector3f();
        /**
         * Starts as an inverted box so the first min/max with real points sets both corners; an
         * empty group keeps these extremes.
         */
        final Vector3f lo = new Vector3f(Float.MAX_VALUE);
        final Vector3f hi = new Vector3f(-Float.MAX_VALUE);
        /** Semiejes de la primera pieza del grupo, transformados por la pose. */
        final Vector3f[] ejes = {new Vector3f(), new Vector3f(), new Vector3f()};
        int cuenta;
        float brillo;
        float[] color;
        /** El grupo se dibuja después como disco con textura. */
        boolean disco;
        float intensidad;
        float radio;

        /**
         * Divides by cuenta, so it is only meaningful once at least one piece has been added; with
         * cuenta 0 the result is NaN.
         */
        Vector3f centro() {
            return new Vector3f(suma).div(cuenta);
        }
    }

    private final List<Resplandor> lista = new ArrayList<>();
    /** Factor de escala del renderer. */
    private final float escala;

    /** @param escala factor de escala del renderer, para el tamaño de los halos. */
    public Resplandores(float escala) {
        this.escala = escala;
    }

    /** Descarta los resplandores apuntados. */
    public void vaciar() {
        lista.clear();
    }

    /**
     * Apunta los cubos como fuentes de luz; cada cubo se junta con un grupo de esta misma
     * llamada si su centro cae dentro del radio.
     */
    public void apuntar(Matrix4f pose, List<GeoCube> cubos, float brillo, float[] color) {
        // Only groups created in this call are candidates for merging, so pieces never join light
        // sources added earlier in the frame.
        int desde = lista.size();
        Vector3f lo = new Vector3f();
        Vector3f hi = new Vector3f();
        // The merge distance scales with the renderer: with escala 2, pieces closer than 0.275
        // join.
        float juntar = JUNTAR * escala;
        for (GeoCube cubo : cubos) {
            limites(cubo, lo, hi);
            Vector3f a = pose.transformPosition(new Vector3f(lo));
            Vector3f b = pose.transformPosition(new Vector3f(hi));
            Vector3f c = new Vector3f(a).add(b).mul(0.5f);
            Resplandor r = null;
            for (int i = desde; i < lista.size() && r == null; i++) {
                // The centroid is recomputed on every comparison, so a group's reference point
                // drifts as pieces are added, and the first group within range wins.
                if (lista.get(i).centro().distance(c) < juntar) {
                    r = lista.get(i);
                }
            }
            if (r == null) {
                r = new Resplandor();
                r.brillo = brillo;
                r.color = color;
                // Only the first piece's half axes are stored; later pieces in the group extend
                // lo/hi but not ejes, which brilloPlano relies on.
                pose.transformDirection((hi.x - lo.x) / 2, 0, 0, r.ejes[0]);
                pose.transformDirection(0, (hi.y - lo.y) / 2, 0, r.ejes[1]);
                pose.transformDirection(0, 0, (hi.z - lo.z) / 2, r.ejes[2]);
                lista.add(r);
            }
            r.suma.add(c);
            r.cuenta++;
            // The box is built from the transformed corners a and b only, not all eight corners,
            // so under rotation it can be smaller than the true extent.
            r.lo.min(a).min(b);
            r.hi.max(a).max(b);
        }
    }

    /**
     * Apunta puntos sueltos, cada uno como una fuente propia.
     *
     * @param puntos x, y, z y radio por punto.
     */
    public void apuntarPuntos(Matrix4f pose, float[] puntos, float brillo, float[] color) {
        // Reads whole groups of four; a trailing group of 1 to 3 values is ignored.
        for (int i = 0; i + 3 < puntos.length; i += 4) {
            Resplandor r = new Resplandor();
            r.brillo = brillo;
            r.color = color;
            Vector3f c = pose.transformPosition(new Vector3f(
                    puntos[i], puntos[i + 1], puntos[i + 2]));
            // The radius is divided by the square root of 3 so the box's half diagonal equals the
            // given radius: radius 0.3 gives a half side of about 0.173.
            float lado = puntos[i + 3] / (float) Math.sqrt(3);
            r.suma.set(c);
            r.cuenta = 1;
            r.lo.set(c).sub(lado, lado, lado);
            r.hi.set(c).add(lado, lado, lado);
            lista.add(r);
        }
    }

    /** Dibuja todos los resplandores y vacía la lista. */
    public void dibujar(MultiBufferSource buffers) {
        if (lista.isEmpty()) {
            return;
        }
        Camera camara = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f izq = camara.getLeftVector();
        Vector3f arriba = camara.getUpVector();
        // The lot is chosen before the loop; all discs and strips below share this one consumer.
        VertexConsumer vc = Interruptores.halosPorLotes
                ? TiposRender.luzLote(buffers) : TiposRender.luz(buffers);
        float atenuar = CompatShaders.packActivo() ? 0.3f : 1f;
        boolean textura = Interruptores.halosConTextura;
        // Con textura los discos van en su propio lote: aquí solo se usa el de luz.
        if (textura && vc instanceof LuzConDiscos luzDiscos) {
            vc = luzDiscos.luz();
        }
        boolean discos = false;
        for (Resplandor r : lista) {
            r.disco = false;
            // Los grupos grandes (semidiagonal de más de 0,3) no son fuentes puntuales.
            float tam = new Vector3f(r.hi).sub(r.lo).length() / 2f;
            if (tam > 0.3f) {
                continue;
            }
            float intensidad = atenuar * Mth.clamp(r.brillo, 0f, 1.5f);
            // Size grows with the group but is capped at 0.45 before scaling: tam 0.1 gives
            // 0.06+0.22=0.28.
            float radio = Math.min(0.45f, 0.06f + tam * 2.2f) * escala;
            Vector3f c = r.centro();
            // Only single pieces can become strips; merged groups have no meaningful ejes for the
            // whole group.
            if (r.cuenta == 1 && brilloPlano(vc, r, c, intensidad)) {
                continue;
            }
            // Con textura el disco se difiere al lote de discos (abajo).
            if (textura) {
                discos = true;
                r.disco = true;
                r.intensidad = intensidad;
                r.radio = radio;
                continue;
            }
            // Disco base de color + núcleo más claro.
            Luz.disco(vc, c, izq, arriba, radio, r.color[0], r.color[1], r.color[2],
                    0.22f * intensidad);
            Luz.disco(vc, c, izq, arriba, radio * 0.4f,
                    Math.min(1f, r.color[0] + 0.3f), Math.min(1f, r.color[1] + 0.3f),
                    Math.min(1f, r.color[2] + 0.3f), 0.30f * intensidad);
        }
        // Cierra el lote de luz antes de pasar al de discos.
        CompatSodium.vaciar(vc);
        if (discos) {
            VertexConsumer vd = TiposRender.discoLote(buffers);
            for (Resplandor r : lista) {
                if (!r.disco) {
                    continue;
                }
                Vector3f c = r.centro();
                Luz.discoTextura(vd, c, izq, arriba, r.radio,
                        r.color[0], r.color[1], r.color[2], 0.22f * r.intensidad);
                Luz.discoTextura(vd, c, izq, arriba, r.radio * 0.4f,
                        Math.min(1f, r.color[0] + 0.3f), Math.min(1f, r.color[1] + 0.3f),
                        Math.min(1f, r.color[2] + 0.3f), 0.30f * r.intensidad);
            }
            CompatSodium.vaciar(vd);
        }
        // The list is emptied even when every group was skipped, so each frame starts from
        // scratch.
        lista.clear();
    }

    /**
     * Para fuentes planas dibuja cintas a lo largo del eje largo en lugar de un disco.
     * Devuelve false si la fuente no es plana (fondo de más de 0,45 del ancho).
     */
    private boolean brilloPlano(VertexConsumer vc, Resplandor r, Vector3f c, float intensidad) {
        // Sorts a copy so the stored axis order is kept; it ends up longest first.
        Vector3f[] ejesOrden = r.ejes.clone();
        Arrays.sort(ejesOrden, (u, v) -> Float.compare(v.length(), u.length()));
        Vector3f largo = ejesOrden[0];
        Vector3f ancho = ejesOrden[1];
        Vector3f fondo = ejesOrden[2];
        float anchoLongitud = ancho.length();
        float fondoLongitud = fondo.length();
        // Flat means the depth is at most 45% of the width: width 0.1 allows depth up to 0.045.
        // The first check avoids normalizing a zero width.
        if (anchoLongitud < 1e-5f || fondoLongitud > 0.45f * anchoLongitud) {
            return false;
        }
        // Sin fondo la normal sale del producto cruz; se orienta hacia el origen.
        Vector3f normal = fondoLongitud < 1e-6f
                ? new Vector3f(largo).cross(ancho).normalize()
                : new Vector3f(fondo).normalize();
        // Positions are relative to the camera here, so pointing the normal against c makes it
        // face the viewer.
        if (normal.dot(c) > 0) {
            normal.negate();
        }
        // Se adelanta un poco sobre la cara para que no quede enterrado.
        Vector3f centro = new Vector3f(c).add(
                new Vector3f(normal).mul(fondoLongitud + 0.006f * escala));
        // With width 0.02 this gives min(0.12, 0.059) = 0.059 before scaling.
        float margen = Math.min(0.12f, 0.035f + 1.2f * anchoLongitud) * escala;
        float alfa = 0.24f * intensidad;
        Vector3f dir = new Vector3f(largo).normalize();
        Vector3f lado = new Vector3f(ancho).normalize().mul(anchoLongitud + margen);
        Vector3f ini = new Vector3f(centro).sub(largo);
        Vector3f fin = new Vector3f(centro).add(largo);
        float[] col = r.color;
        // Cinta central y dos colas que se desvanecen en los extremos.
        Luz.cinta(vc, ini, fin, lado, lado, col[0], col[1], col[2], alfa, alfa);
        Luz.cinta(vc, fin, new Vector3f(fin).add(new Vector3f(dir).mul(margen)),
                lado, lado, col[0], col[1], col[2], alfa, 0f);
        Luz.cinta(vc, ini, new Vector3f(ini).sub(new Vector3f(dir).mul(margen)),
                lado, lado, col[0], col[1], col[2], alfa, 0f);
        Vector3f filo = new Vector3f(ancho).mul(1.15f);
        Luz.cinta(vc, ini, fin, filo, filo,
                Math.min(1f, col[0] + 0.3f), Math.min(1f, col[1] + 0.3f),
                Math.min(1f, col[2] + 0.3f), 0.22f * intensidad, 0.22f * intensidad);
        return true;
    }

    /** Caja que encierra los vértices del cubo. */
    public static void limites(GeoCube cubo, Vector3f lo, Vector3f hi) {
        lo.set(Float.MAX_VALUE);
        hi.set(-Float.MAX_VALUE);
        for (GeoQuad q : cubo.quads()) {
            // Null faces are skipped; a cube with no vertices leaves lo and hi inverted.
            if (q == null) {
                continue;
            }
            for (GeoVertex v : q.vertices()) {
                lo.min(v.position());
                hi.max(v.position());
            }
        }
    }
}
