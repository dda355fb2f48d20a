package com.velnevex.celestech.automatizacion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Mapa de conexiones de esta máquina: clave (un {@code long}) → a qué puerto va y si expulsa.
 * Admite como mucho {@code MAX} entradas.
 */
public final class Conexiones {

    /** Puerto al que va la conexión y si expulsa. */
    public record Conexion(String puerto, boolean expulsar) {}

    /**
     * Hard cap on entries; poner refuses new keys beyond it, and leer stops loading once it is
     * reached.
     */
    public static final int MAX = 128;

    private final Map<Long, Conexion> mapa = new LinkedHashMap<>();

    @Nullable public Conexion en(long clave) { return mapa.get(clave); }

    public Map<Long, Conexion> todas() { return Collections.unmodifiableMap(mapa); }

    public boolean poner(long clave, Conexion c) {
        // Replacing an existing key is always allowed even when full; only a new key is rejected
        // at MAX.
        if (!mapa.containsKey(clave) && mapa.size() >= MAX) return false;
        // Returns true only when the stored value actually changed, so re-putting an equal
        // Conexion reports no change.
        return !c.equals(mapa.put(clave, c));
    }

    /** @return true si había una conexión en esa clave. */
    public boolean quitar(long clave) { return mapa.remove(clave) != null; }

    public void vaciar() { mapa.clear(); }

    public CompoundTag guardar() {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        for (var e : mapa.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putLong("k", e.getKey());
            c.putString("p", e.getValue().puerto());
            // The flag is written only when true; leer reads a missing "x" as false, keeping saved
            // tags smaller.
            if (e.getValue().expulsar()) c.putBoolean("x", true);
            l.add(c);
        }
        t.put("c", l);
        return t;
    }

    public void leer(CompoundTag t) {
        mapa.clear();
        ListTag l = t.getList("c", Tag.TAG_COMPOUND);
        // Loading clears first, then keeps at most MAX entries; extra list elements are dropped
        // silently.
        for (int i = 0; i < l.size() && mapa.size() < MAX; i++) {
            CompoundTag c = l.getCompound(i);
            String p = c.getString("p");
            // Descarta ids de puerto de más de 16 caracteres.
            if (p.length() <= 16) mapa.put(c.getLong("k"), new Conexion(p, c.getBoolean("x")));
        }
    }
}
