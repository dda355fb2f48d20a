package com.velnevex.celestech.cliente.medicion;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.multibloque.ControladorBE;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Mide qué se mueve de verdad en cada máquina, hueso por hueso y fotograma por fotograma.
 *
 * Por cada hueso renderizado se mira su matriz final y se la compara con la del fotograma anterior.
 *
 * Se informan dos cosas:
 *   quieto   la máquina queda sin un solo hueso moviéndose en todo el fotograma
 *   sucio    cuántas caras pertenecen a huesos que se movieron
 */
public final class PerfilMovimiento {

	/**
	 * Any value of the property turns it on, even an empty one.
	 */
	public static final boolean ACTIVO = System.getProperty("celestech.perfilMovimiento") != null;

	private static final class Maquina {
		final Map<String, Matrix4f> anterior = new HashMap<>();
		int carasMovidas;
		int carasTotal;
	}

	/** Por modelo: cuántos fotogramas vio, cuántos quietos por completo, y por hueso cuándo se movió. */
	private static final class Modelo {
		long fotogramas;
		long quietos;
		double carasTotal;     // suma sobre todos los fotogramas
		double carasMovidas;
		/** hueso → [veces que se movió, caras que arrastra] */
		final Map<String, long[]> huesos = new HashMap<>();
	}

	/**
	 * Keyed by identity, so each machine instance has its own previous poses, even if equals says
	 * otherwise.
	 */
	private static final Map<ControladorBE, Maquina> MAQUINAS = new IdentityHashMap<>();
	private static final Map<ResourceLocation, Modelo> MODELOS = new HashMap<>();

	/** Matriz de trabajo compartida, reutilizada en vez de crear una por hueso. */
	private static final Matrix4f TMP = new Matrix4f();

	private static final float EPS = 1e-4f;

	private PerfilMovimiento() {}

	public static void inicio(ControladorBE maquina) {
		Maquina m = MAQUINAS.computeIfAbsent(maquina, k -> new Maquina());
		m.carasMovidas = 0;
		m.carasTotal = 0;
	}

	public static void hueso(ControladorBE maquina, GeoBone hueso, Matrix4f pose, ResourceLocation modelo) {
		Maquina m = MAQUINAS.get(maquina);
		if (m == null) return;
		// Each cube is counted as six faces whether or not all of them are drawn.
		int caras = hueso.getCubes().size() * 6;
		m.carasTotal += caras;

		Matrix4f antes = m.anterior.get(hueso.getName());
		// A bone with no previous pose counts as moved, but the check below leaves it out of the
		// tallies so the first frame shows no motion.
		boolean movido = antes == null || !casi(antes, pose);
		// Referencia para el siguiente fotograma: una copia propia de la pose.
		if (antes == null) m.anterior.put(hueso.getName(), new Matrix4f(pose));
		else antes.set(pose);

		if (antes != null && movido) {
			m.carasMovidas += caras;
			Modelo mo = MODELOS.computeIfAbsent(modelo, k -> new Modelo());
			long[] h = mo.huesos.computeIfAbsent(hueso.getName(), k -> new long[2]);
			h[0]++;
			// Keeps the face count from the last time it moved, not a sum.
			h[1] = caras;
		}
	}

	public static void fin(ControladorBE maquina, ResourceLocation modelo) {
		Maquina m = MAQUINAS.get(maquina);
		if (m == null) return;
		Modelo mo = MODELOS.computeIfAbsent(modelo, k -> new Modelo());
		mo.fotogramas++;
		// Machines that call fin without hueso in between count as still frames.
		if (m.carasMovidas == 0) mo.quietos++;
		mo.carasTotal += m.carasTotal;
		mo.carasMovidas += m.carasMovidas;
	}

	private static boolean casi(Matrix4f a, Matrix4f b) {
		for (int c = 0; c < 4; c++)
			for (int f = 0; f < 4; f++)
				if (Math.abs(a.get(c, f) - b.get(c, f)) > EPS) return false;
		return true;
	}

	/** Acumulado desde el arranque. */
	public static void informar() {
		CelesTech.LOGGER.info("MOVIMIENTO (por modelo: % de caras que se mueven, % de fotogramas con la máquina quieta del todo; huesos que más se mueven)");
		List<Map.Entry<ResourceLocation, Modelo>> lista = new ArrayList<>(MODELOS.entrySet());
		lista.sort(Map.Entry.comparingByKey());
		for (var e : lista) {
			Modelo m = e.getValue();
			if (m.fotogramas == 0) continue;

			// Los seis huesos con más veces movido por caras arrastradas.
			StringBuilder s = new StringBuilder();
			e.getValue().huesos.entrySet().stream()
				.sorted((a, b) -> Long.compare(b.getValue()[0] * b.getValue()[1], a.getValue()[0] * a.getValue()[1]))
				.limit(6)
				.forEach(h -> s.append(h.getKey()).append('(').append(100 * h.getValue()[0] / m.fotogramas).append("% de los fotogramas) "));

			CelesTech.LOGGER.info(String.format(Locale.ROOT,
				"MOVIMIENTO %-28s caras que se mueven %5.1f %% | quieta del todo %5.1f %% | %s",
				e.getKey().getPath(),
				m.carasTotal == 0 ? 0d : 100.0 * m.carasMovidas / m.carasTotal,
				100.0 * m.quietos / m.fotogramas,
				s));
		}
	}

	/**
	 * Vuelca a un archivo JSON, por modelo, la lista de huesos que alguna vez se movieron.
	 */
	public static void volcar(Path archivo) {
		StringBuilder s = new StringBuilder("{\n");
		int i = 0;
		List<Map.Entry<ResourceLocation, Modelo>> lista = new ArrayList<>(MODELOS.entrySet());
		lista.sort(Map.Entry.comparingByKey());
		for (var e : lista) {
			// Names and bones are written without escaping, so a quote in them would break the
			// JSON.
			String nombre = e.getKey().getPath().replace("geo/block/", "").replace(".geo.json", "");
			s.append("  \"").append(nombre).append("\": [");
			int k = 0;
			for (String h : new TreeSet<>(e.getValue().huesos.keySet()))
				s.append(k++ > 0 ? ", " : "").append('"').append(h).append('"');
			s.append("]").append(++i < lista.size() ? "," : "").append("\n");
		}
		s.append("}\n");
		try {
			Files.writeString(archivo, s.toString());
		} catch (IOException ex) {
			CelesTech.LOGGER.error("No se pudo escribir {}", archivo, ex);
		}
	}

	/**
	 * Shared and not thread-safe; whoever uses it must not keep it across calls.
	 */
	public static Matrix4f tmp() {
		return TMP;
	}
}
