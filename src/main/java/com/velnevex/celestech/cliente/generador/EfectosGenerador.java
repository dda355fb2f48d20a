package com.velnevex.celestech.cliente.generador;

import com.velnevex.celestech.astro.DanzaAstro;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.util.RelojAnimacion;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Efectos visuales del generador: fotosfera + halo + halo de evento + haces.
 */
public final class EfectosGenerador {
	private EfectosGenerador() {}

	public static final float LARGO_HAZ = 30f;
	private static final int TRAMOS_HAZ = 16;

	/** Generadores con efectos visibles (astro con intensidad o explosión en curso). */
	public static final Set<GeneradorBE> ACTIVOS = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Per-generator visual state that outlives single frames; only actualizar creates entries.
	 */
	private static final Map<GeneradorBE, Visual> VISUALES = new MapaDeMaquinas<>();

	/** Estado visual interpolable de un generador. */
	private static final class Visual {
		float intensidad, evento;
		long ultimoDibujo;
		TipoAstro astro;
		float luz = 1f, fase;
		// Mutable a propósito: vive en el mapa y persiste entre frames.
		long explosion = Long.MIN_VALUE;
		TipoAstro explotado;
		float rmax = 1f;
	}

	/**
	 * Alimenta la caché visual del generador y su pertenencia a ACTIVOS. Sólo escribe; el dibujo lee de aquí.
	 */
	static void actualizar(GeneradorBE g) {
		Visual v = VISUALES.computeIfAbsent(g, k -> new Visual());
		long ahora = Util.getMillis();
		// The first update uses dt 0, and gaps are capped at 0.1 s so a long pause does not snap
		// fades to their target.
		float dt = v.ultimoDibujo == 0L ? 0f : Math.min(0.1f, (ahora - v.ultimoDibujo) / 1000f);
		v.ultimoDibujo = ahora;

		TipoAstro astro = g.astroDibujado();
		boolean activo = astro != null && g.estado().produce();
		if (astro != null) v.astro = astro;
		// Fades in over about 0.83 s and out over 1.25 s.
		v.intensidad = Luz.acercar(v.intensidad, activo ? 1f : 0f, dt * (activo ? 1.2f : 0.8f));
		v.evento = Luz.acercar(v.evento, activo && g.evento() ? 1f : 0f, dt * 3f);
		// Latido de la danza del astro.
		v.luz = g.luzDanza(0f);
		// Fase del haz integrada a la velocidad del astro.
		v.fase += dt * g.velocidadAstroDibujado(0f);
		v.explosion = g.explosion();
		v.explotado = g.astroExplotado();
		// Explosion radius never drops below 0.8 blocks.
		v.rmax = Math.max(0.8f, g.familia().medioAncho() * 0.95f);
		// Estallando cuenta como visible aunque el astro se haya retirado de la caja.
		boolean estallando = g.getLevel() != null && v.explotado != null
			&& (g.getLevel().getGameTime() - v.explosion) / 20f < DanzaAstro.duracionFinal(v.explotado);
		// A generator stays in ACTIVOS while fading out or exploding, so the explosion still draws
		// after the body is gone.
		if ((v.intensidad <= 0f || v.astro == null) && !estallando) ACTIVOS.remove(g);
		else ACTIVOS.add(g);
	}

	/**
	 * Dibuja los efectos de los generadores activos tras las block entities. Toda la entrada sale de la
	 * caché alimentada por {@link #actualizar}.
	 */
	public static void dibujarEfectos(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
		if (ACTIVOS.isEmpty()) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;

		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		Camera camara = mc.gameRenderer.getMainCamera();
		Vec3 cam = camara.getPosition();
		Vector3f izq = camara.getLeftVector();
		Vector3f arriba = camara.getUpVector();
		float t = RelojAnimacion.segundos(mc.level.getGameTime(), e.getPartialTick().getGameTimeDeltaPartialTick(false));
		long ahora = Util.getMillis();

		VertexConsumer vc = TiposRender.luz(buffers);

		// ACTIVOS holds generators weakly, so ones no longer referenced elsewhere drop out without
		// explicit removal.
		for (GeneradorBE g : ACTIVOS) {
			Visual v = VISUALES.get(g);
			// Entries whose cache was not refreshed in the last 250 ms are skipped but kept in the
			// set.
			if (v == null || ahora - v.ultimoDibujo > 250) continue; // se paró de renderizar

			BlockPosF p = new BlockPosF(g);
			Vector3f c = new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));

			// The explosion is drawn before the intensity check, so it survives after the body
			// fades to zero.
			if (v.explotado != null) {
				float s = (mc.level.getGameTime() - v.explosion
					+ e.getPartialTick().getGameTimeDeltaPartialTick(false)) / 20f;
				FinalesAstro.dibujar(vc, c, izq, arriba, v.explotado, s, v.explotado.radio() / 16f, v.rmax, v.explosion);
			}

