package com.velnevex.celestech.cliente.astillero;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.astillero.FaseEntrega;
import com.velnevex.celestech.astillero.FaseFabricacion;
import com.velnevex.celestech.astillero.GeometriaAstillero;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.cliente.medicion.Ablacion;
import com.velnevex.celestech.cliente.plataforma.LlamasCohete;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efectos de luz de la fabricación en el astillero: anillos de escaneo,
 * costuras del tramo en curso, arcos de soldadura sobre los brazos y halos.
 * La geometría llega en píxeles locales.
 */
public final class EfectosFabricacion {

	private EfectosFabricacion() {}

	private static final ResourceLocation HALO =
		CelesTech.id("textures/misc/halo_llama.png");

	private static final float[] NARANJA = {1.00f, 0.55f, 0.15f};
	private static final float[] AMARILLO = {1.00f, 0.78f, 0.35f};
	private static final float[] CIAN = {0.25f, 0.80f, 1.00f};
	private static final float[] ARCO = {1.00f, 0.72f, 0.30f};

	/** Segmentos por vuelta de cada anillo. */
	private static final int LADOS = 36;

	/**
	 * Dibuja anillos de escaneo, costuras, arcos y halos de la fase en curso.
	 * Todo desde {@code buffers.getBuffer}.
	 *
	 * @param pila      pose en el origen del bloque
	 * @param tiempo    segundos con parcial (latidos de las chispas)
	 */
	public static void dibujar(AstilleroBE astillero, int modulo, float progreso,
			float partialTick, PoseStack pila, MultiBufferSource buffers,
			float tiempo) {
		if (Ablacion.sinHalos) return;
		var visual = astillero.visual;
		Matrix4f pose = pila.last().pose();
		double yBase = FaseMontaje.baseModuloPx(modulo);
		double yTope = FaseMontaje.cimaModuloPx(modulo);

		float escaneo = FaseFabricacion.escaneo(progreso);
		int tramo = FaseFabricacion.tramoEnCurso(modulo, progreso);
		// Durante la entrega no hay costura.
		float costura = astillero.entregando()
			? -1f : FaseFabricacion.costura(modulo, progreso);
		boolean suelda = costura >= 0f;
		float bloqueo = FaseFabricacion.bloqueo(progreso);

		// Entrega en curso: la apertura de la escotilla marca la suelta.
		var entrega = astillero.entregando()
			? FaseEntrega.calcular(astillero.faseEntrega(partialTick),
				GeometriaAstillero.altoModulo(modulo)) : null;
		float suelta = entrega == null ? 0f : entrega.escotilla();

		// Returns before asking for any buffer, so a frame with no active phase adds no geometry
		// at all.
		if (escaneo < 0f && !suelda && bloqueo <= 0.01f && suelta <= 0.01f) {
			return;
		}

		VertexConsumer luz = TiposRender.luz(buffers);

		// Anillos de escaneo: bajan desde la cima del módulo hasta su base,
		// con el radio de la sección que iluminan.
		if (escaneo >= 0f) {
			// escaneo 0 puts the ring at the top of the module and 1 at its base.
			double y = yTope - (yTope - yBase) * escaneo;
			anillosEscaneo(luz, pose,
				(float) GeometriaAstillero.yAstillero(modulo, y),
				GeometriaAstillero.radio(modulo, y) + 3f, escaneo);
		}

		if (suelda) {
			// Costura del tramo en curso.
			costuras(astillero, modulo, tramo, costura, progreso, luz, pose);
			// Arcos de soldadura entre la punta de cada brazo y su contacto.
			arcos(astillero, modulo, progreso, luz, pose, tiempo);
		}

		// ── La suelta: anillos naranja y cián en el corte mientras la junta
		// queda dentro del módulo.
		if (suelta > 0.01f) {
			double yJunta = GeometriaAstillero.yCohete(modulo,
				entrega.corteY() - entrega.dy());
			// Only draws while the joint is within the module, with a 1 px margin, and the floor
			// is visible.
			if (yJunta >= yBase - 1 && yJunta <= yTope + 1 && entrega.piso() > 0.02f) {
				float radio =
					(GeometriaAstillero.radio(modulo, Math.min(Math.max(yJunta, yBase),
						yTope - 0.1)) + 3f) / 16f;
				float p = entrega.piso();
				float cx = 0f, cz = 64f;
				circulo(luz, pose, (float) entrega.corteY() + 0.6f, radio, NARANJA,
					0.95f * p, 0.05f, cx, cz);
				circulo(luz, pose, (float) entrega.corteY() + 0.6f, radio + 0.13f, CIAN,
					0.6f * p, 0.03f, cx, cz);
			}
		}

		Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
		Vector3f izq = cam.getLeftVector();
		Vector3f arriba = cam.getUpVector();
		VertexConsumer halo = buffers.getBuffer(TiposRender.resplandor(HALO));

		// ── Halos de soldadura en el punto de contacto de cada brazo.
		if (suelda) {
			for (int b = 0; b < 4; b++) {
				// The intensity is the shared visual activity, the same for all four arms; only
				// the flicker changes per arm.
				float f = visual.actividad;
				if (f <= 0.02f) continue;
				double[] p = contacto(astillero, modulo, progreso, b);
				Vector3f c = punto(pose, p);
				float ritmo = chispa(tiempo, b);
				float cinta = 0.9f * f * ritmo;
				sprite(halo, c, izq, arriba, 1.30f,
					LlamasCohete.colorFrio(cinta));
				sprite(halo, c, izq, arriba, 0.60f, LlamasCohete.color(f * ritmo));
				sprite(halo, c, izq, arriba, 0.28f, LlamasCohete.color(f));
				sprite(halo, c, izq, arriba, 0.28f, LlamasCohete.color(f));
			}
		}

		// ── La suelta: resplandor sobre el centro mientras se suelta el módulo.
		if (suelta > 0.01f) {
			double cx = 0, cz = 64, py = 64;
			Vector3f c = punto(pose, (float) cx, (float) py + 3f, (float) cz);
			sprite(halo, c, izq, arriba, 2.4f, LlamasCohete.color(0.30f * suelta));
			sprite(halo, c, izq, arriba, 1.2f, LlamasCohete.color(0.38f * suelta));
		}

		// ── Bloqueo: resplandor en el centro del módulo, mayor cuanto más alto.
		if (bloqueo > 0.01f) {
			Vector3f c = punto(pose, 0f,
				(float) GeometriaAstillero.yAstillero(modulo, (yBase + yTope) / 2),
				64f);
			float r = 2.0f + 0.03f * (float) (yTope - yBase);
			sprite(halo, c, izq, arriba, r, LlamasCohete.color(0.28f * bloqueo));
			sprite(halo, c, izq, arriba, r * 0.5f,
				LlamasCohete.color(0.36f * bloqueo));
		}
	}

