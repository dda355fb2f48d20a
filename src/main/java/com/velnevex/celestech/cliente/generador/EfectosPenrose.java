package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.generador.GeneradorBE;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reactor de Penrose de agujero negro: pozo gravitatorio en espiral, aros anidados que ruedan,
 * arcos hacia los colectores y onda de choque de la última tragada.
 *
 * <p>Espacio modelo: bloque local a 16 u/bloque.</p>
 */
public final class EfectosPenrose {
	private EfectosPenrose() {}

	private static final float CY = 48f;           // altura del eje ecuatorial en el modelo
	private static final float R_POZO = 30f;       // alcance de los efectos en u
	/**
	 * Diagonal component of a point 12.4 u in from the corner at 32 u.
	 */
	private static final float PUNTA = 32f - 12.4f / Mth.SQRT_OF_TWO; // distancia a las puntas, en diagonal

	static void dibujar(GeneradorBE g, float t, float fuerza, Matrix4f m, VertexConsumer vc,
						Vector3f izq, Vector3f arriba, Vector3f[] colectores) {
		TipoAstro astro = g.astroDibujado();
		if (astro == null || fuerza <= 0.01f) return;
		// The radius is in model units; dividing by 16 gives blocks for the camera-facing rings.
		float rh = astro.radio(); // radio del astro en u

		int c = astro.color();
		float cr = mezcla(((c >> 16) & 0xff) / 255f);
		float cg = mezcla(((c >> 8) & 0xff) / 255f);
		float cb = mezcla((c & 0xff) / 255f);

		pozo(vc, m, t, rh, fuerza, cr, cg, cb);
		// Horizonte de sucesos: un anillo fino lo recorta sobre el fondo.
		Vector3f centro = m.transformPosition(new Vector3f(0f, CY, 0f));
		aro(vc, centro, izq, arriba, rh * 1.4f / 16f, 0.05f, 1f, 0.95f, 0.85f,
			0.55f * fuerza * (0.85f + 0.15f * Mth.sin(t * 9f)));
		aro(vc, centro, izq, arriba, rh * 1.4f / 16f, 0.12f, cr, cg, cb, 0.12f * fuerza);
		sifones(vc, m, t, fuerza, colectores);
		float tragada = AlimentacionPenrose.desdeTragada(g, t);
		if (tragada >= 0f) onda(vc, m, centro, izq, arriba, tragada, rh, fuerza, cr, cg, cb);
	}

	/**
	 * Pozo en espiral: 16 radiales desde cerca del horizonte hasta el borde del pozo, que giran con el
	 * tiempo y se tuercen más cerca del astro, más aros anidados que ruedan con un punto brillante.
	 */
	private static void pozo(VertexConsumer vc, Matrix4f m, float t, float rh, float fuerza,
							 float r, float g, float b) {
		// Radials start at 1.3 times the body radius, outside the horizon ring drawn at 1.4 times.
		float r0 = rh * 1.3f;
		int pasos = 14;
		for (int k = 0; k < 16; k++) {
			float th0 = k * Mth.TWO_PI / 16f;
			Vector3f antes = null;
			for (int i = 0; i <= pasos; i++) {
				// Radial logarítmico: el tramo cercano al horizonte queda bien muestreado.
				float rr = r0 * (float) Math.pow(R_POZO / r0, (float) i / pasos);
				// The twist term 2.4·rh/rr grows toward the centre, bending the radials into a
				// spiral.
				Vector3f p = m.transformPosition(punto(rr, th0 + 0.5f * t + 2.4f * rh / rr, rh));
				if (antes != null) {
					// Alpha drops to zero at the well's edge.
					float a = 0.4f * fuerza * (float) Math.pow(1f - rr / R_POZO, 0.6);
					Vector3f dir = new Vector3f(p).sub(antes).normalize();
					Luz.cinta(vc, antes, p, Luz.lado(dir, antes).mul(0.03f), Luz.lado(dir, p).mul(0.03f),
						r, g, b, a, a);
				}
				antes = p;
			}
		}
		// Aros anidados que ruedan más despacio cuanto más lejos, con un punto brillante.
		for (float f : new float[]{1.5f, 2.2f, 3.2f, 4.6f, 6.6f}) {
			float rr = r0 * f;
			// Factors rise, so the first ring beyond the well ends the loop.
			if (rr > R_POZO) break;
			float giro = t * 2.2f / f;
			float a0 = 0.38f * fuerza * (1f - rr / R_POZO);
			Vector3f antes = null;
			int n = 48;
			for (int i = 0; i <= n; i++) {
				float th = i * Mth.TWO_PI / n;
				Vector3f p = m.transformPosition(punto(rr, th + giro, rh));
				if (antes != null) {
					// A narrow bright spot on each ring, from the eighth power of the cosine.
					float brillo = 0.6f + 0.8f * (float) Math.pow(Math.max(0f, Mth.cos(th - giro * 3f)), 8);
					Vector3f dir = new Vector3f(p).sub(antes).normalize();
					Luz.cinta(vc, antes, p, Luz.lado(dir, antes).mul(0.03f), Luz.lado(dir, p).mul(0.03f),
						r, g, b, a0 * brillo, a0 * brillo);
				}
				antes = p;
			}
		}
	}

