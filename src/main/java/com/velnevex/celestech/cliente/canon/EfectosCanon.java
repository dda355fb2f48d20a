package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.canon.VisualCanon;
import com.velnevex.celestech.cliente.comun.Luz;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Estado visual y dibujo de los cañones: capsula, rayo y efectos derivados.
 *
 * <p>El render de bloque marca la entidad como recien vista; el evento general
 * compara ese instante para saber cuales siguen vivos. El disparo se dibuja en dos
 * pasadas: la primera con mezcla de humo (lo que nubla), la segunda con mezcla
 * aditiva (la llama encima).
 */
public final class EfectosCanon {
	/**
	 * Cañones con efectos encendidos, registrados por el render de bloque. Se guarda
	 * la entidad y no su posición de bloque.
	 */
	public static final Set<CanonBE> ACTIVOS = Collections.newSetFromMap(new WeakHashMap<>());
	/** Capsulas registradas por el render de bloque. */
	public static final Set<CanonBE> CAPSULAS = Collections.newSetFromMap(new WeakHashMap<>());

	/** ¿Hay algún cañón que dibujar este fotograma? */
	public static boolean hayEfectos() {
		return !ACTIVOS.isEmpty() || !CAPSULAS.isEmpty();
	}

	private EfectosCanon() {
	}

	/**
	 * Origen del reloj de efectos: el tiempo arranca cerca de 0 al cargar la clase y
	 * se mantiene en valores pequeños durante la sesión.
	 */
	private static final long ORIGEN_RELOJ = Util.getNanos();

	/**
	 * Recoge y actualiza el estado visual del cañón para este fotograma.
	 * @param canon Cañón leído desde la entidad de bloque.
	 * @param pt Tiempo parcial del cuadro para interpolar el movimiento.
	 * @param ps Matriz del render general con el bloque en el origen.
	 */
	static void actualizar(CanonBE canon, float pt, PoseStack ps) {
		VisualCanon v = canon.visual;
		long ahora = Util.getMillis();
		// dt is zero on the first frame after creation, so nothing jumps; afterwards it is capped
		// at 0.1 s so a long stall or a paused frame cannot snap every fade to its target at once.
		float dt = v.ultimoDibujo == 0L ? 0F : Math.min(0.1F, (ahora - v.ultimoDibujo) / 1000F);
		v.ultimoDibujo = ahora;

		EstadoCanon estado = canon.estado();
		// Solo emite mientras dispara y no está en pausa
		boolean emitiendo = (estado == EstadoCanon.DISPARANDO && canon.pausa() == 0);
		// Subida rápida y bajada más lenta
		v.intensidad = Luz.acercar(v.intensidad, emitiendo ? 1F : 0F, dt * (emitiendo ? 2.2F : 1.2F));
		// El lanzamiento avanza mientras emite y se reinicia al apagarse del todo
		v.lanzamiento = emitiendo ? Math.min(1F, v.lanzamiento + dt * 1.3F)
			: (v.intensidad <= 0F ? 0F : v.lanzamiento);

		// While charging the target ramps linearly over 80 ticks plus the partial tick, e.g. 40
		// ticks gives 0.5; while firing it sinks from 1 towards 0.6 as intensity rises, and any
		// other state drains it to 0.
		float objetivoCarga = estado == EstadoCanon.CARGANDO ? Math.min(1F, (canon.ticksEstado() + pt) / 80F)
			: (estado == EstadoCanon.DISPARANDO ? Math.max(0.6F, 1F - 0.4F * v.intensidad) : 0F);
		v.carga = Luz.acercar(v.carga, objetivoCarga, dt * 1.5F);

		// The flash fires only on the frame that leaves DISPARANDO, so estadoPrevio must be
		// compared before it is overwritten just below.
		if (v.estadoPrevio == EstadoCanon.DISPARANDO.ordinal() && estado != EstadoCanon.DISPARANDO) {
			v.destello = 1F;
		}
		v.estadoPrevio = estado.ordinal();
		v.destello = Math.max(0F, v.destello - dt * 1.2F);
		// Seconds since this class loaded, kept small so the float stays precise for the
		// sine-based pulses.
		v.tiempo = (float) ((Util.getNanos() - ORIGEN_RELOJ) / 1_000_000_000.0);

		// ── Matriz compartida ──────────────────────────────────────────────────
		// Se guardan por separado la matriz de la capsula (solo con el giro) y la del
		// tubo (con giro y elevación) sobre la misma pila.
		ps.pushPose();
		// The steps below must stay in this order: the capsule matrix is taken after the yaw only,
		// and the tube matrix continues from that same pose adding the pitch.
		ps.translate(0.5D, 0D, 0.5D);
		ps.mulPose(Axis.YP.rotationDegrees(canon.giroFrente()));
		ps.translate(0.5F, 0F, 2.5F);

		// From here on units are sixteenths of a block, matching the model coordinates such as the
		// muzzle at z = -65.
		ps.scale(1F / 16F, 1F / 16F, 1F / 16F);
		ps.translate(0F, 32F, 16F);
		ps.mulPose(Axis.YP.rotation(v.punteria.giro * Mth.DEG_TO_RAD));
		// The inner push/pop keeps the offset used only for the capsule from leaking into the tube
		// matrix.
		ps.pushPose();
		ps.translate(0F, -32F, -16F);
		v.capsula.set(ps.last().pose());
		ps.popPose();
		CAPSULAS.add(canon);
		ps.translate(0F, 24F, 0F);
		ps.mulPose(Axis.XP.rotation(v.punteria.elevacion * Mth.DEG_TO_RAD));
		ps.translate(0F, -56F, -16F);
		Matrix4f matriz = new Matrix4f(ps.last().pose());
		v.tubo.set(matriz);
		ps.popPose();

		// Boca y dirección del rayo a partir de la matriz del tubo, guardadas en
		// coordenadas de mundo.
		Vector3f boca = matriz.transformPosition(new Vector3f(0F, 56F, -65F));
		// Only the rotation is applied, so the direction is independent of the camera-relative
		// translation.
		Vector3f dir = matriz.transformDirection(new Vector3f(0F, 0F, -1F)).normalize();
		Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		// The render pose is camera-relative; adding the camera position stores the muzzle in
		// world space so the other render stage can rebuild it after the camera moves.
		v.bocaX = boca.x + cam.x;
		v.bocaY = boca.y + cam.y;
		v.bocaZ = boca.z + cam.z;
		v.dirX = dir.x;
		v.dirY = dir.y;
		v.dirZ = dir.z;

		// A cannon stays registered while any fade is still above zero, so the flash and the
		// fade-out are drawn after firing ends.
		if (v.intensidad > 0F || v.carga > 0F || v.destello > 0F)
			ACTIVOS.add(canon);
		else
			ACTIVOS.remove(canon);
	}

