package com.velnevex.celestech.visores;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.sodium.CompatSodium;
import com.velnevex.celestech.cliente.comun.sodium.LuzSodium;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.irisshaders.iris.pipeline.WorldRenderingPhase;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** Sodium and Iris loaded, a shader pack selected, in the client. */
class SodiumIrisTest {
    static {
        System.setProperty("anfitrion.mods", "sodium,iris");
        System.setProperty("anfitrion.cliente", "true");
        System.setProperty("anfitrion.iris.pack", "Nebulosa");
    }

    private static final Anfitrion a = Anfitrion.arrancar();
    /** Two quads (position and UV per vertex), the second one up at y = 5. */
    static final float[] CARAS = {0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1,
            0, 5, 0, 0, 0, 1, 5, 0, 1, 0, 1, 6, 0, 1, 1, 0, 6, 0, 0, 1};
    /**
     * One normal of 3 floats per quad, both facing +z.
     */
    static final float[] NORMALES = {0, 0, 1, 0, 0, 1};

    static BufferBuilder buffer() {
        return new BufferBuilder(new ByteBufferBuilder(1024), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
    }

    /** A mesh of 9 floats per vertex (position, UV, normal, occlusion) from the quads above. */
    static float[] malla() {
        // 8 vertices of 9 floats, 72 in all. Floats 5 to 7 are the normal, (0, 0, 1) here, and
        // float 8 the occlusion, 1.
        float[] d = new float[8 * 9];
        for (int v = 0; v < 8; v++) {
            System.arraycopy(CARAS, v * 5, d, v * 9, 5);
            d[v * 9 + 7] = 1;
            d[v * 9 + 8] = 1;
        }
        return d;
    }

    @Test
    void sodiumEscribeDirectoYDescartaPorDistanciaEIrisDaElPackYLaFaseDelCielo() {
        // Sodium's writer takes the faces straight from memory; hidden faces and faces above yMax are skipped.
        BufferBuilder b = buffer();
        // escriturasRapidas keeps growing across calls in the JVM, so it is checked as a
        // difference.
        long rapidas = CompatSodium.escriturasRapidas;
        // Of the two faces only one passes the visibility flags: 1 face written, 4 vertices.
        assertTrue(CompatSodium.escribir(b, CARAS, NORMALES, null, new boolean[] {true, false}, null,
                new Matrix4f(), new Matrix3f(), 0xFFFFFFFF, 0, 0xF000F0));
        assertEquals(1, CompatSodium.carasEscritas);
        assertEquals(rapidas + 1, CompatSodium.escriturasRapidas);
        assertEquals(4, b.buildOrThrow().drawState().vertexCount());
        b = buffer();
        // With yMax 2 the second quad, at y 5 to 6, is skipped: 1 face, 4 vertices.
        assertEquals(1, CompatSodium.escribirMalla(b, malla(), null, new Matrix4f(), new Matrix3f(), 0xFFFFFFFF, 0, 0xF000F0, 2, false));
        assertEquals(4, b.buildOrThrow().drawState().vertexCount());
        // A buffer in Iris's entity format takes the montage and the faces with Iris's extra fields.
        BufferBuilder iris = new BufferBuilder(new ByteBufferBuilder(1024), VertexFormat.Mode.QUADS, IrisVertexFormats.ENTITY);
        // A plain NEW_ENTITY buffer refuses the montage; only a buffer in Iris's entity format
        // takes it.
        assertFalse(CompatSodium.empezarMontaje(buffer()));
        assertTrue(CompatSodium.empezarMontaje(iris));
        // k & 1 and k >> 1 give the corners (0,0), (1,0), (0,1), (1,1).
        for (int k = 0; k < 4; k++) CompatSodium.verticeMontaje(k & 1, k >> 1, 0, 0xFFFFFFFF, 0, 0, 0, 0xF000F0, 0, 0, 1);
        CompatSodium.terminarMontaje();
        assertTrue(CompatSodium.escribir(iris, CARAS, NORMALES, null, null, null, new Matrix4f(), new Matrix3f(), 0xFFFFFFFF, 0, 0xF000F0));
        // 4 montage vertices plus 2 faces of 4 give 12.
        assertEquals(12, iris.buildOrThrow().drawState().vertexCount());
        // The light consumer batches quads into Sodium's writer, brightened, dropping black ones.
        b = buffer();
        var luz = CompatSodium.luzRapida(b, true, false);
        long negros = LuzSodium.cuadrosNegros;
        // Quad 0 is all black and quad 1 coloured. Only the black one is dropped, so one black
        // quad is counted and 4 vertices remain.
        for (int q = 0; q < 2; q++) for (int k = 0; k < 4; k++) luz.addVertex(k, q, 0).setColor(q * 200, q * 100, 0, 255);
        CompatSodium.vaciar(luz);
        assertEquals(negros + 1, LuzSodium.cuadrosNegros);
        assertEquals(4, b.buildOrThrow().drawState().vertexCount());
        // Sodium culls boxes out of the render distance; big boxes are taken as visible without asking.
        var p = Minecraft.getInstance().player.position();
        assertTrue(CompatSodium.seVe(new AABB(p.x, p.y, p.z, p.x + 1, p.y + 1, p.z + 1)));
        // A 1-block box 1000 blocks away is culled. The next box, 100 blocks long, is taken as
        // visible without asking Sodium.
        assertFalse(CompatSodium.seVe(new AABB(p.x + 1000, p.y, p.z, p.x + 1001, p.y + 1, p.z + 1)));
        assertTrue(CompatSodium.seVe(new AABB(p.x + 1000, p.y, p.z, p.x + 1100, p.y + 1, p.z + 1)));
        assertEquals(0, CompatSodium.terrenoPendiente());

        // Iris: the pack in use, its name, the sky drawn in the pack's custom-sky phase, the switch.
        assertTrue(CompatShaders.packActivo());
        assertEquals("Nebulosa", CompatShaders.nombrePack());
        WorldRenderingPhase[] durante = new WorldRenderingPhase[1];
        // The phase is read inside the callback: CUSTOM_SKY while drawing, back to NONE
        // afterwards.
        CompatShaders.comoCieloDelPack(() -> durante[0] = Iris.getPipelineManager().getPipelineNullable().getPhase());
        assertEquals(WorldRenderingPhase.CUSTOM_SKY, durante[0]);
        assertEquals(WorldRenderingPhase.NONE, Iris.getPipelineManager().getPipelineNullable().getPhase());
        // Switching the pack off empties its name; switching it back on makes it active again.
        assertTrue(CompatShaders.fijarPack(false));
        assertFalse(CompatShaders.packActivo());
        assertEquals("", CompatShaders.nombrePack());
        assertTrue(CompatShaders.fijarPack(true));
        assertTrue(CompatShaders.packActivo());
    }
}
