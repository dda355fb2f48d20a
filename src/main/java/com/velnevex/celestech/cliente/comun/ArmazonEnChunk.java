/*
 * Bakes the static geometry of a multiblock machine's GeckoLib model into per-block quad lists on
 * the client. actualizar takes a formed controller and walks the selected bones in their rest
 * pose. It cuts each face at block boundaries and gives each piece to the nearest structure member
 * that can hold it, or drops it with a warning. The baked quads go into CELDAS under that cell's
 * packed position, where quads() reads them. PUESTOS records, per controller, the model, rotation
 * and member set it baked from, so an unchanged call returns early and quitar can remove exactly
 * those cells and mark them for redraw. Bone selection comes from lista, cached in LISTAS;
 * horneada, asentada and enTraspaso report whether the current model is baked and whether a second
 * has passed since.
 */
package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.medicion.Interruptores;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * El armazón de una máquina horneado <b>dentro del propio chunk</b>:
 * sólo el modelo estático (huesos sin animar), partido en trozos y
 * repartido entre las celdas de las piezas de la estructura.
 */
public final class ArmazonEnChunk {

    /**
     * Global switch: while false, horneada reports false and actualizar only removes what a
     * controller had baked.
     */
    public static boolean activo = true;

    public static final ModelProperty<List<BakedQuad>> QUADS = new ModelProperty<>();

    /**
     * Baked quads per cell, keyed by BlockPos.asLong, with coordinates local to that cell and
     * reaching up to one block past it on each side. Filled by actualizar, cleared cell by cell by
     * quitar and entirely by olvidarTodo.
     */
    private static final Map<Long, List<BakedQuad>> CELDAS = new ConcurrentHashMap<>();

    /**
     * Tiempo, en milisegundos, que un armazón recién horneado se considera
     * todavía en traspaso.
     */
    private static final long ASENTAR_MS = 1000L;

    /**
     * What one controller baked: the cells that got quads, the member cells it was baked for, its
     * facing angle, the model object, the members' bounding box used for redraw marking, and the
     * bake time in Util.getMillis milliseconds.
     */
    private record Puesto(Set<Long> celdas, Set<Long> miembros, float giro, BakedGeoModel modelo, BlockPos min, BlockPos max, long desde) {
    }

    /**
     * Keyed by controller position; quitar uses the entry to remove exactly the cells listed in
     * it.
     */
    private static final Map<BlockPos, Puesto> PUESTOS = new ConcurrentHashMap<>();

    private ArmazonEnChunk() {
    }

    /**
     * Huesos fijos de un modelo, junto con el modelo y el modo automático con
     * que se calcularon.
     */
    private record Lista(BakedGeoModel modelo, Set<String> huesos, boolean auto) {
    }

    /**
     * Bone selections per model location; an entry is reused only while its model is the same
     * object as GeckoLib's current one and the automatic flag is unchanged.
     */
    private static final Map<ResourceLocation, Lista> LISTAS = new ConcurrentHashMap<>();

    /** Huesos de un modelo que van horneados en el chunk. */
    public static Set<String> huesos(ResourceLocation geo) {
        return lista(geo).huesos;
    }

    /**
     * Todos los huesos que podrían ir al armazón: los que cuelgan de
     * «armazon» en el modelo más los de la lista fija del recurso.
     */
    public static Set<String> candidatos(ResourceLocation geo) {
        Set<String> s = new java.util.HashSet<>();
        BakedGeoModel m = GeckoLibCache.getBakedModels().get(geo);
        if (m != null) for (GeoBone b : m.topLevelBones()) apuntarHuesos(b, false, s);
        // Unlike lista, the resource list is added here regardless of the automatic flag and of
        // whether any armazon bones were found, and nothing is cached.
        s.addAll(fijosAutomaticos(geo));
        return s;
    }

