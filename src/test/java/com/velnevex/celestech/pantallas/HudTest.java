/*
 * Checks two HUD layers on a client host by reading the texts each drawn frame contains. When the
 * prospecting key is pressed while charged, chipped goggles are worn, the panel title and the
 * ore's name appear; holding an assembler makes the placement panel's header and blueprint name
 * appear. Each test first shows the text absent, then changes the player's state and ticks so the
 * client sees it. It then draws one frame to start the animation, waits for the fade or slide, and
 * reads a second frame.
 */
package com.velnevex.celestech.pantallas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.cliente.visor.TeclasVisor;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.visor.VisorDatos;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

/** HUD layers: the prospecting marks and panel after a pulse, and the assembler's placement panel. */
class HudTest {

    static { System.setProperty("anfitrion.cliente", "true"); }

    /**
     * The static block comes before this field in text order, so the client property is already
     * set when the host starts.
     */
    static final Anfitrion A = Anfitrion.arrancar();
    static final Minecraft MC = Minecraft.getInstance();

    /**
     * Draws one frame and returns the whole strings it drew, so assertions match complete
     * translated lines.
     */
    static List<String> textos() { return A.fotograma().textos(); }

    @Test
    void elPulsoDeProspeccionPintaSusMenas() throws InterruptedException {
        ServerPlayer j = A.jugador();
        j.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The site sits far from the other tests' sites, so the only ore near the player is the
        // one placed below.
        BlockPos p = new BlockPos(90000, -60, 90000);
        j.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        // The ore is three blocks east of the player and one below his feet, inside the pulse's
        // reach.
        A.nivel().setBlockAndUpdate(p.offset(3, -1, 0), ModBloques.MENA_ILMENITA.get().defaultBlockState());
        ItemStack visor = new ItemStack(ModItems.GAFAS_ESTELARES.get());
        var e = visor.getCapability(Capabilities.EnergyStorage.ITEM);
        // Fills the goggles: receiveEnergy returns how much it accepted, so the loop ends on the
        // first call that takes nothing, which happens once the store is full.
        while (e.receiveEnergy(25_000, false) > 0) { }
        // Sets the first chip slot to prospecting and leaves the second empty.
        VisorDatos.fijarChips(visor, List.of("prospeccion", ""));
        j.setItemSlot(EquipmentSlot.HEAD, visor);
        A.tick(1);
        String titulo = Component.translatable("sonda.celestech.hud_titulo").getString();
        assertFalse(textos().contains(titulo));
        // The player presses the prospecting key: the pulse comes back and the layers mark the ore.
        KeyMapping.click(TeclasVisor.PROSPECTAR.getKey());
        A.tick(2);
        textos();
        Thread.sleep(400); // the panel fades in
        List<String> t = textos();
        assertTrue(t.contains(titulo) && t.contains(Component.translatable("sonda.celestech.mena.ilmenita").getString()), t.toString());
    }

    @Test
    void elPanelDeColocacionSalePorElEnsambladorEnLaMano() throws InterruptedException {
        ServerPlayer j = A.jugador();
        j.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        A.tick(1);
        String cabecera = Component.translatable("gui.celestech.cargador_estructuras.ensamblador").getString();
        // Empties the hand first, so the header can only appear later because of the assembler.
        assertFalse(textos().contains(cabecera));
        j.setItemInHand(InteractionHand.MAIN_HAND, EnsambladorItem.con(Plano.PANEL_SOLAR, 1));
        A.tick(1);
        textos();
        Thread.sleep(400); // the panel slides in
        List<String> t = textos();
        assertTrue(t.contains(cabecera), t.toString());
        assertTrue(t.stream().anyMatch(s -> s.contains(Plano.PANEL_SOLAR.nombre().getString())), t.toString());
    }
}
