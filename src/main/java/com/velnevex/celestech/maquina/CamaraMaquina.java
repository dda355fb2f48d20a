package com.velnevex.celestech.maquina;

import com.velnevex.celestech.red.OrdenCamaraPayload;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * La cámara de una máquina: un único operador a la vez la apunta con giro y
 * elevación, y la orden se reparte a quienes siguen el chunk.
 */
public class CamaraMaquina {

    /** Ticks sin contacto tras los que el operador se suelta. */
    public static final int SIN_CONTACTO = 60;
    /** Distancia máxima del operador a la máquina, en bloques. */
    public static final double DISTANCIA = 12.0;
    /** Una orden a lo sumo cada tantos ticks; el arrastre no inunda la red. */
    private static final int ENVIO = 3;

    private final Runnable alCambiarOperador;
    @Nullable
    private UUID operador;
    private long ultimoContacto;
    public float giro;
    public float elevacion;
    private boolean ordenNueva;
    private long ultimoEnvio;

    public CamaraMaquina(Runnable alCambiarOperador) {
	this.alCambiarOperador = alCambiarOperador;
    }

    @Nullable
    public UUID operador() {
	return operador;
    }

    public boolean ocupada() {
	return operador != null;
    }

    public boolean esOperador(UUID jugador) {
	return jugador.equals(operador);
    }

    /** Fija la orden directamente y la marca como nueva. */
    public void ordenEn(float giro, float elevacion) {
	this.giro = giro;
	this.elevacion = elevacion;
	ordenNueva = true;
    }

    /**
     * Se sienta: falso si otro ya es el operador.
     *
     * @param jugador el que se sienta
     */
    public boolean entrar(ServerPlayer jugador) {
	// The same player sitting again is accepted and only renews contact; anyone else is refused.
	if (operador != null && !operador.equals(jugador.getUUID())) {
	    return false;
	}
	boolean nuevo = operador == null;
	operador = jugador.getUUID();
	ultimoContacto = jugador.serverLevel().getGameTime();
	// The callback fires only when the seat goes from empty to taken, not on a re-entry.
	if (nuevo) {
	    alCambiarOperador.run();
	}
	return true;
    }

    /**
     * Se levanta.
     *
     * @param jugador el que se va
     */
    public void salir(ServerPlayer jugador) {
	if (esOperador(jugador.getUUID())) {
	    soltar();
	}
    }

    /** Suelta al operador, si lo hay. */
    public void soltar() {
	if (operador == null) {
	    return;
	}
	operador = null;
	alCambiarOperador.run();
    }

    /**
     * Una orden del operador, con el giro normalizado y la elevación recortada.
     *
     * @param jugador el que manda la orden; renueva el contacto
     */
    public void ordenar(ServerPlayer jugador, float giro, float elevacion) {
	// Contact is renewed even if the order is discarded below, so a player sending NaN still keeps
	// the seat.
	ultimoContacto = jugador.serverLevel().getGameTime();
	float g = Mth.wrapDegrees(giro);
	// Elevation is limited to -5 to 90 degrees; yaw is wrapped, so 370 becomes 10.
	float e = Mth.clamp(elevacion, -5.0F, 90.0F);
	if (Float.isNaN(g) || Float.isNaN(e)) {
	    return;
	}
	// An unchanged order is not marked new and sends no packet.
	if (g != this.giro || e != this.elevacion) {
	    ordenNueva = true;
	}
	this.giro = g;
	this.elevacion = e;
    }

    /**
     * Suelta al operador si se fue lejos, murió, cambió de mundo o dejó de
     * dar señales; y reparte la orden nueva a quienes siguen el chunk.
     *
     * @param pos la posición de la máquina
     */
    public void tick(ServerLevel nivel, BlockPos pos) {
	long ahora = nivel.getGameTime();
	if (operador != null) {
	    ServerPlayer j = nivel.getServer().getPlayerList().getPlayer(operador);
	    // Any one of these releases the operator: gone, dead, another level, farther than 12
	    // blocks (squared 144), or more than 60 ticks without contact.
	    if (j == null || !j.isAlive() || j.level() != nivel
		    || j.distanceToSqr(pos.getCenter()) > DISTANCIA * DISTANCIA
		    || ahora - ultimoContacto > SIN_CONTACTO) {
		soltar();
	    }
	}
	// With ENVIO at 3, orders arriving every tick go out at most once every 3 ticks; the latest
	// values are sent and the flag stays set until then.
	if (ordenNueva && ahora - ultimoEnvio >= ENVIO) {
	    ordenNueva = false;
	    ultimoEnvio = ahora;
	    PacketDistributor.sendToPlayersTrackingChunk(nivel, new ChunkPos(pos),
		    new OrdenCamaraPayload(pos, giro, elevacion), new CustomPacketPayload[0]);
	}
    }

    // --- El operador viaja en el tag; solo el cliente lo lee ---

    public void guardar(CompoundTag tag) {
	if (operador != null) {
	    tag.putUUID("operadorCamara", operador);
	}
    }

    /**
     * The server ignores the stored operator, so after a reload the seat starts empty there.
     */
    public void cargar(CompoundTag tag, boolean cliente) {
	if (cliente) {
	    operador = tag.hasUUID("operadorCamara") ? tag.getUUID("operadorCamara") : null;
	}
    }
}
