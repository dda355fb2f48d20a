/*
 * Checks how players use a tier-1 solar panel built by the build command. A helper click aims at
 * the machine's monitor by placing the player in front of it and sending a use at its centre.
 * Tests cover the monitor hit area, the owner's lock and another player, and wall breaking in
 * survival and creative. They also cover a tier upgrade through its menu, and OS and automation
 * action payloads that stop the panel, bind an energy port to a face and switch the app opened on
 * the next use. Each machine sits at its own x coordinate.
 */
package com.velnevex.celestech.multibloque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.automatizacion.Automatizacion;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.maquina.MenuDeMaquina;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.maquina.os.EstadoOs;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.red.AbrirMejorasPayload;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.red.CandadoMaquinaPayload;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.solar.PanelSolarBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Monitor, permiso, candado, romper y subida de tier sobre el panel solar. */
class UsoYTierTest {

    /** Clic con la mano vacía del jugador sobre el monitor de la máquina (o desplazado {@code dx} del monitor). */
    static InteractionResult clic(ServerPlayer j, ControladorBE be, float dx) {
        // The monitor rectangle is copied with both x bounds shifted by dx, so a large dx aims at
        // a point outside the monitor.
        Monitor m = be.monitor();
        BlockPos c = be.getBlockPos();
        // centroEnMundo turns the rectangle's centre into world coordinates from the controller
        // position and its facing rotation.
        Vec3 golpe = new Monitor(m.x0() + dx, m.x1() + dx, m.y0(), m.y1(), m.z()).centroEnMundo(c, be.giroFrente());
        // The same rectangle moved 24 monitor units back along z gives the eye point, which stands
        // in front of the screen.
        Vec3 ojos = new Monitor(m.x0() + dx, m.x1() + dx, m.y0(), m.y1(), m.z() - 24).centroEnMundo(c, be.giroFrente());
        // setPos takes the feet position, so the eye height is subtracted to put the eyes exactly
        // on that point.
        j.setPos(ojos.x, ojos.y - j.getEyeHeight(), ojos.z);
        // The side is fixed as NORTH, which matches machines built facing north; the result is
        // PASS when the point misses the monitor.
        return j.gameMode.useItemOn(j, j.serverLevel(), j.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(golpe, Direction.NORTH, c, false));
    }

    static ControladorBE panel(Anfitrion a, BlockPos c) {
        // The final argument 1 builds the panel at tier 1, which the upgrade test starts from.
        ControladorBE be = ComandoConstruir.montar(a.nivel(), c, Direction.NORTH, Plano.porId("panel_solar"), 1);
        a.tick(200);   // acaba la animación de montaje
        // The test player becomes the owner, which the lock checks below depend on.
        be.ponerPropietario(a.jugador().getUUID(), "Operador");
        return be;
    }

    @Test
    void elMonitorElPermisoYElCandadoDecidenElUsoYSoloElCreativoDesmonta() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        ServerPlayer j = a.jugador();
        ControladorBE be = panel(a, new BlockPos(500, 80, 500));

        // A dx of 200 misses the monitor: the click passes and no menu opens.
        assertEquals(InteractionResult.PASS, clic(j, be, 200));   // fuera del monitor
        assertSame(j.inventoryMenu, j.containerMenu);
        assertTrue(clic(j, be, 0).consumesAction());
        assertTrue(j.containerMenu instanceof MenuDeMaquina);

        NetworkRegistry.handleServerbound(j, new CandadoMaquinaPayload(be.getBlockPos(), true));
        assertTrue(be.bloqueada());
        // A second player gets its own packet listener so payloads and clicks can be handled for
        // it.
        ServerPlayer otro = new ServerPlayer(a.servidor(), n, "Otro");
        new ServerGamePacketListenerImpl(a.servidor(), otro);
        // A non-owner's unlock request is ignored and the machine stays locked.
        NetworkRegistry.handleServerbound(otro, new CandadoMaquinaPayload(be.getBlockPos(), false));
        assertTrue(be.bloqueada());
        // While locked, the other player's click leaves only the inventory menu open.
        clic(otro, be, 0);
        assertSame(otro.inventoryMenu, otro.containerMenu);
        NetworkRegistry.handleServerbound(j, new CandadoMaquinaPayload(be.getBlockPos(), false));
        clic(otro, be, 0);
        assertTrue(otro.containerMenu instanceof MenuDeMaquina);

