package com.velnevex.celestech.maquina;

import com.velnevex.celestech.red.AvisoErrorPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Avisa un error al jugador: en el servidor lo manda por la red sin estilo
 * propio; si no hay conexión, lo muestra en la barra de acciones.
 */
public final class AvisoError {

    private AvisoError() {
    }

    public static void enviar(Player jugador, Component texto) {
	if (jugador == null) {
	    return;
	}
	// Only the networked copy loses its style; the local action-bar fallback shows the text with
	// its original style.
	Component limpio = texto.copy().setStyle(Style.EMPTY);
	// A server player without a connection cannot be sent a packet, so it falls through to the
	// action bar.
	if (jugador instanceof ServerPlayer jugadorServidor && jugadorServidor.connection != null) {
	    PacketDistributor.sendToPlayer(jugadorServidor, new AvisoErrorPayload(limpio), new CustomPacketPayload[0]);
	} else {
	    jugador.displayClientMessage(texto, true);
	}
    }
}
