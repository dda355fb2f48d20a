package com.velnevex.celestech.ensamblador;

import com.velnevex.celestech.registro.ModComponentes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Biblioteca de estructuras guardada en el stack del <b>Ensamblador de Estructuras</b>.
 *
 * <p>La sostiene la entrada de BIBLIOTECA_ESTRUCTURAS (lista con cantidad) más la ELEGIDA
 * (la estructura cargada ahora mismo).
 *
 * <p>El paquete viejo (PAQUETE_ESTRUCTURA) se lee como una entrada de 1 y se migra a la
 * biblioteca en el primer cambio.
 */
public final class Biblioteca {
	/** Tope de estructuras distintas en la biblioteca. */
	public static final int MAX_TIPOS = 64;
	/** Tope de unidades de cada estructura. */
	public static final int MAX_CANTIDAD = 99;

	private Biblioteca() {}

	/** Solo lectura (la biblioteca si la hay; si no, el paquete viejo traducido a 1). */
	public static List<EntradaBiblioteca> entradas(ItemStack s) {
		// The library component wins over the old package whenever both are present; the returned
		// list may be the stored component, so callers copy it before changing it.
		List<EntradaBiblioteca> lista = s.get(ModComponentes.BIBLIOTECA_ESTRUCTURAS.get());
		if (lista != null) return lista;
		PaqueteEstructura viejo = s.get(ModComponentes.PAQUETE_ESTRUCTURA.get());
		// An old package counts as exactly one unit; with neither component the result is an empty
		// list, never null.
		return viejo == null ? List.of() : List.of(new EntradaBiblioteca(viejo.plano(), viejo.tier(), 1));
	}

	public static int total(ItemStack s) {
		int n = 0;
		// Sums every unit across all types, so two entries of 3 and 5 give 8.
		for (EntradaBiblioteca e : entradas(s)) n += e.cantidad();
		return n;
	}

	public static int tipos(ItemStack s) {
		return entradas(s).size();
	}

	public static boolean vacia(ItemStack s) {
		return entradas(s).isEmpty();
	}

	public static int cantidad(ItemStack s, String plano, int tier) {
		for (EntradaBiblioteca e : entradas(s)) if (e.es(plano, tier)) return e.cantidad();
		return 0;
	}

	/** La estructura cargada ahora mismo: null si no hay. */
	@Nullable
	public static PaqueteEstructura elegida(ItemStack s) {
		PaqueteEstructura e = s.get(ModComponentes.ESTRUCTURA_ELEGIDA.get());
		// With no chosen entry, the old package stands in only while no library exists; once
		// migrated it is never returned here.
		if (e == null) // sin elegida: ¿un paquete viejo, hasta que se migre?
			return s.get(ModComponentes.BIBLIOTECA_ESTRUCTURAS.get()) == null
					? s.get(ModComponentes.PAQUETE_ESTRUCTURA.get()) : null;
		// A chosen structure whose count has reached zero reads as null, so callers never load a
		// spent one.
		return cantidad(s, e.plano(), e.tier()) > 0 ? e : null; // agotada: ya no cuenta
	}

	/** ¿Cabe una unidad más de esta estructura (tipo nuevo → que queden plazas)? */
	public static boolean hayHueco(ItemStack s, String plano, int tier) {
		int n = cantidad(s, plano, tier);
		// An existing type has room below 99 units; a new type needs a free place among the 64
		// types.
		return n > 0 ? n < MAX_CANTIDAD : tipos(s) < MAX_TIPOS;
	}

	/** Pasa el paquete viejo a la biblioteca y lo deja elegido. */
	private static void migrar(ItemStack s) {
		// Runs once: after the library exists, later calls leave the stack alone.
		if (s.get(ModComponentes.BIBLIOTECA_ESTRUCTURAS.get()) != null) return;
		PaqueteEstructura viejo = s.get(ModComponentes.PAQUETE_ESTRUCTURA.get());
		if (viejo != null) {
			s.set(ModComponentes.BIBLIOTECA_ESTRUCTURAS.get(),
					List.of(new EntradaBiblioteca(viejo.plano(), viejo.tier(), 1)));
			s.set(ModComponentes.ESTRUCTURA_ELEGIDA.get(), viejo);
			s.remove(ModComponentes.PAQUETE_ESTRUCTURA.get());
		}
	}

