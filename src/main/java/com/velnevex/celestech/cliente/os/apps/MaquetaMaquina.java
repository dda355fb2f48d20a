package com.velnevex.celestech.cliente.os.apps;

import com.velnevex.celestech.CelesTech;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Maqueta 3D de una máquina hecha de cajas, leída del recurso
 * {@code celestech:maquetas/<id>.json}.
 *
 * <p>Formato:
 * <pre>{"cajas": [[minX,minY,minZ,maxX,maxY,maxZ,luz,c0,c1,c2,c3,c4,c5], ...]}</pre>
 * En dieciseisavos de bloque. Una caja girada lleva en lugar de las seis primeras
 * cifras las 24 coordenadas de sus 8 vértices. Los colores van en el orden de
 * {@code CARAS}; un color negativo hereda de la cara opuesta (o de la de arriba) y
 * {@code -2} deja la cara invisible. Sin recurso no hay maqueta.
 */
public final class MaquetaMaquina {

    /** Caja: 8 vértices (x,y,z) en bloques, si tiene luz propia y el color de cada cara. */
    record Caja(float[] e, boolean luz, int[] caras) {
    }

    /** Caras de las cajas como cuádruples de índices de vértice. */
    private static final int[][] CARAS = {
        {4, 0, 2, 6}, // norte (-z)
        {0, 1, 3, 2}, // oeste (-x)
        {1, 5, 7, 3}, // sur (+z)
        {5, 4, 6, 7}, // este (+x)
        {2, 3, 7, 6}, // arriba
        {1, 0, 4, 5} // abajo
    };

    /**
     * Each box holds 24 floats, eight xyz vertices, already in blocks and never in sixteenths.
     */
    private final Caja[] cajas;
    /** Límites de la maqueta sin girar, en bloques. */
    private final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
    /**
     * With no boxes, min and max stay at their extreme values.
     */
    private final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

    private MaquetaMaquina(Caja[] cajas) {
        this.cajas = cajas;
        for (Caja c : cajas) {
            for (int i = 0; i < 24; i++) {
                min[i % 3] = Math.min(min[i % 3], c.e[i]);
                max[i % 3] = Math.max(max[i % 3], c.e[i]);
            }
        }
    }

    /**
     * Empty results are cached too, so a block with no model does not hit the resource manager
     * again. This is a plain HashMap, so use it only from one thread.
     */
    private static final Map<Block, Optional<MaquetaMaquina>> CACHE = new HashMap<>();

    /** Maqueta de la máquina, o {@code null} si no tiene. */
    @Nullable
    public static MaquetaMaquina de(Block bloque) {
        return CACHE.computeIfAbsent(bloque, MaquetaMaquina::leer).orElse(null);
    }

    /** Vacía la caché de maquetas. */
    public static void olvidar() {
        CACHE.clear();
    }

