/*
 * Renders the cannon block entity with CanonModel, plugging in a shared light program, the monitor
 * screen from CanonScreen, and an effects pass that runs after the model is drawn. After the base
 * facing rotation it shifts the model off the block origin. Because the model extends past the
 * block, off-screen rendering is always on and the culling box is widened, becoming infinite while
 * light or firing is active.
 */
package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.cliente.comun.PantallaEnMonitor;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.cliente.comun.RendererMaquina;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CanonRenderer extends RendererMaquina<CanonBE> {

	private static final LucesCanon LUCES = new LucesCanon();

	public CanonRenderer(BlockEntityRendererProvider.Context ctx) {
		super(new CanonModel());
	}

	@Override
	protected ProgramaLuces<CanonBE> programaLuces() {
		return LUCES;
	}

	@Override
	protected PantallaEnMonitor pantallaEnMonitor(CanonBE canon) {
		return CanonScreen.enMonitor(canon);
	}

	@Override
	protected void despuesDeDibujar(CanonBE canon, float partialTick, PoseStack poseStack,
									MultiBufferSource buffers) {
		EfectosCanon.actualizar(canon, partialTick, poseStack);
	}

	@Override
	protected void rotateBlock(Direction facing, PoseStack poseStack) {
		super.rotateBlock(facing, poseStack);
		// The offset applies in the already rotated frame, so it follows the block's facing.
		poseStack.translate(0.5f, 0f, 2.5f);
	}

	// El modelo sobresale del bloque: la caja automática se queda corta al girar.
	@Override
	public boolean shouldRenderOffScreen(CanonBE canon) {
		return true;
	}

	@Override
	public AABB getRenderBoundingBox(CanonBE canon) {
		// Con luz o disparo, el haz debe verse desde cualquier ángulo; si no,
		// basta una caja alrededor del modelo.
		if (canon.visual.intensidad > 0f || canon.estado() == EstadoCanon.DISPARANDO)
			return AABB.INFINITE;
		// Otherwise a 10×9×10 box around the cannon's world origin covers the model.
		Vec3 c = canon.enMundo(0f, 0f, 0f);
		return new AABB(c.x - 5, c.y, c.z - 5, c.x + 5, c.y + 9, c.z + 5);
	}

	@Override
	public int getViewDistance() {
		return 160;
	}

	@Override
	protected float[] desplazamientoArmazon() {
		return new float[]{8f, 40f};
	}
}
