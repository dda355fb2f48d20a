package com.velnevex.celestech.cliente.procesado;

import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.procesado.EstadoProcesado;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.util.RelojAnimacion;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Sonido y partículas de las máquinas de procesado del lado cliente.
 *
 * <p>Cada máquina tiene un bucle de sonido que suena mientras no está en reposo, con volumen y pitch según su nivel de
 * actividad. El triturador lanza un pulso al cruzar su fase el umbral de 1.6 (detección de flanco entre ticks); el
 * horno de arco y el compresor sueltan partículas mientras trabajan. Al mejorar de tier se reproduce un efecto de
 * montaje.</p>
 */
public final class EfectosProcesado {

	private EfectosProcesado() {
	}

	/**
	 * Estado por máquina: el bucle de sonido en curso y la fase del tick anterior, para detectar flancos.
	 */
	private static final class Estado {
		Bucle bucle;
		float faseAntes;
	}

	private static final Map<ProcesadoBE, Estado> ESTADOS = new MapaDeMaquinas<>();

	/**
	 * Anclas del efecto de montaje: [0-3] tirantes (x, z) en coordenadas de la máquina; [4] alturas: inicio y fin de
	 * la subida de chispas y altura de la descarga final.
	 */
	private static float[][] anclasMontaje(ProcesadoBE m) {
		return switch (m.tipo()) {
			case TRITURADOR -> new float[][]{
					{-7, -7}, {7, -7}, {-7, 7}, {7, 7}, {17, 30, 31}};
			case HORNO_ARCO -> new float[][]{
					{-7, -7}, {7, -7}, {-7, 7}, {7, 7}, {14, 29, 30}};
			case COMPRESOR -> new float[][]{
					{-7.5f, -6.5f}, {21.5f, -6.5f}, {-7.5f, 6.5f}, {21.5f, 6.5f}, {3, 13, 14}};
			case ELECTROLIZADOR -> new float[][]{
					{-8, -4.3f}, {23, -4.3f}, {-8, 6}, {23, 6}, {4, 14, 15}};
		};
	}

