package com.velnevex.celestech.maquina;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Mapa débil que cada tanto quita las claves que ya no están; por defecto, los block entities borrados. */
public class MapaDeMaquinas<K, V> extends WeakHashMap<K, V> {

    /** Cada cuántas escrituras revisa las claves quitadas. */
    static final int CADA = 64;

    /** Todos los mapas creados, para poder vaciarlos juntos. */
    private static final List<WeakReference<MapaDeMaquinas<?, ?>>> TODOS = new ArrayList<>();

    private final Predicate<? super K> quitada;
    private int escrituras;

    public MapaDeMaquinas() {
	// By default a key counts as removed only when it is a removed block entity; other keys are
	// left to the weak references.
	this(k -> k instanceof BlockEntity be && be.isRemoved());
    }

    /**
     * Mapa con una señal de quitada propia.
     *
     * @param quitada cuándo una llave murió para el mapa
     */
    MapaDeMaquinas(Predicate<? super K> quitada) {
	this.quitada = quitada;
	// The registry is shared between all maps, so it is guarded; purging here keeps it from
	// growing unbounded.
	synchronized (TODOS) {
	    // purga los ya recolectados: la lista no crece sin techo
	    TODOS.removeIf(r -> r.get() == null);
	    TODOS.add(new WeakReference<>(this));
	}
    }

    /** Vacía todos los mapas vivos. */
    public static void olvidarTodos() {
	synchronized (TODOS) {
	    for (WeakReference<MapaDeMaquinas<?, ?>> r : TODOS) {
		MapaDeMaquinas<?, ?> m = r.get();
		if (m != null) {
		    m.clear();
		}
	    }
	}
    }

    /** Cuántos mapas siguen vivos. */
    static int apuntados() {
	synchronized (TODOS) {
	    return (int) TODOS.stream().filter(r -> r.get() != null).count();
	}
    }

    /**
     * Sweeping every 64 writes keeps the cost of removeIf off most puts.
     */
    private void escritura() {
	if (++escrituras < CADA) {
	    return;
	}
	escrituras = 0;
	keySet().removeIf(quitada);
    }

    @Override
    public V put(K clave, V valor) {
	escritura();
	return super.put(clave, valor);
    }

    @Override
    public V computeIfAbsent(K clave, Function<? super K, ? extends V> crear) {
	// Only a computeIfAbsent that may add a key counts as a write.
	if (!containsKey(clave)) {
	    escritura();
	}
	return super.computeIfAbsent(clave, crear);
    }
}
