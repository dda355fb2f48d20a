/*
 * Exercises machine security against a single server: the security console writes, wipes and
 * revokes permission chips through machine-action packets, and owned, locked machines refuse
 * breaking, opening and sourceless explosions from players without the right chip bits. Refusals
 * are logged per owner and raise an alarm. A chip bank item carries chips that still grant
 * permission, and the /celestech security command locks, issues chips for and restores machines.
 * All tests share one host and one extra non-operator player, OTRO, which is reset before each
 * test; machines are built at widely separated coordinates so the tests don't touch each other.
 */
package com.velnevex.celestech.implantes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.item.BancoChipsItem;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.red.AvisoErrorPayload;
import com.velnevex.celestech.red.EpocasRedPayload;
import com.velnevex.celestech.red.IntentosRedPayload;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.seguridad.BancoChipsMenu;
import com.velnevex.celestech.seguridad.DatosChipSeguridad;
import com.velnevex.celestech.seguridad.EpocasRed;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.velnevex.celestech.seguridad.RegistroIntentos;
import com.velnevex.celestech.seguridad.SeguridadRed;
import com.velnevex.celestech.seguridad.TerminalSeguridadBE;
import com.velnevex.celestech.seguridad.TerminalSeguridadMenu;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Consola de seguridad, permisos sobre máquinas con registro y alarma, banco de chips, /celestech security. */
class SeguridadTest {

    /**
     * Started once for the class, so the world and its machines persist from test to test.
     */
    private static final Anfitrion A = Anfitrion.arrancar();
    /** Un jugador sin operador ni propiedad. */
    private static final ServerPlayer OTRO = otro();

    /**
     * Building the packet listener gives the extra player a connection, which lets menus open for
     * it and packets be sent to it outside a real login.
     */
    private static ServerPlayer otro() {
        ServerPlayer o = new ServerPlayer(A.servidor(), A.nivel(), "Otro");
        new ServerGamePacketListenerImpl(A.servidor(), o);
        return o;
    }

    /**
     * OTRO is static and outlives each test, so its open menu, inventory and game mode are cleared
     * first.
     */
    @BeforeEach
    void otroSinNada() {
        OTRO.closeContainer();
        OTRO.getInventory().clearContent();
        OTRO.setGameMode(GameType.SURVIVAL);
    }

    /**
     * The chip is stamped with the network's current epoch, which is what lets SeguridadRed treat
     * it as valid until that network is revoked.
     */
    private static ItemStack chip(UUID red, int permisos) {
        ItemStack s = new ItemStack(ModItems.CHIP_SEGURIDAD.get());
        s.set(ModComponentes.DATOS_CHIP_SEGURIDAD.get(), new DatosChipSeguridad(red, "Operador", permisos, EpocasRed.actual(A.nivel(), red)));
        return s;
    }

    /** Banco de energía del operador, bloqueado y con el chip de red. */
    private static BancoBE banco(BlockPos c) {
        // Waits out the construction delay so the bank is formed before it gets an owner, the lock
        // and a network upgrade chip in slot 0.
        BancoBE b = (BancoBE) ComandoConstruir.montar(A.nivel(), c, Direction.NORTH, Plano.BANCO, 1);
        A.tick(ControladorBE.TICKS_CONSTRUCCION + 1);
        b.ponerPropietario(A.jugador().getUUID(), "Operador");
        b.ponerBloqueada(true);
        b.mejoras().insertItem(0, new ItemStack(ModItems.chip(TipoMejora.RED, 1)), false);
        assertTrue(b.efectos().red());
        return b;
    }