	/**
	 * Dibuja las capsulas, el rayo y la luz de todos los cañones encendidos. Se llama
	 * en dos etapas: tras las entidades de bloque (capsulas, cuerpo y rayo) y tras el
	 * clima (impacto).
	 */
	public static void dibujarEfectos(RenderLevelStageEvent evento) {
		boolean antes = evento.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES;
		if (!antes && evento.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER)
			return;
		if (!hayEfectos())
			return;

		Minecraft mc = Minecraft.getInstance();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		Camera camara = mc.gameRenderer.getMainCamera();
		Vec3 cam = camara.getPosition();
		Luz.Limites limites = Luz.Limites.de(mc, cam);
		long ahora = Util.getMillis();
		// Descarta entidades retiradas o que no se dibujaron hace poco
		List<CanonBE> visibles = new ArrayList<>();

		// 250 ms without a block render means the chunk stopped drawing it; this set is not pruned
		// here, only skipped.
		for (CanonBE c : ACTIVOS)
			if (!c.isRemoved() && ahora - c.visual.ultimoDibujo <= 250L)
				visibles.add(c);
		// Ejes de pantalla de la cámara
		Vector3f izq = camara.getLeftVector();
		Vector3f arriba = camara.getUpVector();

		// Capsules are drawn only in the first stage, even when no cannon is active.
		if (antes) {
			capsulas(buffers, ahora, izq, arriba);
		}

		if (visibles.isEmpty())
			return;

		if (!antes) {

			// Pasada luminosa del impacto, que aparece al final del lanzamiento
			VertexConsumer vc = TiposRender.luzLote(buffers);
			for (CanonBE c : visibles) {
				VisualCanon v = c.visual;
				if (v.intensidad <= 0F)
					continue;
				// Impact light is zero until the launch passes 0.75 and ramps over the last
				// quarter, e.g. launch 0.875 feeds 0.5 into the curve.
				float esperar = Curvas.suave((v.lanzamiento - 0.75F) / (1F - 0.75F));
				float fuerzaImpacto = v.intensidad * esperar;
				RayoCanon.impacto(vc, direccion(v), limites, fuerzaImpacto, v.tiempo, astro(c), izq, arriba);
			}
			TiposRender.terminar(buffers, vc, TiposRender.luz());
			return;
		}

		// Primera pasada del rayo: el cuerpo con mezcla de humo.
		VertexConsumer humo = TiposRender.veloLote(buffers);
		// The smoke layer has to be finished before the additive layer so the glow is blended over
		// the haze and not under it.
		for (CanonBE c : visibles) {
			VisualCanon v = c.visual;
			if (v.intensidad <= 0F)
				continue;
			RayoCanon.cuerpo(humo, boca(v, cam), direccion(v), v.intensidad, v.lanzamiento, v.tiempo, limites);
		}
		TiposRender.terminar(buffers, humo, TiposRender.velo());

		// Segunda pasada del rayo: los destellos con mezcla aditiva, sobre la bruma ya
		// dibujada.
		VertexConsumer vc = TiposRender.luzLote(buffers);
		Vector3f boca;
		for (CanonBE c : visibles) {
			VisualCanon v = c.visual;
			boca = boca(v, cam);
			// The muzzle glow is drawn even at zero intensity, since charge and flash can still be
			// lit.
			if (v.intensidad > 0F)
				RayoCanon.dibujar(vc, boca, direccion(v), v.intensidad, v.lanzamiento, v.tiempo, astro(c), limites, izq,
						arriba);

			bocaEncendida(vc, boca, izq, arriba, v);

		}
		TiposRender.terminar(buffers, vc, TiposRender.luz());

	}

