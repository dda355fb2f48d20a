package com.velnevex.celestech.transporte;

import com.velnevex.celestech.bloque.TuberiaBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

/**
 * Clasificador de cruces: por cada lado del nudo una lista con un máximo de
 * {@value #MAX_POR_LADO} productos (ítems o fluidos) y una máscara de lados ({@link #resto})
 * que reciben todo lo demás.
 */
public final class Clasificador {
    /** Tope de productos por lado. */
    public static final int MAX_POR_LADO = 6;

    /** Color de fichas para los 6 lados (orden {@code Direction.get3DDataValue}). */
    public static final int[] COLORES = {
            0xFFA46CFF, // abajo
            0xFFF2F4F6, // arriba
            0xFFE5484D, // norte
            0xFF3B9CFF, // sur
            0xFF46C36F, // oeste
            0xFFF2C230, // este
    };

    /**
     * Indexed by Direction.get3DDataValue (0-5), the same order as COLORES and the bits of resto.
     */
    private final List<ResourceLocation>[] listas = new List[6];
    /** Máscara de lados (un bit por {@code Direction.get3DDataValue}) que reciben el resto. */
    private int resto;

    public Clasificador() {
        for (int i = 0; i < 6; i++) listas[i] = new ArrayList<>();
    }

    /** Lista de productos de un lado. */
    public List<ResourceLocation> lista(Direction d) {
        return listas[d.get3DDataValue()];
    }

    public int resto() { return resto; }

    /** Pon un producto en un lado del nudo (sin duplicados, máximo {@value #MAX_POR_LADO}). */
    public boolean anadir(Direction d, ResourceLocation id) {
        List<ResourceLocation> l = listas[d.get3DDataValue()];
        // Duplicates and a full side are both refused with false, so callers only report a change
        // when something was added.
        if (l.contains(id) || l.size() >= MAX_POR_LADO) return false;
        l.add(id);
        return true;
    }

    /** Quita el producto en la posición {@code indice} (las fichas se desplazan a la izquierda). */
    public boolean quitar(Direction d, int indice) {
        List<ResourceLocation> l = listas[d.get3DDataValue()];
        if (indice < 0 || indice >= l.size()) return false;
        l.remove(indice);
        return true;
    }

    /** Activa o desactiva un lado como salida del resto. Varios lados pueden tenerlo activo. */
    public void alternarResto(Direction d) { resto ^= 1 << d.get3DDataValue(); }
    public void restoCualquiera() { resto = 0; }

    /**
     * Salida para un producto: los lados que lo contienen (si algún lado unido lo tiene); si no,
     * los lados unidos de {@link #resto}; si tampoco hay, todos los unidos.
     */
    public int salidas(@Nullable ResourceLocation id, int unidos) {
        // Priority: sides listing the product, then connected rest sides, then every connected
        // side. With nothing connected the result is 0.
        int m = 0;
        if (id != null)
            for (int i = 0; i < 6; i++)
                if (listas[i].contains(id)) m |= 1 << i;
        // A listing on a side that is not connected does not count, so the lookup falls through to
        // the rest sides.
        m &= unidos;
        if (m != 0) return m;
        int r = resto & unidos;
        // Example: resto 0b000100 (north) and unidos 0b110011 give 0, so all four connected sides
        // are returned.
        return r != 0 ? r : unidos;
    }

    /** Bits ({@code Direction.get3DDataValue}) de los lados unidos de un nudo. */
    public static int unidos(BlockState s) {
        int m = 0;
        for (Direction d : Direction.values())
            if (s.hasProperty(TuberiaBlock.LADOS.get(d))
                    && s.getValue(TuberiaBlock.LADOS.get(d)) != TuberiaBlock.Union.NADA)
                m |= 1 << d.get3DDataValue();
        return m;
    }

    /** ¿Esta salida deja pasar este producto? */
    public boolean deja(@Nullable ResourceLocation id, Direction lado, int unidos) {
        // Shifts the chosen side's bit down to position 0 and tests it.
        return (salidas(id, unidos) >> lado.get3DDataValue() & 1) != 0;
    }

    /** Clave del id del producto de un ítem o de un fluido (para comparar con {@link #salidas}). */
    public static ResourceLocation idDe(ItemStack pila) {
        return BuiltInRegistries.ITEM.getKey(pila.getItem());
    }
    public static ResourceLocation idDe(Fluid f) {
        return BuiltInRegistries.FLUID.getKey(f);
    }

    public CompoundTag guardar() {
        CompoundTag t = new CompoundTag();
        for (int i = 0; i < 6; i++) {
            // Empty sides are not written; leer leaves a missing key as an empty list.
            if (listas[i].isEmpty()) continue;
            ListTag l = new ListTag();
            for (ResourceLocation id : listas[i]) l.add(StringTag.valueOf(id.toString()));
            t.put("l" + i, l);
        }
        // Six bits fit in a byte; leer masks with 63 to drop any higher bits.
        t.putByte("resto", (byte) resto);
        return t;
    }

    /**
     * Lee un clasificador guardado; descarta ids inválidos, repetidos o demasiado largos y lo que
     * pase del tope por lado.
     */
    public static Clasificador leer(CompoundTag t) {
        Clasificador c = new Clasificador();
        for (int i = 0; i < 6; i++) {
            // 9 is the list tag type and 8 the string type, so a key of some other type is
            // ignored.
            if (t.contains("l" + i, 9)) {
                ListTag l = t.getList("l" + i, 8);
                // Stops at MAX_POR_LADO, so extra entries in the saved data are dropped instead of
                // going over the limit.
                for (int k = 0; k < l.size() && c.listas[i].size() < MAX_POR_LADO; k++) {
                    // Los ids demasiado largos se descartan.
                    String s = l.getString(k);
                    ResourceLocation id = s.length() > 200 ? null : ResourceLocation.tryParse(s);
                    if (id == null || c.listas[i].contains(id)) continue;
                    c.listas[i].add(id);
                }
            }
        }
        // The mask with 63 keeps only the six side bits, including when the byte was read back as
        // negative.
        c.resto = t.getByte("resto") & 63;
        return c;
    }
}
