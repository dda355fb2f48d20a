package com.velnevex.celestech.integraciones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import appeng.api.AECapabilities;
import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import com.simibubi.create.api.stress.BlockStressValues;
import com.velnevex.celestech.ComoJugador;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.integracion.create.IntegracionCreate;
import com.velnevex.celestech.integracion.create.TransductorCineticoBE;
import com.velnevex.celestech.integracion.create.TransductorCineticoBlock;
import com.velnevex.celestech.integracion.create.TransductorCineticoMenu;
import com.velnevex.celestech.integracion.create.TransductorCineticoSuperiorBlock;
import com.velnevex.celestech.misiones.EventosMisiones;
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.misiones.MisionesPayload;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Transductor cinético de Create, fabricador como máquina de AE2 y misiones en grupo de FTB Teams. */
class IntegracionesTest {

    static {
        // Set before the host starts in @BeforeAll, so that Create, AE2 and FTB Teams are loaded
        // with it.
        System.setProperty("anfitrion.mods", "create,ae2,ftbteams");
    }

    private static Anfitrion a;
    private static ServerLevel n;
    private static ServerPlayer j;

    @BeforeAll
    static void arrancar() {
        a = Anfitrion.arrancar();
        n = a.nivel();
        j = a.jugador();
        // Survival, so placing and breaking go through the same rules as a normal player.
        j.setGameMode(GameType.SURVIVAL);
    }

    /** Coloca el transductor en (x, z) sobre el suelo con el jugador mirando hacia yaw. */
    private static BlockPos colocar(int x, int z, float yaw) {
        BlockPos suelo = new BlockPos(x, -61, z);
        // The player's look vector is (-sin yaw, cos yaw), so this stands them 3 blocks behind the
        // floor block, facing it. With yaw 0 they stand at z - 3 looking south, and the transducer
        // faces north.
        Vec3 atras = Vec3.atCenterOf(suelo).add(Math.sin(Math.toRadians(yaw)) * 3, 1, -Math.cos(Math.toRadians(yaw)) * 3);
        j.teleportTo(atras.x, -60, atras.z);
        j.setYRot(yaw);
        usar(new ItemStack(IntegracionCreate.TRANSDUCTOR_OBJETO.get()), suelo, Direction.UP);
        return suelo.above();
    }

    private static void usar(ItemStack pila, BlockPos pos, Direction d) {
        ComoJugador.usar(j, pila, pos, d);
    }