    private static Lista lista(ResourceLocation geo) {
        BakedGeoModel m = GeckoLibCache.getBakedModels().get(geo);
        boolean auto = Interruptores.armazonAutomatico;
        Lista l = LISTAS.get(geo);
        // A cached entry also answers while the model is missing from GeckoLib's cache, as long as
        // the automatic flag still matches.
        if (l != null && (m == null || l.modelo == m) && l.auto == auto) return l;
        Set<String> s = new java.util.HashSet<>();
        if (m != null) {
            for (GeoBone b : m.topLevelBones()) {
                apuntarHuesos(b, false, s);
            }
            // Sin hueso «armazon» en el modelo se recurre a la lista fija del recurso.
            if (s.isEmpty() && auto) s = fijosAutomaticos(geo);
        }
        l = new Lista(m, s, auto);
        // A selection for a missing model is not cached, so the empty set is recomputed on every
        // call until the model appears. Example: with automatic mode on and no armazon bone, the
        // resource list is used; switching the flag off makes the next call recompute and yield an
        // empty set.
        if (m != null) LISTAS.put(geo, l);
        return l;
    }

    /**
     * Lista fija de huesos, leída del recurso {@code armazon/<nombre>.json}
     * del mismo espacio de nombres que el modelo.
     */
    private static Set<String> fijosAutomaticos(ResourceLocation geo) {
        String ruta = geo.getPath();
        // Takes the last path segment and strips .geo.json: a model at geo/horno.geo.json looks
        // for armazon/horno.json in its own namespace.
        String nombre = ruta.substring(ruta.lastIndexOf('/') + 1).replace(".geo.json", "");
        Set<String> s = new java.util.HashSet<>();
        Optional<Resource> recurso = Minecraft.getInstance().getResourceManager()
                .getResource(ResourceLocation.fromNamespaceAndPath(geo.getNamespace(), "armazon/" + nombre + ".json"));
        // A missing resource gives an empty set instead of an error.
        if (recurso.isEmpty()) return s;
        try (BufferedReader lector = recurso.get().openAsReader()) {
            JsonObject o = JsonParser.parseReader(lector).getAsJsonObject();
            // Expects a top-level object with a fijos array of strings; any other shape throws and
            // is logged below, keeping whatever names were already added.
            for (JsonElement e : o.getAsJsonArray("fijos")) s.add(e.getAsString());
        } catch (IOException | RuntimeException ex) {
            CelesTech.LOGGER.error("No se pudo leer la lista de piezas fijas de {}", nombre, ex);
        }
        return s;
    }

    private static void apuntarHuesos(GeoBone b, boolean dentro, Set<String> s) {
        // A bone ending in _brillo is skipped together with its whole subtree.
        if (b.getName().endsWith("_brillo")) return;
        // Once a bone named armazon is reached, it and every descendant are collected, except
        // _brillo subtrees.
        dentro |= b.getName().equals("armazon");
        if (dentro) s.add(b.getName());
        for (GeoBone h : b.getChildBones()) apuntarHuesos(h, dentro, s);
    }

    @Nullable
    public static List<BakedQuad> quads(BlockPos pos) {
        // Null when no controller baked anything into this cell.
        return CELDAS.get(pos.asLong());
    }

    /** Si el armazón va horneado en el chunk y con la forma actual. */
    public static boolean horneada(ControladorBE c, ResourceLocation geo) {
        Puesto p = PUESTOS.get(c.getBlockPos());
        // Compares by identity, so a model reload that replaces GeckoLib's cached model makes this
        // false until actualizar rebakes.
        return activo && p != null && p.modelo == GeckoLibCache.getBakedModels().get(geo);
    }

    /** Si hace tiempo suficiente que se horneó para que todas las celdas hayan recibido su materia. */
    public static boolean asentada(ControladorBE c, ResourceLocation geo) {
        Puesto p = PUESTOS.get(c.getBlockPos());
        // p is non-null here because horneada already checked it. Example: baked at 5000 ms, this
        // becomes true once Util.getMillis passes 6000.
        return horneada(c, geo) && Util.getMillis() - p.desde() > ASENTAR_MS;
    }