	/** Punto de contacto de la garra `brazo` sobre la superficie (px). */
	private static double[] contacto(AstilleroBE astillero, int modulo,
			float progreso, int brazo) {
		var visual = astillero.visual;
		double y = visual.alturaBrazo[brazo];
		double yC = GeometriaAstillero.yCohete(modulo, y);
		return GeometriaAstillero.superficie(brazo, y,
			GeometriaAstillero.radio(modulo, yC));
	}

	/** Parpadeo sin estado entre 0.6 y 1.0, con frecuencia distinta por brazo. */
	private static float chispa(float tiempo, int brazo) {
		// |sin| lies within 0..1, so the result is between 0.6 and 1.0; the phase 1.7·brazo sets
		// the arms apart.
		return 0.6f + 0.4f * Math.abs(Mth.sin(
			tiempo * (21f + 5f * brazo) + brazo * 1.7f));
	}

	/**
	 * Un relámpago por brazo entre su punta y su contacto con la superficie,
	 * sembrado con un cubo de tiempo para que la forma sea estable entre saltos.
	 */
	private static void arcos(AstilleroBE astillero, int modulo, float progreso,
			VertexConsumer luz, Matrix4f pose, float tiempo) {
		var visual = astillero.visual;
		if (visual.actividad <= 0.05f) return;
		// La forma salta de patrón cada 3 ticks.
		long cubo = (long) (tiempo * 20f / 3f);
		for (int b = 0; b < 4; b++) {
			double[] punta = GeometriaAstillero.punta(b, visual.alturaBrazo[b],
				visual.extensionBrazo[b]);
			double[] piso = contacto(astillero, modulo, progreso, b);
			Vector3f inicio = punto(pose, punta);
			Vector3f fin = punto(pose, piso);
			// The seed mixes the bucket and the arm. Each arm gets its own bolt, and it keeps the
			// same shape for the whole bucket.
			Random r = new Random(cubo * 31 + b * 977L);
			Luz.relampago(luz, inicio, fin, r, 5, 0.10f, 0.012f,
				ARCO[0], ARCO[1], ARCO[2], 0.9f * visual.actividad * chispa(tiempo, b));
		}
	}

