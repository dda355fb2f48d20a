package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Parte un modelo en piezas y programa cómo y cuándo llega cada una durante el montaje.
 *
 * <p>Los cubos que se tocan forman una pieza. Los huesos de luz no se parten: a cada uno se le
 * asigna la hora a la que enciende, según su distancia al centro del modelo. El resultado se
 * cachea por modelo.</p>
 */
public final class PiezasMontaje {
    /** Franja en la que llegan las piezas y las celdas. */
    public static final float MONTAJE_DESDE = 2f, MONTAJE_HASTA = 5.2f;

    /** Franja en la que llegan las piezas del enjambre. */
    public static final float ENJAMBRE_DESDE = 4.4f, ENJAMBRE_HASTA = 5.5f;

    /** Franja en la que encienden las luces, de las más cercanas al centro a las más lejanas. */
    public static final float LUCES_DESDE = 5.7f, LUCES_HASTA = 7.3f;

    /** Hora a la que encienden la pantalla del monitor y el holograma. */
    public static final float PANTALLA = 0.6f;

    public enum Tipo {
        /** Grupo de cubos que se tocan; llega entero. */
        PIEZA,
        /** Trozo de un grupo demasiado grande, cortado por bloques. */
        CELDA,
        /** Grupo diminuto de pocos cubos. */
        ENJAMBRE;
    }

    /**
     * Una pieza del montaje. {@code desde} es el desplazamiento de salida, {@code eje} y
     * {@code giro} la rotación durante el vuelo, {@code llegada} la hora a la que se posa y
     * {@code vuelo} lo que dura el viaje.
     */
    public record Pieza(
            int indice, Tipo tipo, Vector3f min, Vector3f max, Vector3f centro, float tam,
            Vector3f desde, Vector3f eje, float giro, float llegada, float vuelo) {}

    /**
     * Maps each non-light bone to an array parallel to its cube list, holding the piece index per
     * cube or -1; light bones get an all -1 array so pieza() returns null for them.
     */
    private final Map<GeoBone, int[]> piezaDeCubo = new IdentityHashMap<>();
    /**
     * Only light bones are keys here, which is what esLuz() relies on.
     */
    private final Map<GeoBone, Float> encendido = new IdentityHashMap<>();
    private final List<Pieza> piezas = new ArrayList<>();
    /**
     * Starts inverted so the first cube's bounds replace it; stays inverted if the model has no
     * non-light cubes.
     */
    private final Vector3f min = new Vector3f(Float.MAX_VALUE);
    private final Vector3f max = new Vector3f(-Float.MAX_VALUE);

    /** Distancia (con la altura a medias) al hueso de luz más lejano. */
    private float radioLuces = 0.01f;

    public List<Pieza> piezas() {
        return piezas;
    }

    /** La pieza a la que pertenece un cubo, o {@code null} si el hueso es de luz o no la tiene. */
    public Pieza pieza(GeoBone hueso, int indice) {
        int[] m = piezaDeCubo.get(hueso);
        // Guards against a cube index past the array, which happens if the bone gained cubes after
        // this was built.
        return m == null || indice >= m.length || m[indice] < 0 ? null : piezas.get(m[indice]);
    }

    public boolean esLuz(GeoBone hueso) {
        return encendido.containsKey(hueso);
    }

    /** Hora a la que enciende el hueso; por defecto, al principio de la franja de luces. */
    public float encendido(GeoBone hueso) {
        return encendido.getOrDefault(hueso, LUCES_DESDE);
    }

    /** Hora de encendido para un punto, según su distancia al centro. */
    public float encendidoEn(Vector3f centro) {
        // Height counts half, so a light 4 above the centre times like one 2 away sideways.
        float r = new Vector3f(centro.x, centro.y * 0.5f, centro.z).length();
        // The radius is floored at 3 so small models don't spread their lights over the whole
        // band; for example r = 1.5 with radioLuces 1 lands halfway, at 6.5.
        return LUCES_DESDE + (LUCES_HASTA - LUCES_DESDE) * Math.min(1f, r / Math.max(radioLuces, 3f));
    }

    public Vector3f min() {
        return min;
    }

    public Vector3f max() {
        return max;
    }

