package com.velnevex.celestech.multibloque;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.Configuracion;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cajas de colisión por celda de cada estructura, leídas de
 * data/celestech/hitbox/&lt;estructura&gt;.json (generadas por
 * herramientas/hitbox_auto.mjs). Cada tabla se carga una vez y se cachea
 * por nombre.
 */
public final class TablaHitbox {

    /**
     * Keyed by table name. A load that fails is cached as an empty table too, so the file is never
     * read again for that name.
     */
    private static final Map<String, TablaHitbox> CACHE = new ConcurrentHashMap<>();

    /**
     * Permite activar el hitbox fantasma también en el servidor de
     * gametest.
     */
    public static volatile boolean encendidoEnPruebas;

    /**
     * El hitbox fantasma está activo si la configuración lo pide y el
     * servidor no es de gametest, salvo que se haya encendido para
     * pruebas.
     */
    public static boolean activo(Level level) {
        // The GameTestServer check keeps gametest worlds without the phantom hitbox unless
        // encendidoEnPruebas is set.
        return Configuracion.hitboxFantasma()
                && (encendidoEnPruebas || !(level.getServer() instanceof GameTestServer));
    }

    private final String nombre;
    private final Map<BlockPos, double[][]> celdas;
    /**
     * The plan is rebuilt whenever a different Multibloque instance is passed; the check is by
     * identity, not by equals.
     */
    private Plan plan;
    private Multibloque planPara;

    private TablaHitbox(String nombre, Map<BlockPos, double[][]> celdas) {
        this.nombre = nombre;
        this.celdas = celdas;
    }

    public static TablaHitbox de(String nombre) {
        // Atomic per name, so concurrent callers share one load and one TablaHitbox.
        return CACHE.computeIfAbsent(nombre, TablaHitbox::cargar);
    }

    private static TablaHitbox cargar(String nombre) {
        // Insertion order follows the JSON, so plan cell indices stay stable between builds.
        Map<BlockPos, double[][]> celdas = new LinkedHashMap<>();
        String ruta = "/data/celestech/hitbox/" + nombre + ".json";
        try (InputStream in = TablaHitbox.class.getResourceAsStream(ruta)) {
            // A missing resource is logged and yields an empty table, not an exception.
            if (in == null) {
                CelesTech.LOGGER.error("Falta la tabla de hitbox {} (se genera con herramientas/hitbox_auto.mjs)",
                        ruta);
            } else {
                var raiz = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                        .getAsJsonObject("celdas");
                for (var e : raiz.entrySet()) {
                    // Keys are "x,y,z". Fewer parts or a non-integer throws, and the catch below
                    // turns that into an empty table.
                    String[] k = e.getKey().split(",");
                    var cajas = e.getValue().getAsJsonArray();
                    // Each box holds six numbers in pixels: min x, y, z, then max x, y, z. Arrays
                    // shorter than six throw.
                    double[][] c = new double[cajas.size()][6];
                    for (int i = 0; i < cajas.size(); i++) {
                        var a = cajas.get(i).getAsJsonArray();
                        for (int j = 0; j < 6; j++) {
                            c[i][j] = a.get(j).getAsDouble();
                        }
                    }
                    celdas.put(new BlockPos(Integer.parseInt(k[0]), Integer.parseInt(k[1]), Integer.parseInt(k[2])), c);
                }
            }
        } catch (Exception ex) {
            CelesTech.LOGGER.error("No se pudo leer la tabla de hitbox {}", ruta, ex);
            // All or nothing: a file that fails partway leaves no half-filled table.
            celdas.clear();
        }
        return new TablaHitbox(nombre, celdas);
    }

    public String nombre() {
        return nombre;
    }

    public Map<BlockPos, double[][]> celdas() {
        return Collections.unmodifiableMap(celdas);
    }

    /**
     * Estructuras cuyas celdas de lámina se conservan en el plan.
     */
    private static final Set<String> CON_LAMINAS = Set.of("plataforma_lanzamiento");

    /**
     * Estructuras cuyas celdas de aire entran en el plan.
     */
    private static final Set<String> CON_AIRE = Set.of("astillero_cohetes");

    /**
     * Una lámina mide como mucho LAMINA_PX píxeles en su eje más delgado y
     * llena menos de LAMINA_VOLUMEN de su cubo.
     */
    private static final double LAMINA_PX = 4;
    private static final double LAMINA_VOLUMEN = 0.2;