        // En supervivencia la pared no se rompe; en creativo, romperla desmonta la máquina.
        BlockPos pared = be.paredes().get(0);
        j.setGameMode(GameType.SURVIVAL);
        // In survival, destroyBlock returns false and the wall stays a multiblock member.
        assertFalse(j.gameMode.destroyBlock(pared));
        assertTrue(n.getBlockState(pared).getBlock() instanceof MiembroMultibloque);
        j.setGameMode(GameType.CREATIVE);
        // In creative, breaking one wall removes the controller as well.
        j.gameMode.destroyBlock(pared);
        assertTrue(n.getBlockState(be.getBlockPos()).isAir());
        assertTrue(n.getBlockState(pared).isAir());
    }

    @Test
    void laSubidaDeTierCobraElCosteYCambiaLasParedes() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        ServerPlayer j = a.jugador();
        ControladorBE be = panel(a, new BlockPos(560, 80, 500));
        // The machine screen is opened first; the tier payload is then sent with the player at the
        // machine.
        clic(j, be, 0);
        NetworkRegistry.handleServerbound(j, new AbrirMejorasPayload(be.getBlockPos(), AbrirMejorasPayload.TIER));
        TierMenu menu = (TierMenu) j.containerMenu;
        assertTrue(menu.disponible());

        // Sin material no sube.
        menu.clickMenuButton(j, TierMenu.BOTON_ASCENDER);
        assertEquals(1, be.getTier());

        // Copies are added because the inventory can consume the stack passed to it, which would
        // empty the menu's own cost list.
        for (ItemStack s : menu.coste()) j.getInventory().add(s.copy());
        // The 36 player slots start at ZONA; each is shift-moved into the menu so listo() can turn
        // true.
        for (int i = TierMenu.ZONA; i < TierMenu.ZONA + 36; i++) menu.quickMoveStack(j, i);
        assertTrue(menu.listo());
        menu.clickMenuButton(j, TierMenu.BOTON_MEJORAR);
        assertEquals(2, be.getTier());
        // After the upgrade the walls are expected to be ESTRUCTURAS index 1.
        assertTrue(n.getBlockState(be.paredes().get(0)).is(ModBloques.ESTRUCTURAS.get(1).get()));
        // 200 more ticks confirm that the replaced walls still pass the periodic check at tier 2.
        a.tick(200);
        assertTrue(be.isFormado());
        assertEquals(2, be.getTier());
    }

    /** Acciones 100-104 del SO y 120-122 de automatización, y la energía por la cara conectada. */
    @Test
    void lasAccionesDelOsYDeAutomatizacionCambianLaMaquinaYSusCaras() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        ServerPlayer j = a.jugador();
        j.closeContainer();
        ControladorBE be = panel(a, new BlockPos(620, 80, 500));
        BlockPos c = be.getBlockPos();
        clic(j, be, 0);
        // The value is 2 | 4 = 6, which is expected to stop the panel.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(c, EstadoOs.ACCION_OS_AJUSTE, 2 | 1 << 2));
        assertTrue(((PanelSolarBE) be).parada());

        BlockPos pared = be.paredes().get(0);
        // cara encodes the down side of that wall; the same number keys the connection below.
        int cara = Automatizacion.cara(be, pared, Direction.DOWN);
        // Bit 27 is added to the face value (cara + 134217728) to bind the energy port "e" to that
        // face.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(c, Automatizacion.ACCION_CONECTAR, cara | 1 << 27));
        assertEquals("e", be.conexiones().en(Automatizacion.clave(cara)).puerto());
        // The energy capability is looked up on the wall's down side, the face just connected, and
        // is expected to exist and allow extraction.
        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, pared, Direction.DOWN);
        assertNotNull(e);
        assertTrue(e.canExtract());
        // VACIAR leaves no connections at all.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(c, Automatizacion.ACCION_VACIAR, 0));
        assertTrue(be.conexiones().todas().isEmpty());

        // App 4 (Tier): el siguiente uso abre el tablero de tier.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(c, EstadoOs.ACCION_OS_ESTADO, 4));
        j.closeContainer();
        // After app 4 is chosen, an ordinary monitor click is expected to open the tier menu
        // instead of the machine screen.
        clic(j, be, 0);
        assertTrue(j.containerMenu instanceof TierMenu);
    }
}
