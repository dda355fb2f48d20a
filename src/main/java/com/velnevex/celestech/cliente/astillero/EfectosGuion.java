package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astillero.BrazosFabricacion;
import com.velnevex.celestech.astillero.GuionFabricacion;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.cliente.plataforma.LlamasCohete;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efectos de un guión de fabricación: cordón de soldadura tras cada brazo
 * que se enfría de blanco a naranja, granate y se apaga, destellos verdes
 * donde pasó la sonda y un resplandor en la punta de cada brazo que suelda.
 * Los rastros se guardan como muestras escalares por guión.
 */
public final class EfectosGuion {

	private EfectosGuion() {}

	private static final ResourceLocation HALO =
		CelesTech.id("textures/misc/halo_llama.png");

	private static final double PASO = 0.08; // s entre muestras
	private static final double ENFRIADO = 22.0; // s de cordón visible
	private static final double VERDE = 4.0; // s del destello verde de la sonda

	/** Rastro de un guión: por brazo, puntos (x,y,z,arco,sonda) en px relativos. */
	private static final class Rastro {
		final float[][] datos;
		final boolean[][] hecho;

		Rastro(GuionFabricacion g) {
			// One slot per PASO for the whole script, plus 2 spare slots. For example, duracion 10
			// s gives 125 + 2 = 127 samples.
			int n = (int) Math.ceil(g.duracion / PASO) + 2;
			datos = new float[4][];
			hecho = new boolean[4][];
			for (int b = 0; b < 4; b++) {
				// Five floats per sample: x, y, z, arco, sonda.
				datos[b] = new float[n * 5];
				hecho[b] = new boolean[n];
			}
		}
	}

	/** Rastros por guión; se liberan junto con el guión. */
	private static final Map<GuionFabricacion, Rastro> RASTROS = new WeakHashMap<>();

	/**
	 * Muestra k del brazo b, calculada una sola vez: {x,y,z,arco,sonda}
	 * relativos al centro del plato girado.
	 */
	private static float[] muestra(GuionFabricacion g, BrazosFabricacion brazos,
			Rastro r, int b, int k, float[] s) {
		// Lazy cache: each sample is computed once. It is marked as done even when it holds no
		// trace, so it is never computed again.
		if (!r.hecho[b][k]) {
			double t = k * PASO;
			BrazosFabricacion.Pose p = brazos.pose(b, t);
			float[] d = r.datos[b];
			// No tip, or neither welding nor probing, leaves arco and sonda at 0; the drawing loop
			// then skips this sample.
			if (p.punta() == null || (p.arco() <= 0 && p.sonda() <= 0)) {
				d[k * 5 + 3] = 0; // sin trazo
				d[k * 5 + 4] = 0;
			} else {
				// Stores the point in the frame of the unrotated plate. It takes away the part's
				// offset and the 64 px centre on Z, then undoes the turn at time t.
				double ang = g.giro.en(t), c = Math.cos(ang), si = Math.sin(ang);
				double px = p.punta()[0], py = p.punta()[1] - g.dyParte(t),
					pz = p.punta()[2] - 64;
				d[k * 5] = (float) (px * c - pz * si);
				d[k * 5 + 1] = (float) py;
				d[k * 5 + 2] = (float) (px * si + pz * c);
				d[k * 5 + 3] = (float) p.arco();
				d[k * 5 + 4] = (float) p.sonda();
			}
			r.hecho[b][k] = true;
		}
		System.arraycopy(r.datos[b], k * 5, s, 0, 5);
		return s;
	}

