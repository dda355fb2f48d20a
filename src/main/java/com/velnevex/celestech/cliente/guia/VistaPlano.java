package com.velnevex.celestech.cliente.guia;

import com.velnevex.celestech.bloque.EstructuraBlock;
import com.velnevex.celestech.ensamblador.Colocacion;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.multibloque.Multibloque;
import com.velnevex.celestech.registro.ModBloques;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;

/**
 * Dibuja un plano de montaje en la GUI: los bloques con su modelo real, cayendo capa a capa
 * durante el montaje, y al terminar la máquina montada. La explosión separa las capas entre sí.
 */
public final class VistaPlano {

    private VistaPlano() {}

    /**
     * Cómo se ve el plano.
     *
     * @param giroY     giro alrededor de la vertical, en grados
     * @param giroX     inclinación, en grados
     * @param zoom      multiplicador
     * @param capa      hasta qué capa se pinta; {@code -1}, todas
     * @param explotar  cuánto se separan las capas entre sí
     * @param montaje   {@code -1} sin animación de montaje; si no, segundos transcurridos del montaje
     * @param tier      nivel de la máquina
     */
    public record Estado(float giroY, float giroX, float zoom, int capa, float explotar, float montaje, int tier) {
    }

    /** Segundos en los que cae una capa. */
    public static final float POR_CAPA = 0.9f;

    /** Segundos del destello que sigue al montaje. */
    public static final float DESTELLO = 0.6f;

    /** Una pieza: dónde va, y si es el controlador o carcasa. */
    private record Pieza(BlockPos destino, boolean controlador) {
    }

    private static final Map<Plano, List<Pieza>> PIEZAS = new EnumMap<>(Plano.class);
    /** Caja que ocupa los bloques, en unidades del mundo: xmin, ymin, zmin, xmax, ymax, zmax. */
    private static final Map<Plano, int[]> LIMITES = new EnumMap<>(Plano.class);

    /**
     * Caja que ocupa el montaje, con el controlador en el origen y mirando al norte. De aquí salen
     * la escala y el centro del modelo.
     */
    public static int[] limites(Plano plano) {
        // Computed once per plan and cached; the box always contains the origin because it starts
        // at all zeros, so the controller is always inside it.
        return LIMITES.computeIfAbsent(plano, p -> {
            int[] r = { 0, 0, 0, 0, 0, 0 };
            for (BlockPos pos : Colocacion.celdas(p, BlockPos.ZERO, Direction.NORTH)) {
                r[0] = Math.min(r[0], pos.getX());
                r[1] = Math.min(r[1], pos.getY());
                r[2] = Math.min(r[2], pos.getZ());
                r[3] = Math.max(r[3], pos.getX());
                r[4] = Math.max(r[4], pos.getY());
                r[5] = Math.max(r[5], pos.getZ());
            }
            return r;
        });
    }

    /** Segundos de la animación completa: la caída de todas las capas más el destello. */
    public static float duracionMontaje(Plano plano) {
        int[] capas = plano.capas();
        // capas() is read as an inclusive range {min, max}; for example {0, 3} gives 4 layers,
        // 4·0.9 + 0.6 = 4.2 s.
        int n = (capas[1] - capas[0]) + 1; // capas del plano
        return n * POR_CAPA + DESTELLO;
    }

    public static void dibujar(GuiGraphics g, Plano plano, int x0, int y0, int x1, int y1, Estado vista, float tiempo) {
        dibujar(g, plano, x0, y0, x1, y1, vista, tiempo, 1f);
    }