    /**
     * Keyed by identity, so a reloaded model gets a new entry even if equal; not synchronised, so
     * it is meant for the render thread only.
     */
    private static final Map<BakedGeoModel, PiezasMontaje> CACHE = new IdentityHashMap<>();

    public static PiezasMontaje de(BakedGeoModel modelo) {
        // Above 64 entries the whole cache is dropped instead of evicting one, so every model is
        // split again on next use.
        if (CACHE.size() > 64) {
            CACHE.clear(); // se vacía entera si crece demasiado
        }
        PiezasMontaje p = CACHE.get(modelo);
        if (p == null) {
            long t0 = System.nanoTime();
            p = new PiezasMontaje(modelo);
            CACHE.put(modelo, p);
            if (System.getProperty("celestech.banco") != null) {
                CelesTech.LOGGER.info("BANCO tiempos: partir el modelo en {} piezas, {} ms",
                        p.piezas.size(), (System.nanoTime() - t0) / 1_000_000);
            }
        }
        return p;
    }

    private record Caja(Vector3f lo, Vector3f hi) {
        Vector3f centro() {
            return new Vector3f(lo).add(hi).mul(0.5f);
        }
    }

    private PiezasMontaje(BakedGeoModel modelo) {
        List<GeoBone> luces = new ArrayList<>();
        for (GeoBone b : modelo.topLevelBones()) {
            recorrer(b, false, luces);
        }
        // Scheduling runs only after every bone is split, because arrival spacing depends on the
        // total count of pieces.
        ordenar();

        // Distancia de cada luz al centro, con la altura a medias, para repartir el encendido.
        float lejos = 0.01f;
        Map<GeoBone, Float> distancia = new HashMap<>();
        for (GeoBone b : luces) {
            Caja c = caja(b.getCubes());
            float d = c == null ? 0f
                    : new Vector3f(c.centro().x, c.centro().y * 0.5f, c.centro().z).length();
            distancia.put(b, d);
            lejos = Math.max(lejos, d);
        }
        // Kept so encendidoEn() uses the same scale as the lights set below.
        radioLuces = lejos;

        // La pantalla del monitor y el holograma encienden antes que el resto.
        for (GeoBone b : luces) {
            String n = b.getName();
            boolean pantalla = n.equals("monitor_pantalla_brillo") || n.equals("holograma");
            encendido.put(b, pantalla
                    ? PANTALLA
                    : LUCES_DESDE + (LUCES_HASTA - LUCES_DESDE) * distancia.get(b) / lejos);
        }
    }

    private void recorrer(GeoBone hueso, boolean luz, List<GeoBone> luces) {
        // The flag is OR-ed in, so once a bone is light all its descendants are light too,
        // whatever their names.
        luz |= hueso.getName().endsWith("_brillo") || hueso.getName().equals("holograma");
        List<GeoCube> cubos = hueso.getCubes();
        if (luz) {
            luces.add(hueso);
            int[] m = new int[cubos.size()];
            Arrays.fill(m, -1); // los cubos de luz no pertenecen a ninguna pieza
            piezaDeCubo.put(hueso, m);
        } else if (!cubos.isEmpty()) {
            partir(hueso, cubos);
        }
        // La luz se hereda por los hijos.
        for (GeoBone h : hueso.getChildBones()) {
            recorrer(h, luz, luces);
        }
    }

    private void partir(GeoBone hueso, List<GeoCube> cubos) {
        int n = cubos.size();
        Caja[] cajas = new Caja[n];
        for (int i = 0; i < n; i++) {
            cajas[i] = caja(List.of(cubos.get(i)));
            min.min(cajas[i].lo);
            max.max(cajas[i].hi);
        }

        // Componentes conexos por contacto de caja (unión-búsqueda).
        int[] padre = new int[n];
        for (int i = 0; i < n; i++) {
            padre[i] = i;
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (tocan(cajas[i], cajas[j])) {
                    // Links the root of i to the root of j, so chains of touching cubes end in one
                    // group even when the ends don't touch.
                    padre[raiz(padre, i)] = raiz(padre, j);
                }
            }
        }
        Map<Integer, List<Integer>> grupos = new HashMap<>();
        for (int i = 0; i < n; i++) {
            grupos.computeIfAbsent(raiz(padre, i), k -> new ArrayList<>()).add(i);
        }