    /**
     * ¿Las cajas de la celda forman una lámina (delgada y casi vacía)?
     */
    public static boolean esLamina(double[][] cajas) {
        // Starting at 16 and 0 assumes boxes stay inside the 0..16 cube. An empty box list gives
        // thickness -16 and volume 0, so it counts as a lamina.
        double[] mn = { 16, 16, 16 }, mx = { 0, 0, 0 };
        double volumen = 0;
        for (double[] c : cajas) {
            for (int i = 0; i < 3; i++) {
                mn[i] = Math.min(mn[i], c[i]);
                mx[i] = Math.max(mx[i], c[i + 3]);
            }
            volumen += (c[3] - c[0]) * (c[4] - c[1]) * (c[5] - c[2]);
        }
        double grosor = Math.min(mx[0] - mn[0], Math.min(mx[1] - mn[1], mx[2] - mn[2]));
        // 4096 = 16³ is the full cube. A 16x16x2 slab is 512/4096 = 0.125, so it is a lamina. A
        // 16x16x4 slab is 0.25, so it is not. Overlapping boxes are counted twice.
        return grosor <= LAMINA_PX && volumen / 4096 < LAMINA_VOLUMEN;
    }

    /**
     * Plan de colisión de la estructura, cacheado mientras no cambie la
     * estructura. Quedan fuera el controlador, las celdas que son piezas
     * (salvo el aire en CON_AIRE) y las láminas (salvo en CON_LAMINAS).
     */
    public synchronized Plan plan(Multibloque estructura) {
        if (plan == null || planPara != estructura) {
            List<BlockPos> lista = new ArrayList<>();
            List<double[][]> cajas = new ArrayList<>();
            boolean conLaminas = CON_LAMINAS.contains(nombre);
            for (var e : celdas.entrySet()) {
                // BlockPos.ZERO is the controller cell, which never enters the plan.
                if (e.getKey().equals(BlockPos.ZERO))
                    continue;
                Multibloque.Rol rol = estructura.piezas().get(e.getKey());
                // A cell with any role is skipped, except AIRE cells of CON_AIRE structures.
                // Laminas are skipped unless the structure is in CON_LAMINAS.
                if ((rol != null && (rol != Multibloque.Rol.AIRE || !CON_AIRE.contains(nombre)))
                        || (!conLaminas && esLamina(e.getValue())))
                    continue;
                lista.add(e.getKey());
                cajas.add(e.getValue());
            }
            // A new Plan also drops the shapes cached in the old one.
            plan = new Plan(lista.toArray(new BlockPos[0]), cajas.toArray(new double[0][][]));
            planPara = estructura;
        }
        return plan;
    }

    /**
     * Celdas y cajas del plan, con la forma unida por giro cacheada.
     */
    public static final class Plan {

        private final BlockPos[] celdas;
        private final double[][][] cajas;
        /**
         * One array per horizontal facing, indexed by get2DDataValue (0..3) and filled on first
         * use.
         */
        private final VoxelShape[][] formas = new VoxelShape[4][];

        private Plan(BlockPos[] celdas, double[][][] cajas) {
            this.celdas = celdas;
            this.cajas = cajas;
        }

        public int tamano() {
            return celdas.length;
        }

        public BlockPos relativa(int i) {
            return celdas[i];
        }

        public double[][] cajas(int i) {
            return cajas[i];
        }

        public BlockPos posicion(int i, BlockPos controlador, Direction frente) {
            return controlador.offset(Multibloque.girar(celdas[i], frente));
        }

        /**
         * Synchronized because formas is filled lazily and may be read from several threads.
         */
        public synchronized VoxelShape forma(int i, Direction frente) {
            int f = frente.get2DDataValue();
            if (formas[f] == null) {
                VoxelShape[] v = new VoxelShape[celdas.length];
                // Celdas con las mismas cajas giradas comparten forma.
                Map<String, VoxelShape> iguales = new HashMap<>();
                for (int c = 0; c < celdas.length; c++) {
                    double[][] girado = new double[cajas[c].length][];
                    for (int b = 0; b < girado.length; b++) {
                        girado[b] = Multibloque.girarCaja(cajas[c][b], frente);
                    }
                    // Equal text means equal rotated numbers, so such cells reuse one VoxelShape
                    // instead of building another.
                    v[c] = iguales.computeIfAbsent(Arrays.deepToString(girado), k -> unir(girado));
                }
                formas[f] = v;
            }
            return formas[f][i];
        }

        private static VoxelShape unir(double[][] cajas) {
            VoxelShape s = Shapes.empty();
            for (double[] c : cajas) {
                // Pixel coordinates become block units, e.g. 8 → 0.5.
                s = Shapes.or(s, Shapes.box(c[0] / 16, c[1] / 16, c[2] / 16, c[3] / 16, c[4] / 16, c[5] / 16));
            }
            return s.optimize();
        }

    }

}
