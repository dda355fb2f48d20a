package com.velnevex.celestech.multibloque;

import com.velnevex.celestech.bloque.EstructuraBlock;
import com.velnevex.celestech.mejoras.CosteMejora;
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.util.Equivalentes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Subida de tier de las máquinas de multibloque: o se sustituyen las paredes
 * de estructura por las del tier nuevo, o sube el nivel propio del
 * controlador.
 */
public final class MejoraTier {
    private MejoraTier() {
    }

    /** Paredes a sustituir para subir al siguiente tier. */
    public static List<BlockPos> piezasASustituir(ControladorBE c) {
        List<BlockPos> lista = new ArrayList<>();
        Level level = c.getLevel();
        if (level == null) {
            return lista;
        }
        for (BlockPos p : c.paredes()) {
            if (level.getBlockState(p).getBlock() instanceof EstructuraBlock k
                    && k.tierCarcasa() <= c.getTier()) {
                lista.add(p);
            }
        }
        return lista;
    }

    /** Coste de subir al siguiente nivel. Vacío si ya está en el máximo (5). */
    public static List<ItemStack> coste(ControladorBE c) {
        // With level 5 the next would be 6, so the cost is empty and completo then returns false.
        int nuevo = c.nivelMejora() + 1;
        return nuevo > 5 ? List.of() : CosteMejora.coste(c.getBlockState().getBlock(), nuevo);
    }

    /** Se puede mejorar con la máquina formada, nivel entre 1 y 4 y sin
     *  construcción en curso. Por estructura exige además que no haya una
     *  subida en marcha, que ninguna otra pieza limite el tier y que queden
     *  paredes por sustituir. */
    public static boolean disponible(ControladorBE c) {
        if (!c.isFormado() || c.nivelMejora() < 1 || c.nivelMejora() >= 5 || c.enConstruccion()) {
            return false;
        }
        if (!c.mejoraPorEstructura()) {
            return true;
        }
        // A negative value from segundosDeMejoraTier(0) is read as no tier raise in progress.
        return c.segundosDeMejoraTier(0) < 0 && !otraPiezaLimita(c) && !piezasASustituir(c).isEmpty();
    }

    /** ¿Hay alguna pieza que no es de estructura con tier de carcasa no
     *  superior al actual? */
    private static boolean otraPiezaLimita(ControladorBE c) {
        Level level = c.getLevel();
        if (level == null) {
            // Without a level the upgrade counts as blocked.
            return true;
        }
        for (BlockPos p : c.paredes()) {
            Block b = level.getBlockState(p).getBlock();
            if (!(b instanceof EstructuraBlock) && b instanceof MiembroMultibloque m
                    && m.tierCarcasa() > 0 && m.tierCarcasa() <= c.getTier()) {
                return true;
            }
        }
        return false;
    }

    /** ¿Sirve la pila para alguno de los materiales del coste? */
    public static boolean pide(List<ItemStack> coste, ItemStack pila) {
        for (ItemStack c : coste) {
            if (Equivalentes.vale(pila, c)) {
                return true;
            }
        }
        return false;
    }

    /** Cuántos ítems equivalentes al pedido hay en la zona. */
    public static int contar(Container zona, ItemStack pedido) {
        int n = 0;
        for (int i = 0; i < zona.getContainerSize(); i++) {
            if (Equivalentes.vale(zona.getItem(i), pedido)) {
                n += zona.getItem(i).getCount();
            }
        }
        return n;
    }

    /** ¿Está todo el coste en la zona? Falso con coste vacío. */
    public static boolean completo(List<ItemStack> coste, Container zona) {
        if (coste.isEmpty()) {
            return false;
        }
        for (ItemStack c : coste) {
            if (contar(zona, c) < c.getCount()) {
                return false;
            }
        }
        return true;
    }

    /** Paga y aplica la mejora. Falso si no está disponible o falta material. */
    public static boolean mejorar(ControladorBE c, Container zona) {
        Level level = c.getLevel();
        if (level == null || level.isClientSide || !disponible(c)) {
            return false;
        }
        int nuevo = c.nivelMejora() + 1;
        List<ItemStack> coste = coste(c);
        if (!completo(coste, zona)) {
            return false;
        }
        if (c.mejoraPorEstructura()) {
            // Sustituye las paredes por las del tier nuevo conservando OCULTO.
            List<BlockPos> cambiar = piezasASustituir(c);
            gastar(coste, zona);
            // ESTRUCTURAS is indexed from zero: level 3 uses the element at index 2.
            Block pieza = ModBloques.ESTRUCTURAS.get(nuevo - 1).get();
            for (BlockPos p : cambiar) {
                BlockState antes = level.getBlockState(p);
                BlockState despues = pieza.defaultBlockState();
                if (antes.hasProperty(BloqueMiembro.OCULTO)) {
                    // Only OCULTO is carried over; every other property of the old wall is reset
                    // to the new default.
                    despues = despues.setValue(BloqueMiembro.OCULTO, antes.getValue(BloqueMiembro.OCULTO));
                }
                level.setBlock(p, despues, Block.UPDATE_ALL);
            }
            c.subidaDeTier(nuevo);
            hitosDeTier(level, c, nuevo);
            return true;
        }
        // Mejora propia del controlador: si no se puede, no se cobra.
        if (c.subirNivelPropio(nuevo) != null) {
            return false;
        }
        hitosDeTier(level, c, nuevo);
        gastar(coste, zona);
        return true;
    }

    /** Rellena la zona con el coste, sumando `sobra` a cada pila dentro de
     *  0 y el tamaño máximo. */
    public static void llenar(ControladorBE c, Container zona, int sobra) {
        List<ItemStack> coste = coste(c);
        // Only as many slots as fit are filled, starting at slot 0; extra cost entries are
        // skipped.
        for (int i = 0; i < coste.size() && i < zona.getContainerSize(); i++) {
            ItemStack p = coste.get(i).copy();
            // Example: cost 10, sobra -12 gives 0; cost 60, sobra 10 with a 64 stack limit gives
            // 64.
            p.setCount(Math.max(0, Math.min(p.getMaxStackSize(), p.getCount() + sobra)));
            zona.setItem(i, p);
        }
    }

    private static void gastar(List<ItemStack> coste, Container zona) {
        for (ItemStack pedido : coste) {
            int faltan = pedido.getCount();
            // Slots are consumed in order and each requested stack only takes what it still lacks.
            for (int i = 0; i < zona.getContainerSize() && faltan > 0; i++) {
                ItemStack s = zona.getItem(i);
                if (Equivalentes.vale(s, pedido)) {
                    int quita = Math.min(faltan, s.getCount());
                    s.shrink(quita);
                    faltan -= quita;
                }
            }
        }
        zona.setChanged();
    }

    /** Da al propietario los hitos de todos los tiers alcanzados hasta el nuevo. */
    private static void hitosDeTier(Level level, ControladorBE c, int nuevo) {
        if (!(level instanceof ServerLevel sl)) {
            return;
        }
        String[] hitos = {"tier_2", "tier_3", "tier_4", "tier_5"};
        // Milestones for every tier from 2 up to the new one are granted, so reaching 4 also gives
        // tier_2 and tier_3.
        for (int t = 2; t <= Math.min(5, nuevo); t++) {
            Hitos.dar(sl, c.propietario(), c.getBlockPos(), hitos[t - 2]);
        }
    }
}