	private static Vector3f punto(Matrix4f pose, double[] px) {
		return punto(pose, (float) px[0], (float) px[1], (float) px[2]);
	}

	private static Vector3f punto(Matrix4f pose, float x, float y, float z) {
		// Pixels to blocks (divide by 16), with X mirrored. Every local point in this class goes
		// through the same sign change.
		return pose.transformPosition(
			new Vector3f(-x / 16f, y / 16f, z / 16f));
	}

	/** Anillos de escaneo y ocho radios naranjas. */
	private static void anillosEscaneo(VertexConsumer vc, Matrix4f pose,
			float yPx, float radioPx, float avance) {
		// Fade-in over the first sixth of the scan and fade-out over the last quarter. For
		// example, avance 0.1 gives min(3.6, 1) · 0.6 = 0.6.
		float f = Mth.clamp((1f - avance) * 4f, 0f, 1f)
			* Mth.clamp(avance * 6f, 0f, 1f);
		float r = radioPx / 16f;
		// Anillos concéntricos: exterior naranja, cián y dos interiores.
		circulo(vc, pose, yPx, r, NARANJA, 0.95f * f, 0.045f);
		circulo(vc, pose, yPx, r + 0.12f, CIAN, 0.55f * f, 0.025f);
		circulo(vc, pose, yPx, r * 0.62f, NARANJA, 0.45f * f, 0.020f);
		circulo(vc, pose, yPx, r * 0.26f, NARANJA, 0.4f * f, 0.020f);
		// Ocho radios entre el anillo interior y el exterior.
		float z = 4f, ypx = yPx / 16f;
		for (int i = 0; i < 8; i++) {
			double ang = Math.PI * 2 * i / 8;
			Vector3f a = pose.transformPosition(new Vector3f(
				(float) Math.cos(ang) * r * 0.26f, ypx,
				z + (float) Math.sin(ang) * r * 0.26f));
			Vector3f b = pose.transformPosition(new Vector3f(
				(float) Math.cos(ang) * r, ypx,
				z + (float) Math.sin(ang) * r));
			Vector3f dir = new Vector3f(b).sub(a);
			// Skips spokes with no length (radius close to 0) so normalize never gets a null
			// vector.
			if (dir.lengthSquared() < 1e-8f) continue;
			dir.normalize();
			Luz.cinta(vc, a, b,
				Luz.lado(dir, a).mul(0.014f), Luz.lado(dir, b).mul(0.014f),
				NARANJA[0], NARANJA[1], NARANJA[2], 0.30f * f, 0.30f * f);
		}
	}

