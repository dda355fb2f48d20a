/*
 * Keeps one looping antenna sound for each tracking antenna in a MapaDeMaquinas keyed by block
 * entity; BucleSonoro.mantener plays it while the antenna is scanning and its volume scale is
 * above zero.
 */
package com.velnevex.celestech.cliente.meteorito;

import com.velnevex.celestech.cliente.comun.BucleSonoro;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**Bucle de sonido de la antena de rastreo mientras escanea con volumen.*/

public final class SonidosAntena {
	private static final Map<AntenaRastreoBE, BucleSonoro<AntenaRastreoBE>> BUCLE = new MapaDeMaquinas<>();

	private SonidosAntena() {}

	public static void tick(AntenaRastreoBE a) {
		// The sound source sits 1.5 blocks above the block centre.
		Vec3 p = Vec3.atCenterOf(a.getBlockPos()).add(0.0, 1.5, 0.0);
		BucleSonoro.mantener(BUCLE, a, ModSonidos.ANTENA_BUCLE.get(), 0.4f, p,
				antena -> antena.escaneando() && antena.estadoOs().escalaVolumen() > 0.0f, 0.05f, 0.08f);
	}
}
