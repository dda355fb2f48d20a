/*
 * Draws the shipyard block entity through the shared machine renderer using AstilleroModel. It
 * supplies the machine's light program, secondary screens and monitor screen. After the model is
 * drawn it adds the container miniatures, the part in progress, and either the script effects or
 * the fabrication effects. An unformed shipyard goes straight to the base renderer. A formed one
 * is culled against a 128-block distance and the view frustum, using a box raised to at least 15
 * blocks above the base, except during the shadow pass.
 */
package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.cliente.anexo.PantallasAnexo;
import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.cliente.comun.ContenidoMonitor;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class AstilleroRenderer extends RendererMaquina<AstilleroBE> {

    /**
     * A single light program shared by every renderer instance.
     */
    private static final LucesAstillero LUCES = new LucesAstillero();

    /** Distancia máxima a la que se dibuja el astillero formado. */
    private static final double DISTANCIA = 128.0;

    /** Se instancia una sola vez y se reutiliza. */
    private final ParteRenderer parte;

    public AstilleroRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new AstilleroModel());
        this.parte = new ParteRenderer();
    }

    @Override
    @Nullable
    protected ProgramaLuces<AstilleroBE> programaLuces() {
        return LUCES;
    }

    @Override
    protected Map<String, ContenidoMonitor<AstilleroBE>> pantallasSecundarias() {
        return PantallasAnexo.ASTILLERO;
    }

    @Override
    @Nullable
    protected PantallaEnMonitor pantallaEnMonitor(AstilleroBE be) {
        return AstilleroScreen.enMonitor(be);
    }

    /** Dibuja las miniaturas del contenedor, la parte en curso y sus efectos. */
    @Override
    protected void despuesDeDibujar(AstilleroBE be, float partialTick, PoseStack ps,
                                    net.minecraft.client.renderer.MultiBufferSource buf) {
        // Without a level there is no game time for the effects, so nothing extra is drawn.
        if (be.getLevel() == null) return;
        int m = be.parteEnCurso();
        // The pop is in finally so a failure while drawing cannot leave the pose stack unbalanced.
        ps.pushPose();
        try {
            /* Origen al centro del bloque para girar según el frente. */
            ps.translate(0.5, 0, 0.5);
            // Rotates about the block centre so the extras follow the machine's facing.
            rotateBlock(be.frente(), ps);

            MiniaturasContenedor.dibujar(be, partialTick, ps, buf);

            if (m >= 0) {
                float p = be.avance(partialTick);
                parte.dibujar(be, m, p, partialTick, ps, buf, luzModelo(be, be.getLevel()));

                /* Con guion, los efectos del guion; si no, los de la fabricación. */
                if (be.guion() != null && !be.entregando()) {
                    // Same condition the model uses for its scripted mode, so the effects match
                    // the animation. The time is in seconds, taken from the game time plus the
                    // partial tick.
                    EfectosGuion.dibujar(be, be.guion(), be.guion().segundo(p), ps, buf,
                            RelojAnimacion.segundos(be.getLevel().getGameTime(), partialTick));
                } else {
                    EfectosFabricacion.dibujar(be, m, p, partialTick, ps, buf,
                            RelojAnimacion.segundos(be.getLevel().getGameTime(), partialTick));
                }
            }
        } finally {
            ps.popPose();
        }
    }

    @Override
    protected boolean usaArmazonAuto() { return false; }

    @Override
    protected boolean puedeOcultarse(AstilleroBE blockEntity) { return false; }

    /** Como mucho nivel de detalle 1. */
    @Override
    protected int nivelDetalle(AstilleroBE blockEntity) {
        // The detail level is capped at 1 whatever the base renderer reports.
        return Math.min(1, super.nivelDetalle(blockEntity));
    }

    /** Sin formar se dibuja siempre; formado, solo dentro de la distancia y del campo de visión,
     *  salvo en la pasada de sombras. */
    @Override
    public void render(AstilleroBE blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // An unformed machine skips the distance and frustum checks below.
        if (!blockEntity.isFormado()) {
            super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            return;
        }
        // In the shadow pass the frustum is not fetched and the formed machine is drawn regardless
        // of distance.
        boolean sombras = CompatShaders.pasadaSombras();
        Vec3 camara = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Frustum campo = sombras ? null : Minecraft.getInstance().levelRenderer.getFrustum();
        AABB caja = caja(blockEntity);
        // && binds tighter than ||: drawn in the shadow pass, or when both within distance and
        // visible.
        if (sombras || caja.distanceToSqr(camara) <= DISTANCIA * DISTANCIA
                && (campo == null || campo.isVisible(caja))) {
            super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        }
    }

    /** La caja de dibujo, alta al menos hasta 15 bloques sobre el bloque base. */
    private static AABB caja(AstilleroBE be) {
        AABB d = be.cajaDibujo();
        // Only the top is raised: a base at Y 64 with a box top of 70 becomes 79.
        return new AABB(d.minX, d.minY, d.minZ, d.maxX, Math.max(d.maxY, be.getBlockPos().getY() + 15), d.maxZ);
    }

    @Override
    public AABB getRenderBoundingBox(AstilleroBE blockEntity) { return caja(blockEntity); }

    @Override
    public boolean shouldRender(AstilleroBE blockEntity, Vec3 cameraPos) {
        // Uses the same raised box and 128-block limit as render.
        return blockEntity.isFormado() && caja(blockEntity).distanceToSqr(cameraPos) <= DISTANCIA * DISTANCIA;
    }
}
