package com.velnevex.celestech.integracion.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.registro.ModBloques;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Lo que AE2 ve del fabricador formado: un {@link ICraftingMachine} que recibe las entradas del
 * patrón y se las pasa al fabricador junto con la salida pedida.
 */
public final class MaquinaAe2 implements ICraftingMachine {

    private final FabricadorBE fabricador;
    private final BlockPos pieza;

    MaquinaAe2(FabricadorBE fabricador, BlockPos pieza) {
        this.fabricador = fabricador;
        // Kept immutable because the given position may be a mutable one that the caller keeps
        // changing.
        this.pieza = pieza.immutable();
    }

    @Override
    public PatternContainerGroup getCraftingMachineInfo() {
        Component nombre = ModBloques.NUCLEO_FABRICADOR.get().getName();
        return new PatternContainerGroup(AEItemKey.of(ModBloques.NUCLEO_FABRICADOR.get()), nombre, List.of());
    }

    @Override
    public boolean acceptsPlans() {
        // sólo mientras la estructura esté formada y el fabricador siga en el mundo
        return fabricador.isFormado() && !fabricador.isRemoved();
    }

    @Override
    public boolean pushPattern(IPatternDetails patron, KeyCounter[] entradas, Direction lado) {
        GenericStack salida = patron.getPrimaryOutput();
        // Only item outputs with a positive amount can be crafted; any other pattern is refused
        // before anything is taken.
        if (salida == null || !(salida.what() instanceof AEItemKey clave) || salida.amount() <= 0) return false;

        List<ItemStack> items = new ArrayList<>();
        for (KeyCounter k : entradas) {
            for (Object2LongMap.Entry<AEKey> e : k) {
                // Any non-item key rejects the whole pattern.
                if (!(e.getKey() instanceof AEItemKey ik)) return false; // Celestech no administra fluidos
                long n = e.getLongValue();
                // At least 1, so the loop below always moves forward even if the max stack size
                // were 0.
                int max = Math.max(1, ik.getMaxStackSize());
                // Counts are split into full stacks: 130 of a 64-stack item gives 64, 64 and 2.
                while (n > 0) {
                    int c = (int) Math.min(n, max);
                    items.add(ik.toStack(c));
                    n -= c;
                }
                // A batch holds at most 9 stacks; the check runs after each key's stacks are
                // added.
                if (items.size() > 9) return false; // más pilas de las que admite una tanda
            }
        }
        // The requested output is capped at one stack, and the count is cast to int only after
        // that cap.
        ItemStack pedida = clave.toStack((int) Math.min(salida.amount(), clave.getMaxStackSize()));
        // The neighbour block on the pushed side is passed with the opposite face, which is the
        // face that looks back at this piece.
        return fabricador.recibirTanda(items, pedida, pieza.relative(lado), lado.getOpposite());
    }
}
