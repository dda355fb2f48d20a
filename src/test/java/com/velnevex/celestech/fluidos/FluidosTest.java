/*
 * Integration tests for the mod's fluid tanks, the creative tank, the charger and the water pump,
 * run inside one server host that is started once and shared by every test. Each test has the
 * shared survival player place a block on the flat floor at its own x/z coordinates. It then acts
 * on the block through player item use, menu action payloads or the block's NeoForge capabilities,
 * advances the world with ticks, and checks the block entity's state. Because the level and player
 * are static and shared, player state such as sneaking, game mode and open menu carries over
 * between tests.
 */
package com.velnevex.celestech.fluidos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.cargador.CargadorBE;
import com.velnevex.celestech.implantes.DatosImplantes;
import com.velnevex.celestech.implantes.EnergiaCuerpo;
import com.velnevex.celestech.implantes.FamiliaImplante;
import com.velnevex.celestech.implantes.UtilImplantes;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModImplantes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.tanque.TanqueCreativoBE;
import com.velnevex.celestech.tanque.Tanques;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tanques, tanque creativo, cargador y bomba de agua. */
class FluidosTest {

    /**
     * Every fill and drain in these tests is executed, not simulated, so each call changes the
     * tank it touches.
     */
    private static final IFluidHandler.FluidAction EJECUTAR = IFluidHandler.FluidAction.EXECUTE;
    /**
     * Shared host, level and player, assigned once in arrancar before any test runs.
     */
    private static Anfitrion a;
    private static ServerLevel n;
    private static ServerPlayer j;

    @BeforeAll
    static void arrancar() {
        a = Anfitrion.arrancar();
        n = a.nivel();
        j = a.jugador();
        // Survival mode means using a bucket swaps the held item instead of keeping it, and the
        // tank test depends on that.
        j.setGameMode(GameType.SURVIVAL);
    }

