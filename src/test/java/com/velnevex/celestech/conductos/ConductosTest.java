/*
 * Checks cables, fluid pipes and item tubes by building real layouts with a simulated player's
 * item use, then ticking the host world and reading the energy, fluid and item handlers of the
 * machines at each end. The static helpers usar, colocar and tender place blocks and apply tools.
 * chat gathers the system chat sent to the player. cuenta and meter count and fill item handlers.
 * Each test starts its own Anfitrion and builds at its own x (500, 600, 700, 800), so layouts from
 * different tests stay apart.
 */
package com.velnevex.celestech.conductos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.bloque.TuberiaBE;
import com.velnevex.celestech.item.Multimetro;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.tanque.TanqueCreativoBE;
import com.velnevex.celestech.transporte.ClasificadorMenu;
import com.velnevex.celestech.transporte.ClasificadorPayload;
import com.velnevex.celestech.transporte.TuboItemsBE;

import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Conductos colocados entre máquinas y contenedores reales. */
class ConductosTest {

    /** El jugador usa la pila sobre la cara d del bloque en pos (en el aire: coloca el bloque allí). */
    static void usar(Anfitrion a, ItemStack pila, BlockPos pos, Direction d) {
        // The stack goes into the main hand before useItemOn because the server reads the held
        // item through the player as well as through the argument.
        ServerPlayer j = a.jugador();
        j.setItemInHand(InteractionHand.MAIN_HAND, pila);
        // The hit point is the block centre moved 0.4 toward face d, so it lies just inside that
        // face; for EAST it is centre + (0.4, 0, 0).
        Vec3 punto = Vec3.atCenterOf(pos).add(d.getStepX() * 0.4, d.getStepY() * 0.4, d.getStepZ() * 0.4);
        j.gameMode.useItemOn(j, a.nivel(), pila, InteractionHand.MAIN_HAND, new BlockHitResult(punto, d, pos, false));
    }

    /**
     * Aims at pos itself with face UP, so an empty position gets the block placed there.
     */
    static void colocar(Anfitrion a, ItemLike cosa, BlockPos pos) {
        usar(a, new ItemStack(cosa), pos, Direction.UP);
    }

    /**
     * Joins the text of every system chat packet recorded for the player, one per line. It never
     * clears the record, so callers clear it first when they want only new messages.
     */
    static String chat(Anfitrion a) {
        return a.paquetes(a.jugador()).stream().filter(p -> p instanceof ClientboundSystemChatPacket)
                .map(p -> ((ClientboundSystemChatPacket) p).content().getString()).collect(Collectors.joining("\n"));
    }

    @Test
    void losCablesRepartenLaFuenteEntreLosConsumidoresSegunLaCapacidadYLaLlave() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        // The line runs source at x, copper cables at x+1..x+3, charger c1 at x+4 on the end, and
        // charger c2 one block north of the middle cable at x+2.
        BlockPos f = new BlockPos(500, 80, 500);
        colocar(a, ModBloques.FUENTE_CREATIVA.get(), f);
        for (int i = 1; i <= 3; i++) colocar(a, ModBloques.CABLE_COBRE.get(), f.offset(i, 0, 0));
        BlockPos c1 = f.offset(4, 0, 0), c2 = f.offset(2, 0, 0).north();
        colocar(a, ModBloques.CARGADOR.get(), c1);
        colocar(a, ModBloques.CARGADOR.get(), c2);
        IEnergyStorage e1 = n.getCapability(Capabilities.EnergyStorage.BLOCK, c1, null);
        IEnergyStorage e2 = n.getCapability(Capabilities.EnergyStorage.BLOCK, c2, null);

        // The first 3 ticks are left out so the baselines are taken after the network has started
        // delivering, and only the next 10-tick window is measured.
        a.tick(3);
        int antes1 = e1.getEnergyStored(), antes2 = e2.getEnergyStored();
        a.tick(10);
        // La fuente da por su cable de cobre (256 FE/tick) y se parte a partes iguales.
        assertEquals(1280, e1.getEnergyStored() - antes1);
        assertEquals(1280, e2.getEnergyStored() - antes2);