    private static Optional<MaquetaMaquina> leer(Block bloque) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(bloque);
        // Only the mod's own blocks can have a model.
        if (!id.getNamespace().equals("celestech")) {
            return Optional.empty();
        }
        ResourceLocation ruta = CelesTech.id("maquetas/" + id.getPath() + ".json");
        Optional<Resource> recurso = Minecraft.getInstance().getResourceManager().getResource(ruta);
        if (recurso.isEmpty()) {
            return Optional.empty();
        }
        try (Reader r = new InputStreamReader(recurso.get().open(), StandardCharsets.UTF_8)) {
            JsonArray filas = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("cajas");
            var cajas = new Caja[filas.size()];
            for (int i = 0; i < cajas.length; i++) {
                JsonArray f = filas.get(i).getAsJsonArray();
                // 31 valores: caja girada con sus 8 vértices explícitos
                var girada = f.size() == 31;
                float[] e = new float[24];
                if (girada) {
                    for (int k = 0; k < 24; k++) {
                        e[k] = n(f.get(k));
                    }
                } else {
                    // 8 vértices x,y,z generados desde los 6 valores de mínimo y máximo
                    for (int k = 0; k < 8; k++) {
                        // Bit 2 of k picks x, bit 1 picks y and bit 0 picks z, so vertex 0 is the
                        // minimum and 7 the maximum. CARAS depends on this numbering.
                        e[k * 3] = n(f.get((k & 4) == 0 ? 0 : 3));
                        e[k * 3 + 1] = n(f.get((k & 2) == 0 ? 1 : 4));
                        e[k * 3 + 2] = n(f.get((k & 1) == 0 ? 2 : 5));
                    }
                }
                // The light flag follows the coordinates: index 6 or 24, with colours after it, so
                // rows have 13 or 31 values.
                var base = girada ? 24 : 6;
                // tras la marca de luz, el color de cada cara en el orden de CARAS
                var caras = new int[6];
                for (int k = 0; k < 6; k++) {
                    caras[k] = f.get(base + 1 + k).getAsInt();
                }
                cajas[i] = new Caja(e, f.get(base).getAsInt() != 0, caras);
            }
            return Optional.of(new MaquetaMaquina(cajas));
        } catch (Exception e) {
            CelesTech.LOGGER.warn("No se pudo leer la maqueta {}: {}", ruta, e.toString());
            return Optional.empty();
        }
    }

    private static float n(JsonElement e) {
        // Sixteenths to blocks: 8 becomes 0.5.
        return e.getAsFloat() / 16f;
    }

    /** Giro alrededor del centro del bloque según el frente (norte sin girar). */
    private static Matrix4f giro(Direction frente) {
        var grados = frente == Direction.SOUTH ? 180f
                : frente == Direction.WEST ? 90f
                : frente == Direction.EAST ? 270f : 0f;
        // Rotation is about the vertical axis through the block centre, so the model stays inside
        // its cell.
        return new Matrix4f()
                .translate(0.5f, 0f, 0.5f).rotateY((float) Math.toRadians(grados)).translate(-0.5f, 0f, -0.5f);
    }

    /** Límites [x0,y0,z0,x1,y1,z1] en hueco local, tras girar por facing. */
    public float[] limites(Direction frente) {
        var g = giro(frente);
        var r = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < 8; i++) {
            // Rotating the eight corners of the unrotated box gives the enclosing box; for models
            // that do not fill the cell it can be wider than the tight bound.
            var p = g.transformPosition(new Vector3f(
                    (i & 1) == 0 ? min[0] : max[0], (i & 2) == 0 ? min[1] : max[1],
                    (i & 4) == 0 ? min[2] : max[2]));
            r[0] = Math.min(r[0], p.x);
            r[1] = Math.min(r[1], p.y);
            r[2] = Math.min(r[2], p.z);
            r[3] = Math.max(r[3], p.x);
            r[4] = Math.max(r[4], p.y);
            r[5] = Math.max(r[5], p.z);
        }
        return r;
    }

    /** Escribe las caras de todas las cajas en el consumidor, giradas según {@code frente}. */
    public void dibujar(VertexConsumer vc, Matrix4f vista, Direction frente) {
        // The rotation is applied first, in model space, and the view after.
        var m = new Matrix4f(vista).mul(giro(frente));
        for (var c : cajas) {
            for (int lado = 0; lado < 6; lado++) {
                cara(vc, m, c, lado);
            }
        }
    }

    private static void cara(VertexConsumer vc, Matrix4f m, Caja c, int lado) {
        int color = c.caras[lado];
        if (color == -2) {
            return;          // cara invisible
        }
        if (color < 0) {
            // sin color propio: hereda de la cara opuesta y, si tampoco tiene, de la de arriba
            var op = lado ^ (lado < 4 ? 2 : 1);
            color = c.caras[op];
            if (color < 0) {
                color = c.caras[4];
            }
            if (color < 0) {
                return;
            }
        }
        var q = CARAS[lado];
        float[] e = c.e;
        // u and v are the face's two edges from q[0]; their cross product is the normal, which
        // only matters in sign and in x, y.
        float ux = e[q[1] * 3] - e[q[0] * 3];
        float uy = e[q[1] * 3 + 1] - e[q[0] * 3 + 1];
        float uz = e[q[1] * 3 + 2] - e[q[0] * 3 + 2];
        float vx = e[q[3] * 3] - e[q[0] * 3];
        float vy = e[q[3] * 3 + 1] - e[q[0] * 3 + 1];
        float vz = e[q[3] * 3 + 2] - e[q[0] * 3 + 2];
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float nlen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate faces keep the unnormalised normal, which is near zero, and so get the plain
        // side tone.
        if (nlen > 1e-6f) {
            nx /= nlen;
            ny /= nlen;
        }
        // sombreado por normal; las cajas con luz propia van siempre claras
        float ladoK = 0.8f - 0.18f * Math.abs(nx);
        // Walls facing ±x come out darker, at 0.62 against 0.8 for ±z. The top reaches 1.0 and the
        // bottom 0.48.
        float k = c.luz ? 1.15f
                : ny >= 0 ? ladoK + (1f - ladoK) * ny : ladoK + (0.48f - ladoK) * -ny;
        // k puede pasar de 1: cada canal se recorta a 255
        int r = Math.min(255, (int) (((color >> 16) & 0xFF) * k));
        int g = Math.min(255, (int) (((color >> 8) & 0xFF) * k));
        int b = Math.min(255, (int) ((color & 0xFF) * k));
        for (int i : q) {
            // All vertices are opaque; the colour's alpha is ignored.
            vc.addVertex(m, e[i * 3], e[i * 3 + 1], e[i * 3 + 2]).setColor(r, g, b, 255);
        }
    }
}