	private static void guardar(ItemStack s, List<EntradaBiblioteca> lista) {
		// An empty list removes the component instead of storing it, so vacia and entradas see the
		// same state as a stack with no library.
		if (lista.isEmpty()) s.remove(ModComponentes.BIBLIOTECA_ESTRUCTURAS.get());
		else s.set(ModComponentes.BIBLIOTECA_ESTRUCTURAS.get(), List.copyOf(lista));
	}

	/** Suma n estructuras a la biblioteca: true si entraron enteras —si no caben, no
	 *  entra ninguna—. */
	public static boolean agregar(ItemStack s, String plano, int tier, int n) {
		// Tiers outside 1..5 and non-positive amounts are rejected before migrating, so a refused
		// call leaves an old package untouched.
		if (n <= 0 || tier < 1 || tier > 5) return false;
		migrar(s);
		List<EntradaBiblioteca> lista = new ArrayList<>(entradas(s));
		int i = indice(lista, plano, tier);
		if (i >= 0) {
			// All or nothing: 97 units plus 3 would pass 99, so none are added and the count stays
			// at 97.
			if (lista.get(i).cantidad() + n > MAX_CANTIDAD) return false;
			lista.set(i, new EntradaBiblioteca(plano, tier, lista.get(i).cantidad() + n));
		} else {
			// A new type must also fit the unit cap by itself, as well as a free type place.
			if (lista.size() >= MAX_TIPOS || n > MAX_CANTIDAD) return false;
			lista.add(new EntradaBiblioteca(plano, tier, n));
		}
		guardar(s, lista);
		// Checked after saving, so a just-added first type becomes the chosen one.
		if (elegida(s) == null) // sin elegida: queda elegida esta
			s.set(ModComponentes.ESTRUCTURA_ELEGIDA.get(), new PaqueteEstructura(plano, tier));
		return true;
	}

	/** Elige una estructura de la biblioteca; true si la hay. */
	public static boolean elegir(ItemStack s, String plano, int tier) {
		// Checked before migrating, so elegir on a missing structure never alters the stack.
		if (cantidad(s, plano, tier) <= 0) return false;
		migrar(s);
		s.set(ModComponentes.ESTRUCTURA_ELEGIDA.get(), new PaqueteEstructura(plano, tier));
		return true;
	}

	/** Quita la elegida (la biblioteca intacta); sin biblioteca, también se quita el
	 *  paquete viejo. */
	public static void dejarDeElegir(ItemStack s) {
		s.remove(ModComponentes.ESTRUCTURA_ELEGIDA.get());
		if (s.get(ModComponentes.BIBLIOTECA_ESTRUCTURAS.get()) == null)
			s.remove(ModComponentes.PAQUETE_ESTRUCTURA.get());
	}

	/** Gasta UNA unidad de la estructura elegida. Si esa se acaba, deja de estar elegida y
	 *  no cambia sola a otra. false si no hay elegida o no se encuentra. */
	public static boolean gastarElegida(ItemStack s) {
		PaqueteEstructura e = elegida(s);
		if (e == null) return false;
		migrar(s);
		List<EntradaBiblioteca> lista = new ArrayList<>(entradas(s));
		int i = indice(lista, e.plano(), e.tier());
		// The chosen entry can be missing from the list; nothing is spent then.
		if (i < 0) return false;
		int quedan = lista.get(i).cantidad() - 1;
		if (quedan > 0) lista.set(i, new EntradaBiblioteca(e.plano(), e.tier(), quedan));
		else {
			lista.remove(i);
			// The last unit removes both the entry and the choice; another type is never picked
			// automatically.
			s.remove(ModComponentes.ESTRUCTURA_ELEGIDA.get());
		}
		guardar(s, lista);
		return true;
	}

	private static int indice(List<EntradaBiblioteca> lista, String plano, int tier) {
		for (int i = 0; i < lista.size(); i++) if (lista.get(i).es(plano, tier)) return i;
		return -1;
	}
}