    /** Horneado pero todavía sin asentar. */
    public static boolean enTraspaso(ControladorBE c, ResourceLocation geo) {
        return horneada(c, geo) && !asentada(c, geo);
    }

    public static void actualizar(ControladorBE c, ResourceLocation geo, ResourceLocation textura, float offsetZ) {
        // Same as the five-argument form with no X offset.
        actualizar(c, geo, textura, 0f, offsetZ);
    }

    public static void actualizar(ControladorBE c, ResourceLocation geo, ResourceLocation textura, float offsetX, float offsetZ) {
        BlockPos origen = c.getBlockPos();
        BakedGeoModel modelo = GeckoLibCache.getBakedModels().get(geo);
        // The controller cell plus each wall, as packed positions; compared with the stored set to
        // detect wall changes.
        Set<Long> miembros = new java.util.HashSet<>();
        miembros.add(origen.asLong());
        for (BlockPos p : c.paredes()) miembros.add(p.asLong());
        if (c.enConstruccion()) {
            // Mientras la estructura se construye no hay armazón: se quita lo
            // que quedara horneado.
            quitar(origen);
            return;
        }
        Puesto antes = PUESTOS.get(origen);
        // Nothing is rebaked when the stored entry matches the current model object, facing angle
        // and members; any difference falls through to a full remove and rebake.
        if (antes != null && activo && c.isFormado()
                && antes.modelo() == modelo && antes.giro() == c.giroFrente()
                && antes.miembros().equals(miembros)) {
            return;
        }
        // The old cells are removed before baking so a changed structure leaves no stale quads in
        // cells it no longer owns.
        quitar(origen);
        // After the removal, an inactive, unformed, level-less or model-less controller is left
        // with no entry.
        if (!activo || !c.isFormado() || c.getLevel() == null || modelo == null) return;
        long t0 = System.nanoTime();

        // Every piece uses this one sprite from the block atlas; hornear maps model UVs into its
        // region.
        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(textura);

        // Del espacio del modelo al del controlador: centrado en la celda,
        // girado según el frente y desplazado en píxeles.
        Matrix4f base = new Matrix4f()
                .translate(0.5f, 0f, 0.5f)
                .rotateY((float) Math.toRadians(c.giroFrente()))
                .translate(offsetX / 16f, 0f, offsetZ / 16f);

        // caras and deHueso grow together, so index ci gives both a face and the bone it came
        // from, used only for the lost-piece warning.
        List<float[]> caras = new ArrayList<>();
        List<String> deHueso = new ArrayList<>();
        // Sólo entran al armazón los huesos de la lista.
        Set<String> fijos = huesos(geo);
        // Each top-level bone starts from the base matrix; only bones named in fijos add faces.
        for (GeoBone hueso : modelo.topLevelBones()) {
            recorrer(hueso, base, false, caras, deHueso, fijos);
        }

        Map<Long, List<BakedQuad>> nuevos = new HashMap<>();
        int perdidas = 0;
        Set<String> huesosPerdidos = new java.util.TreeSet<>();
        List<String> dondePerdidos = new ArrayList<>();
        for (int ci = 0; ci < caras.size(); ci++) {
            // Each face is cut at block boundaries and each piece placed on its own, so one face
            // can span several member cells.
            for (float[] trozo : partir(caras.get(ci))) {
                BlockPos celda = anfitrion(origen, trozo, miembros);
                if (celda == null) {
                    perdidas++;
                    huesosPerdidos.add(deHueso.get(ci));
                    // At most eight boxes are kept so the warning stays short; the count and bone
                    // names still cover every lost piece.
                    if (dondePerdidos.size() < 8) dondePerdidos.add(caja(trozo));
                    continue;
                }
                // hornear receives the cell's offset from origen so vertex positions become local
                // to the host cell.
                nuevos.computeIfAbsent(celda.asLong(), k -> new ArrayList<>())
                        .add(hornear(trozo, celda.subtract(origen), sprite));
            }
        }
        if (perdidas > 0) {
            // Los trozos que no caben en ninguna carcasa se pierden: se avisa de
            // qué huesos eran y dónde estaban, respecto al controlador.
            CelesTech.LOGGER.warn("Armazón de {} en {}: {} trozos no caben en ninguna carcasa (huesos: {}; cajas respecto al controlador: {})",
                    geo, origen, perdidas, huesosPerdidos, dondePerdidos);
        }
        // Written only after all pieces are placed; quitar has already removed this controller's
        // old cells.
        CELDAS.putAll(nuevos);
        // Bounding box of all members, whether or not they received quads; the extreme starting
        // values let the first member set it.
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (long l : miembros) {
            BlockPos p = BlockPos.of(l);
            x0 = Math.min(x0, p.getX());
            y0 = Math.min(y0, p.getY());
            z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX());
            y1 = Math.max(y1, p.getY());
            z1 = Math.max(z1, p.getZ());
        }
        BlockPos min = new BlockPos(x0, y0, z0);
        BlockPos max = new BlockPos(x1, y1, z1);
        // Los miembros se guardan para volver a hornear si cambian las paredes.
        PUESTOS.put(origen, new Puesto(nuevos.keySet(), miembros, c.giroFrente(), modelo, min, max, Util.getMillis()));
        // Marks the members' box, widened by one block in marcar, for re-rendering.
        marcar(min, max);
        // Timing is logged only when the celestech.banco system property is set, to any value.
        if (System.getProperty("celestech.banco") != null) {
            CelesTech.LOGGER.info("BANCO tiempos: armazón al chunk, {} ms", (System.nanoTime() - t0) / 1_000_000);
        }
    }

    public static void olvidarTodo() {
        // Olvida todo lo horneado sin marcar las celdas para redibujar.
        PUESTOS.clear();
        CELDAS.clear();
    }

    public static void quitarTodo() {
        // Iterates over a copy of the keys because quitar removes each entry from PUESTOS.
        for (BlockPos p : List.copyOf(PUESTOS.keySet())) quitar(p);
    }

    public static void quitar(BlockPos controlador) {
        Puesto p = PUESTOS.remove(controlador);
        if (p == null) return;
        // Only the cells recorded for this controller are cleared, then its member box is marked
        // for redraw.
        for (long l : p.celdas()) CELDAS.remove(l);
        marcar(p.min(), p.max());
    }

    private static void marcar(BlockPos a, BlockPos b) {
        Minecraft mc = Minecraft.getInstance();
        // The box is widened by one block on every side because a baked quad may extend up to one
        // block beyond its host cell. Nothing is marked while levelRenderer is null.
        if (mc.levelRenderer != null) {
            mc.levelRenderer.setBlocksDirty(a.getX() - 1, a.getY() - 1, a.getZ() - 1,
                    b.getX() + 1, b.getY() + 1, b.getZ() + 1);
        }
    }

    /**
     * Collects faces in block coordinates relative to the controller; each bone's matrix builds on
     * its parent's, so placement follows the hierarchy even through bones that are not baked.
     */
    private static void recorrer(GeoBone hueso, Matrix4f padre, boolean enArmazon, List<float[]> caras,
                                 List<String> deHueso, Set<String> fijos) {
        String nombre = hueso.getName();
        // Los brillos no van al armazón.
        if (nombre.endsWith("_brillo")) return;
        // Sólo se hornean los cubos de los huesos que están en la lista.
        boolean dentro = fijos.contains(nombre);
        // Rotation comes from the initial snapshot when present, so the bake uses the rest pose
        // rather than the bone's current animated rotation.
        BoneSnapshot inicial = hueso.getInitialSnapshot();
        float rx = inicial == null ? hueso.getRotX() : inicial.getRotX();
        float ry = inicial == null ? hueso.getRotY() : inicial.getRotY();
        float rz = inicial == null ? hueso.getRotZ() : inicial.getRotZ();

        // Pivots are in model pixels; dividing by 16 gives blocks, e.g. a pivot of 8 becomes 0.5.
        float px = hueso.getPivotX() / 16f;
        float py = hueso.getPivotY() / 16f;
        float pz = hueso.getPivotZ() / 16f;

        // Rotates about the pivot: points are shifted by minus the pivot, turned about X, then Y,
        // then Z, and shifted back.
        Matrix4f m = new Matrix4f(padre)
                .translate(px, py, pz)
                .rotateZ(rz).rotateY(ry).rotateX(rx)
                .translate(-px, -py, -pz);

        if (dentro) {
            // Normal matrix of the bone transform, so normals stay perpendicular to their faces
            // after rotation.
            Matrix3f normal = new Matrix3f();
            m.normal(normal);
            Vector3f p = new Vector3f();
            Vector3f n = new Vector3f();
            for (GeoCube cubo : hueso.getCubes()) {
                float cx = (float) cubo.pivot().x() / 16f;
                float cy = (float) cubo.pivot().y() / 16f;
                float cz = (float) cubo.pivot().z() / 16f;
                // Each cube rotates about its own pivot on top of the bone matrix in the same Z,
                // Y, X composition; giro applies the same cube rotation to the normal matrix.
                Matrix4f local = new Matrix4f(m)
                        .translate(cx, cy, cz)
                        .rotateZ((float) cubo.rotation().z())
                        .rotateY((float) cubo.rotation().y())
                        .rotateX((float) cubo.rotation().x())
                        .translate(-cx, -cy, -cz);
                Matrix3f giro = new Matrix3f(normal)
                        .rotateZ((float) cubo.rotation().z())
                        .rotateY((float) cubo.rotation().y())
                        .rotateX((float) cubo.rotation().x());
                for (GeoQuad q : cubo.quads()) {
                    // Only four-vertex quads fit the 23-float layout; null or other quads are
                    // skipped.
                    if (q == null || q.vertices().length != 4) continue;
                    // Formato del trozo: 4 vértices (x,y,z,u,v) + normal.
                    float[] cara = new float[23];
                    int i = 0;
                    for (GeoVertex v : q.vertices()) {
                        local.transformPosition(v.position(), p);
                        cara[i++] = p.x;
                        cara[i++] = p.y;
                        cara[i++] = p.z;
                        cara[i++] = v.texU();
                        cara[i++] = v.texV();
                    }
                    giro.transform(q.normal(), n);
                    // Los cubos sin grosor pueden traer normales en sentido negativo:
                    // se les da la vuelta.
                    arreglarCuboPlano(cubo, n);
                    // Normalized after the flip because the normal matrix need not preserve
                    // length.
                    n.normalize();
                    cara[20] = n.x;
                    cara[21] = n.y;
                    cara[22] = n.z;
                    caras.add(cara);
                    deHueso.add(nombre);
                }
            }
        }

        // Children get this bone's matrix; whether each is baked depends only on its own name
        // being in fijos.
        for (GeoBone hijo : hueso.getChildBones()) {
            recorrer(hijo, m, dentro, caras, deHueso, fijos);
        }
    }

    /**
     * En un cubo sin grosor en alguno de los otros dos ejes, la componente
     * negativa de la normal en un eje se vuelve positiva.
     */
    private static void arreglarCuboPlano(GeoCube cubo, Vector3f n) {
        // Example: a cube of size 4, 0, 4 whose face normal is -1, 0, 0 gets 1, 0, 0, because its
        // Y size is zero.
        if (n.x < 0 && (cubo.size().y() == 0 || cubo.size().z() == 0)) n.x = -n.x;
        if (n.y < 0 && (cubo.size().x() == 0 || cubo.size().z() == 0)) n.y = -n.y;
        if (n.z < 0 && (cubo.size().x() == 0 || cubo.size().y() == 0)) n.z = -n.z;
    }

    /**
     * Parte una cara alineada con un eje por los límites enteros de su caja,
     * en las dos direcciones de su plano. Las caras inclinadas van a
     * {@link #partirInclinada}.
     */
    private static List<float[]> partir(float[] cara) {
        // An axis is the face's plane when all four vertices agree on it within 1e-4; if several
        // qualify, the last wins, and if none do the face is treated as tilted.
        int plano = -1;
        for (int k = 0; k < 3; k++) {
            float a = cara[k];
            float lo = a;
            float hi = a;
            for (int v = 1; v < 4; v++) {
                lo = Math.min(lo, cara[v * 5 + k]);
                hi = Math.max(hi, cara[v * 5 + k]);
            }
            if (hi - lo < 1e-4f) plano = k;
        }
        if (plano < 0) return partirInclinada(cara);
        // a and b are the two remaining axes in increasing order: plane X gives Y and Z, plane Y
        // gives X and Z, plane Z gives X and Y.
        int a = plano == 0 ? 1 : 0;
        int b = plano == 2 ? 1 : 2;

        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int v = 0; v < 4; v++) {
            lo[0] = Math.min(lo[0], cara[v * 5 + a]);
            hi[0] = Math.max(hi[0], cara[v * 5 + a]);
            lo[1] = Math.min(lo[1], cara[v * 5 + b]);
            hi[1] = Math.max(hi[1], cara[v * 5 + b]);
        }
        // Rincón [a][b] y su UV asociada.
        int[][] esquina = new int[4][2];
        // Each vertex is classed by whether it lies above the box midpoint on a and on b, giving
        // index 2*ea+eb for its UV.
        for (int v = 0; v < 4; v++) {
            esquina[v][0] = cara[v * 5 + a] > (lo[0] + hi[0]) / 2 ? 1 : 0;
            esquina[v][1] = cara[v * 5 + b] > (lo[1] + hi[1]) / 2 ? 1 : 0;
        }
        float[][] uv = new float[4][];
        for (int v = 0; v < 4; v++) {
            uv[esquina[v][0] * 2 + esquina[v][1]] = new float[]{cara[v * 5 + 3], cara[v * 5 + 4]};
        }
        // If two vertices fall in the same corner, the face is not an axis-aligned rectangle and
        // is returned uncut.
        for (float[] u : uv) if (u == null) return List.of(cara);

        List<Float> cortesA = cortes(lo[0], hi[0]);
        List<Float> cortesB = cortes(lo[1], hi[1]);
        // Lists holding only their two ends on both axes mean no cell boundary crosses the face,
        // so it is kept as is.
        if (cortesA.size() == 2 && cortesB.size() == 2) return List.of(cara);

        List<float[]> trozos = new ArrayList<>();
        // Each grid cell becomes a piece; every vertex keeps its original corner, so winding order
        // and facing are preserved.
        for (int i = 0; i + 1 < cortesA.size(); i++) {
            for (int j = 0; j + 1 < cortesB.size(); j++) {
                float[] t = new float[23];
                for (int v = 0; v < 4; v++) {
                    float ca = esquina[v][0] == 0 ? cortesA.get(i) : cortesA.get(i + 1);
                    float cb = esquina[v][1] == 0 ? cortesB.get(j) : cortesB.get(j + 1);
                    // fa and fb are the corner's fractions across the face; a zero-width side uses
                    // 0 instead of dividing by zero.
                    float fa = hi[0] > lo[0] ? (ca - lo[0]) / (hi[0] - lo[0]) : 0;
                    float fb = hi[1] > lo[1] ? (cb - lo[1]) / (hi[1] - lo[1]) : 0;
                    t[v * 5 + plano] = cara[plano];
                    t[v * 5 + a] = ca;
                    t[v * 5 + b] = cb;
                    for (int k = 0; k < 2; k++) {
                        // Bilinear UV: interpolate along b between corners 0 and 1 and between
                        // corners 2 and 3, then along a between those results; the midpoint of a
                        // face with U 0 and 1 on its two a sides gets U 0.5.
                        float u0 = uv[0][k] + (uv[1][k] - uv[0][k]) * fb;
                        float u1 = uv[2][k] + (uv[3][k] - uv[2][k]) * fb;
                        t[v * 5 + 3 + k] = u0 + (u1 - u0) * fa;
                    }
                }
                // Pieces keep the original normal.
                t[20] = cara[20];
                t[21] = cara[21];
                t[22] = cara[22];
                trozos.add(t);
            }
        }
        return trozos;
    }

    /**
     * Una cara inclinada con forma de paralelogramo: si una de sus aristas no
     * avanza por el eje en que más se extiende, se parte a lo largo de la otra
     * por los límites enteros de ese eje.
     */
    private static List<float[]> partirInclinada(float[] cara) {
        float[] e1 = new float[5];
        float[] e2 = new float[5];
        // e1 and e2 are the edges from vertex 0 to vertices 1 and 3, UV included; vertex 2 must
        // equal vertex 0 plus both within 1e-3 in position, or the face is not a parallelogram and
        // stays whole.
        for (int k = 0; k < 5; k++) {
            e1[k] = cara[5 + k] - cara[k];
            e2[k] = cara[15 + k] - cara[k];
            if (k < 3 && Math.abs(cara[10 + k] - (cara[k] + e1[k] + e2[k])) > 1e-3f) {
                return List.of(cara);
            }
        }
        int eje = -1;
        // Starting at 1.0001 means an axis is chosen only if the face extends more than about one
        // block along it; the widest such axis wins.
        float largo = 1.0001f;
        for (int k = 0; k < 3; k++) {
            float lo = Float.MAX_VALUE;
            float hi = -Float.MAX_VALUE;
            for (int v = 0; v < 4; v++) {
                lo = Math.min(lo, cara[v * 5 + k]);
                hi = Math.max(hi, cara[v * 5 + k]);
            }
            if (hi - lo > largo) {
                largo = hi - lo;
                eje = k;
            }
        }
        if (eje < 0) return List.of(cara);
        // El largo es la arista que avanza por ese eje.
        float[] largoL;
        float[] ancho;
        // Cutting along one axis needs one edge flat on it and the other advancing; when both or
        // neither advance, the face stays whole.
        if (Math.abs(e2[eje]) < 1e-4f && Math.abs(e1[eje]) > 1e-4f) {
            largoL = e1;
            ancho = e2;
        } else if (Math.abs(e1[eje]) < 1e-4f && Math.abs(e2[eje]) > 1e-4f) {
            largoL = e2;
            ancho = e1;
        } else {
            return List.of(cara);
        }
        boolean largoEsE1 = largoL == e1;
        float a0 = cara[eje];
        float a1 = cara[eje] + largoL[eje];
        List<Float> c = cortes(Math.min(a0, a1), Math.max(a0, a1));
        if (c.size() <= 2) return List.of(cara);
        List<float[]> trozos = new ArrayList<>();
        for (int i = 0; i + 1 < c.size(); i++) {
            // s is each cut's fraction along the long edge; taking min and max keeps s0 below s1
            // even when the edge runs toward lower coordinates, preserving vertex order 0 to 3.
            // Example: an edge from x 0.5 to 2.5 cut at 1 and 2 gives s 0, 0.25, 0.75, 1.
            float sa = (c.get(i) - a0) / largoL[eje];
            float sb = (c.get(i + 1) - a0) / largoL[eje];
            float s0 = Math.min(sa, sb);
            float s1 = Math.max(sa, sb);
            float[] t = new float[23];
            float[][] st = largoEsE1
                    ? new float[][]{{s0, 0}, {s1, 0}, {s1, 1}, {s0, 1}}
                    : new float[][]{{0, s0}, {1, s0}, {1, s1}, {0, s1}};
            for (int v = 0; v < 4; v++) {
                float f1 = st[v][0];
                float f2 = st[v][1];
                // Positions and UVs are both linear in the edge parameters, so each piece's UVs
                // match the original face.
                for (int k = 0; k < 5; k++) t[v * 5 + k] = cara[k] + e1[k] * f1 + e2[k] * f2;
            }
            t[20] = cara[20];
            t[21] = cara[21];
            t[22] = cara[22];
            trozos.add(t);
        }
        return trozos;
    }

    /** Puntos de corte: los extremos, más cada frontera de celda metida en la caja. */
    private static List<Float> cortes(float lo, float hi) {
        List<Float> c = new ArrayList<>();
        c.add(lo);
        // Integer boundaries within 1e-4 of either end are dropped to avoid slivers. Example: lo
        // 0.5, hi 2.5 gives 0.5, 1, 2, 2.5; lo 1, hi 2 gives just 1, 2.
        for (int k = (int) Math.floor(lo) + 1; k < hi - 1e-4f; k++) {
            if (k > lo + 1e-4f) c.add((float) k);
        }
        c.add(hi);
        return c;
    }

    private static String caja(float[] t) {
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int v = 0; v < 4; v++) {
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], t[v * 5 + k]);
                hi[k] = Math.max(hi[k], t[v * 5 + k]);
            }
        }
        // Two decimals with Locale.ROOT, so the log always uses a dot as decimal separator.
        return String.format(java.util.Locale.ROOT, "x[%.2f,%.2f] y[%.2f,%.2f] z[%.2f,%.2f]",
                lo[0], hi[0], lo[1], hi[1], lo[2], hi[2]);
    }

    /**
     * Miembro de la estructura más cercano a la celda central del trozo cuya
     * caja, ampliada una celda por cada lado, lo contiene entero.
     */
    @Nullable
    private static BlockPos anfitrion(BlockPos origen, float[] t, Set<Long> miembros) {
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int v = 0; v < 4; v++) {
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], t[v * 5 + k]);
                hi[k] = Math.max(hi[k], t[v * 5 + k]);
            }
        }
        // Cell of the box center, relative to origen; only it and its 26 neighbours are tried.
        int cx = (int) Math.floor((lo[0] + hi[0]) / 2);
        int cy = (int) Math.floor((lo[1] + hi[1]) / 2);
        int cz = (int) Math.floor((lo[2] + hi[2]) / 2);
        BlockPos mejor = null;
        int mejorD = Integer.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = cx + dx;
                    int y = cy + dy;
                    int z = cz + dz;
                    BlockPos p = origen.offset(x, y, z);
                    if (!miembros.contains(p.asLong())) continue;
                    // El trozo puede salirse de la celda hasta una celda por cada lado.
                    if (lo[0] < x - 1 || hi[0] > x + 2) continue;
                    if (lo[1] < y - 1 || hi[1] > y + 2) continue;
                    if (lo[2] < z - 1 || hi[2] > z + 2) continue;
                    // Manhattan distance from the center cell; on a tie the first found in loop
                    // order is kept, since only a strictly smaller distance replaces it. Example
                    // along X: a piece from 0.2 to 1.8 centers in cell 1 and fits cells 0 and 1
                    // but not 2.
                    int d = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (d < mejorD) {
                        mejorD = d;
                        mejor = p;
                    }
                }
            }
        }
        // Null when no member within reach can hold the whole piece; actualizar then counts it as
        // lost.
        return mejor;
    }

    private static BakedQuad hornear(float[] t, BlockPos celda, TextureAtlasSprite sprite) {
        QuadBakingVertexConsumer q = new QuadBakingVertexConsumer();
        q.setSprite(sprite);
        // Face direction is the axis nearest the normal, e.g. 0.3, 0.9, 0 gives UP.
        q.setDirection(Direction.getNearest(t[20], t[21], t[22]));
        q.setShade(true);
        q.setHasAmbientOcclusion(true);
        for (int v = 0; v < 4; v++) {
            // Vertices are moved into the host cell's local space and may lie outside 0 to 1 by up
            // to one block.
            q.addVertex(t[v * 5] - celda.getX(), t[v * 5 + 1] - celda.getY(), t[v * 5 + 2] - celda.getZ());
            q.setColor(255, 255, 255, 255);
            // Model UVs are mapped into the sprite's area of the block atlas.
            q.setUv(sprite.getU(t[v * 5 + 3]), sprite.getV(t[v * 5 + 4]));
            q.setUv2(0, 0);
            q.setNormal(t[20], t[21], t[22]);
        }
        return q.bakeQuad();
    }
}