    @Test
    void tanqueConCubosCarasYContenidoQueViajaEnElItem() {
        BlockPos p = colocar(ModBloques.TANQUES_LIQUIDOS.get(0).get(), 0, 0);
        TanqueBE t = assertInstanceOf(TanqueBE.class, n.getBlockEntity(p));

        // Two water buckets go in from the top face, 1000 mB each, which gives the 2000 asserted
        // below.
        usar(new ItemStack(Items.WATER_BUCKET), p, Direction.UP);
        usar(new ItemStack(Items.WATER_BUCKET), p, Direction.UP);
        assertEquals(2000, t.tanque().getFluidAmount());
        assertTrue(j.getMainHandItem().is(Items.BUCKET));
        // An empty bucket takes 1000 mB back out, so 2000 - 1000 leaves 1000 mB in the tank.
        usar(new ItemStack(Items.BUCKET), p, Direction.UP);
        assertTrue(j.getMainHandItem().is(Items.WATER_BUCKET));
        assertEquals(1000, t.tanque().getFluidAmount());

        // La pantalla pone la cara de arriba (modelo UP = 1) en solo ENTRADA: por ahí ya no sale.
        usar(ItemStack.EMPTY, p, Direction.UP);
        // The payload value packs the face and its mode: the face's 3D index is shifted left two
        // bits and the mode constant is OR'd in below it.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, TanqueBE.ACCION_CARA,
                (Direction.UP.get3DDataValue() << 2) | TanqueBE.ENTRADA));
        // The menu opened by the empty-hand use is closed so later tests do not start with it
        // still open.
        j.closeContainer();
        IFluidHandler arriba = n.getCapability(Capabilities.FluidHandler.BLOCK, p, Direction.UP);
        // Drain and fill go through the UP capability, so they test the mode just set for that
        // face and not the tank as a whole.
        assertTrue(arriba.drain(500, EJECUTAR).isEmpty());
        // The 500 mB accepted here on top of the 1000 left gives the 1500 mB that the dropped item
        // must carry.
        assertEquals(500, arriba.fill(new FluidStack(Fluids.WATER, 500), EJECUTAR));

        // Romperlo: la pieza lleva los 1500 mB y al colocarla el tanque nace con ellos.
        List<ItemStack> suelta = Block.getDrops(n.getBlockState(p), n, p, t);
        // Only the drop that is the tank's own item is kept, and orElseThrow fails the test if
        // breaking the block yields no such item.
        ItemStack pieza = suelta.stream().filter(s -> s.is(ModBloques.TANQUES_LIQUIDOS.get(0).get().asItem()))
                .findFirst().orElseThrow();
        // The old block is removed by hand, because getDrops only computes the drops and leaves
        // the block in place.
        n.removeBlock(p, false);
        BlockPos q = colocar(pieza, 3, 0);
        TanqueBE otro = assertInstanceOf(TanqueBE.class, n.getBlockEntity(q));
        assertEquals(1500, otro.tanque().getFluidAmount());
        assertTrue(otro.tanque().getFluid().is(Fluids.WATER));
    }

    @Test
    void tanqueCreativoCambiaDeFluidoConLaLlave() {
        BlockPos p = colocar(ModBloques.TANQUE_CREATIVO.get(), 6, 0);
        TanqueCreativoBE t = assertInstanceOf(TanqueCreativoBE.class, n.getBlockEntity(p));
        List<net.minecraft.world.level.material.Fluid> lista = Tanques.todosLosFluidos();
        ItemStack llave = new ItemStack(ModItems.LLAVE_INGLESA.get());
        usar(llave, p, Direction.UP);
        var primero = t.fluido();
        usar(llave, p, Direction.UP);
        assertEquals(lista.get((lista.indexOf(primero) + 1) % lista.size()), t.fluido());
        // Sneaking with the key steps backwards, so one sneaking use undoes the forward step and
        // brings back the first fluid.
        j.setShiftKeyDown(true);
        usar(llave, p, Direction.UP);
        j.setShiftKeyDown(false);
        assertEquals(primero, t.fluido());
        IFluidHandler h = n.getCapability(Capabilities.FluidHandler.BLOCK, p, Direction.UP);
        // A full 64_000 mB drain followed by another 1 mB drain of the same fluid shows that
        // draining never empties the creative tank or changes its fluid.
        assertEquals(64_000, h.drain(64_000, EJECUTAR).getAmount());
        assertTrue(h.drain(1, EJECUTAR).getFluid().isSame(primero));
    }

    @Test
    void cargadorCargaLosItemsDeSusRanuras() {
        BlockPos p = colocar(ModBloques.CARGADOR.get(), 12, 0);
        CargadorBE c = assertInstanceOf(CargadorBE.class, n.getBlockEntity(p));
        // Waits up to 200 ticks for the charger to finish building, since it does no work until
        // enConstruccion is false.
        for (int i = 0; i < 200 && c.enConstruccion(); i++) a.tick(1);
        ItemStack visor = new ItemStack(ModItems.GAFAS_ESTELARES.get());
        IItemHandler items = n.getCapability(Capabilities.ItemHandler.BLOCK, p, null);
        assertTrue(items.insertItem(0, visor, false).isEmpty());
        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, p, null);
        // Only a positive amount is asserted here, but the balance check below assumes the buffer
        // took the full 4000.
        assertTrue(e.receiveEnergy(4000, false) > 0);
        a.tick(5);
        IEnergyStorage cargado = c.ranuras().getStackInSlot(0).getCapability(Capabilities.EnergyStorage.ITEM);
        // A su ritmo (1/40 de la capacidad por tick), y lo que gana el visor lo pierde el búfer.
        assertEquals(0, cargado.getEnergyStored() % (25_000 / 40));
        assertTrue(cargado.getEnergyStored() > 0);
        // Energy is conserved: whatever the visor gained was taken from the 4000 put into the
        // buffer.
        assertEquals(4000 - cargado.getEnergyStored(), c.energia().getEnergyStored());

        // El escáner de mano (acción del menú abierto): sin núcleo lo dice; con núcleo carga el cuerpo.
        c.usarDesdeHolograma(j, InteractionHand.MAIN_HAND);
        // This action only works while the charger's menu is open, which is why usarDesdeHolograma
        // runs first.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(p, CargadorBE.ACCION_CUERPO, 1));
        a.tick(CargadorBE.ESCANEO_TICKS);
        assertEquals(CargadorBE.SIN_NUCLEO, c.estadoCuerpo());
        // Installs an energy core in the player's implant data directly, so the next scan finds a
        // core and switches from SIN_NUCLEO to CARGANDO.
        j.setData(ModImplantes.CUERPO, UtilImplantes.datos(j).conInstalado(FamiliaImplante.NUCLEO_ENERGETICO.zona(),
                new DatosImplantes.Instalado(FamiliaImplante.NUCLEO_ENERGETICO.id(), 1, true)));
        // The buffer is topped up again, because the visor already took part of the first 4000.
        e.receiveEnergy(4000, false);
        a.tick(1);
        assertEquals(CargadorBE.CARGANDO, c.estadoCuerpo());
        assertTrue(EnergiaCuerpo.energia(j) > 0);
        j.closeContainer();
    }

    @Test
    void bombaSacaAguaDeUnaFuenteCercanaYLlenaElTanqueVecino() {
        BlockPos p = colocar(ModBloques.BOMBA_AGUA.get(), 18, 0);
        BombaAguaBE b = assertInstanceOf(BombaAguaBE.class, n.getBlockEntity(p));
        // The water source goes one level below the pump and three blocks along the pump's
        // horizontal facing, which is where the test expects the pump to find it.
        BlockPos fuente = p.below().relative(b.getBlockState()
                .getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING), 3);
        n.setBlockAndUpdate(fuente, Blocks.WATER.defaultBlockState());
        // The tank sits directly above the pump, and the pump is expected to push its water into
        // that neighbour.
        n.setBlockAndUpdate(p.above(), ModBloques.TANQUES_LIQUIDOS.get(0).get().defaultBlockState());
        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, p, null);
        e.receiveEnergy(10_000, false);
        a.tick(30);
        // After 30 powered ticks the pump must have picked this exact source as its target.
        assertEquals(fuente, b.objetivo());
        TanqueBE t = (TanqueBE) n.getBlockEntity(p.above());
        assertTrue(t.tanque().getFluidAmount() >= 1000, "agua en el tanque: " + t.tanque().getFluidAmount());
    }

    @Test
    void negativasDeTanquesCargadorYBomba() {
        // Nivel 1 rechaza el nitrógeno líquido (criogénico); el nivel 3 lo admite; y un gas no entra al de líquidos.
        FluidStack ln2 = new FluidStack(ModFluidos.NITROGENO_LIQUIDO.fuente().get(), 1000);
        TanqueBE t1 = (TanqueBE) n.getBlockEntity(colocar(ModBloques.TANQUES_LIQUIDOS.get(0).get(), 0, 10));
        TanqueBE t3 = (TanqueBE) n.getBlockEntity(colocar(ModBloques.TANQUES_LIQUIDOS.get(2).get(), 3, 10));
        // A tier 1 tank accepts none of the liquid nitrogen, while the tier 3 tank at index 2 of
        // TANQUES_LIQUIDOS takes all 1000 mB.
        assertEquals(0, t1.tanque().fill(ln2, EJECUTAR));
        assertEquals(1000, t3.tanque().fill(ln2, EJECUTAR));
        assertEquals(0, t1.tanque().fill(new FluidStack(ModFluidos.HIDROGENO.fuente().get(), 1000), EJECUTAR));
        // Cara en NADA: sin capacidad por ese lado.
        t1.accion(null, TanqueBE.ACCION_CARA, (Direction.DOWN.get3DDataValue() << 2) | TanqueBE.NADA);
        assertNull(n.getCapability(Capabilities.FluidHandler.BLOCK, t1.getBlockPos(), Direction.DOWN));

        // Cargador sin energía no carga; un ítem sin energía no entra en sus ranuras.
        BlockPos c = colocar(ModBloques.CARGADOR.get(), 12, 10);
        IItemHandler items = n.getCapability(Capabilities.ItemHandler.BLOCK, c, null);
        // A plain bucket has no energy, so slot 1 rejects it and the whole stack of one comes
        // back.
        assertEquals(1, items.insertItem(1, new ItemStack(Items.BUCKET), false).getCount());
        items.insertItem(0, new ItemStack(ModItems.GAFAS_ESTELARES.get()), false);
        CargadorBE cb = (CargadorBE) n.getBlockEntity(c);
        for (int i = 0; i < 200 && cb.enConstruccion(); i++) a.tick(1);
        a.tick(5);
        // No energy was ever given to this charger, so the visor in slot 0 must still read zero.
        assertEquals(0, cb.ranuras().getStackInSlot(0).getCapability(Capabilities.EnergyStorage.ITEM).getEnergyStored());

        // Bomba sin agua a su alcance no halla objetivo; con agua pero sin energía no bombea.
        BlockPos bp = colocar(ModBloques.BOMBA_AGUA.get(), 18, 10);
        BombaAguaBE b = (BombaAguaBE) n.getBlockEntity(bp);
        // This water is twelve blocks east at the level below the pump, and the test expects no
        // target to be found there.
        n.setBlockAndUpdate(bp.below().offset(12, 0, 0), Blocks.WATER.defaultBlockState());
        a.tick(30);
        assertNull(b.objetivo());
        // The status code the pump reports when it has no target.
        assertEquals(7, b.estado());
        BlockPos cerca = bp.below().offset(0, 0, 3);
        n.setBlockAndUpdate(cerca, Blocks.WATER.defaultBlockState());
        // Water is placed three blocks north and south, so the pump is expected to find one of
        // them whatever way it faces.
        n.setBlockAndUpdate(bp.below().offset(0, 0, -3), Blocks.WATER.defaultBlockState());
        a.tick(120);
        assertNotEquals(null, b.objetivo());
        assertEquals(2, b.estado());
        // With a target but no energy, the pump's water tank is still empty after 120 ticks.
        assertEquals(0, b.tanques()[BombaAguaBE.AGUA].getFluidAmount());
    }

    // ---------------------------------------------------------------- ayudas

    /** Sobre el suelo plano (-61): el jugador coloca la pieza en (x, -60, z). */
    private static BlockPos colocar(ItemLike cosa, int x, int z) {
        // Wraps the block or item in a one-item stack and places it with the overload below.
        return colocar(new ItemStack(cosa), x, z);
    }

    private static BlockPos colocar(ItemStack pila, int x, int z) {
        // The flat floor's top layer is at y = -61, so the block lands at y = -60.
        BlockPos suelo = new BlockPos(x, -61, z);
        // The player stands centred on x, half a block into the column, 3.5 blocks toward negative
        // z, close enough for the use to reach the floor block.
        j.teleportTo(x + 0.5, -60, z - 3.5);
        usar(pila, suelo, Direction.UP);
        BlockPos p = suelo.above();
        // Fails at once with the stack's name if nothing was placed, rather than failing later on
        // a null block entity.
        assertFalse(n.getBlockState(p).isAir(), "no se colocó " + pila);
        return p;
    }

    private static void usar(ItemStack pila, BlockPos pos, Direction d) {
        // Every use in these tests goes through ComoJugador, so it runs as the shared player with
        // the given stack.
        ComoJugador.usar(j, pila, pos, d);
    }
}