	/**
	 * Capsulas cercanas a la cámara y su energía interna: primero el cuerpo con
	 * mezcla de humo y después la luz aditiva.
	 */
	private static void capsulas(MultiBufferSource.BufferSource buffers, long ahora, Vector3f izq, Vector3f arriba) {
		List<CanonBE> cerca = new ArrayList<>();

		Iterator<CanonBE> it = CAPSULAS.iterator();
		while (it.hasNext()) {
			CanonBE c = it.next();
			// Stale or removed entries are removed from the set here, unlike ACTIVOS.
			if (c.isRemoved() || ahora - c.visual.ultimoDibujo > 250L) {
				it.remove();
				continue;
			}
			// Punto de referencia de la capsula, relativo a la cámara.
			Vector3f centro = c.visual.capsula.transformPosition(new Vector3f(0F, 70F, 40F));
			// En bloques: distancia desde la cámara a ese punto.
			if (centro.length() <= 56F) {
				cerca.add(c);
			}
		}
		if (cerca.isEmpty()) {
			return;
		}

		VertexConsumer vc = TiposRender.veloLote(buffers);
		for (CanonBE c : cerca) {
			CapsulaCanon.cuerpo(vc, c);
		}
		TiposRender.terminar(buffers, vc, TiposRender.velo());
		vc = TiposRender.luzLote(buffers);
		for (CanonBE c : cerca) {
			CapsulaCanon.luz(vc, c, izq, arriba);
			EnergiaCanon.dibujar(vc, c, izq, arriba);
		}
		TiposRender.terminar(buffers, vc, TiposRender.luz());
	}

	/** Color del astro al que apunta el cañón, o naranja si no tiene objetivo. */
	private static int astro(CanonBE c) {
		DatosEstrella objetivo = c.objetivo();
		// 16747066 is the fallback packed RGB colour when there is no target.
		return objetivo != null ? objetivo.tipo().color() : 16747066;
	}

	/**
	 * Reconstruye el punto de la boca, relativo a la cámara, a partir de las
	 * coordenadas de mundo guardadas.
	 */
	private static Vector3f boca(VisualCanon v, Vec3 cam) {
		return new Vector3f((float) (v.bocaX - cam.x), (float) (v.bocaY - cam.y), (float) (v.bocaZ - cam.z));
	}

	/** Vector dirección del rayo guardado en el estado visual. */
	private static Vector3f direccion(VisualCanon v) {
		return new Vector3f(v.dirX, v.dirY, v.dirZ);
	}

	// ── Boca brillando ────────────────────────────────────────────────────────────

	/**
	 * Boca del tubo encendida: discos aditivos que crecen con la carga, se refuerzan
	 * mientras emite y dan un fogonazo al cortar el disparo. El latido acelera con la
	 * carga.
	 */
	private static void bocaEncendida(VertexConsumer vc, Vector3f c, Vector3f izq, Vector3f arriba, VisualCanon v) {
		// The pulse frequency rises from 8 to 18 rad/s as charge goes from 0 to 1.
		float latido = 1F + 0.15F * Mth.sin(v.tiempo * (8F + 10F * v.carga));
		// Squaring keeps the glow faint early in the charge, e.g. charge 0.5 gives 0.25.
		float carga = v.carga * v.carga;
		if (carga > 0.001F) {
			Luz.disco(vc, c, izq, arriba, (0.5F + 1.1F * carga) * latido, 1F, 0.42F, 0.08F, 0.35F * carga);
			Luz.disco(vc, c, izq, arriba, (0.2F + 0.45F * carga) * latido, 1F, 0.75F, 0.35F, 0.75F * carga);
			Luz.disco(vc, c, izq, arriba, 0.16F + 0.12F * carga, 1F, 0.97F, 0.9F, 1F * carga);
		}

		if (v.intensidad > 0F) {
			Luz.disco(vc, c, izq, arriba, 1.50F * latido, 1F, 0.42F, 0.08F, 0.40F * v.intensidad);
			Luz.disco(vc, c, izq, arriba, 0.60F * latido, 1F, 0.80F, 0.45F, 0.85F * v.intensidad);
		}
		// Destello del corte de emisión: la boca que se apaga da un fogonazo corto.
		if (v.destello > 0F) {
			float cuadrado = v.destello * v.destello;
			// As the flash fades its square shrinks and the outer disc grows from 3.4 to 4.76
			// while dimming.
			Luz.disco(vc, c, izq, arriba, 3.40F * (1.4F - 0.4F * cuadrado), 1F, 0.45F, 0.1F, 0.6F * cuadrado);
			Luz.disco(vc, c, izq, arriba, 1.20F, 1F, 0.95F, 0.85F, cuadrado);
		}
	}
}