	/**
	 * Cordones, destellos verdes de la sonda y resplandor en la punta de cada
	 * brazo que suelda. {@code instante} es el tiempo del guión en segundos;
	 * todo desde {@code buffers.getBuffer}.
	 */
	public static void dibujar(AstilleroBE astillero, GuionFabricacion guion,
			double instante, PoseStack pila, MultiBufferSource buffers, float tiempo) {
		if (Ablacion.sinHalos) return;
		BrazosFabricacion brazos = BrazosFabricacion.de(guion);
		Rastro rastro = RASTROS.computeIfAbsent(guion, Rastro::new);
		Matrix4f pose = pila.last().pose();

		Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
		Vector3f izq = cam.getLeftVector();
		Vector3f arriba = cam.getUpVector();
		VertexConsumer halo = buffers.getBuffer(TiposRender.resplandor(HALO));

		double ang = guion.giro.en(instante), c = Math.cos(ang), si = Math.sin(ang);
		double dy = guion.dyParte(instante);
		float[] s = new float[5];
		int k1 = (int) Math.floor(instante / PASO);
		// Window of the last ENFRIADO seconds, never below 0. For example, instante 30 gives k0 =
		// 100 and k1 = 375.
		int k0 = Math.max(0, (int) Math.floor((instante - ENFRIADO) / PASO));

		for (int b = 0; b < 4; b++) {
			// cordones enfriándose y destellos verdes de la sonda reciente
			for (int k = k0; k <= k1 && k < rastro.hecho[b].length; k++) {
				muestra(guion, brazos, rastro, b, k, s);
				if (s[3] <= 0 && s[4] <= 0) continue;
				double edad = instante - k * PASO;
				// Samples later than the current instant are not drawn.
				if (edad < 0) continue;
				// Applies the current turn and offset again, so the bead follows the part while it
				// rotates.
				double x = s[0] * c + s[2] * si, z = -s[0] * si + s[2] * c + 64,
					y = s[1] + dy;
				Vector3f cen = pose.transformPosition(new Vector3f(
					(float) (x / 16), (float) (y / 16), (float) (z / 16)));
				// A weld takes precedence over the probe; the green flash only shows for samples
				// with probe and no arc.
				if (s[3] > 0) {
					sprite(halo, cen, izq, arriba, 0.05f, colorCordon(edad));
				} else if (edad < VERDE) {
					sprite(halo, cen, izq, arriba, 0.04f,
						colorVerde((float) (1 - edad / VERDE)));
				}
			}

			// resplandor en la punta del brazo mientras suelda
			BrazosFabricacion.Pose p = brazos.pose(b, instante);
			if (p.punta() != null && p.arco() > 0) {
				Vector3f cen = pose.transformPosition(new Vector3f(
					(float) (p.punta()[0] / 16), (float) (p.punta()[1] / 16),
					(float) (p.punta()[2] / 16)));
				float ch = chispa(tiempo, b);
				float f = (float) p.arco();
				sprite(halo, cen, izq, arriba, 0.85f,
					LlamasCohete.colorFrio(0.85f * f * ch));
				sprite(halo, cen, izq, arriba, 0.42f,
					LlamasCohete.color(f * ch));
				sprite(halo, cen, izq, arriba, 0.18f, LlamasCohete.color(f));
				sprite(halo, cen, izq, arriba, 0.18f, LlamasCohete.color(f));
			}
		}
	}

	/** Parpadeo sin estado: producto de dos senos, entre 0.4 y 1.0. */
	private static float chispa(float tiempo, int brazo) {
		// The product of two sines stays within -1..1, so the result stays between 0.4 and 1.0.
		float r = Mth.sin(tiempo * 37f + brazo * 1.7f)
			* Mth.sin(tiempo * 23f + brazo * 2.9f);
		return 0.7f + 0.3f * r;
	}

	/** Cordón: blanco nuevo → naranja → granate → se desvanece. */
	private static int colorCordon(double edad) {
		float r, g, b, a;
		if (edad < 0.3) { // blanco
			r = 1f; g = 0.95f; b = 0.85f; a = 1f;
		} else if (edad < 3.0) { // naranja
			float u = (float) ((edad - 0.3) / 2.7);
			r = 1f; g = Mth.lerp(u, 0.85f, 0.42f); b = Mth.lerp(u, 0.50f, 0.08f);
			a = 1f;
		} else if (edad < 8.0) { // granate
			float u = (float) ((edad - 3.0) / 5.0);
			r = Mth.lerp(u, 1f, 0.60f); g = Mth.lerp(u, 0.42f, 0.12f);
			b = 0.06f; a = Mth.lerp(u, 1f, 0.70f);
		} else { // oscuro que se disuelve
			// u is held at 1, so from ENFRIADO onwards the colour is black with alpha 0.
			float u = (float) Math.min(1.0, (edad - 8.0) / (ENFRIADO - 8.0));
			r = Mth.lerp(u, 0.60f, 0.30f); g = Mth.lerp(u, 0.12f, 0.10f);
			b = Mth.lerp(u, 0.06f, 0.12f); a = Mth.lerp(u, 0.7f, 0.0f);
		}
		// Colour is multiplied by alpha and the ARGB alpha is always 0xFF. Fading is done by
		// darkening towards black.
		return argb(r * a, g * a, b * a);
	}

	/** Destello verde donde pasó la sonda. */
	private static int colorVerde(float f) {
		return argb(0.25f * f, 1.0f * f, 0.45f * f);
	}

	private static int argb(float r, float g, float b) {
		// Each channel is clamped to 0..1 and rounded to 0..255 before shifting; << binds tighter
		// than |.
		return 0xFF000000
			| Math.round(Mth.clamp(r, 0, 1) * 255) << 16
			| Math.round(Mth.clamp(g, 0, 1) * 255) << 8
			| Math.round(Mth.clamp(b, 0, 1) * 255);
	}

	private static void sprite(VertexConsumer vc, Vector3f c, Vector3f izq,
			Vector3f arriba, float semi, int color) {
		esquina(vc, c, izq, arriba, semi, semi, color, 0f, 0f);
		esquina(vc, c, izq, arriba, semi, -semi, color, 0f, 1f);
		esquina(vc, c, izq, arriba, -semi, -semi, color, 1f, 1f);
		esquina(vc, c, izq, arriba, -semi, semi, color, 1f, 0f);
	}

	private static void esquina(VertexConsumer vc, Vector3f c, Vector3f izq,
			Vector3f arriba, float l, float a, int color, float u, float v) {
		vc.addVertex(c.x + izq.x * l + arriba.x * a,
				c.y + izq.y * l + arriba.y * a,
				c.z + izq.z * l + arriba.z * a)
			.setColor(color).setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(15728880)
			.setNormal(0, 1, 0);
	}
}