    /**
     * @param revelado 0→1: qué fracción del recuadro se ve, de abajo arriba. Se aplica por tijeras
     *                 sobre la misma proyección.
     */
    public static void dibujar(GuiGraphics g, Plano plano, int x0, int y0, int x1, int y1, Estado vista,
                               float tiempo, float revelado) {
        Minecraft mc = Minecraft.getInstance();
        int[] capas = plano.capas();
        List<Pieza> piezas = piezas(plano);

        // Los límites de la caja, con el controlador en el origen: de aquí sale la escala y el centro.
        int[] lim = limites(plano);
        int xMin = lim[0], yMin = lim[1], zMin = lim[2], xMax = lim[3], yMax = lim[4], zMax = lim[5];
        float sx = (xMax - xMin) + 1, sy = (yMax - yMin) + 1, sz = (zMax - zMin) + 1;
        float diagonal = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Scaling by the box diagonal keeps the model inside 90% of the smaller side of the frame
        // at any rotation when zoom is 1; for example a 3×3×3 box has a diagonal of about 5.2.
        float escala = Math.min(x1 - x0, y1 - y0) * 0.90f / diagonal * vista.zoom();
        // Total spread of an exploded view: the top layer rises explotar·0.7 per layer above the
        // lowest; bloques applies the same 0.7 factor per layer.
        float separacion = vista.explotar() * 0.7f * (capas[1] - capas[0]);

        float centroX = (xMin + xMax + 1) / 2f;
        // Half the spread is added to the Y centre so the exploded model stays centred vertically.
        float centroY = (yMin + yMax + 1 + separacion) / 2f; // la separación también estira la caja
        float centroZ = (zMin + zMax + 1) / 2f;
        // Tijeras en pantalla: el recorte va a píxeles, no a coordenadas del modelo, y crece desde abajo.
        Vector3f tl = g.pose().last().pose().transformPosition(new Vector3f(x0, y0, 0));
        Vector3f br = g.pose().last().pose().transformPosition(new Vector3f(x1, y1, 0));
        // The scissor is computed from the transformed corners, since the GUI pose may already be
        // scaled; revelado is clamped so values outside 0..1 show nothing or the whole frame.
        float alto = (br.y - tl.y) * Math.max(0f, Math.min(1f, revelado));
        g.enableScissor((int) tl.x, (int) (br.y - alto), (int) br.x, (int) br.y);
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate((x0 + x1) / 2f, (y0 + y1) / 2f, 300);
        // Y is negated because GUI Y grows downward while the world's grows upward.
        pose.scale(escala, -escala, escala);
        pose.mulPose(Axis.XP.rotationDegrees(vista.giroX()));
        pose.mulPose(Axis.YP.rotationDegrees(vista.giroY()));
        pose.translate(-centroX, -centroY, -centroZ);
        Lighting.setupFor3DItems();

        MultiBufferSource.BufferSource buffer = g.bufferSource();

        // Fases:
        //   vista.montaje() < 0           → los bloques, sin animación.
        //   hasta capas·POR_CAPA          → los bloques van cayendo.
        //   a partir de ahí               → la máquina montada, con el destello al principio.
        int nCapas = (capas[1] - capas[0]) + 1;
        float finCaja = nCapas * POR_CAPA;
        // -1 marks "no assembly"; otherwise this is the time since the last layer landed, negative
        // while layers are still falling.
        float offsetExplotar = vista.montaje() < 0f ? -1f : vista.montaje() - finCaja;
        if (offsetExplotar >= 0f) {
            MaquinaEnGui.dibujar(pose, buffer, plano, tiempo);
        } else {
            bloques(pose, buffer, mc.getBlockRenderer(), plano, piezas, capas, vista);
        }
        buffer.endBatch();
        pose.popPose();
        // Lighting is set up again after the batch so later GUI rendering does not keep the
        // lighting left by the model draw.
        Lighting.setupFor3DItems();
        g.disableScissor();

        // El destello al terminar el montaje, que se desvanece en DESTELLO segundos.
        if (offsetExplotar >= 0f && offsetExplotar < DESTELLO) {
            // The alpha falls linearly from 200 to 0 over DESTELLO; for example at 0.3 s it is
            // 100.
            int alfa = (int) (200 * (1f - offsetExplotar / DESTELLO));
            g.fill(x0, y0, x1, y1, alfa << 24 | 0xFFE2B0);
        }
    }