	/** Punto del pozo a radio rr: se hunde bajo el ecuador en proporción a rh/rr. */
	private static Vector3f punto(float rr, float th, float rh) {
		// Depth falls off as 1/rr, e.g. rr = 2·rh sinks 4.5 u below the equator.
		return new Vector3f(rr * Mth.cos(th), CY - 9f * rh / rr, rr * Mth.sin(th));
	}

	/** Arcos entre las puntas y los colectores cercanos. */
	private static void sifones(VertexConsumer vc, Matrix4f m, float t, float fuerza, Vector3f[] colectores) {
		// Sparks change 16 times a second; the seed mixes frame, tip and collector so each pair
		// flickers independently.
		int cuadro = (int) (t * 16f); // las chispas saltan 16 veces por segundo
		for (int s = 0; s < 4; s++) {
			float sx = (s % 2 == 0) ? 1f : -1f, sz = s < 2 ? 1f : -1f;
			Vector3f punta = m.transformPosition(new Vector3f(sx * PUNTA, CY, sz * PUNTA));
			for (int k = 0; k < colectores.length; k++) {
				Vector3f col = colectores[k];
				if (col == null) continue; // sin colector no hay arco
				float d = col.distance(punta);
				// Only collectors within 0.75 of a tip, in transformed space, get an arc.
				if (d > 0.75f) continue; // demasiado lejos para saltar
				// Una de cada cuatro veces no salta.
				Random azar = new Random(cuadro * 131L + s * 17L + k);
				if (azar.nextFloat() < 0.25f) continue;
				float cerca = 1f - d / 0.75f; // más cerca brilla más
				Luz.relampago(vc, col, punta, azar, 6, 0.18f, 0.028f,
					1f, 0.72f, 0.3f, Math.min(1f, 0.4f + cerca) * fuerza);
			}
		}
	}

	// --- Onda de choque de la última tragada ---

	private static void onda(VertexConsumer vc, Matrix4f m, Vector3f centro, Vector3f izq,
							 Vector3f arriba, float s, float rh, float fuerza, float r, float g, float b) {
		// Dos anillos escalonados 0,25 s.
		for (int k = 0; k < 2; k++) {
			// Each ring lasts 1.6 s; the second starts 0.25 s after the first.
			float u = Mth.clamp((s - k * 0.25f) / 1.6f, 0f, 1f);
			if (u <= 0f || u >= 1f) continue;
			// Ease-out from the body radius to 44 u.
			float rr = rh + (44f - rh) * (1f - (1f - u) * (1f - u));
			float a = 0.55f * fuerza * (1f - u) * (1f - u);
			Vector3f antes = null;
			int n = 64;
			for (int i = 0; i <= n; i++) {
				float th = i * Mth.TWO_PI / n;
				// Se extiende a media profundidad del pozo.
				Vector3f p = m.transformPosition(new Vector3f(rr * Mth.cos(th),
					CY - 9f * rh / Math.max(rr, rh * 1.3f) * 0.5f, rr * Mth.sin(th)));
				if (antes != null) {
					Vector3f dir = new Vector3f(p).sub(antes).normalize();
					float w = 0.04f + 0.08f * u;
					Luz.cinta(vc, antes, p, Luz.lado(dir, antes).mul(w),
						Luz.lado(dir, p).mul(w), r, g, b, a, a);
				}
				antes = p;
			}
		}
		// Flash breve blanco en el punto de entrada (ventana 0–0,4 s).
		float f = Math.max(0f, 1f - s / 0.4f);
		if (f > 0f) Luz.disco(vc, centro, izq, arriba, rh * 2.2f / 16f, 1f, 0.95f, 0.85f, 0.6f * f * fuerza);
	}

	/** Anillo en un plano perpendicular al eje de cámara (lee de frente en cualquier dirección). */
	static void aro(VertexConsumer vc, Vector3f c, Vector3f izq, Vector3f arriba,
					float radio, float ancho, float r, float g, float b, float a) {
		int n = 40;
		for (int i = 0; i < n; i++) {
			float a0 = i * Mth.TWO_PI / n, a1 = (i + 1) * Mth.TWO_PI / n;
			// Built from the camera's left and up vectors, so the ring always faces the viewer.
			Vector3f p0 = new Vector3f(izq).mul(Mth.cos(a0) * radio).add(new Vector3f(arriba).mul(Mth.sin(a0) * radio)).add(c);
			Vector3f p1 = new Vector3f(izq).mul(Mth.cos(a1) * radio).add(new Vector3f(arriba).mul(Mth.sin(a1) * radio)).add(c);
			// Anchos radiales, en el plano del aro.
			Vector3f l0 = new Vector3f(p0).sub(c).normalize().mul(ancho);
			Vector3f l1 = new Vector3f(p1).sub(c).normalize().mul(ancho);
			Luz.cinta(vc, p0, p1, l0, l1, r, g, b, a, a);
		}
	}

	static float mezcla(float v) { return v + (1f - v) * 0.45f; } // acerca el color al blanco
}