	/**
	 * Costura del tramo en curso: por cada brazo, un arco sobre la junta que
	 * parte de su contacto y barre hasta un cuarto de vuelta según
	 * {@code avance}, más caliente cerca del contacto.
	 */
	private static void costuras(AstilleroBE astillero, int modulo, int tramo,
			float avance, float progreso, VertexConsumer vc, Matrix4f pose) {
		// The seam height is held between 100 and 172 px of the shipyard, even if the segment
		// front falls outside that range.
		double yAstillero = Mth.clamp(GeometriaAstillero.yAstillero(modulo,
			FaseFabricacion.frenteTramoPx(modulo, tramo, progreso)), 100, 172);
		float yPx = (float) yAstillero;
		float radioPx = GeometriaAstillero.radio(modulo,
			GeometriaAstillero.yCohete(modulo, yAstillero)) + 0.6f;
		float r = radioPx / 16f;
		float cx = -0.0f, cz = 4f, y = yPx / 16f;
		// Sweep of at most a quarter turn (π/2); avance is clamped to 0..1.
		double barrido = 1.5707963267948966 * Mth.clamp(avance, 0f, 1f);
		if (barrido < 0.001) return;
		// Two segments per LADOS step of a full turn, and never fewer than 2. A full quarter turn
		// (avance 1) gives π/2 / 2π · 72 = 18 segments.
		int tramos = Math.max(2, (int) Math.ceil(barrido / (Math.PI * 2) * LADOS * 2));
		for (int b = 0; b < 4; b++) {
			// ángulo del contacto del brazo alrededor de (cx, cz)
			double[] contacto = contacto(astillero, modulo, 0f, b);
			// Angle of the contact around the centre (cx, cz) in blocks. X is negated to match the
			// mirroring in punto, so the seam starts right at the arm.
			double a0 = Math.atan2(contacto[2] / 16 - cz, -contacto[0] / 16 - cx);
			for (int t = 0; t < tramos; t++) {
				double f0 = (double) t / tramos, f1 = (double) (t + 1) / tramos;
				// calor is 1 at the contact end and falls towards 0 at the far end. It drives
				// colour, width and alpha.
				float calor = (float) (1 - (f0 + f1) / 2);
				float[] col = {1f, 0.35f + 0.50f * calor * calor,
					0.12f + 0.40f * calor * calor * calor};
				Vector3f[] pt = new Vector3f[2];
				double[] fs = {f0, f1};
				for (int s = 0; s < 2; s++) {
					double ang = a0 - barrido * fs[s];
					pt[s] = pose.transformPosition(new Vector3f(
						cx + (float) Math.cos(ang) * r,
						y,
						cz + (float) Math.sin(ang) * r));
				}
				Luz.trazo(vc, Arrays.asList(pt), 0.035f + 0.025f * calor,
					col[0], col[1], col[2], 0.35f + 0.65f * calor);
			}
		}
	}

	private static void circulo(VertexConsumer vc, Matrix4f pose, float yPx,
			float r, float[] col, float alfa, float ancho) {
		circulo(vc, pose, yPx, r, col, alfa, ancho, 0f, 64f);
	}

	private static void circulo(VertexConsumer vc, Matrix4f pose, float yPx,
			float r, float[] col, float alfa, float ancho,
			float cxPx, float czPx) {
		// Very faint rings produce no geometry.
		if (alfa <= 0.01f) return;
		float y = yPx / 16f, z = czPx / 16f, x = -cxPx / 16f;
		List<Vector3f> puntos = new ArrayList<>(LADOS + 1);
		// LADOS + 1 points: the last one repeats the angle 2π so the ring closes.
		for (int i = 0; i <= LADOS; i++) {
			double ang = Math.PI * 2 * i / LADOS;
			puntos.add(pose.transformPosition(new Vector3f(
				x + (float) Math.cos(ang) * r, y,
				z + (float) Math.sin(ang) * r)));
		}
		Luz.trazo(vc, puntos, ancho, col[0], col[1], col[2], alfa);
	}

	private static void sprite(VertexConsumer vc, Vector3f c, Vector3f izq,
			Vector3f arriba, float semi, int color) {
		// Camera-facing quad: each corner moves ±semi along the camera's left and up vectors, with
		// the texture's UVs at the corners.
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
