package com.velnevex.celestech.visor;

import com.velnevex.celestech.registro.ModBloques;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Busca mena alrededor de un sitio leyendo el bloque.
 *
 * <p>Del mundo no se guarda nada. Cada pulso sale de lo que hay en el sitio en ese momento.</p>
 */
public final class Prospeccion {

    /** Radio del pulso en bloques. */
    public static final int ALCANCE = 24;

    /** Tope de marcas por pulso; se quedan las más cercanas. */
    public static final int MAXIMO_MARCAS = 96;

    // Códigos de tipo de mena que viajan en la marca.
    public static final int ILMENITA = 0, PENTLANDITA = 1, ESPODUMENA = 2;

    private Prospeccion() {}

    /** {@code -1} si no es mena. */
    public static int tipoDeMena(Block bloque) {
        if (bloque == ModBloques.MENA_ILMENITA.get()
                || bloque == ModBloques.MENA_ILMENITA_PROFUNDA.get()) return ILMENITA;
        if (bloque == ModBloques.MENA_PENTLANDITA.get()
                || bloque == ModBloques.MENA_PENTLANDITA_PROFUNDA.get()) return PENTLANDITA;
        if (bloque == ModBloques.MENA_ESPODUMENA.get()
                || bloque == ModBloques.MENA_ESPODUMENA_PROFUNDA.get()) return ESPODUMENA;
        return -1;
    }

    /** Todas las menas del cubo, las más cercanas primero. Solo en chunks cargados. */
    public static java.util.List<com.velnevex.celestech.red.ProspeccionPayload.Marca>
            buscar(Level level, BlockPos centro, int alcance) {
        var encontradas = new java.util.ArrayList<com.velnevex.celestech.red.ProspeccionPayload.Marca>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // With ALCANCE 24 this reads up to 49×49×49, about 117,649 blocks per pulse.
        for (int dx = -alcance; dx <= alcance; dx++)
        for (int dz = -alcance; dz <= alcance; dz++) {
            // Las columnas sin chunk cargado se saltan; no se carga ninguno.
            p.set(centro.getX() + dx, centro.getY(), centro.getZ() + dz);
            // Only the column at the center's height is checked, and a whole vertical column
            // shares one chunk, so this covers every dy.
            if (!level.hasChunkAt(p)) continue;
            for (int dy = -alcance; dy <= alcance; dy++) {
                p.setY(centro.getY() + dy);
                // Positions outside the world's build height are skipped.
                if (p.getY() < level.getMinBuildHeight() || p.getY() >= level.getMaxBuildHeight()) continue;
                int tipo = tipoDeMena(level.getBlockState(p).getBlock());
                if (tipo >= 0) encontradas.add(
                        new com.velnevex.celestech.red.ProspeccionPayload.Marca(p.immutable(), tipo));
            }
        }
        // Sorting before truncating keeps the MAXIMO_MARCAS closest ones; ties keep scan order
        // because the sort is stable.
        encontradas.sort(java.util.Comparator.comparingDouble(m -> m.pos().distSqr(centro)));
        return encontradas.size() > MAXIMO_MARCAS
                ? new java.util.ArrayList<>(encontradas.subList(0, MAXIMO_MARCAS)) : encontradas;
    }
}
