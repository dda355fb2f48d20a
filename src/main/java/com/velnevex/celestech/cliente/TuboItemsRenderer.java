/*
 * Draws the client-side view of an item tube: the stacks currently travelling through it, a
 * dye-colored band near each connected arm, an orange ring on each arm that connects to a machine
 * set to SACA, and the sorter overlay when the block entity has one. render checks the level, the
 * render pass and the block type, then calls the stack pass, then the band and ring pass, inside a
 * Medicion timing slot. Stack positions are read from each Viaje's progress, advanced by the
 * interpolated time since be.llegada times the tube's speed.
 */
package com.velnevex.celestech.cliente;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Medicion;
import com.velnevex.celestech.transporte.TuboItemsBE;
import com.velnevex.celestech.transporte.TuboItemsBlock;
import com.velnevex.celestech.transporte.Viaje;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * Renderiza las pilas que viajan por una tubería de items, la franja de su
 * color y los anillos de las bocas que sacan de una máquina.
 */
public class TuboItemsRenderer implements BlockEntityRenderer<TuboItemsBE> {

    private static final ResourceLocation BLANCO = CelesTech.id("textures/misc/blanco.png");
    /**
     * One pixel, 1/16 of a block, used as the unit for every offset and radius below.
     */
    private static final float P = 1 / 16F;

    /** Máximo nº de pilas volando a la vez que se dibujan. */
    private static final int MAX_DIBUJADAS = 12;

    public TuboItemsRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(TuboItemsBE be, float tick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Nothing is drawn during a shader shadow pass or before the block entity has a level.
        if (be.getLevel() == null || CompatShaders.pasadaSombras()) return;
        BlockState estado = be.getBlockState();
        if (!(estado.getBlock() instanceof TuboItemsBlock tipo)) return;

        // Timing slot 4 is opened here, and the finally block closes it even if a draw call
        // throws.
        long t0 = Medicion.empezar(4);
        try {
            dibujarPilas(be, tipo, tick, pose, buffers, light);
            dibujarColorYModos(be, estado, pose, buffers);
            if (be.clasificador() != null) {
                ClasificadorRenderer.dibujar(estado, pose, buffers, light);
            }
        } finally {
            Medicion.acabar(4, t0);
        }
    }

    /** Las pilas del conducto, cada una en su posición interpolada del viaje. */
    private void dibujarPilas(TuboItemsBE be, TuboItemsBlock tipo, float tick,
                              PoseStack pose, MultiBufferSource buffers, int light) {
        if (be.viajes().isEmpty()) return;
        ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();
        // Interpolated time since be.llegada, using the partial tick; multiplied by the speed it
        // gives how far each stack has moved since then.
        float eje = RelojAnimacion.desde(be.getLevel().getGameTime(), be.llegada, tick);
        float t = RelojAnimacion.segundos(be.getLevel().getGameTime(), tick);
        int n = 0;
        BlockState estado = be.getBlockState();
        int vel = tipo.velocidad();
        for (Viaje v : be.viajes()) {
            // n is incremented before the stack is drawn, so the first stack uses n = 1 and at
            // most 12 are drawn.
            if (n++ >= MAX_DIBUJADAS) break;
            // Recorrido: sigue más allá del borde sólo si el destino
            // es otro tubo; si no, se detiene en la superficie. Origen análogo.
            boolean sigueTubo = v.sale != null
                    && estado.getValue(TuboItemsBlock.LADOS.get(v.sale)) == TuberiaBlock.Union.TUBERIA;
            boolean vieneTubo = estado.getValue(TuboItemsBlock.LADOS.get(v.entra)) == TuberiaBlock.Union.TUBERIA;
            // Progress runs from 0 at the entry face through 50 at the centre to 100 at the exit
            // face. A waiting stack, or one with no exit, stops at 50. Otherwise it stops at 100,
            // or runs 2·vel past 100 into a neighbouring tube.
            float hastaMax = (v.sale != null && v.espera <= 0) ? (sigueTubo ? 100 + 2 * vel : 100) : 50;
            float hastaMin = vieneTubo ? -2 * vel : 0;
            // The bounds are widened to include v.progreso, so a stack already past a bound is
            // never pulled back. Example: vel 4, progreso 90, eje 3 and the next block a tube
            // gives 102, which is inside the bound of 108.
            float prog = Mth.clamp(v.progreso + (v.espera > 0 ? 0 : eje * vel),
                    Math.min(hastaMin, v.progreso), Math.max(hastaMax, v.progreso));
            // antes del centro (o sin salida): cara de entrada; después: cara de salida.
            Direction lado = (prog < 50 || v.sale == null) ? v.entra : v.sale;
            // Distance from the block centre along the chosen face: progress 20 gives 0.3 toward
            // the entry face, progress 102 gives 0.52 toward the exit, just past the block edge.
            float dentro = prog < 50 ? (50 - prog) / 100F : (v.sale == null ? 0 : (prog - 50) / 100F);
            float x = 0.5F, y = 0.5F, z = 0.5F;
            if (lado != null) {
                x += lado.getStepX() * dentro;
                y += lado.getStepY() * dentro;
                z += lado.getStepZ() * dentro;
            }
            pose.pushPose();
            pose.translate(x, y - 0.06F, z);
            // The spin angle is offset by n so that stacks in the same tube are not rotated in
            // step.
            pose.mulPose(Axis.YP.rotation(t * 1.3F + n * 0.9F));
            pose.scale(0.4F, 0.4F, 0.4F);
            itemRenderer.renderStatic(v.pila, ItemDisplayContext.FIXED, light,
                    OverlayTexture.NO_OVERLAY, pose, buffers, be.getLevel(),
                    (int) be.getBlockPos().asLong() + n);
            pose.popPose();
        }
    }

