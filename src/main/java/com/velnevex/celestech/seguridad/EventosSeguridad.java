package com.velnevex.celestech.seguridad;

import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.RegistroMultibloques;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "celestech")
public final class EventosSeguridad {
    private EventosSeguridad() {
    }

    /** Controlador de la máquina de una posición, sea parte principal o secundaria. */
    @Nullable
    private static ControladorBE controladorDe(LevelAccessor level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ControladorBE c) {
            return c;
        }
        // For secondary parts without their own block entity, the multiblock registry is
        // consulted, only if a full Level is available.
        return level instanceof Level l ? RegistroMultibloques.controladorDe(l, pos) : null;
    }

    @SubscribeEvent
    static void alEmpezarAPicar(PlayerInteractEvent.LeftClickBlock e) {
        // Solo interesa el inicio del picado.
        if (e.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;
        }
        // Cancelar el inicio del picado en el servidor impide empezar a romper el bloque.
        if (e.getEntity() instanceof ServerPlayer jugador) {
            ControladorBE controlador = controladorDe(e.getLevel(), e.getPos());
            if (controlador != null && !SeguridadRed.tienePermiso(jugador, controlador, PermisoSeguridad.CONSTRUCCION)) {
                // Cancelling only on the server; the client may show the start of breaking until
                // it syncs.
                e.setCanceled(true);
                SeguridadRed.notificarAccesoDenegado(jugador, controlador, PermisoSeguridad.CONSTRUCCION);
            }
        }
    }

    @SubscribeEvent
    static void alRomperBloque(BlockEvent.BreakEvent e) {
        Player jugador = e.getPlayer();
        if (jugador == null) {
            return; // roturas sin un jugador detrás
        }
        ControladorBE info = controladorDe(e.getLevel(), e.getPos());
        // The break is checked again as well, because breaking can happen without a
        // start-of-digging event first.
        if (info != null && !SeguridadRed.tienePermiso(jugador, info, PermisoSeguridad.CONSTRUCCION)) {
            e.setCanceled(true);
            SeguridadRed.notificarAccesoDenegado(jugador, info, PermisoSeguridad.CONSTRUCCION);
        }
    }

    @SubscribeEvent
    static void alExplotar(ExplosionEvent.Detonate e) {
        Level level = e.getLevel();
        if (level.isClientSide()) {
            return;
        }
        Entity causante = e.getExplosion().getIndirectSourceEntity();
        // Explosions without a player behind them, such as mobs or redstone, never destroy owned
        // machines.
        Player jugador = causante instanceof Player p ? p : null;
        // Quitar del área afectada los controladores con dueño, salvo que la cause un jugador con permiso.
        e.getAffectedBlocks().removeIf(pos -> {
            ControladorBE info = controladorDe(level, pos);
            // Only the position is excluded from the affected list; the explosion still damages
            // everything else.
            if (info == null || info.propietario() == null) {
                return false; // sin propietario, la explosión le afecta normalmente
            }
            return jugador == null || !SeguridadRed.tienePermiso(jugador, info, PermisoSeguridad.CONSTRUCCION);
        });
    }

    @SubscribeEvent
    static void alAbrirInterfaz(PlayerContainerEvent.Open e) {
        if (!(e.getEntity() instanceof ServerPlayer jugador)) {
            return;
        }
        AbstractContainerMenu menu = e.getContainer();
        if (!(menu instanceof MenuDeMaquina maquina)) {
            return;
        }
        if (!(jugador.level().getBlockEntity(maquina.posicionMaquina()) instanceof ControladorBE info)) {
            return;
        }
        // A menu showing only the player's inventory is allowed even without permission.
        if (!tieneRanurasDeMaquina(menu, jugador)) {
            return; // sin ranuras de la máquina no hay inventario que proteger
        }
        if (SeguridadRed.tienePermiso(jugador, info, PermisoSeguridad.INVENTARIOS)) {
            return;
        }
        // El evento de apertura no se puede cancelar: hay que cerrar el menú explícitamente.
        jugador.closeContainer();
        SeguridadRed.notificarAccesoDenegado(jugador, info, PermisoSeguridad.INVENTARIOS);
    }

    /** Si el menú tiene al menos una ranura que no pertenece al inventario del jugador. */
    public static boolean tieneRanurasDeMaquina(AbstractContainerMenu menu, Player jugador) {
        for (Slot ranura : menu.slots) {
            // Compares by identity: any other container counts as the machine's.
            if (ranura.container != jugador.getInventory()) {
                return true;
            }
        }
        return false;
    }
}