    @Test
    void laConsolaGrabaPurgaYRevocaChips() {
        ServerPlayer j = A.jugador();
        ServerLevel n = A.nivel();
        BlockPos suelo = new BlockPos(600, -61, 600);
        j.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBloques.CONSOLA_SEGURIDAD.get()));
        j.setPos(suelo.getX() + 0.5, suelo.getY() + 1, suelo.getZ() - 2.5);
        j.gameMode.useItemOn(j, n, j.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(suelo).add(0, 0.5, 0), Direction.UP, suelo, false));
        // The hit face is UP, so the console ends up in the block above the clicked floor.
        TerminalSeguridadBE t = (TerminalSeguridadBE) n.getBlockEntity(suelo.above());
        A.tick(ControladorBE.TICKS_CONSTRUCCION + 1);
        assertEquals(j.getUUID(), t.propietario());
        j.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        // Otro jugador no administra la consola ajena.
        ImplantesTest.abrir(OTRO, t);
        // A refused open leaves the player's container menu as its own inventory menu.
        assertSame(OTRO.inventoryMenu, OTRO.containerMenu);

        ImplantesTest.abrir(j, t);
        TerminalSeguridadMenu menu = (TerminalSeguridadMenu) j.containerMenu;
        A.recibidos(j).clear();
        // Linking with the console slot still empty must answer with an error notice instead of
        // writing anything.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(t.getBlockPos(), TerminalSeguridadBE.ACCION_VINCULAR, 6));
        assertTrue(A.recibidos(j).stream().anyMatch(AvisoErrorPayload.class::isInstance));   // sin chip

        j.getInventory().add(new ItemStack(ModItems.CHIP_SEGURIDAD.get()));
        // Slot 0 is skipped; quick-moving every other slot carries the chip just added to the
        // inventory into the console's slot 0, which is checked next.
        for (int i = 1; i < menu.slots.size(); i++) menu.quickMoveStack(j, i);
        ItemStack puesto = t.inventario().getStackInSlot(0);
        assertFalse(puesto.isEmpty());
        int mascara = PermisoSeguridad.OPERAR_MAQUINA.mascara() | PermisoSeguridad.INVENTARIOS.mascara();
        A.tick(1);
        // Bit 20 is added on top of the two permission bits; the stored data equals plain mascara,
        // so bits that are not permissions are dropped.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(t.getBlockPos(), TerminalSeguridadBE.ACCION_VINCULAR, mascara | 1 << 20));
        DatosChipSeguridad d = puesto.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
        // The chip is bound to the linking player's own UUID as the network, under the name
        // Operador, with that network's current epoch.
        assertEquals(new DatosChipSeguridad(j.getUUID(), "Operador", mascara, EpocasRed.actual(n, j.getUUID())), d);
        assertTrue(SeguridadRed.vigente(n, d));

        // Wiping removes the data component entirely rather than zeroing its permissions.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(t.getBlockPos(), TerminalSeguridadBE.ACCION_BORRAR, 0));
        assertNull(puesto.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get()));

        A.tick(1);
        A.recibidos(j).clear();
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(t.getBlockPos(), TerminalSeguridadBE.ACCION_VINCULAR, mascara));
        d = puesto.get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
        // d keeps the epoch that was stamped at linking. After revocation the same data no longer
        // counts as valid, and the owner receives an epoch update packet.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(t.getBlockPos(), TerminalSeguridadBE.ACCION_REVOCAR, 0));
        assertFalse(SeguridadRed.vigente(n, d));
        assertTrue(A.recibidos(j).stream().anyMatch(p -> p instanceof EpocasRedPayload));
    }

    @Test
    void permisosAlRomperExplotarYAbrirConRegistroYAlarma() {
        ServerPlayer j = A.jugador();
        ServerLevel n = A.nivel();
        BancoBE b = banco(new BlockPos(700, -60, 600));
        BlockPos pared = b.paredes().get(0);
        OTRO.setGameMode(GameType.CREATIVE);
        A.paquetes(j).clear();
        A.recibidos(j).clear();

        // Sin chip: la pared no se rompe, el intento queda registrado y el dueño recibe la alarma.
        OTRO.setPos(pared.getX() + 0.5, pared.getY(), pared.getZ() - 2);
        // The break is refused, which leaves the wall in place and the multiblock still formed.
        OTRO.gameMode.destroyBlock(pared);
        assertTrue(b.isFormado());
        assertFalse(n.getBlockState(pared).isAir());
        // The log is keyed by the owner's UUID, and its first entry names the intruder and the
        // permission it lacked.
        RegistroIntentos.Intento intento = RegistroIntentos.de(A.servidor()).de(j.getUUID()).get(0);
        assertEquals("Otro", intento.jugador());
        assertEquals(PermisoSeguridad.CONSTRUCCION, intento.permisoSeguridad());
        assertTrue(A.recibidos(j).stream().anyMatch(p -> p instanceof IntentosRedPayload));
        // The alarm has to reach the owner as a regular chat message rather than an overlay, and
        // it must name the intruder. The packet list is printed if the check fails.
        assertTrue(A.paquetes(j).stream().anyMatch(p -> p instanceof ClientboundSystemChatPacket c && !c.overlay()
                && c.content().getString().contains("Otro")), A.paquetes(j).toString());

        // Una explosión sin jugador detrás no se lleva las piezas de una máquina con dueño.
        BlockPos c = b.getBlockPos(), piedra = c.north().north();
        n.setBlockAndUpdate(piedra, Blocks.STONE.defaultBlockState());
        // A power-8 explosion with no source entity, centered on the controller, clears the plain
        // stone two blocks north but must leave the controller's block entity, the wall and the
        // formed state intact.
        n.explode(null, c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5, 8, Level.ExplosionInteraction.TNT);
        assertTrue(n.getBlockState(piedra).isAir());
        assertSame(b, n.getBlockEntity(c));
        assertFalse(n.getBlockState(pared).isAir());
        assertTrue(b.isFormado());

        // Abrir: sin chip no opera; con chip de operar sin inventarios el menú se cierra; con ambos queda abierto.
        OTRO.setGameMode(GameType.SURVIVAL);
        ImplantesTest.abrir(OTRO, b);
        assertSame(OTRO.inventoryMenu, OTRO.containerMenu);
        // With only the operate bit the menu is still closed, and the first log entry now records
        // INVENTARIOS instead of the earlier CONSTRUCCION, so the newest attempt is expected at
        // index 0.
        OTRO.getInventory().add(chip(j.getUUID(), PermisoSeguridad.OPERAR_MAQUINA.mascara()));
        A.tick(61);
        ImplantesTest.abrir(OTRO, b);
        assertSame(OTRO.inventoryMenu, OTRO.containerMenu);
        assertEquals(PermisoSeguridad.INVENTARIOS, RegistroIntentos.de(A.servidor()).de(j.getUUID()).get(0).permisoSeguridad());
        OTRO.getInventory().clearContent();
        OTRO.getInventory().add(chip(j.getUUID(), PermisoSeguridad.OPERAR_MAQUINA.mascara() | PermisoSeguridad.INVENTARIOS.mascara()));
        ImplantesTest.abrir(OTRO, b);
        AbstractContainerMenu abierto = OTRO.containerMenu;
        assertTrue(abierto != OTRO.inventoryMenu);
    }

    @Test
    void elBancoDeChipsGuardaChipsQueSiguenDandoPermiso() {
        ServerPlayer j = A.jugador();
        BancoBE b = banco(new BlockPos(760, -60, 600));
        ItemStack banco = new ItemStack(ModItems.BANCO_CHIPS.get());
        OTRO.setItemInHand(InteractionHand.MAIN_HAND, banco);
        OTRO.getInventory().add(chip(j.getUUID(), PermisoSeguridad.todos()));
        // Using the bank item from the main hand opens its menu.
        OTRO.gameMode.useItem(OTRO, A.nivel(), banco, InteractionHand.MAIN_HAND);
        BancoChipsMenu menu = (BancoChipsMenu) OTRO.containerMenu;
        // Slots from NUM_SLOTS_BANCO onward belong to the player's inventory, so quick-moving them
        // pushes the chip into the bank.
        for (int i = BancoChipsMenu.NUM_SLOTS_BANCO; i < menu.slots.size(); i++) menu.quickMoveStack(OTRO, i);
        OTRO.closeContainer();
        // Once the menu closes, no chip is left loose in the inventory; leerChips reads it back
        // out of the bank item's data.
        assertEquals(0, OTRO.getInventory().countItem(ModItems.CHIP_SEGURIDAD.get()));
        List<ItemStack> dentro = BancoChipsItem.leerChips(OTRO.getMainHandItem());
        assertTrue(dentro.get(0).is(ModItems.CHIP_SEGURIDAD.get()));

        // El chip guardado en el banco cuenta: con construcción, el creativo desmonta la máquina ajena.
        assertTrue(SeguridadRed.tienePermiso(OTRO, b, PermisoSeguridad.CONSTRUCCION));
        OTRO.setGameMode(GameType.CREATIVE);
        OTRO.gameMode.destroyBlock(b.paredes().get(0));
        // Passes whether the controller's block entity is gone or is still there but no longer
        // formed.
        assertFalse(A.nivel().getBlockEntity(b.getBlockPos()) instanceof BancoBE bb && bb.isFormado());

        // Un banco lleno no admite más.
        ItemStack lleno = new ItemStack(ModItems.BANCO_CHIPS.get());
        // Exactly CAPACIDAD inserts succeed, and the next insert reports false.
        for (int i = 0; i < BancoChipsItem.CAPACIDAD; i++) assertTrue(BancoChipsItem.insertarChip(lleno, new ItemStack(ModItems.CHIP_SEGURIDAD.get())));
        assertFalse(BancoChipsItem.insertarChip(lleno, new ItemStack(ModItems.CHIP_SEGURIDAD.get())));
    }

    @Test
    void comandoSecurity() {
        ServerPlayer j = A.jugador();
        j.setPos(9000.5, -60, 9000.5);
        // With no machine near the player, the command answers with this fixed message. The solar
        // panel is then mounted a few blocks away, and lock finds it.
        assertEquals("No machine 8", A.ejecutar("/celestech security lock"));
        ControladorBE p = ComandoConstruir.montar(A.nivel(), new BlockPos(9004, -60, 9004), Direction.NORTH, Plano.porId("panel_solar"), 1);
        A.tick(ControladorBE.TICKS_CONSTRUCCION + 1);
        A.ejecutar("/celestech security lock");
        // The hostile owner is a name-based UUID built from a fixed string, so the test can
        // recompute it and compare.
        UUID hostil = UUID.nameUUIDFromBytes("RED_HOSTIL".getBytes(StandardCharsets.UTF_8));
        assertEquals(hostil, p.propietario());
        assertTrue(p.bloqueada());
        j.getInventory().clearContent();
        // chip all puts into inventory slot 0 a chip for the hostile network that carries every
        // permission, enough to pass the INVENTARIOS check.
        A.ejecutar("/celestech security chip all");
        DatosChipSeguridad d = j.getInventory().getItem(0).get(ModComponentes.DATOS_CHIP_SEGURIDAD.get());
        assertNotNull(d);
        assertEquals(hostil, d.red());
        assertEquals(PermisoSeguridad.todos(), d.permisos());
        assertTrue(SeguridadRed.tienePermiso(j, p, PermisoSeguridad.INVENTARIOS));
        // restore returns ownership to the player who ran the command; the inventory is cleared so
        // no chip carries over into other tests.
        A.ejecutar("/celestech security restore");
        assertEquals(j.getUUID(), p.propietario());
        j.getInventory().clearContent();
    }
}
