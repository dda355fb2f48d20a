package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Toberas apuntadas durante el fotograma y dibujadas después en un pase diferido: las sólidas con el tipo de render
 * sólido y las del holograma en aditivo, a plena luz.
 */
public final class ToberasPendientes {

	/**
	 * Shared by both passes; only the render type changes.
	 */
	public static final ResourceLocation TEXTURA = CelesTech.id("textures/block/tobera_cohete.png");

	/**
	 * Un motor apuntado: su índice de malla, copias de la pose y la normal, luz, centro (cx, cz), color y el tramo
	 * vertical {@code yMin..yMax} a emitir.
	 */
	private record Tobera(int motor, Matrix4f pose, Matrix3f normal, int luz, float cx, float cz, int color, float yMin, float yMax) {
	}

	/**
	 * Solid and hologram are kept apart because each pass needs its own buffer and render type.
	 */
	private final List<Tobera> solidas = new ArrayList<>(8);
	private final List<Tobera> holo = new ArrayList<>(8);

	/**
	 * Apunta un motor para el pase diferido. Las matrices se copian porque la pose de origen no es nuestra.
	 */
	public void apuntar(boolean holograma, int motor, PoseStack.Pose pose, int luz, float cx, float cz, int color,
			float yMin, float yMax) {
		(holograma ? holo : solidas).add(new Tobera(motor, new Matrix4f(pose.pose()), new Matrix3f(pose.normal()),
				luz, cx, cz, color, yMin, yMax));
	}

	/** ¿Hay sólidas apuntadas? */
	public boolean haySolidas() {
		return !solidas.isEmpty();
	}

	/** ¿Hay toberas de holograma apuntadas? */
	public boolean hayHolo() {
		return !holo.isEmpty();
	}

	/** Vacía ambas listas. */
	public void limpiar() {
		solidas.clear();
		holo.clear();
	}

	/** Pase sólido, con la luz de cada tobera y sin caras traseras. */
	public void dibujarSolidas(MultiBufferSource buffers, ToberaMalla.Detalle detalle) {
		if (solidas.isEmpty()) {
			return;
		}
		VertexConsumer vc = buffers.getBuffer(TiposRender.solido(TEXTURA));
		emitir(vc, solidas, detalle, false, true);
	}

	/** Pase del holograma: aditivo, detalle medio, plena luz y con caras traseras. */
	public void dibujarHolo(MultiBufferSource buffers) {
		if (holo.isEmpty()) {
			return;
		}
		VertexConsumer vc = buffers.getBuffer(TiposRender.aditivo(TEXTURA));
		// The hologram always uses medium detail and ignores its stored light.
		emitir(vc, holo, ToberaMalla.Detalle.MEDIO, true, false);
	}

	/**
	 * Emite cada tobera con su pose guardada y su luz (o plena luz).
	 */
	private static void emitir(VertexConsumer vc, List<Tobera> lista, ToberaMalla.Detalle detalle, boolean plenaLuz,
			boolean sinTraseras) {
		// A private stack so that each saved pose replaces the top without touching the pose of
		// the caller.
		PoseStack ps = new PoseStack();
		for (Tobera t : lista) {
			ps.pushPose();
			// The pose and normal are copied into the top entry; popPose afterwards leaves the
			// stack empty for the next one.
			ps.last().pose().set(t.pose());
			ps.last().normal().set(t.normal());
			int luz = plenaLuz ? LightTexture.FULL_BRIGHT : t.luz();
			ToberaMalla.de(t.motor(), detalle).emitir(vc, ps.last(), t.cx(), t.cz(), luz, t.color(), t.yMin(),
					t.yMax(), sinTraseras);
			ps.popPose();
		}
	}
}
