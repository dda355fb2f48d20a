package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.canon.Punteria;
import com.velnevex.celestech.canon.VisualCanon;

import net.minecraft.Util;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

public class CanonModel extends DefaultedBlockGeoModel<CanonBE> {

	public CanonModel() {
		super(CelesTech.id("canon_estelar"));
	}

	@Override
	public void setCustomAnimations(CanonBE canon, long instanceId, AnimationState<CanonBE> estado) {
		GeoBone torreta = this.getAnimationProcessor().getBone("torreta");
		GeoBone tubo = this.getAnimationProcessor().getBone("tubo");
		// Without both main bones nothing is posed; the optional bones are checked one by one
		// below.
		if (torreta == null || tubo == null) return;

		avanzar(canon, estado.getPartialTick());

		Punteria p = canon.visual.punteria;
		VisualCanon v = canon.visual;

		// Torreta: giro horizontal.
		torreta.setRotY(p.giro * Mth.DEG_TO_RAD);

		GeoBone plasma = this.getAnimationProcessor().getBone("capsula_brillo");
		// El brillo de la cápsula lo pintan los efectos por código; el hueso se oculta.
		if (plasma != null) {
			plasma.setHidden(true);
		}

		// Elevación del tubo; la flexión y la vibración se suman al giro del tubo.
		tubo.setRotX(v.elevacionVista() * Mth.DEG_TO_RAD);
		tubo.setRotY((v.flexGiro + v.vibraGiro) * Mth.DEG_TO_RAD);

		GeoBone piloto = this.getAnimationProcessor().getBone("camara_piloto_brillo");
		if (piloto != null) {
			piloto.setHidden(!canon.camara().ocupada());
		}
	}

	/** Avanza la simulación visual un paso por fotograma real, guiada por el servidor. */
	public static void avanzar(CanonBE canon, float partialTick) {
		VisualCanon v = canon.visual;
		Punteria p = v.punteria;
		long ahora = Util.getMillis();
		// Guard against advancing twice in one millisecond, which would give dt 0 and apply the
		// same step twice.
		if (ahora == v.ultimoFotograma) return; // ya avanzado en este fotograma
		// dt is capped at 0.1 s to keep the spring stable after a stall; it is 0 on the first
		// call.
		float dt = v.ultimoFotograma == 0L ? 0f : Math.min(0.1f, (ahora - v.ultimoFotograma) / 1000f);
		v.ultimoFotograma = ahora;
		// Primer fotograma: arranca de donde manda el servidor, sin volteretas.
		if (!v.iniciado) {
			p.fijar(canon.giroServidor(), canon.elevacionServidor());
			v.iniciado = true;
		}
		switch (canon.estado()) {
			case APUNTANDO -> {
				// Test hold takes priority over manual mode and tracking.
				if (canon.retenidoParaPruebas()) {
					// Modo pruebas: el canon queda fijo en la posición del servidor.
					p.fijar(canon.giroServidor(), canon.elevacionServidor());
				} else if (canon.manual()) {
					// Manual: sigue la mirada de la cámara, giro y elevación a la vez.
					p.avanzar(canon.camara().giro, canon.camara().elevacion, Punteria.Orden.A_LA_VEZ, dt);
				} else {
					float[] obj = canon.angulosObjetivo(partialTick);
					p.avanzar(obj[0], obj[1], Punteria.Orden.GIRO_PRIMERO, dt);
				}
			}
			case CARGANDO, DISPARANDO -> {
				float[] obj = canon.angulosObjetivo(partialTick);
				p.avanzar(obj[0], obj[1], Punteria.Orden.A_LA_VEZ, dt);
			}
			case VOLVIENDO -> p.avanzar(0f, 0f, Punteria.Orden.ELEVACION_PRIMERO, dt);
			default -> p.avanzar(0f, 0f, Punteria.Orden.ELEVACION_PRIMERO, dt);
		}
		flexionar(canon, dt, ahora / 1000f);
	}

	private static final float FLEX_W = 15.079646f;   // frecuencia natural (rad/s)
	private static final float FLEX_Z = 0.22f;        // amortiguado: pega y deja asentar
	private static final float FLEX_K = 5.1680846f;   // acoplamiento con la aceleración del motor
	/** Golpe de la flexión al salir el plasma: brinco de elevación. */
	private static final float GOLPE_DISPARO = 2.2f;

	/** Resorte de los flexímetros + vibración, integrado por sub-pasos para ser estable. */
	private static void flexionar(CanonBE canon, float dt, float t) {
		VisualCanon v = canon.visual;
		Punteria p = v.punteria;

		int estado = canon.estado().ordinal();
		// The kick fires only on a change into DISPARANDO, not on every frame while firing; -1 or
		// any negative value before the first frame skips it.
		if (v.estadoFlex >= 0 && estado != v.estadoFlex
				&& canon.estado() == EstadoCanon.DISPARANDO) {
			v.velFlexElev += GOLPE_DISPARO;
		}
		v.estadoFlex = estado;

		// Sub-steps of at most 1/120 s: with the 0.1 s cap that is up to 12 steps, which keeps the
		// stiff spring (w about 15 rad/s) stable with semi-implicit Euler.
		int pasos = Math.max(1, (int) Math.ceil(dt / (1f / 120f)));
		float h = dt / pasos;
		float w2 = FLEX_W * FLEX_W;
		float c = 2f * FLEX_Z * FLEX_W;
		for (int i = 0; i < pasos; i++) {
			// Velocity is updated before position (semi-implicit Euler), which keeps energy
			// bounded; swapping the order can make it blow up.
			v.velFlexElev += (-w2 * v.flexElev - c * v.velFlexElev - FLEX_K * p.acelElevacion) * h;
			v.velFlexGiro += (-w2 * v.flexGiro - c * v.velFlexGiro - (FLEX_K * 0.6f) * p.acelGiro) * h;
			v.flexElev += v.velFlexElev * h;
			v.flexGiro += v.velFlexGiro * h;
		}

		// Vibración: sube con la rapidez y el empuje del motor; el disparo la aumenta.
		float rapidez = Math.max(Math.abs(p.velGiro) / 9f, Math.abs(p.velElevacion) / 6f);
		float empuje = Math.min(1f, (Math.abs(p.acelGiro) + Math.abs(p.acelElevacion)) / 10f);
		// Extra vibration only while the beam is actually out, that is firing with no pause.
		boolean rayo = canon.estado() == EstadoCanon.DISPARANDO && canon.pausa() == 0;
		float a = 0.03f * Math.min(1f, rapidez) + 0.025f * empuje + (rayo ? 0.02f : 0f);
		v.vibraElev = a * (0.6f * Mth.sin(t * 61.3f) + 0.4f * Mth.sin(t * 97.1f + 1.3f));
		v.vibraGiro = a * 0.7f * (0.6f * Mth.sin(t * 53.7f + 0.4f) + 0.4f * Mth.sin(t * 88.9f));
	}
}
