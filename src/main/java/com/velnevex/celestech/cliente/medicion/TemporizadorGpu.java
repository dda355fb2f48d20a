package com.velnevex.celestech.cliente.medicion;

import com.velnevex.celestech.CelesTech;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * Tiempo de GPU del cuadro entero, medido con las consultas de marca de tiempo de OpenGL
 * al principio y al final de cada cuadro. Los resultados se leen cuando están listos, sin esperar,
 * y se entregan a {@link Medicion}.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class TemporizadorGpu {

	/// Pares de consultas en vuelo a la vez; cada resultado se lee algunos cuadros después.
	private static final int HUECOS = 8;

	private static boolean iniciado;
	private static boolean disponible;
	private static final int[] inicio = new int[HUECOS];
	private static final int[] fin = new int[HUECOS];
	private static final int[] epocas = new int[HUECOS];
	private static final long[] series = new long[HUECOS]; // el cuadro al que pertenece el hueco
	private static final boolean[] pendiente = new boolean[HUECOS];
	private static long contador;
	/** Hueco del cuadro en curso, o -1 si no se está midiendo. */
	private static int enCurso = -1;

	private TemporizadorGpu() {
	}

	private static void iniciar() {
		iniciado = true;
		// Timestamp queries (glQueryCounter) need OpenGL 3.3; this runs only once, even if it
		// fails.
		disponible = GL.getCapabilities().OpenGL33;
		if (!disponible) {
			CelesTech.LOGGER.warn("MEDIR sin consultas de tiempo de GPU (hace falta OpenGL 3.3)");
			return;
		}
		for (int i = 0; i < HUECOS; i++) {
			inicio[i] = GL15.glGenQueries();
			fin[i] = GL15.glGenQueries();
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	static void antes(RenderFrameEvent.Pre e) {
		// Cleared before the activa check, so a Post after switching off does not close a stale
		// slot.
		enCurso = -1;
		if (!Medicion.activa) return;
		if (!iniciado) iniciar();
		if (!disponible) return;
		// The slot is reused every HUECOS frames; if its result never showed up it is lost,
		// because pendiente is cleared.
		int h = (int) (contador % HUECOS);
		pendiente[h] = false;
		GL33.glQueryCounter(inicio[h], GL33.GL_TIMESTAMP);
		// The serial number is taken before Medicion.despues increments it, so it matches the
		// frame this Post will store.
		series[h] = Medicion.serieActual();
		epocas[h] = Medicion.epoca();
		enCurso = h;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	static void despues(RenderFrameEvent.Post e) {
		if (!Medicion.activa || !disponible) return;
		int h = enCurso;
		enCurso = -1;
		if (h >= 0) {
			GL33.glQueryCounter(fin[h], GL33.GL_TIMESTAMP);
			pendiente[h] = true;
			contador++;
		}
		// Solo se leen los resultados ya disponibles, sin esperar; los demás se miran en el siguiente cuadro.
		for (int i = 0; i < HUECOS; i++) {
			// The slot just closed is not read in the same frame, since its result is almost never
			// ready yet.
			if (i == h || !pendiente[i]) continue;
			if (GL15.glGetQueryObjecti(fin[i], GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE) continue;
			// The difference between the two GPU timestamps gives the frame time in nanoseconds.
			long ns = GL33.glGetQueryObjecti64(fin[i], GL33.GL_QUERY_RESULT)
					- GL33.glGetQueryObjecti64(inicio[i], GL33.GL_QUERY_RESULT);
			pendiente[i] = false;
			Medicion.gpu(epocas[i], series[i], ns);
		}
	}
}