			// Drawing of the body and beams stops here when the body is absent or fully faded.
			if (v.astro == null || v.intensidad <= 0f) continue;

			float radio = v.astro.radio() / 16f;
			int col = v.astro.color();
			float r = ((col >> 16) & 0xff) / 255f, gr = ((col >> 8) & 0xff) / 255f, b = (col & 0xff) / 255f;
			// Hashing the block position desynchronises the pulse between neighbouring generators.
			float latido = 1f + 0.06f * Mth.sin(t * 3f + g.getBlockPos().hashCode());
			// An event raises strength by up to 80%.
			float fuerza = v.intensidad * (1f + 0.8f * v.evento) * v.luz;

			if (v.astro.tier() == 5) {
				// Tier 5: sin núcleo brillante, sólo una nube amplia y tenue.
				Luz.disco(vc, c, izq, arriba, radio * 3.2f * latido, r, gr, b, 0.07f * fuerza);
			} else {
				// Esfera/plasma: halo suave + núcleo brillante.
				Luz.disco(vc, c, izq, arriba, radio * 2.4f * latido, r, gr, b, 0.1f * fuerza);
				Luz.disco(vc, c, izq, arriba, radio * 1.45f, blanquear(r), blanquear(gr), blanquear(b), 0.16f * fuerza);
			}

			// Only pulsars and magnetars draw beams.
			if (v.astro == TipoAstro.PULSAR || v.astro == TipoAstro.MAGNETAR) {
				haz(vc, c, radio, v, r, gr, b, v.fase);
			}
		}

		// Flushes the light buffer once after all generators.
		TiposRender.acabarLuz(buffers);
	}

	/**
	 * Centre sits mid-block in X and Z, with its height taken from the family's centroY.
	 */
	private record BlockPosF(double x, double y, double z) { BlockPosF(GeneradorBE g) { this(g.getBlockPos().getX() + 0.5, g.getBlockPos().getY() + g.familia().centroY(), g.getBlockPos().getZ() + 0.5); } }

	// --- Haces (pulsar & magnetar) ---

	private static void haz(VertexConsumer vc, Vector3f c, float radio, Visual v, float r, float g, float b, float t) {
		boolean magnetar = v.astro == TipoAstro.MAGNETAR;
		// Pulsar flashes twice per unit of phase, with a sharp peak from the fourth power;
		// magnetar wobbles gently between 0.55 and 0.85.
		float latido = magnetar ? 0.7f + 0.15f * Mth.sin(t * 2.3f)
			: 0.3f + 0.7f * (float) Math.pow(Math.max(0f, Mth.sin(t * Mth.TWO_PI * 2f)), 4);
		float fuerza = v.intensidad * latido * (1f + 1.2f * v.evento);
		float ancho = (magnetar ? 1.4f : 1f) * (1f + 0.6f * v.evento);
		// Capas: aura amplia, núcleo de color, corazón blanco.
		float[][] capas = {{0.55f * ancho, r, g, b, 0.16f}, {0.2f * ancho, blanquear(r), blanquear(g), blanquear(b), 0.4f},
			{0.06f * ancho, 1f, 1f, 1f, 0.85f}};

		Vector3f dir = new Vector3f(0f, 1f, 0f); // eje del generador (modelo en Y)
		Vector3f pIni = new Vector3f(), pFin = new Vector3f();
		for (float[] capa : capas) {
			for (int i = 0; i < TRAMOS_HAZ; i++) {
				float s0 = LARGO_HAZ * i / TRAMOS_HAZ, s1 = LARGO_HAZ * (i + 1) / TRAMOS_HAZ;
				// The beam starts at 0.9 of the body radius and runs LARGO_HAZ blocks straight up.
				pIni.set(c.x, c.y + radio * 0.9f + s0, c.z);
				pFin.set(c.x, c.y + radio * 0.9f + s1, c.z);
				Vector3f l0 = Luz.lado(dir, pIni).mul(capa[0]);
				Vector3f l1 = Luz.lado(dir, pFin).mul(capa[0]);
				// Fundido lejano + rayas de energía que viajan hacia fuera.
				Luz.cinta(vc, pIni, pFin, l0, l1, capa[1], capa[2], capa[3],
					capa[4] * fuerza * brillo(s0, t), capa[4] * fuerza * brillo(s1, t));
			}
		}
	}

	/**
	 * Quadratic fade to zero at the beam end, times a band pattern that moves outward as t grows.
	 */
	private static float brillo(float s, float t) {
		float caida = 1f - s / LARGO_HAZ;
		return caida * caida * (0.75f + 0.5f * (float) Math.pow(Math.max(0f, Mth.sin(s * 0.5f - t * 14f)), 6));
	}

	/**
	 * Halfway to white, e.g. 0.2 becomes 0.6.
	 */
	private static float blanquear(float c) { return c + (1f - c) * 0.5f; }

}
