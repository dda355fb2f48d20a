package com.velnevex.celestech.visor;

import com.velnevex.celestech.red.AvisoHerramientaPayload;

import net.minecraft.network.chat.Component;

/**
 * Desde el servidor, manda el recuadro a quien toque y que lo dibuje su cliente. Si es local, el
 * mensaje de la barra va directo.
 */
public final class AvisosHerramienta {

    private AvisosHerramienta() {}

    /** Solo a quien opera. */
    public static void enviar(net.minecraft.world.entity.player.Player jugador,
                              String icono, Component titulo, Component texto, Component detalle) {
        // The packet only reaches server players; the client draws the full box with its icon.
        if (jugador instanceof net.minecraft.server.level.ServerPlayer sp) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                    new AvisoHerramientaPayload(icono, titulo, texto, detalle));
        } else {
            // Sin jugador de servidor: solo el texto, en la barra de acción.
            jugador.displayClientMessage(texto, true);
        }
    }
}
