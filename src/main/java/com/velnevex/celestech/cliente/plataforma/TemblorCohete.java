package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.plataforma.GuionEfectos;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.util.RelojAnimacion;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Sacudida de cámara durante el despegue. La amplitud sale de {@link GuionEfectos#temblor} para cada plataforma activa,
 * medida a la distancia horizontal del espectador; manda la plataforma que más tiemble.
 *
 * <p>
 * Aditivo: se suma a los ángulos que ya tenga la cámara, escalado por la intensidad configurada.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class TemblorCohete {

	// Amplitudes (°) a potencia máxima por eje.
	private static final float ROLL = 1.7F;
	private static final float PITCH = 0.95F;
	private static final float YAW = 0.7F;

	/**
	 * Máxima amplitud vista, ya escalada por la intensidad.
	 */
	static volatile float ultimaAmplitud;

	private TemblorCohete() {
	}

	@SubscribeEvent
	static void angulos(ViewportEvent.ComputeCameraAngles e) {
		// A zero or negative setting skips the whole pass, so the maximum seen is not updated
		// either.
		float intensidad = ConfiguracionCliente.intensidadTemblor();
		if (intensidad <= 0.0F) {
			return;
		}
		var mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		float pt = (float) e.getPartialTick();
		Vec3 cam = e.getCamera().getPosition();

		float amplitud = 0.0F; // 0..1 — la peor plataforma en juego manda, no se suman
		for (PlataformaBE p : EfectosCohete.plataformasActivas(mc.level)) {
			Vec3 a = p.anclaCohete();
			double d = Math.hypot(cam.x - a.x, cam.z - a.z);
			if (d >= 64.0) {
				continue; // Demasiado lejos para temblar
			}
			amplitud = Math.max(amplitud, GuionEfectos.temblor(p.poseCohete(pt), d));
		}
		// The maximum is never lowered here; it only grows, from the already scaled value of each
		// frame.
		ultimaAmplitud = Math.max(ultimaAmplitud, amplitud * intensidad);
		// Below this the offset is too small to see, so the camera angles are left untouched.
		if (amplitud <= 0.001F) {
			return;
		}
		float t = RelojAnimacion.segundos(mc.level.getGameTime(), pt);
		// k is the final scale: an amplitude of 0.5 at an intensity of 0.8 gives 0.4, so the roll
		// peaks near 0.4 × 1.7 = 0.68°.
		float k = amplitud * intensidad;
		// Dos senos por eje, con frecuencias y fases distintas, para que el temblor no sea periódico.
		float roll = 0.6F * sen(t, 7.3F, 0.0F) + 0.4F * sen(t, 12.1F, 1.7F);
		float pitch = 0.6F * sen(t, 9.1F, 2.9F) + 0.4F * sen(t, 5.3F, 0.6F);
		float yaw = 0.6F * sen(t, 6.7F, 4.1F) + 0.4F * sen(t, 13.9F, 2.2F);
		e.setRoll(e.getRoll() + roll * ROLL * k);
		e.setPitch(e.getPitch() + pitch * PITCH * k);
		e.setYaw(e.getYaw() + yaw * YAW * k);
	}

	/** Oscilación [-1,1] con su frecuencia (Hz) y fase (rad). */
	private static float sen(float t, float hz, float fase) {
		return (float) Math.sin(Math.PI * 2.0 * hz * t + fase);
	}
}