    private static void accion(TransductorCineticoBE t, int accion, int valor) {
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(t.getBlockPos(), accion, valor));
        a.tick(1);
    }

    @Test
    void transductorConvierteEnergiaEnGiroQueLeeSuVecino() {
        // A mira al norte (jugador mirando al sur); B, justo al norte, mira al sur: ejes enfrentados.
        BlockPos pa = colocar(0, 0, 0);
        // z = -1 puts B one block north of A. Yaw 180 makes it face south, toward A.
        BlockPos pb = colocar(0, -1, 180);
        assertTrue(n.getBlockState(pa.above()).is(IntegracionCreate.TRANSDUCTOR_SUPERIOR.get()));
        TransductorCineticoBE ta = assertInstanceOf(TransductorCineticoBE.class, n.getBlockEntity(pa));
        TransductorCineticoBE tb = assertInstanceOf(TransductorCineticoBE.class, n.getBlockEntity(pb));

        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, pa, Direction.UP);
        // Only 20_000 of the 50_000 offered is accepted.
        assertEquals(20_000, e.receiveEnergy(50_000, false));
        a.tick(2);
        assertTrue(ta.girando());
        assertFalse(tb.girando());
        assertEquals(-32f, tb.getSpeed()); // el norte es el sentido negativo del eje
        // Network capacity is 256 SU per rpm: 256 × 32 = 8_192 at the default 32 rpm.
        assertEquals(256 * 32, tb.capacidadRed());

        // El menú (clic con la mano vacía en la mitad de arriba): marcha 4 = 128 rpm.
        usar(ItemStack.EMPTY, pa.above(), Direction.SOUTH);
        assertInstanceOf(TransductorCineticoMenu.class, j.containerMenu);
        accion(ta, TransductorCineticoBE.ACCION_MARCHA, 4);
        assertEquals(-128f, tb.getSpeed());
        assertEquals(256 * 128, tb.capacidadRed());
        int antes = e.getEnergyStored();
        a.tick(10);
        // Running costs 2 + rpm / 16 FE per tick: at 128 rpm that is 10 FE/t, so 100 FE in 10
        // ticks. At 32 rpm it is the 4 FE/t idle cost used below.
        assertEquals(10 * (2 + 128 / 16), antes - e.getEnergyStored());

        // Apagado: deja de girar y de gastar; encendido otra vez, arranca.
        accion(ta, TransductorCineticoBE.ACCION_ENCENDIDO, 0);
        assertEquals(0f, tb.getSpeed());
        antes = e.getEnergyStored();
        a.tick(5);
        assertEquals(antes, e.getEnergyStored());
        // ACCION_ENCENDIDO toggles, so the same action a second time turns it back on.
        accion(ta, TransductorCineticoBE.ACCION_ENCENDIDO, 0);
        a.tick(1);
        assertEquals(-128f, tb.getSpeed());
        j.closeContainer();

        // Romper la mitad de arriba se lleva las dos, y el vecino deja de girar.
        j.gameMode.destroyBlock(pa.above());
        assertTrue(n.getBlockState(pa).isAir());
        assertTrue(n.getBlockState(pa.above()).isAir());
        assertEquals(0f, tb.getSpeed());
    }

    @Test
    void transductorReglas() {
        // Sin energía suficiente no arranca; la llave lo gira y la parte de arriba lo sigue.
        BlockPos p = colocar(20, 0, 0);
        TransductorCineticoBE t = assertInstanceOf(TransductorCineticoBE.class, n.getBlockEntity(p));
        // 199 FE is one short of starting. The single FE added below makes 200, which starts it.
        n.getCapability(Capabilities.EnergyStorage.BLOCK, p, Direction.NORTH).receiveEnergy(199, false);
        a.tick(3);
        assertFalse(t.girando());
        assertEquals(TransductorCineticoBE.SIN_ENERGIA, t.estado());
        BlockState s = n.getBlockState(p);
        ((TransductorCineticoBlock) s.getBlock()).onWrenched(s,
                new UseOnContext(j, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(p), Direction.UP, p, false)));
        assertEquals(Direction.EAST, n.getBlockState(p).getValue(TransductorCineticoBlock.FACING));
        assertEquals(Direction.EAST, n.getBlockState(p.above()).getValue(TransductorCineticoSuperiorBlock.FACING));
        // Se para cuando el búfer ya no cubre el gasto.
        n.getCapability(Capabilities.EnergyStorage.BLOCK, p, Direction.NORTH).receiveEnergy(1, false);
        a.tick(1);
        assertTrue(t.girando());
        // 200 FE at 4 FE/t lasts 50 ticks, so after 60 ticks it has stopped.
        a.tick(60);
        assertFalse(t.girando());
        assertEquals(0f, t.getSpeed());
        // Marchas fuera de rango se ignoran; subir desde 256 da la vuelta a 8.
        t.accion(null, TransductorCineticoBE.ACCION_MARCHA, 6);
        assertEquals(32, t.rpm());
        t.accion(null, TransductorCineticoBE.ACCION_MARCHA, 5);
        t.accion(null, TransductorCineticoBE.ACCION_SUBIR, 0);
        assertEquals(8, t.rpm());
        t.accion(null, TransductorCineticoBE.ACCION_BAJAR, 0);
        assertEquals(256, t.rpm());

        // Con carga (impacto de 8 SU por rpm, a 32 rpm: 256 SU) paga ceil(256 * 0.05) = 13 FE/t,
        // más que los 4 en vacío; sobrecargada (300 SU/rpm) no gira y paga la capacidad entera.
        t.accion(null, TransductorCineticoBE.ACCION_MARCHA, 2);
        IEnergyStorage e = n.getCapability(Capabilities.EnergyStorage.BLOCK, p, Direction.NORTH);
        e.receiveEnergy(20_000, false);
        try {
            // This registration is global, so the finally block resets it to 0 for the other
            // tests.
            BlockStressValues.IMPACTS.register(IntegracionCreate.TRANSDUCTOR.get(), () -> 8);
            a.tick(1);
            assertEquals(256, t.estresUsado());
            int antes = e.getEnergyStored();
            a.tick(10);
            assertEquals(10 * 13, antes - e.getEnergyStored());
            // 300 × 32 = 9_600 SU is more than the 8_192 capacity, so the network is overstressed.
            BlockStressValues.IMPACTS.register(IntegracionCreate.TRANSDUCTOR.get(), () -> 300);
            // Toggled off and on so the new impact is read.
            t.accion(null, TransductorCineticoBE.ACCION_ENCENDIDO, 0);
            t.accion(null, TransductorCineticoBE.ACCION_ENCENDIDO, 0);
            a.tick(1);
            assertTrue(t.girando());
            assertEquals(0f, t.getSpeed());
            antes = e.getEnergyStored();
            a.tick(10);
            // It pays the full capacity: ceil(8_192 × 0.05) = 410 FE/t.
            assertEquals(10 * (int) Math.ceil(256 * 32 * TransductorCineticoBE.FE_POR_SU), antes - e.getEnergyStored());
        } finally {
            BlockStressValues.IMPACTS.register(IntegracionCreate.TRANSDUCTOR.get(), () -> 0);
        }
        // Romper la mitad de abajo también quita la de arriba; sin hueco arriba no se coloca.
        j.gameMode.destroyBlock(p);
        assertTrue(n.getBlockState(p.above()).isAir());
        // Stone above leaves no room for the top half, so placing fails.
        n.setBlockAndUpdate(p.above(), Blocks.STONE.defaultBlockState());
        colocar(20, 0, 0);
        assertTrue(n.getBlockState(p).isAir());
    }

    // ---- AE2 ----

    private static FabricadorBE fabricador(int x, int z) {
        j.teleportTo(x + 0.5, -60, z + 0.5);
        j.setYRot(0);
        a.ejecutar("/celestech build fabricator");
        a.tick(11);
        // >> 4 turns block coordinates into chunk coordinates, scanning 32 blocks around the
        // player. At x = 200 that is chunks 10 to 14.
        for (int cx = (x - 32) >> 4; cx <= (x + 32) >> 4; cx++)
            for (int cz = (z - 32) >> 4; cz <= (z + 32) >> 4; cz++)
                for (BlockEntity be : n.getChunk(cx, cz).getBlockEntities().values())
                    if (be instanceof FabricadorBE f) return f;
        throw new AssertionError("no se construyó el fabricador");
    }

    /** Vacía la bandeja que el comando build deja cargada. */
    private static void vaciarBandeja(FabricadorBE f) {
        for (int s = 0; s < FabricadorBE.BANDEJA; s++) f.inventario().setStackInSlot(s, ItemStack.EMPTY);
    }

    /** Una cara exterior de la estructura con máquina de AE2: {pieza, cara}. */
    private static Object[] caraConMaquina(FabricadorBE f) {
        BlockPos c = f.getBlockPos();
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-4, -3, -4), c.offset(4, 4, 4)))
            for (Direction d : Direction.Plane.HORIZONTAL)
                if (!n.getBlockState(p).isAir() && n.getBlockState(p.relative(d)).isAir()
                        && n.getCapability(AECapabilities.CRAFTING_MACHINE, p, d) != null)
                    return new Object[]{p.immutable(), d};
        throw new AssertionError("ninguna cara expone la máquina de AE2");
    }

    private static IPatternDetails patron(Item salida, int cantidad) {
        return new IPatternDetails() {
            @Override public AEItemKey getDefinition() { return AEItemKey.of(Items.BOOK); }
            @Override public List<GenericStack> getOutputs() { return List.of(new GenericStack(AEItemKey.of(salida), cantidad)); }
        };
    }

    private static KeyCounter entradas(Object... pares) {
        KeyCounter k = new KeyCounter();
        // Arguments alternate item and count. An odd number of arguments throws out of bounds.
        for (int i = 0; i < pares.length; i += 2) k.add(AEItemKey.of((Item) pares[i]), (Integer) pares[i + 1]);
        return k;
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("celestech", id));
    }

    private static int contar(IItemHandler h, Item item) {
        int c = 0;
        for (int s = 0; s < h.getSlots(); s++) if (h.getStackInSlot(s).is(item)) c += h.getStackInSlot(s).getCount();
        return c;
    }

    @Test
    void fabricadorRecibeUnPatronDeAe2YFabrica() {
        FabricadorBE f = fabricador(200, 0);
        assertTrue(f.isFormado());
        Object[] cara = caraConMaquina(f);
        ICraftingMachine m = n.getCapability(AECapabilities.CRAFTING_MACHINE, (BlockPos) cara[0], (Direction) cara[1]);
        assertTrue(m.acceptsPlans());
        vaciarBandeja(f);
        Item circuito = item("basic_circuit"), silicio = item("silicon");
        // 2 copper, 2 redstone and 1 silicon pay for 2 basic circuits.
        assertTrue(m.pushPattern(patron(circuito, 2),
                new KeyCounter[]{entradas(Items.COPPER_INGOT, 2, Items.REDSTONE, 2, silicio, 1)}, (Direction) cara[1]));
        // Ocupado: la segunda tanda se rechaza.
        assertFalse(m.pushPattern(patron(circuito, 2),
                new KeyCounter[]{entradas(Items.COPPER_INGOT, 2, Items.REDSTONE, 2, silicio, 1)}, (Direction) cara[1]));
        // Polls every 20 ticks, for up to 4_000 ticks, until a circuit appears.
        for (int i = 0; i < 200 && contar(f.items(), circuito) == 0; i++) a.tick(20);
        assertEquals(2, contar(f.items(), circuito));
    }

    @Test
    void fabricadorRechazaPatronesQueNoSonSuyos() {
        FabricadorBE f = fabricador(400, 0);
        Object[] cara = caraConMaquina(f);
        Direction d = (Direction) cara[1];
        ICraftingMachine m = n.getCapability(AECapabilities.CRAFTING_MACHINE, (BlockPos) cara[0], d);
        Item circuito = item("basic_circuit"), silicio = item("silicon");
        // Con la bandeja ocupada no acepta; vacía, tampoco entradas que no pagan la receta, ni que
        // sobran, ni más de 9 pilas, ni una salida que ninguna receta da. Nada entra.
        assertFalse(m.pushPattern(patron(circuito, 2),
                new KeyCounter[]{entradas(Items.COPPER_INGOT, 2, Items.REDSTONE, 2, silicio, 1)}, d));
        vaciarBandeja(f);
        // Entradas que no pagan la receta, o que sobran, o más de 9 pilas: rechazadas y nada entra.
        assertFalse(m.pushPattern(patron(circuito, 2), new KeyCounter[]{entradas(Items.COPPER_INGOT, 2, Items.REDSTONE, 2)}, d));
        // One copper more than the recipe needs counts as surplus and is rejected.
        assertFalse(m.pushPattern(patron(circuito, 2),
                new KeyCounter[]{entradas(Items.COPPER_INGOT, 3, Items.REDSTONE, 2, silicio, 1)}, d));
        // 640 coal is ten stacks of 64, more than the nine allowed.
        assertFalse(m.pushPattern(patron(circuito, 2), new KeyCounter[]{entradas(Items.COAL, 640)}, d));
        // Una salida que ninguna receta da.
        assertFalse(m.pushPattern(patron(Items.DIAMOND, 1),
                new KeyCounter[]{entradas(Items.COPPER_INGOT, 2, Items.REDSTONE, 2, silicio, 1)}, d));
        assertEquals(0, contar(f.items(), Items.COPPER_INGOT));
        // Quitada una pieza (en supervivencia el jugador no puede), la máquina que tenía AE2 deja de aceptar y la cara ya no la expone.
        BlockPos otra = ((BlockPos) cara[0]).relative(d.getOpposite());
        // Takes the piece behind the face, or the one below it if that piece is the controller or
        // air.
        if (otra.equals(f.getBlockPos()) || n.getBlockState(otra).isAir()) otra = ((BlockPos) cara[0]).below();
        n.removeBlock(otra, false);
        // Gives the structure time to notice the missing piece and unform.
        a.tick(30);
        assertFalse(m.acceptsPlans());
        assertNull(n.getCapability(AECapabilities.CRAFTING_MACHINE, (BlockPos) cara[0], d));
    }

    // ---- FTB Teams ----

    private static ServerPlayer entrar(String nombre) {
        ServerPlayer p = new ServerPlayer(a.servidor(), n, nombre);
        a.servidor().getPlayerList().placeNewPlayer(p);
        return p;
    }

    private static boolean recibio(ServerPlayer p, String mision) {
        List<CustomPacketPayload> l = a.recibidos(p);
        for (int i = l.size() - 1; i >= 0; i--)
            if (l.get(i) instanceof MisionesPayload m) return m.completadas().contains(mision);
        return false;
    }

    @Test
    void misionesSeCompartenEnElGrupo() {
        ServerPlayer ana = entrar("Ana"), beto = entrar("Beto"), fuera = entrar("Fuera");
        // A random party id keeps this party apart from any other.
        UUID grupo = UUID.randomUUID();
        FTBTeamsAPI.api().joinParty(ana, grupo, "Grupo");
        FTBTeamsAPI.api().joinParty(beto, grupo, "Grupo");

        // The milestone for a formed radar completes the "radar" mission for the whole party.
        Hitos.dar(ana, "formada:radar");
        assertTrue(EventosMisiones.completadas(beto).contains("radar"));
        assertTrue(recibio(beto, "radar"));
        assertFalse(EventosMisiones.completadas(fuera).contains("radar"));

        // Quien entra después recibe lo que el grupo ya tenía; lo suyo pasa al grupo.
        Hitos.dar(fuera, "formada:banco");
        // Joining merges both ways: the newcomer gets the party's missions, and the party gets the
        // newcomer's.
        FTBTeamsAPI.api().joinParty(fuera, grupo, "Grupo");
        assertTrue(EventosMisiones.completadas(fuera).contains("radar"));
        assertTrue(EventosMisiones.completadas(ana).contains("banco"));
        assertTrue(EventosMisiones.completadas(beto).contains("banco"));
    }
}
