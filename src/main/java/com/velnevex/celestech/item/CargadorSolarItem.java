package com.velnevex.celestech.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Cargador solar: en una mano y a plena luz solar reparte hasta
 * {@link #FE_POR_TICK} FE por tick entre los objetos con energía del
 * inventario del jugador (y de Curios, si está activo).
 */
public class CargadorSolarItem extends Item {

    /**
     * Total budget per tick, shared across all items; the first items in the list are filled
     * first.
     */
    public static final int FE_POR_TICK = 40;

    public CargadorSolarItem(Item.Properties propiedades) {
        // Forced to a stack size of 1 regardless of the properties passed in.
        super(propiedades.stacksTo(1));
    }

    public static boolean haySol(Level level, Entity quien) {
        BlockPos sobre = quien.blockPosition().above();
        // Time of day within the 24000-tick cycle; e.g. day time 36000 gives 12000, which counts
        // as day.
        long hora = level.getDayTime() % 24000L;
        // Counts as day before 12500 and after 23500, so the window wraps across midnight.
        boolean dia = hora < 12500L || hora > 23500L;
        return dia && !level.isRaining() && !level.isThundering() && level.canSeeSky(sobre);
    }

    @Override
    public void inventoryTick(ItemStack pila, Level level, Entity quien, int ranura, boolean seleccionado) {
        // Charging runs on the server only, and only for players.
        if (level.isClientSide || !(quien instanceof Player jugador)) return;
        // Solo carga con el cargador en la mano principal o secundaria.
        if (!seleccionado && jugador.getOffhandItem() != pila) return;
        if (!haySol(level, jugador)) return;
        int restante = FE_POR_TICK;
        // Alcance: inventario principal, mano secundaria y, si está
        // activado en la configuración, los Curios equipados.
        java.util.List<ItemStack> todo = new java.util.ArrayList<>(jugador.getInventory().items);
        todo.addAll(jugador.getInventory().offhand);
        if (com.velnevex.celestech.compat.CompatCurios.CARGADO
                && com.velnevex.celestech.Configuracion.cargadorSolarCurios()) {
            todo.addAll(com.velnevex.celestech.compat.CompatCurios.equipados(jugador));
        }
        for (ItemStack otra : todo) {
            if (restante <= 0) break;
            // Skips itself and other solar chargers so they do not charge each other.
            if (otra == pila || otra.isEmpty() || otra.getItem() instanceof CargadorSolarItem) continue;
            IEnergyStorage energia = otra.getCapability(Capabilities.EnergyStorage.ITEM);
            if (energia != null && energia.canReceive()) {
                // Subtracts whatever was actually accepted, so partially full items leave the rest
                // for the following ones.
                restante -= energia.receiveEnergy(restante, false);
            }
        }
    }
}
