package com.velnevex.celestech.maquina;

import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.SeguridadRed;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/** El contrato de un menú de máquina y las comprobaciones comunes de alcance y permiso. */
public interface MenuDeMaquina {

    /** La posición de la máquina a la que pertenece el menú. */
    BlockPos posicionMaquina();

    /** La máquina del tipo pedido en esa posición; si no la hay, el menú no se puede abrir. */
    static <T> T maquinaEn(Inventory inv, BlockPos pos, Class<T> tipo) {
	Object maquina = inv.player.level().getBlockEntity(pos);
	if (!tipo.isInstance(maquina)) {
	    throw new IllegalStateException("No hay " + tipo.getSimpleName() + " en " + pos + " para abrir su menú");
	}
	return tipo.cast(maquina);
    }

    /** La distancia al cuadrado del jugador al centro del monitor; sin monitor, Double.MAX_VALUE. */
    static double distanciaAlMonitor(Player jugador, ControladorBE c) {
	// Without a monitor the distance is MAX_VALUE, so the min with the block distance always picks
	// the block.
	Monitor monitor = c.monitor();
	return monitor == null ? Double.MAX_VALUE
		: jugador.distanceToSqr(monitor.centroEnMundo(c.getBlockPos(), c.giroFrente()));
    }

    /** La distancia al cuadrado del jugador a una máquina: para un controlador, la menor entre su bloque y su monitor. */
    static double distanciaAMaquina(Player jugador, BlockEntity be) {
	double d = jugador.distanceToSqr(be.getBlockPos().getCenter());
	return be instanceof ControladorBE c ? Math.min(d, distanciaAlMonitor(jugador, c)) : d;
    }

    /** Si el jugador tiene permiso para operar la máquina. */
    static boolean puedeSeguir(Player jugador, ControladorBE c) {
	// Operating needs OPERAR_MAQUINA, while keeping the menu open needs INVENTARIOS; the two are
	// checked separately.
	return SeguridadRed.tienePermiso(jugador, c, PermisoSeguridad.OPERAR_MAQUINA);
    }

    /** Si el menú sigue válido: máquina en pie, jugador a 8 bloques del bloque o del monitor y con permiso de inventarios. */
    static boolean valida(Player jugador, ControladorBE c) {
	// 64 is 8 blocks squared; either the block or the monitor being within 8 blocks is enough.
	return !c.isRemoved() && Math.min(jugador.distanceToSqr(c.getBlockPos().getCenter()),
		distanciaAlMonitor(jugador, c)) <= 64.0
		&& SeguridadRed.tienePermiso(jugador, c, PermisoSeguridad.INVENTARIOS);
    }
}
