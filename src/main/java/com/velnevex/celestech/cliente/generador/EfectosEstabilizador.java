package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.generador.GeneradorBE;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Estabilizador Cuántico Celeste: jaula eléctrica e inestable. 4 arcos sobre la
 * esfera del campo, chispas tipo rayo ramificado, y anillos de
 * choque que barren el disco, el casquete y la base en fase con el pulso de energía.
 */
public final class EfectosEstabilizador {
	private EfectosEstabilizador() {}

	private static final float CY = 48f; // altura del eje ecuatorial en el modelo
	private static final float R_CAMPO = 14.6f, DESPLAZAMIENTO = 2.4f, ARCO = 68f;

	/**
	 * Skips all work when no body is drawn or strength is at most 0.01; the three layers are then
	 * drawn plasma first, shock rings next, sparks last.
	 */
	static void dibujar(GeneradorBE g, float t, float fuerza, Matrix4f m, VertexConsumer vc, Vector3f izq, Vector3f arriba) {
		TipoAstro astro = g.astroDibujado();
		if (astro == null || fuerza <= 0.01f) return;
		boolean magnetar = astro == TipoAstro.MAGNETAR;

		int c = astro.color();
		// Each channel is lifted 45% toward white before use, so a pure red 0xFF0000 becomes about
		// (1, 0.45, 0.45).
		float cr = EfectosPenrose.mezcla(((c >> 16) & 0xff) / 255f);
		float cg = EfectosPenrose.mezcla(((c >> 8) & 0xff) / 255f);
		float cb = EfectosPenrose.mezcla((c & 0xff) / 255f);

		plasma(vc, m, izq, arriba, t, fuerza, magnetar);
		choques(vc, m, t, fuerza, magnetar, cr, cg, cb);
		arcos(vc, m, t, fuerza, magnetar);
	}

	/** Punto del arco eléctrico k (0..3) parametrizado por s∈[0,1] a lo largo del arco. */
	private static Vector3f campo(int k, float s) {
		// Maps s in [0,1] to an angle from -68° to +68° about the equator, so each arc spans 136°
		// of the field sphere.
		float a = (-ARCO + 2f * ARCO * s) * Mth.DEG_TO_RAD;
		// Arcs sit at 45°, 135°, 225° and 315°, on the diagonals rather than the axes.
		float fi = (45f + 90f * k) * Mth.DEG_TO_RAD;
		// The circle centre is pushed out by DESPLAZAMIENTO before rotating about Y, so the arc
		// bulges 2.4 u beyond a plain sphere of radius 14.6.
		float x = DESPLAZAMIENTO + R_CAMPO * Mth.cos(a);
		float y = CY + R_CAMPO * Mth.sin(a);
		return new Vector3f(x * Mth.cos(fi), y, -x * Mth.sin(fi));
	}

	/** Partículas que viajan por los arcos + estelas. */
	private static void plasma(VertexConsumer vc, Matrix4f m, Vector3f izq, Vector3f arriba, float t, float fuerza, boolean magnetar) {
		float velocidad = magnetar ? 0.55f : 0.9f;
		for (int k = 0; k < 4; k++) {
			for (int j = 0; j < 3; j++) {
				// Three particles per arc, a third of the path apart, and each arc is offset by a
				// quarter so the four arcs are out of step.
				float s = Luz.frac(t * velocidad + k * 0.25f + j / 3f);
				float vida = Mth.sin(s * Mth.PI); // se desvanece en los extremos del arco
				Vector3f p = m.transformPosition(campo(k, s));
				Luz.disco(vc, p, izq, arriba, 0.16f, 1f, 0.8f, 0.45f, 0.45f * vida * fuerza);
				Luz.disco(vc, p, izq, arriba, 0.055f, 1f, 1f, 0.95f, vida * fuerza);
				// Estela corta hacia atrás del trayecto.
				List<Vector3f> estela = new ArrayList<>();
				for (int i = 0; i < 7; i++) {
					// Trail samples step 0.018 backwards along the arc; at most seven points cover
					// about 0.11 of the path.
					float si = s - i * 0.018f;
					// Stops at the arc start instead of wrapping, so a particle that just
					// reappeared has a short or no trail.
					if (si < 0f) break;
					estela.add(m.transformPosition(campo(k, si)));
				}
				// A trace needs at least two points; at s below 0.018 only one exists and nothing
				// is drawn.
				if (estela.size() > 1) {
					Luz.trazo(vc, estela, 0.04f, 1f, 0.75f, 0.35f, 0.6f * vida * fuerza);
				}
			}
		}
	}

