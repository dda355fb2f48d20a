package com.velnevex.celestech.visores;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import anfitrion.Anfitrion;
import com.velnevex.celestech.cliente.fabricador.FabricadorScreen;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;

/** The stellar fabricator's screen, where the viewers' screen hooks are asked. */
final class PantallaFabricador {
    private PantallaFabricador() {}

    /** The fabricator built and opened by the operator on its production app, its screen drawn once. */
    static FabricadorScreen abrir(Anfitrion a, BlockPos c) {
        ControladorBE f = ComandoConstruir.montar(a.nivel(), c, Direction.NORTH, Plano.porId("fabricador"), 1);
        a.tick(200);
        // Puts the player 2.5 blocks north of the controller, in front of the north-facing
        // machine.
        a.jugador().teleportTo(c.getX() + 0.5, c.getY(), c.getZ() - 2.5);
        f.usarDesdeHolograma(a.jugador(), InteractionHand.MAIN_HAND);
        PacketDistributor.sendToServer(new AccionMaquinaPayload(c, 100, 1)); // the production app, as its card sends
        a.tick(2);
        // One frame is drawn so the screen is laid out before its areas are read.
        a.fotograma();
        return assertInstanceOf(FabricadorScreen.class, Minecraft.getInstance().screen);
    }

    /** A point of the screen with a stack under it (scanned over its real area), or null. */
    static double[] puntoConZona(FabricadorScreen s) {
        Rect2i r = s.areaReal();
        // Scans every second pixel, row by row from the top-left. The first point over a zone is
        // returned, or null if the scan finds none.
        for (int y = r.getY(); y < r.getY() + r.getHeight(); y += 2)
            for (int x = r.getX(); x < r.getX() + r.getWidth(); x += 2) if (s.zonaBajo(x, y) != null) return new double[] {x, y};
        return null;
    }
}