    private static void bloques(PoseStack pose, MultiBufferSource buffer, BlockRenderDispatcher br,
                                Plano plano, List<Pieza> piezas, int[] capas, Estado vista) {
        BlockState carcasa = ((EstructuraBlock) ModBloques.ESTRUCTURAS.get(0).get()).defaultBlockState();
        BlockState controlador = plano.controlador().defaultBlockState();
        // El controlador, orientado al norte como en los límites del plano.
        if (controlador.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            controlador = controlador.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);

        net.minecraft.client.renderer.RenderType capa = Sheets.translucentCullBlockSheet();
        VertexConsumer solido = buffer.getBuffer(capa);
        int contadorPorCapa = 0;
        int capaActual = Integer.MIN_VALUE;
        for (Pieza p : piezas) {
            int pos = p.destino().getY();
            int celda = pos - capas[0];
            // This relies on the pieces being sorted by Y: the counter restarts at each new layer
            // and staggers the fall of blocks within it.
            if (celda != capaActual) { capaActual = celda; contadorPorCapa = 0; }
            contadorPorCapa++;
            // Las capas por encima de la elegida no se pintan.
            if (vista.capa() >= 0 && celda > vista.capa()) continue;

            // Durante el montaje cada bloque cae desde arriba y aparece; fuera del montaje, las capas
            // por debajo de la elegida se oscurecen.
            float dy = 0f;
            float r = 1f, gcan = 1f, b = 1f, alfa = 1f;
            if (vista.montaje() >= 0f) {
                // Each block starts falling celda·0.9 s in, plus 25 ms per earlier block in its
                // layer; it falls over 0.35 s from 3 blocks high, easing out, and is fully opaque
                // halfway through.
                float t = vista.montaje() - celda * POR_CAPA - contadorPorCapa * 0.025f;
                if (t < 0f) continue; // aún no ha caído
                float u = Math.min(1f, t / 0.35f);
                dy = (1f - u) * (1f - u) * 3f;
                alfa = Math.min(1f, u * 2f);
            } else if (vista.capa() >= 0 && celda < vista.capa()) {
                float atenuacion = 0.45f;
                r = gcan = b = atenuacion;
            }

            pose.pushPose();
            // The layer's explode offset is added to the real Y, so layer 0 never moves when
            // exploded.
            pose.translate(p.destino().getX(), pos + dy + celda * vista.explotar() * 0.7f, p.destino().getZ());
            BlockState estado = p.controlador() ? controlador : carcasa;
            br.getModelRenderer().renderModel(pose.last(), new Tinte(solido, r, gcan, b, alfa),
                    estado, br.getBlockModel(estado), 1f, 1f, 1f,
                    15 << 20 | 15 << 4, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    private static List<Pieza> piezas(Plano plano) {
        return PIEZAS.computeIfAbsent(plano, VistaPlano::calcularPiezas);
    }

    /** El controlador y los bloques del plano, ordenados por Y, luego Z, luego X. */
    private static List<Pieza> calcularPiezas(Plano plano) {
        List<Pieza> piezas = new ArrayList<>();
        // The controller is added by hand at the origin; the shape's own pieces are added only if
        // they carry a block.
        piezas.add(new Pieza(BlockPos.ZERO, true));
        for (Map.Entry<BlockPos, Multibloque.Rol> e : plano.forma().piezas().entrySet())
            if (e.getValue().llevaBloque()) piezas.add(new Pieza(e.getKey(), false));
        // Sorting by Y first is what bloques needs so layers arrive in order and its per-layer
        // counter is correct.
        piezas.sort(Comparator.comparingInt((Pieza p) -> p.destino().getY())
                .thenComparingInt(p -> p.destino().getZ())
                .thenComparingInt(p -> p.destino().getX()));
        return piezas;
    }

    /** Multiplica el color de cada vértice por un tinte uniforme, alfa incluido. */
    static final class Tinte implements VertexConsumer {
        private final VertexConsumer v;
        private final float r;
        private final float g;
        private final float b;
        private final float a;

        Tinte(VertexConsumer v, float r, float g, float b, float a) {
            this.v = v;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) { v.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int rr, int gg, int bb, int aa) {
            // Only the int color path is tinted; each channel, including alpha, is multiplied and
            // truncated, so 255·0.45 becomes 114.
            v.setColor((int) (rr * r), (int) (gg * g), (int) (bb * b), (int) (aa * a)); return this;
        }
        @Override public VertexConsumer setUv(float u, float w) { v.setUv(u, w); return this; }
        @Override public VertexConsumer setUv1(int u, int w) { v.setUv1(u, w); return this; }
        @Override public VertexConsumer setUv2(int u, int w) { v.setUv2(u, w); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { v.setNormal(x, y, z); return this; }
    }
}