        // Llave en la cara del cable que da al primer cargador: NORMAL -> SACA, ya no le entra.
        usar(a, new ItemStack(ModItems.LLAVE_INGLESA.get()), f.offset(3, 0, 0), Direction.EAST);
        // Two ticks let the face change take effect before the new baselines.
        a.tick(2);
        antes1 = e1.getEnergyStored(); antes2 = e2.getEnergyStored();
        a.tick(10);
        assertEquals(0, e1.getEnergyStored() - antes1);
        // With c1 cut off, the whole 256 × 10 = 2560 goes to c2.
        assertEquals(2560, e2.getEnergyStored() - antes2);

        // El multímetro lee la red entera: 3 cables de 256.
        ItemStack multimetro = new ItemStack(ModItems.LLAVE_INGLESA.get());
        // The same wrench item becomes a multimeter only through its MODO component.
        multimetro.set(ModComponentes.MODO.get(), Multimetro.MODO_MULTIMETRO);
        // Clearing the recorded packets first keeps earlier chat out of the reading.
        a.paquetes(a.jugador()).clear();
        usar(a, multimetro, f.offset(2, 0, 0), Direction.UP);
        // 3 cables × 256 = 768. The full chat is passed as the failure message.
        assertTrue(chat(a).contains("Cable: 3, 768"), chat(a));
    }

    /** Tanque creativo de ese fluido, dos tuberías y un tanque; devuelve el tanque. */
    static TanqueBE linea(Anfitrion a, BlockPos g, Fluid fluido, Block tuberia, Block tanque) {
        // The layout is creative tank at g, pipes at g+1 and g+2 (laid by tender), and the tank at
        // g+3, which is returned.
        colocar(a, ModBloques.TANQUE_CREATIVO.get(), g);
        ((TanqueCreativoBE) a.nivel().getBlockEntity(g)).setFluido(fluido);
        tender(a, g, tuberia);
        colocar(a, tanque, g.offset(3, 0, 0));
        return (TanqueBE) a.nivel().getBlockEntity(g.offset(3, 0, 0));
    }

    /**
     * Each spot is destroyed without drops before placing, so calling it again swaps an existing
     * pipe run for another kind in place.
     */
    static void tender(Anfitrion a, BlockPos g, Block tuberia) {
        for (int i = 1; i <= 2; i++) {
            a.nivel().destroyBlock(g.offset(i, 0, 0), false);
            colocar(a, tuberia, g.offset(i, 0, 0));
        }
    }

    @Test
    void lasTuberiasSeparanGasYLiquidoYElFrioSoloPasaAislado() {
        Anfitrion a = Anfitrion.arrancar();
        Fluid nitrogeno = ModFluidos.NITROGENO_LIQUIDO.fuente().get();
        BlockPos g = new BlockPos(600, 80, 500);
        // Criogénico por tubería de hierro: se queda bloqueado aunque el tanque (tier 3) lo admita.
        TanqueBE tanque = linea(a, g, nitrogeno, ModBloques.TUBERIA_HIERRO.get(), ModBloques.TANQUES_LIQUIDOS.get(2).get());
        a.tick(40);
        assertEquals(0, tanque.tanque().getFluidAmount());
        // The first pipe after the creative tank is the one that reports the cold block.
        assertTrue(((TuberiaBE) a.nivel().getBlockEntity(g.offset(1, 0, 0))).bloqueadaPorFrio());
        tender(a, g, ModBloques.TUBERIA_AISLADA.get());
        a.tick(4);
        int llegado = tanque.tanque().getFluidAmount();
        // After only 4 ticks the tank must hold something but not be full. This shows flow without
        // depending on the exact rate.
        assertTrue(llegado > 0 && llegado < tanque.tanque().getCapacity(), "" + llegado);
        assertEquals(nitrogeno, tanque.tanque().getFluid().getFluid());

        // Un recipiente de agua en la cara que da al tanque la filtra: el nitrógeno ya no pasa.
        ItemStack agua = new ItemStack(ModItems.TANQUES_LIQUIDOS.get(0).get());
        // A tier-0 liquid container holding 1000 mB of water, used as the filter item.
        agua.set(ModComponentes.CONTENIDO_FLUIDO.get(), SimpleFluidContent.copyOf(new FluidStack(Fluids.WATER, 1000)));
        // The EAST face of the pipe at g+2 is the one that touches the tank at g+3.
        usar(a, agua, g.offset(2, 0, 0), Direction.EAST);
        // Two ticks to settle, then the amount must not change over the next 10.
        a.tick(2);
        llegado = tanque.tanque().getFluidAmount();
        a.tick(10);
        assertEquals(llegado, tanque.tanque().getFluidAmount());

        // Un gas no va por tubería de líquidos; por la de gases sí.
        BlockPos h = g.offset(0, 0, 4);
        Fluid hidrogeno = ModFluidos.HIDROGENO.fuente().get();
        // The insulated pipe carries liquids, so the hydrogen must not arrive while it is in
        // place.
        TanqueBE gases = linea(a, h, hidrogeno, ModBloques.TUBERIA_AISLADA.get(), ModBloques.TANQUES_GASES.get(0).get());
        a.tick(20);
        assertEquals(0, gases.tanque().getFluidAmount());
        tender(a, h, ModBloques.TUBERIA_GAS_HIERRO.get());
        a.tick(20);
        assertTrue(gases.tanque().getFluidAmount() > 0);
        assertEquals(hidrogeno, gases.tanque().getFluid().getFluid());
    }

    /**
     * Adds up the counts in every slot, whatever the item.
     */
    static int cuenta(IItemHandler h) {
        int c = 0;
        for (int i = 0; i < h.getSlots(); i++) c += h.getStackInSlot(i).getCount();
        return c;
    }

    static void meter(IItemHandler h, int cuantos) {
        // Puts one item into each of slots 0..cuantos-1. The remainder returned by insertItem is
        // not checked, so cuenta is what confirms the result.
        for (int i = 0; i < cuantos; i++) h.insertItem(i, new ItemStack(ModItems.GAFAS_ESTELARES.get()), false);
    }

    @Test
    void losTubosLlevanLoSacadoAlInventarioMasCercanoYElTinteLoDesvia() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        // Cargadores (4 ranuras de un objeto con energía): origen, uno cerca por un ramal y otro al final.
        BlockPos k = new BlockPos(700, 80, 500), ramal = k.offset(2, 0, -1);
        BlockPos cerca = k.offset(2, 0, -2), lejos = k.offset(5, 0, 0);
        for (BlockPos c : new BlockPos[] {k, cerca, lejos}) colocar(a, ModBloques.CARGADOR.get(), c);
        for (int i = 1; i <= 4; i++) colocar(a, ModBloques.TUBO_HIERRO.get(), k.offset(i, 0, 0));
        colocar(a, ModBloques.TUBO_HIERRO.get(), ramal);
        // Each handler is asked for on the face that touches its tube: origen EAST toward x+1,
        // cerca SOUTH toward the branch, lejos WEST toward x+4.
        IItemHandler origen = n.getCapability(Capabilities.ItemHandler.BLOCK, k, Direction.EAST);
        IItemHandler dCerca = n.getCapability(Capabilities.ItemHandler.BLOCK, cerca, Direction.SOUTH);
        IItemHandler dLejos = n.getCapability(Capabilities.ItemHandler.BLOCK, lejos, Direction.WEST);
        // The wrench on the WEST face of the first tube switches the opening toward origen to
        // extract.
        usar(a, new ItemStack(ModItems.LLAVE_INGLESA.get()), k.offset(1, 0, 0), Direction.WEST);   // la boca saca
        meter(origen, 2);
        a.tick(100);
        assertEquals(0, cuenta(origen));
        assertEquals(2, cuenta(dCerca));
        assertEquals(0, cuenta(dLejos));

        // Teñido, el ramal ya no lleva lo que sale sin color: va al lejano.
        usar(a, new ItemStack(Items.RED_DYE), ramal, Direction.UP);
        // Red dye on the branch tube sets its colour, read back here before testing routing.
        assertEquals(net.minecraft.world.item.DyeColor.RED, ((TuboItemsBE) n.getBlockEntity(ramal)).color());
        meter(origen, 2);
        a.tick(100);
        assertEquals(2, cuenta(dCerca));
        assertEquals(2, cuenta(dLejos));

        // Un tubo roto suelta lo que lleva en camino.
        meter(origen, 1);
        TuboItemsBE tubo = (TuboItemsBE) n.getBlockEntity(k.offset(3, 0, 0));
        // Ticks at most 60 times until the third item is travelling inside the tube at x+3, which
        // lies on the way to lejos.
        for (int t = 0; t < 60 && tubo.viajes().isEmpty(); t++) a.tick(1);
        assertEquals(1, tubo.viajes().size());
        // The block is destroyed without drops, so any matching item entity nearby comes from what
        // the tube was carrying.
        n.destroyBlock(k.offset(3, 0, 0), false);
        assertTrue(n.getEntitiesOfClass(ItemEntity.class, new AABB(k.offset(3, 0, 0)).inflate(1))
                .stream().anyMatch(e -> e.getItem().is(ModItems.GAFAS_ESTELARES.get())));
        // lejos still has 2, so the broken tube's item never arrived.
        assertEquals(2, cuenta(dLejos));
    }

    @Test
    void elClasificadorDelNudoMandaCadaObjetoPorSuLado() {
        Anfitrion a = Anfitrion.arrancar();
        ServerLevel n = a.nivel();
        ServerPlayer j = a.jugador();
        // The knot at x+2 is at first in a straight run with no branch.
        BlockPos k = new BlockPos(800, 80, 500), nudo = k.offset(2, 0, 0);
        BlockPos cerca = k.offset(2, 0, -2), lejos = k.offset(5, 0, 0);
        for (BlockPos c : new BlockPos[] {k, cerca, lejos}) colocar(a, ModBloques.CARGADOR.get(), c);
        for (int i = 1; i <= 4; i++) colocar(a, ModBloques.TUBO_HIERRO.get(), k.offset(i, 0, 0));
        // The player stands on the knot so the later empty-hand use reaches it.
        j.teleportTo(nudo.getX() + 0.5, nudo.getY() + 1, nudo.getZ() + 0.5);

        // En un tramo recto no hay cruce: se niega.
        usar(a, new ItemStack(ModItems.CLASIFICADOR.get()), nudo, Direction.UP);
        assertNull(((TuboItemsBE) n.getBlockEntity(nudo)).clasificador());
        // A tube north of the knot turns it into a junction, and only then is the sorter accepted.
        colocar(a, ModBloques.TUBO_HIERRO.get(), nudo.north());
        usar(a, new ItemStack(ModItems.CLASIFICADOR.get()), nudo, Direction.UP);
        TuboItemsBE be = (TuboItemsBE) n.getBlockEntity(nudo);
        assertTrue(be.clasificador() != null);

        // Sin el menú abierto la edición no llega; abierto, las gafas van al este.
        String gafas = "celestech:neural_visor";
        // An ANADIR edit for the EAST side with the item id. It is sent before any menu is open,
        // and the list must stay empty.
        NetworkRegistry.handleServerbound(j, new ClasificadorPayload(nudo, ClasificadorPayload.ANADIR, Direction.EAST.get3DDataValue(), 0, gafas));
        assertTrue(be.clasificador().lista(Direction.EAST).isEmpty());
        // Using an empty hand on the knot opens ClasificadorMenu, and after that the same payload
        // is applied.
        usar(a, ItemStack.EMPTY, nudo, Direction.UP);
        assertInstanceOf(ClasificadorMenu.class, j.containerMenu);
        NetworkRegistry.handleServerbound(j, new ClasificadorPayload(nudo, ClasificadorPayload.ANADIR, Direction.EAST.get3DDataValue(), 0, gafas));
        assertEquals(1, be.clasificador().lista(Direction.EAST).size());

        IItemHandler origen = n.getCapability(Capabilities.ItemHandler.BLOCK, k, Direction.EAST);
        // Same extract setup as the previous test.
        usar(a, new ItemStack(ModItems.LLAVE_INGLESA.get()), k.offset(1, 0, 0), Direction.WEST);
        meter(origen, 2);
        a.tick(100);
        // cerca is nearer, yet it gets nothing: the sorter sends both visors EAST to lejos.
        assertEquals(0, cuenta(n.getCapability(Capabilities.ItemHandler.BLOCK, cerca, Direction.SOUTH)));
        assertEquals(2, cuenta(n.getCapability(Capabilities.ItemHandler.BLOCK, lejos, Direction.WEST)));
    }
}
