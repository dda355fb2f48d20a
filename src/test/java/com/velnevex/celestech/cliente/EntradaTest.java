package com.velnevex.celestech.cliente;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.cliente.cargador.CargadorScreen;
import com.velnevex.celestech.cliente.ensamblador.VistaPrevia;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.registro.ModBloques;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The client's use key posts InteractionKeyMappingTriggered, which the assembler and the floating monitors wait on. */
class EntradaTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    /**
     * Static initializers run in textual order, so the property set in the block above is in place
     * when the host starts.
     */
    static final Anfitrion A = Anfitrion.arrancar();
    static final Minecraft MC = Minecraft.getInstance();

    /** El operador en el suelo superplano (y=-61) en x, mirando al sur y hacia abajo xRot grados, con las manos vacías. */
    static ServerPlayer en(int x, float xRot) {
        ServerPlayer j = ComoJugador.sitio(A.jugador(), x, 50000);
        j.setXRot(xRot);
        return j;
    }

    /** Un clic derecho del jugador: el ratón pulsa la tecla de usar y el cliente lo atiende en su tick. */
    static void clicDerecho() {
        // click() only counts a press. The client uses it on its next tick, which is why one tick
        // follows.
        KeyMapping.click(MC.options.keyUse.getKey());
        A.tick(1);
    }

    @Test
    void elClicDerechoColocaConElEnsambladorYAbreElCargadorDesdeSuMonitor() {
        // Con el ensamblador y un panel solar elegido, mirando al suelo: el clic lo coloca y queda formado.
        en(50000, 15).setItemInHand(InteractionHand.MAIN_HAND, EnsambladorItem.con(Plano.PANEL_SOLAR, 1));
        // Two ticks for the preview to find a target. It must not be null before the click.
        A.tick(2);
        VistaPrevia.Objetivo o = VistaPrevia.actual();
        assertNotNull(o);
        clicDerecho();
        assertTrue(A.nivel().getBlockEntity(o.pos()) instanceof ControladorBE c && c.isFormado());

        // El cargador colocado y ya montado, y el jugador mirando al centro de su monitor flotante: el clic abre su pantalla.
        ServerPlayer j = en(50100, 0);
        // suelo is the superflat floor at y=-61. The loader lands on the block above it.
        BlockPos suelo = new BlockPos(50100, -61, 50003), pos = suelo.above();
        ComoJugador.usar(j, new ItemStack(ModBloques.CARGADOR.get()), suelo, Direction.UP);
        // Waits until the loader is placed and assembled before aiming at its monitor.
        A.tick(211);
        ControladorBE be = (ControladorBE) A.nivel().getBlockEntity(pos);
        Monitor m = be.monitor();
        // Same aim as usar in ArranqueClienteTest: the eyes sit at the centre of the monitor moved
        // 24 back, facing it.
        Vec3 ojos = new Monitor(m.x0(), m.x1(), m.y0(), m.y1(), m.z() - 24).centroEnMundo(pos, be.giroFrente());
        j.setPos(ojos.x, ojos.y - j.getEyeHeight(), ojos.z);   // su frente mira al jugador que lo puso: de cara al monitor
        clicDerecho();
        assertInstanceOf(CargadorScreen.class, MC.screen);
    }
}
