/*
 * Mounts a crusher with the build command's processing helper and checks its chips, recipe, heat,
 * telemetry and ports. The first test opens the upgrades menu through the machine screen and a
 * payload. It then shift-moves chips into sockets and lets the sped-up recipe run, checking the
 * rate and output. After that it refills energy until the machine overheats and reads its
 * telemetry entry. The second test reaches the inventory and energy through a wall part's
 * capabilities and checks which slot accepts or releases items. Both wait for the build animation
 * before any interaction.
 */
package com.velnevex.celestech.multibloque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.RegistroTelemetria;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.red.AbrirMejorasPayload;
import com.velnevex.celestech.red.PedirTelemetriaPayload;
import com.velnevex.celestech.red.TelemetriaPayload;
import com.velnevex.celestech.registro.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Chips y sobrecalentamiento, telemetría y receta de data sobre el triturador. */
class MejorasYRecetasTest {

    @Test
    void losChipsAceleranLaRecetaSobrecalientanYDanTelemetria() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        ServerPlayer j = a.jugador();
        BlockPos c = new BlockPos(700, 80, 500);
        // The crusher starts with 32 raw iron in input slot 0: 32 - 1 = 31 after one recipe here,
        // and 32 + 16 = 48 in the second test.
        ComandoConstruir.montarProcesado(n, c, Direction.NORTH, TipoProcesado.TRITURADOR);
        ProcesadoBE p = (ProcesadoBE) n.getBlockEntity(c);
        a.tick(ControladorBE.TICKS_CONSTRUCCION + 1);
        // The player stands 2.5 blocks north of the controller's centre, in front of its north
        // face, before the empty-hand use opens the machine screen.
        j.setPos(c.getX() + 0.5, c.getY(), c.getZ() - 2.5);
        j.gameMode.useItemOn(j, n, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(c), Direction.NORTH, c, false));
        // The payload swaps the open screen for the upgrades menu, which the cast on the next line
        // needs.
        NetworkRegistry.handleServerbound(j, new AbrirMejorasPayload(c, AbrirMejorasPayload.MEJORAS));
        MejorasMenu menu = (MejorasMenu) j.containerMenu;

        // Un chip por tipo, y solo los tipos que acepta la máquina.
        for (ItemStack s : List.of(new ItemStack(ModItems.chip(TipoMejora.VELOCIDAD, 3)),
                new ItemStack(ModItems.chip(TipoMejora.VELOCIDAD, 1)), new ItemStack(ModItems.chip(TipoMejora.FLOTA, 1)),
                new ItemStack(ModItems.chip(TipoMejora.TELEMETRIA, 1)))) {
            j.getInventory().add(s);
        }
        // Slots from zocalos() to the end belong to the player, so each is shift-moved toward the
        // machine's sockets.
        for (int i = menu.zocalos(); i < menu.slots.size(); i++) menu.quickMoveStack(j, i);
        assertEquals(2, p.mejoras().chips().size());
        assertEquals(2.5, p.mejoras().efectos().ritmo(), 1e-6);

        // La receta de data: hierro en bruto → 2 polvos de hierro en 160 / 2.5 = 64 ticks.
        a.tick(70);
        ItemStack salida = p.inventario().getStackInSlot(1);
        assertEquals("iron_dust", BuiltInRegistries.ITEM.getKey(salida.getItem()).getPath());
        assertEquals(2, salida.getCount());
        assertEquals(31, p.inventario().getStackInSlot(0).getCount());

        // Por encima de ritmo 2 se calienta hasta parar y vuelve a trabajar al enfriarse.
        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, c, Direction.UP);
        // Up to 70 rounds of 10 ticks each (700 ticks), refilling energy each round so a lack of
        // power cannot be what stops the machine; the loop ends as soon as it overheats.
        for (int t = 0; t < 70 && !p.mejoras().sobrecalentada(); t++) {
            e.receiveEnergy(Integer.MAX_VALUE, false);
            a.tick(10);
        }
        assertTrue(p.mejoras().sobrecalentada());
        // If the input count does not change over 20 more ticks, the overheated machine has done
        // no work.
        int hechos = p.inventario().getStackInSlot(0).getCount();
        a.tick(20);
        assertEquals(hechos, p.inventario().getStackInSlot(0).getCount());

        // La máquina con chip de telemetría aparece en la respuesta.
        NetworkRegistry.handleServerbound(j, new PedirTelemetriaPayload());
        // reduce keeps the last telemetry payload received, so an earlier one cannot satisfy the
        // check.
        TelemetriaPayload tel = (TelemetriaPayload) a.recibidos(j).stream()
                .filter(TelemetriaPayload.class::isInstance).reduce((x, y) -> y).orElseThrow();
        RegistroTelemetria.Entrada en = tel.entradas().stream().filter(x -> x.pos().equals(c)).findFirst().orElseThrow();
        assertEquals(RegistroTelemetria.SOBRECARGA, en.estado());
        assertEquals(2, en.chips());

        // One more refill and 60 ticks to cool down; the pause counter is expected back at 0.
        e.receiveEnergy(Integer.MAX_VALUE, false);
        a.tick(60);
        assertFalse(p.mejoras().sobrecalentada());
        assertEquals(0, p.pausa());
    }

    /** Items y energía entran y salen por la parte de la máquina según sus puertos. */
    @Test
    void losPuertosMetenYSacanPorLaParteDeLaMaquina() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        BlockPos c = new BlockPos(760, 80, 500);
        ComandoConstruir.montarProcesado(n, c, Direction.NORTH, TipoProcesado.TRITURADOR);
        ProcesadoBE p = (ProcesadoBE) n.getBlockEntity(c);
        a.tick(ControladorBE.TICKS_CONSTRUCCION + 1);
        // Capabilities are asked of a wall part, not of the controller, to show that the ports
        // work through the machine's parts.
        BlockPos parte = p.paredes().get(0);
        IItemHandler h = n.getCapability(Capabilities.ItemHandler.BLOCK, parte, Direction.UP);
        assertTrue(h.insertItem(0, new ItemStack(Items.RAW_IRON, 16), false).isEmpty());
        assertEquals(48, p.inventario().getStackInSlot(0).getCount());
        // Output slot 1 rejects the insert and returns all 16 items.
        assertEquals(16, h.insertItem(1, new ItemStack(Items.RAW_IRON, 16), false).getCount());   // la salida no admite
        // Without chips the recipe takes the full 160 ticks, so 170 ticks are enough for one
        // output.
        a.tick(170);
        assertTrue(h.extractItem(0, 1, false).isEmpty());                                       // la entrada no sale
        ItemStack sale = h.extractItem(1, 64, false);
        assertEquals("iron_dust", BuiltInRegistries.ITEM.getKey(sale.getItem()).getPath());
        // Extracting up to 64 from the part's slot 1 empties the machine's own output slot.
        assertTrue(p.inventario().getStackInSlot(1).isEmpty());

        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, parte, Direction.UP);
        // The energy port only takes energy in: extraction reports 0 while receiving accepts the
        // full 100.
        assertFalse(e.canExtract());
        assertEquals(0, e.extractEnergy(100, false));
        assertEquals(100, e.receiveEnergy(100, false));
    }
}