	/** Anillos de choque: barren el disco, su casquete y la base, en fase con el pulso. */
	private static void choques(VertexConsumer vc, Matrix4f m, float t, float fuerza, boolean magnetar, float r, float g, float b) {
		float periodo = magnetar ? 1.6f : 0.5f;
		// Duración del choque acotada al periodo: jamás pisa el choque siguiente.
		float edad = Luz.frac((t - (magnetar ? 0f : 0.125f)) / periodo) * periodo;
		// Shock lasts 1.3 s of a 1.6 s period, or 0.45 s of 0.5 s; the rest of the period draws
		// nothing.
		float u = edad / (magnetar ? 1.3f : 0.45f);
		if (u >= 1f) return;
		// Alpha falls with the square of remaining life, e.g. u = 0.5 gives a quarter of the start
		// alpha.
		float a = (magnetar ? 0.55f : 0.4f) * fuerza * (1f - u) * (1f - u);
		// Disco del panel.
		anilloH(vc, m, CY, 4f + (magnetar ? 20 : 15) * u, 0.04f + 0.08f * u, r, g, b, a);
		// Casquete y base, barridos en fase.
		anilloH(vc, m, 78.6f, 4f + 6f * u, 0.04f, r, g, b, a * 0.8f);
		anilloH(vc, m, 16f, 4f + 7f * u, 0.04f, r, g, b, a * 0.6f);
	}

	/**
	 * Horizontal ring at height y; 49 points close the loop because the last equals the first.
	 */
	private static void anilloH(VertexConsumer vc, Matrix4f m, float y, float radio, float ancho, float r, float g, float b, float a) {
		Vector3f antes = null;
		int n = 48;
		for (int i = 0; i <= n; i++) {
			float th = i * Mth.TWO_PI / n;
			Vector3f p = m.transformPosition(new Vector3f(radio * Mth.cos(th), y, radio * Mth.sin(th)));
			if (antes != null) {
				Vector3f dir = new Vector3f(p).sub(antes).normalize();
				Luz.cinta(vc, antes, p, Luz.lado(dir, antes).mul(ancho), Luz.lado(dir, p).mul(ancho), r, g, b, a, a);
			}
			antes = p;
		}
	}

	/** Chispas ramificadas: arcos nuevos 12 veces por segundo entre dos puntos de la esfera. */
	private static void arcos(VertexConsumer vc, Matrix4f m, float t, float fuerza, boolean magnetar) {
		// The seed changes only 12 times a second, so every frame within the same twelfth of a
		// second redraws the same sparks.
		int cuadro = (int) (t * 12f);
		Random azar = new Random(cuadro * 7919L);
		int n = magnetar ? 3 : 2;
		for (int i = 0; i < n; i++) {
			// Each potential spark fires with probability 0.45.
			if (azar.nextFloat() > 0.45f) continue; // no todos los cuadros saltan chispa
			// Punto sobre la esfera eléctrica y punto opuesto CERCANO (arco corto).
			float ang = azar.nextFloat() * Mth.TWO_PI;
			boolean abajo = azar.nextBoolean();
			Vector3f desde = m.transformPosition(new Vector3f(
				10.3f * Mth.cos(ang), abajo ? 31.5f : 64.5f, 10.3f * Mth.sin(ang)));
			// The target angle stays within ±0.3 rad of the start, keeping the spark short.
			float ang2 = ang + (azar.nextFloat() - 0.5f) * 0.6f;
			// Blanco vivo para leerse a distancia; en el magnetar, tinte frío.
			Vector3f hasta = m.transformPosition(new Vector3f(
				(R_CAMPO + 0.9f) * Mth.cos(ang2), CY + (abajo ? -1.5f : 1.5f), (R_CAMPO + 0.9f) * Mth.sin(ang2)));
			Luz.relampago(vc, desde, hasta, azar, 5, 0.25f, 0.022f,
				magnetar ? 0.85f : 1f, magnetar ? 0.6f : 0.75f, magnetar ? 1f : 0.4f, 0.8f * fuerza);
		}
	}
}