        int[] m = new int[n];
        for (List<Integer> g : grupos.values()) {
            Caja c = unir(cajas, g);
            float lado = Math.max(c.hi.x - c.lo.x,
                    Math.max(c.hi.y - c.lo.y, c.hi.z - c.lo.z));
            // Groups over 1.5 across on any axis are split by the block cell holding each cube's
            // centre, so one cell can mix cubes from the same group only.
            if (lado > 1.5f) {
                // Demasiado grande para llegar entero: se corta en celdas de un bloque.
                Map<Long, List<Integer>> celdas = new HashMap<>();
                for (int i : g) {
                    Vector3f k = cajas[i].centro();
                    celdas.computeIfAbsent(
                            BlockPos.asLong(Mth.floor(k.x), Mth.floor(k.y), Mth.floor(k.z)),
                            x -> new ArrayList<>()).add(i);
                }
                for (List<Integer> celda : celdas.values()) {
                    nueva(Tipo.CELDA, unir(cajas, celda), celda, m);
                }
                continue;
            }
            // Pocos cubos y diminuto: va con el enjambre.
            Tipo tipo = g.size() <= 3 && lado < 0.3125f ? Tipo.ENJAMBRE : Tipo.PIEZA;
            nueva(tipo, c, g, m);
        }
        piezaDeCubo.put(hueso, m);
    }

    private void nueva(Tipo tipo, Caja c, List<Integer> cubos, int[] m) {
        int indice = piezas.size();
        Vector3f centro = c.centro();
        float tam = Math.max(c.hi.x - c.lo.x, Math.max(c.hi.y - c.lo.y, c.hi.z - c.lo.z));
        // Flight fields are zeroed here and filled later by programar(); the index must equal the
        // list position, as later code uses it for both.
        piezas.add(new Pieza(indice, tipo, c.lo, c.hi, centro, tam, new Vector3f(), new Vector3f(0, 1, 0), 0, 0, 0));
        for (int i : cubos) {
            m[i] = indice;
        }
    }

    private static int raiz(int[] padre, int i) {
        while (padre[i] != i) {
            // Path halving: each visited node skips to its grandparent, which keeps trees shallow
            // without recursion.
            padre[i] = padre[padre[i]];
            i = padre[i];
        }
        return i;
    }

    private static boolean tocan(Caja a, Caja b) {
        // Boxes count as touching with a gap of up to 9.375e-3 on each axis, so cubes that meet
        // with float error still join.
        return a.lo.x <= b.hi.x + 9.375e-3f && b.lo.x <= a.hi.x + 9.375e-3f
                && a.lo.y <= b.hi.y + 9.375e-3f && b.lo.y <= a.hi.y + 9.375e-3f
                && a.lo.z <= b.hi.z + 9.375e-3f && b.lo.z <= a.hi.z + 9.375e-3f;
    }

    private void ordenar() {
        List<Pieza> nuevas = programar(piezas);
        piezas.clear();
        piezas.addAll(nuevas);
    }

    /** Programa la llegada de cada pieza; devuelve las piezas en su orden de índice. */
    static List<Pieza> programar(List<Pieza> piezas) {
        List<Pieza> grandes = new ArrayList<>(), enjambre = new ArrayList<>();
        for (Pieza p : piezas) {
            (p.tipo() == Tipo.ENJAMBRE ? enjambre : grandes).add(p);
        }
        // Por capas de altura, luego de dentro afuera, y las más grandes antes.
        grandes.sort(Comparator.comparingDouble(p -> Math.floor(p.min().y + 0.05f) * 10
                + Math.hypot(p.centro().x, p.centro().z) * 0.6 - p.tam() * 0.8));
        enjambre.sort(Comparator.comparingDouble(p -> p.centro().y
                + 0.2 * Math.hypot(p.centro().x, p.centro().z)));

        // A copy so each scheduled piece can be written back at its own index, keeping order by
        // index.
        List<Pieza> nuevas = new ArrayList<>(piezas);
        repartir(grandes, MONTAJE_DESDE, MONTAJE_HASTA, nuevas);
        repartir(enjambre, ENJAMBRE_DESDE, ENJAMBRE_HASTA, nuevas);
        return nuevas;
    }

    private static void repartir(List<Pieza> lista, float desde, float hasta, List<Pieza> salida) {
        for (int k = 0; k < lista.size(); k++) {
            Pieza p = lista.get(k);
            // A single piece gets f = 0 so the division by size - 1 never hits zero.
            float f = lista.size() == 1 ? 0 : (float) k / (lista.size() - 1);
            float azar = ruido(p.indice(), 1);
            float vuelo = switch (p.tipo()) {
                case PIEZA -> 0.42f + 0.18f * Math.min(1f, p.tam());
                case CELDA -> 0.32f;
                case ENJAMBRE -> 0.28f + 0.1f * azar;
            };
            // Las llegadas se reparten por igual en la franja, en el orden de la lista.
            float llegada = desde + vuelo + (hasta - desde - vuelo) * f;

            // Dirección horizontal hacia fuera; al azar si la pieza está en el eje.
            Vector3f fuera = new Vector3f(p.centro().x, 0, p.centro().z);
            // Pieces within 0.1 of the vertical axis get a random direction, since normalising a
            // near-zero vector is unstable.
            if (fuera.lengthSquared() < 0.01f) {
                fuera.set(Mth.cos(azar * Mth.TWO_PI), 0, Mth.sin(azar * Mth.TWO_PI));
            }
            fuera.normalize();

            Vector3f salto = switch (p.tipo()) {
                // Desde fuera y por debajo.
                case PIEZA -> new Vector3f(fuera).mul(0.7f + 0.5f * azar)
                        .add(0, -0.55f - 0.3f * ruido(p.indice(), 2), 0);
                // Desde arriba, en vertical.
                case CELDA -> new Vector3f(0, 1.1f + 0.3f * azar, 0);
                // Desde más lejos y por encima.
                case ENJAMBRE -> new Vector3f(fuera).mul(1.3f + 0.6f * azar)
                        .add(0, 0.4f + 0.8f * ruido(p.indice(), 2), 0);
            };
            Vector3f eje = new Vector3f(ruido(p.indice(), 3) - 0.5f,
                    ruido(p.indice(), 4) - 0.5f, ruido(p.indice(), 5) - 0.5f);
            // Avoids normalising a near-zero axis; falls back to vertical.
            if (eje.lengthSquared() < 1e-4f) {
                eje.set(0, 1, 0);
            }
            eje.normalize();
            // Las celdas no giran; el resto, en un sentido al azar.
            float giro = p.tipo() == Tipo.CELDA ? 0f : (1.4f + 1.8f * ruido(p.indice(), 6))
                    * (ruido(p.indice(), 7) < 0.5f ? -1 : 1);

            salida.set(p.indice(), new Pieza(p.indice(), p.tipo(), p.min(), p.max(),
                    p.centro(), p.tam(), salto, eje, giro, llegada, vuelo));
        }
    }

    /** Ruido determinista en [0, 1] según el índice de la pieza y el canal. */
    static float ruido(int i, int canal) {
        // Integer multiply wraps on overflow by design; only the low 16 bits are used, so results
        // are multiples of 1/65535 between 0 and 1.
        int h = i * 668265261 + canal * 374761393;
        h ^= h >>> 15;
        h *= 0x85ebca77;
        h ^= h >>> 13;
        return (h & 0xffff) / 65535f;
    }

    private static Caja unir(Caja[] cajas, List<Integer> indices) {
        Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
        for (int i : indices) {
            lo.min(cajas[i].lo);
            hi.max(cajas[i].hi);
        }
        return new Caja(lo, hi);
    }

    private static Caja caja(List<GeoCube> cubos) {
        if (cubos.isEmpty()) {
            return null;
        }
        Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
        for (GeoCube cubo : cubos) {
            for (GeoQuad q : cubo.quads()) {
                // Null quads are skipped; a cube with only null quads leaves an inverted box.
                if (q == null) {
                    continue;
                }
                for (GeoVertex v : q.vertices()) {
                    lo.min(v.position());
                    hi.max(v.position());
                }
            }
        }
        return new Caja(lo, hi);
    }
}