    /**
     * Color y modos como franjas en la superficie del conducto: la tubería es
     * hueca, un marcador en un extremo no se vería desde fuera. Franja del
     * color con textura blanca; las bocas que sacan, anillo naranja.
     */
    private void dibujarColorYModos(TuboItemsBE be, BlockState estado, PoseStack pose,
                                    MultiBufferSource buffers) {
        DyeColor color = be.color();
        boolean hayModo = false;
        // True if any side connects to a machine in SACA mode; with no color and no such side the
        // method returns before asking for a buffer.
        for (Direction d : Direction.values()) {
            hayModo |= estado.getValue(TuboItemsBlock.LADOS.get(d)) == TuberiaBlock.Union.MAQUINA
                    && be.modo(d) == CableBE.Modo.SACA;
        }
        if (color == null && !hayModo) return;

        VertexConsumer vc = buffers.getBuffer(TiposRender.fluidoTuberia(BLANCO));
        Matrix4f mat = pose.last().pose();
        float carcasa = P * 4;
        if (color != null) {
            // The diffuse color is packed as 0xRRGGBB; each byte is scaled to the range 0 to 1.
            int c = color.getTextureDiffuseColor();
            float r = ((c >> 16) & 0xFF) / 255F, g = ((c >> 8) & 0xFF) / 255F, b = (c & 0xFF) / 255F;
            for (Direction d : Direction.values()) {
                if (estado.getValue(TuboItemsBlock.LADOS.get(d)) != TuberiaBlock.Union.NADA) {
                    // Each connected arm gets a band 0.40625 from the centre, with a radius just
                    // outside the 4-pixel shell.
                    banda(vc, mat, d, 0.5F - P * 1.5F,
                            carcasa + P * 0.05F, r, g, b);
                }
            }
        }
        for (Direction d : Direction.values()) {
            if (estado.getValue(TuboItemsBlock.LADOS.get(d)) == TuberiaBlock.Union.MAQUINA
                    && be.modo(d) == CableBE.Modo.SACA) {
                // The ring's radius runs from 0.2 to 1.8 pixels outside the shell, drawn in orange
                // (1, 0.55, 0.16).
                TuberiaRenderer.Boca.anillo(vc, mat, d, 0.371F,
                        carcasa + P * 0.2F, carcasa + P * 1.8F, 1F, 0.55F, 0.16F);
            }
        }
    }

    /** Franja de cuatro caras alrededor del eje de {@code d}, centrada a {@code distancia} del centro. */
    private static void banda(VertexConsumer vc, Matrix4f mat, Direction d, float distancia,
                              float radio, float r, float g, float b) {
        // e is the axis of d (X = 0, Y = 1, Z = 2); u and v are the other two axes in cyclic
        // order.
        int e = d.getAxis().ordinal();
        int u = (e + 1) % 3, v = (e + 2) % 3;
        // The band is one pixel wide, centred at distancia on d's side of the centre. For NORTH at
        // 0.40625 this gives c0 = 0.125 and c1 = 0.0625, which are then sorted into a0 and a1.
        float c0 = 0.5F + d.getAxisDirection().getStep() * (distancia - P * 0.5F);
        float c1 = 0.5F + d.getAxisDirection().getStep() * (distancia + P * 0.5F);
        float a0 = Math.min(c0, c1), a1 = Math.max(c0, c1);
        for (int lado = 0; lado < 4; lado++) {
            int eje = lado < 2 ? u : v, otro = lado < 2 ? v : u;
            // Even sides lie at +radio and odd sides at −radio; sides 0 and 1 are walls normal to
            // u, sides 2 and 3 walls normal to v.
            float plano = 0.5F + (lado % 2 == 0 ? radio : -radio);
            float[][] q = new float[4][3];
            float[][] uv = {{a0, 0.5F - radio}, {a1, 0.5F - radio}, {a1, 0.5F + radio}, {a0, 0.5F + radio}};
            for (int i = 0; i < 4; i++) {
                q[i][eje] = plano;
                q[i][e] = uv[i][0];
                q[i][otro] = uv[i][1];
            }
            float nx = eje == 0 ? (lado % 2 == 0 ? 1 : -1) : 0;
            float ny = eje == 1 ? (lado % 2 == 0 ? 1 : -1) : 0;
            float nz = eje == 2 ? (lado % 2 == 0 ? 1 : -1) : 0;
            for (float[] p : q) {
                // UV (0, 0) samples the white texture, so the vertex color alone sets the tint;
                // light 0xF000F0 keeps the band at full brightness.
                vc.addVertex(mat, p[0], p[1], p[2]).setColor(r, g, b, 1F).setUv(0, 0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                        .setNormal(nx, ny, nz);
            }
        }
    }

    @Override
    public int getViewDistance() {
        // Tubes are drawn from up to 48 blocks away.
        return 48;
    }
}