	/**
	 * Efecto de mejora de tier: durante los primeros 18 ticks, chispas subiendo por los tirantes; en el tick 18, el
	 * sonido de bloqueo y una descarga de chispas por tirante. Solo actúa hasta 40 ticks después de la mejora.
	 */
	private static void montajeTier(ProcesadoBE m, Level level, RandomSource r) {
		// Long.MIN_VALUE marks that there has been no upgrade on this client.
		if (m.mejoraDesdeCliente == Long.MIN_VALUE) return;
		long F = m.mejoraDesdeCliente;
		long ticks = level.getGameTime() - F;
		// After 40 ticks nothing is emitted; between 19 and 40 the method does nothing, but it
		// does not clear the mark.
		if (ticks > 40) return;
		float[][] a = anclasMontaje(m);
		float[] alto = a[4];
		// Even ticks from 0 to 16: nine sparks in total.
		if (ticks < 18 && ticks % 2 == 0) {
			// Una chispa a altura aleatoria en un tirante al azar, un tick de cada dos.
			float[] p = a[r.nextInt(4)];
			// Height chosen between alto[0] and alto[1]; with the crusher, between 17 and 47
			// because of the 17 + random × 13 range.
			Vec3 q = m.enMundo(p[0], alto[0] + r.nextFloat() * (alto[1] - alto[0]), p[1]);
			level.addParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFFB050, 0.5f), q.x, q.y, q.z,
					(r.nextFloat() - 0.5F) * 0.08, 0.04, (r.nextFloat() - 0.5F) * 0.08);
		}
		if (ticks == 18) {
			// Sonido de bloqueo, escalado por el volumen de la máquina y con pitch según su nivel.
			Vec3 c = m.centro();
			float vol = 0.9f * m.estadoOs().escalaVolumen();
			// Muted machines (scale 0) make no sound, but the sparks are still emitted.
			if (vol > 0) level.playLocalSound(c.x, c.y, c.z, ModSonidos.COHETE_MONTAJE_BLOQUEO.get(),
					SoundSource.BLOCKS, vol, 0.9f + 0.08f * m.nivel(), false);
			// Por cada tirante, seis chispas que se abren hacia fuera del centro.
			float cx = (a[0][0] + a[1][0]) / 2, cz = (a[0][1] + a[2][1]) / 2;
			for (int i = 0; i < 4; i++) {
				float[] p = a[i];
				Vec3 q = m.enMundo(p[0], alto[2], p[1]);
				// Outward push proportional to the distance from the centre: 7 units give 0.042.
				float dx = (p[0] - cx) * 0.006f, dz = (p[1] - cz) * 0.006f;
				for (int k = 0; k < 6; k++) {
					level.addParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFFC060, 0.6f), q.x, q.y, q.z,
							(r.nextFloat() - 0.5F) * 0.18 + dx, 0.06 + r.nextFloat() * 0.10,
							(r.nextFloat() - 0.5F) * 0.18 + dz);
				}
			}
		}
	}

	public static void tick(ProcesadoBE m) {
		Level level = m.getLevel();
		if (level == null) return;
		// The state is created the first time and kept per machine for edge detection.
		Estado e = ESTADOS.computeIfAbsent(m, k -> new Estado());
		float t = RelojAnimacion.segundos(level.getGameTime(), 0f);

		// Bucle de sonido: se (re)inicia mientras la máquina no esté en reposo.
		if (m.estado() != EstadoProcesado.REPOSO && (e.bucle == null || e.bucle.isStopped())) {
			Minecraft.getInstance().getSoundManager().play(e.bucle = new Bucle(m, bucleDe(m)));
		}

		RandomSource r = level.random;
		montajeTier(m, level, r);
		// Working requires both progress and the RUNNING state; an active machine that is not
		// progressing counts only for the arc furnace steam.
		boolean trabaja = m.avanzando() && m.estado() == EstadoProcesado.FUNCIONANDO;
		switch (m.tipo()) {
			case TRITURADOR -> {
				float fase = LucesProcesado.fase(m, t);
				// Flanco de subida al cruzar 1.6: pulso, fulgor y vapor, solo si trabaja.
				if (trabaja && e.faseAntes < 1.6f && fase >= 1.6f) {
					Vec3 c = m.enMundo(0, 7.5f, 0.8f);
					float vol = 0.7f * m.estadoOs().escalaVolumen();
					if (vol > 0) level.playLocalSound(c.x, c.y, c.z, ModSonidos.TRITURADOR_PULSO.get(),
							SoundSource.BLOCKS, vol, 0.95f + r.nextFloat() * 0.1f, false);
					level.addParticle(ModParticulas.de(ModParticulas.FULGOR, 0xCFE6FF, 1.4f), c.x, c.y, c.z, 0, 0, 0);
					for (int i = 0; i < 3; i++) {
						Vec3 p = m.enMundo((r.nextFloat() - 0.5f) * 6, 5.6f, -8f);
						level.addParticle(ModParticulas.de(ModParticulas.VAPOR, 0x8D939B, 0.6f + r.nextFloat() * 0.3f),
								p.x, p.y, p.z, 0, 0.01, 0);
					}
				}
				// The phase is saved even when not working, so that no false edge fires on
				// resuming.
				e.faseAntes = fase;
			}
			case HORNO_ARCO -> {
				// Chispas que salen de la boca, hacia delante, mientras trabaja.
				if (trabaja && r.nextInt(3) == 0) {
					Vec3 p = m.enMundo((r.nextFloat() - 0.5f) * 1.2f, 3.4f, -9.1f);
					// The front direction is taken as the difference of two points, so it follows
					// the orientation of the machine without its position.
					Vec3 v = m.enMundo(0, 0, -1).subtract(m.enMundo(0, 0, 0)).scale(0.6);
					level.addParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFFA040, 0.6f), p.x, p.y, p.z,
							v.x + (r.nextFloat() - 0.5f) * 0.06, 0.05 + r.nextFloat() * 0.06,
							v.z + (r.nextFloat() - 0.5f) * 0.06);
				}
				// Vapor por arriba mientras está activa.
				if (m.estado().activa() && r.nextInt(14) == 0) {
					Vec3 p = m.enMundo((r.nextFloat() - 0.5f) * 2.4f, 31, 4.6f);
					level.addParticle(ModParticulas.de(ModParticulas.VAPOR, 0x6E6A66, 0.9f + r.nextFloat() * 0.4f),
							p.x, p.y, p.z, 0, 0.03, 0);
				}
			}
			case COMPRESOR -> {
				// Vapor por la cara +X y chispas, mientras trabaja.
				if (trabaja && r.nextInt(2) == 0) {
					Vec3 p = m.enMundo(22.9f, 8.2f, (r.nextFloat() - 0.5f) * 4f);
					level.addParticle(ModParticulas.de(ModParticulas.VAPOR, 0xC9CDD3, 0.7f + r.nextFloat() * 0.5f),
							p.x, p.y, p.z, 0, 0.04, 0);
				}
				// About one tick in six.
				if (trabaja && r.nextInt(6) == 0) {
					Vec3 p = m.enMundo(16, 7.5f, (r.nextFloat() - 0.5f) * 4.4f);
					level.addParticle(ModParticulas.de(ModParticulas.CHISPA, 0xFFB050, 0.5f), p.x, p.y, p.z, 0,
							0.04 + r.nextFloat() * 0.04, 0);
				}
			}
			// The electrolyser has only the loop and the upgrade effect.
			case ELECTROLIZADOR -> {
			}
		}
	}

	private static SoundEvent bucleDe(ProcesadoBE m) {
		return switch (m.tipo()) {
			case TRITURADOR -> ModSonidos.TRITURADOR_ZUMBIDO.get();
			case HORNO_ARCO -> ModSonidos.HORNO_ARCO.get();
			case COMPRESOR -> ModSonidos.COMPRESOR_ZUMBIDO.get();
			case ELECTROLIZADOR -> ModSonidos.ELECTROLIZADOR_ZUMBIDO.get();
		};
	}

	/**
	 * Bucle atado a su máquina: se para si la máquina desaparece, deja de estar formada, queda silenciada o pasa más
	 * de 30 ticks casi callado.
	 */
	private static final class Bucle extends AbstractTickableSoundInstance {
		private final ProcesadoBE maquina;
		private int callado;

		Bucle(ProcesadoBE maquina, SoundEvent sonido) {
			// Needs the level not to be null; tick() only creates it after checking that.
			super(sonido, SoundSource.BLOCKS, maquina.getLevel().random);
			this.maquina = maquina;
			this.looping = true;
			this.delay = 0;
			// Starts almost silent and rises towards the target through the lerp, without a jump.
			this.volume = 0.01f;
			Vec3 c = maquina.centro();
			this.x = c.x;
			this.y = c.y;
			this.z = c.z;
		}

		@Override
		public boolean canStartSilent() {
			return true;
		}

		@Override
		public void tick() {
			if (maquina.isRemoved() || !maquina.isFormado() || maquina.getLevel() == null) {
				stop();
				return;
			}
			float esc = maquina.estadoOs().escalaVolumen();
			if (esc <= 0) {
				stop();
				return;
			}
			// Volumen y pitch siguen el nivel de actividad; algo más fuertes mientras avanza.
			float t = RelojAnimacion.segundos(maquina.getLevel().getGameTime(), 0f);
			float nivel = LucesProcesado.nivel(maquina, t);
			boolean trabaja = maquina.avanzando();
			// Working at full level and scale 1 gives 0.55; idle, 0.30.
			float objetivo = nivel * (trabaja ? 0.55f : 0.30f) * esc;
			// Each tick it moves 15% towards the target: from 0.01 to a target of 0.3 it reaches
			// 0.0535 in one tick.
			volume = Mth.lerp(0.15f, volume, objetivo);
			pitch = 0.92f + 0.10f * nivel + (trabaja ? 0.03f : 0f);
			if (volume < 0.015f) {
				// Stops after more than 30 consecutive ticks below 0.015; any louder tick resets
				// the count.
				if (++callado > 30) stop();
			} else {
				callado = 0;
			}
		}
	}
}
