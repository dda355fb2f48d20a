package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.Trazo;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Energía del cañón mientras carga y dispara: aros de bobina, rieles de
 * alimentación, brillo de la boca y calor de la culata.
 *
 * <p>Los tiempos nacen del estado vivo ({@link CanonBE#estado}, {@link CanonBE#ticksEstado})
 * para que cada cañón cuente el suyo.
 */
final class EnergiaCanon {
	private EnergiaCanon() {
	}

	/** {Z a lo largo del tubo, radio en dieciseisavos de bloque}. */
	private static final float[][] BOBINAS =
			{{4.75F, 9.7F}, {-2F, 9.7F}, {-9F, 9.7F}, {-22F, 9.1F}, {-30F, 9.1F}, {-38F, 9.1F},
					{-46F, 9.1F}};

	/** Altura del eje del tubo en el espacio del modelo. */
	private static final float EJE_Y = 56F;

	/** Naranja del conductor. */
	private static final float[] NARANJA = {1F, 0.45F, 0.06F};
	/** Ambar del arco vivo. */
	private static final float[] AMBAR = {1F, 0.75F, 0.35F};
	/** Blanco cálido del núcleo. */
	private static final float[] BLANCO = {1F, 0.93F, 0.78F};

	/**
	 * Dibuja la energía del cañón orientada a la cámara.
	 * @param vc Consumidor de la capa aditiva.
	 * @param c Entidad de bloque con el estado y el tiempo del cañón.
	 * @param izq Vector izquierdo de pantalla.
	 * @param arriba Vector superior de pantalla.
	 */
	static void dibujar(VertexConsumer vc, CanonBE c, Vector3f izq, Vector3f arriba) {
		EstadoCanon estado = c.estado();
		if (estado != EstadoCanon.CARGANDO && estado != EstadoCanon.DISPARANDO) {
			return;
		}
		boolean rayo = estado == EstadoCanon.DISPARANDO && c.pausa() == 0;
		Matrix4f matriz = c.visual.tubo;
		float tiempo = c.visual.tiempo;
		// Seconds in the current state from the server tick count, so each cannon keeps its own
		// timing.
		float seg = c.ticksEstado() / 20F;
		float carga = LucesCanon.carga(seg);

		// Eje del tubo en mundo → base perpendicular para los anillos
		Vector3f eje = matriz.transformDirection(new Vector3f(0F, 0F, 1F)).normalize();
		Vector3f[] base = Trazo.base(eje);
		for (int k = 0; k < BOBINAS.length; k++) {
			float brillo = LucesCanon.bobina(k, estado, rayo, seg, tiempo);
			// Coil brightness below 0.5 draws nothing; 1.3 reaches full strength and anything
			// above is clamped at 1.2, e.g. 0.9 gives 0.5.
			float fuerza = Mth.clamp((brillo - 0.5F) / 0.8F, 0F, 1.2F);
			// Rings too faint to notice are skipped to save the 64 segments they cost.
			if (fuerza <= 0.01F) {
				continue;
			}
			Vector3f centro =
					matriz.transformPosition(new Vector3f(0F, EJE_Y, BOBINAS[k][0]));
			// The table radius is in sixteenths, so 9.7 becomes about 0.61 blocks.
			float radio = BOBINAS[k][1] / 16F;
			Trazo.aro(vc, centro, base[0], base[1], radio * 1.08F, 0.1375F, 0F, 6.2831855F, 32,
					NARANJA[0], NARANJA[1], NARANJA[2], 0.42F * fuerza, null);
			Trazo.aro(vc, centro, base[0], base[1], radio * 0.98F, 0.04375F, 0F, 6.2831855F, 32,
					BLANCO[0], BLANCO[1], BLANCO[2], 0.70F * fuerza, null);
		}

		// ── Rieles de alimentación ─────────────────────────────────────────────
		// Tres rieles a lo largo del tubo: crecen con la carga y pulsan durante el rayo.
		float rail = rayo ? (0.8F + 0.2F * Mth.sin(tiempo * 30F)) : (0.25F + 0.6F * carga);
		// Rails at 90, 0 and 180 degrees cover the top and both sides at radius 7.3 around the
		// axis; the underside has none.
		for (float angulo : new float[]{90F, 0F, 180F}) {
			float x = 7.3F * Mth.cos(angulo * Mth.DEG_TO_RAD);
			float y = EJE_Y + 7.3F * Mth.sin(angulo * Mth.DEG_TO_RAD);
			Vector3f[] punto = {
					matriz.transformPosition(new Vector3f(x, y, -19F)),
					matriz.transformPosition(new Vector3f(x, y, -33.75F)),
					matriz.transformPosition(new Vector3f(x, y, -48.5F))};
			// Three phase offsets along the rail make the pulse appear to travel down the tube
			// while firing.
			float f0 = rayo ? (0.7F + 0.3F * Mth.sin(tiempo * 18F)) : 1F;
			float f1 = rayo ? (0.7F + 0.3F * Mth.sin(tiempo * 18F - 1.5F)) : 1F;
			float f2 = rayo ? (0.7F + 0.3F * Mth.sin(tiempo * 18F - 3F)) : 1F;
			Trazo.linea(vc, punto, new float[]{0.1F, 0.1F, 0.1F},
					new float[]{0.35F * rail * f0, 0.35F * rail * f1, 0.35F * rail * f2}, NARANJA[0],
					NARANJA[1], NARANJA[2], null);
		}

		// ── Boca del tubo ─────────────────────────────────────────────────────────
		// Crece con la carga y queda al máximo mientras sale el rayo.
		float boca = rayo ? 1F : (carga * carga);
		if (boca > 0.01F) {
			Vector3f centroBoca =
					matriz.transformPosition(new Vector3f(0F, EJE_Y, -63.5F));
			// While firing the pulse is fixed at 30 rad/s; while charging it speeds up from 8 to
			// 28 with charge.
			float late = 1F + 0.12F * Mth.sin(tiempo * (rayo ? 30F : 8F + 20F * carga));
			Luz.disco(vc, centroBoca, izq, arriba,
					(14F + 6F * boca) / 16F * late, NARANJA[0], NARANJA[1],
					NARANJA[2], 0.35F * boca);
			Luz.disco(vc, centroBoca, izq, arriba, 0.375F * late, AMBAR[0], AMBAR[1], AMBAR[2],
					0.60F * boca);
			Luz.disco(vc, centroBoca, izq, arriba, 0.15625F, BLANCO[0], BLANCO[1], BLANCO[2],
					0.90F * boca);
		}

		// ── Culata ───────────────────────────────────────────────────────────────
		float calor = rayo ? 0.8F : carga;
		if (calor > 0.05F) {
			Vector3f rec = matriz.transformPosition(new Vector3f(0F, EJE_Y, 13.5F));
			Luz.disco(vc, rec, izq, arriba, 1F, NARANJA[0], NARANJA[1], NARANJA[2], 0.12F * calor);
		}
	}
}
