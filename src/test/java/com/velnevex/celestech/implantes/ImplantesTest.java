/*
 * Tests for implants, driven through one host that is started once and shared by every test, so
 * the server, world and operator player carry over from one test to the next. Before each test the
 * body, open menu, inventory and game mode are reset. Helpers act the way a client would: they
 * send serverbound payloads through NetworkRegistry.handleServerbound, click with
 * gameMode.useItemOn and read the results from the player's data attachments and from the list of
 * payloads recorded for that player. The reason for a rejection is found by matching the error
 * notice's text against each Resultado key, and every test builds its machines at its own
 * coordinates so they don't overlap.
 */
package com.velnevex.celestech.implantes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.comando.ComandoConstruir;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.implantes.mesa.MesaImplantesMenu;
import com.velnevex.celestech.maquina.RecetaMaquina;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.red.AccionImplantePayload;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.red.ActivarImplantePayload;
import com.velnevex.celestech.red.AvisoErrorPayload;
import com.velnevex.celestech.red.CatalogoImplantesPayload;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModImplantes;
import com.velnevex.celestech.silla.SillaCirugiaBE;
import com.velnevex.celestech.silla.SillaCirugiaMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Catálogo, silla de cirugía (reglas y carga de la batería), efectos, activos, mesa de implantes y /celestech implant. */
class ImplantesTest {

    /**
     * Created when the class loads, so AL_ENTRAR below can capture the login payloads before any
     * test clears that list.
     */
    private static final Anfitrion A = Anfitrion.arrancar();
    /** Lo que recibió el cliente del operador al entrar. */
    private static final List<CustomPacketPayload> AL_ENTRAR = List.copyOf(A.recibidos(A.jugador()));

    /**
     * Undoes what earlier tests leave behind, because all of them share one player: an open menu,
     * installed implants, items and a possibly changed game mode.
     */
    @BeforeEach
    void cuerpoLimpio() {
        ServerPlayer j = A.jugador();
        j.closeContainer();
        A.ejecutar("/celestech implant clear");
        j.getInventory().clearContent();
        j.setGameMode(GameType.SURVIVAL);
        A.tick(1);   // LimiteRed cuenta por tick
    }

    /** Silla montada como la monta el mando build, ya acabada la animación. */
    private static SillaCirugiaBE silla(BlockPos c, int tier) {
        // The 200 ticks let the build animation finish; the assertion makes the test fail here,
        // with a clear cause, if the structure didn't form, instead of failing later at the cast.
        ControladorBE be = ComandoConstruir.montar(A.nivel(), c, Direction.NORTH, Plano.SILLA_CIRUGIA, tier);
        A.tick(200);
        assertTrue(be.isFormado());
        return (SillaCirugiaBE) be;
    }

    /** Clic con la mano vacía en el centro del monitor, desde delante. */
    static void abrir(ServerPlayer j, ControladorBE be) {
        // The hit point is the monitor's centre in world coordinates for the controller's facing.
        // The eye point is the same rectangle moved 24 units along the monitor's z, so the player
        // stands in front of the screen and looks at it.
        Monitor m = be.monitor();
        BlockPos c = be.getBlockPos();
        Vec3 golpe = m.centroEnMundo(c, be.giroFrente());
        Vec3 ojos = new Monitor(m.x0(), m.x1(), m.y0(), m.y1(), m.z() - 24).centroEnMundo(c, be.giroFrente());
        // The feet are placed one eye height below the eye point, so the eyes end up exactly
        // there.
        j.setPos(ojos.x, ojos.y - j.getEyeHeight(), ojos.z);
        j.gameMode.useItemOn(j, j.serverLevel(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(golpe, Direction.NORTH, c, false));
    }

    /**
     * The implant goes into inventory slot 20, and the INSTALAR action names that slot. Returns OK
     * when the body data differs by equals from the snapshot. Otherwise returns the reason the
     * server reported, or null when no notice is recognised, as happens with the chair's menu
     * closed.
     */
    private static ReglasImplantes.Resultado poner(ServerPlayer j, String familia, int nivel) {
        j.getInventory().setItem(20, new ItemStack(ModImplantes.item(familia, nivel)));
        // Clearing first means rechazo only sees replies to this one action.
        A.recibidos(j).clear();
        DatosImplantes antes = UtilImplantes.datos(j);
        NetworkRegistry.handleServerbound(j, new AccionImplantePayload(AccionImplantePayload.INSTALAR, 20, ""));
        A.tick(1);
        return UtilImplantes.datos(j).equals(antes) ? rechazo(j) : ReglasImplantes.Resultado.OK;
    }

    /**
     * Same pattern as poner, but DESINSTALAR names the implant by its family string and sends 0 in
     * the slot field.
     */
    private static ReglasImplantes.Resultado quitar(ServerPlayer j, String familia) {
        A.recibidos(j).clear();
        DatosImplantes antes = UtilImplantes.datos(j);
        NetworkRegistry.handleServerbound(j, new AccionImplantePayload(AccionImplantePayload.DESINSTALAR, 0, familia));
        A.tick(1);
        return UtilImplantes.datos(j).equals(antes) ? rechazo(j) : ReglasImplantes.Resultado.OK;
    }

    /** El motivo que el servidor avisó al jugador (por el texto de su clave). */
    private static ReglasImplantes.Resultado rechazo(ServerPlayer j) {
        // Compares the resolved string of each notice with every Resultado's translated key, in
        // values() order. The first match wins, so two results that translate to the same text
        // would both come back as the earlier one.
        for (var p : A.recibidos(j))
            if (p instanceof AvisoErrorPayload a)
                for (ReglasImplantes.Resultado r : ReglasImplantes.Resultado.values())
                    if (a.texto().getString().equals(net.minecraft.network.chat.Component.translatable(r.clave()).getString()))
                        return r;
        return null;
    }

    /**
     * Offers 30 lots of 16,000 FE, up to 480,000, through the block capability with no side given.
     * How much is taken depends on the storage's own receive limit and capacity.
     */
    private static void cargarSilla(SillaCirugiaBE s) {
        IEnergyStorage e = A.nivel().getCapability(Capabilities.EnergyStorage.BLOCK, s.getBlockPos(), null);
        for (int i = 0; i < 30; i++) e.receiveEnergy(16_000, false);
    }

    @Test
    void elCatalogoSeLeeDeDatosYLlegaAlCliente() {
        // The test expects 135 entries, and three levels for every family.
        List<Mejora> todas = CatalogoImplantes.actual().todas();
        assertEquals(135, todas.size());
        for (FamiliaImplante f : FamiliaImplante.values())
            assertEquals(3, CatalogoImplantes.actual().nivelMaximo(f.id()), f.id());
        // Takes the first catalogue payload among those sent at login; orElseThrow fails the test
        // if none was sent. The list equality after it checks both the contents and the order.
        CatalogoImplantesPayload p = (CatalogoImplantesPayload) AL_ENTRAR.stream()
                .filter(CatalogoImplantesPayload.class::isInstance).findFirst().orElseThrow();
        assertEquals(todas, p.mejoras());
    }

    @Test
    void laSillaInstalaQuitaYCargaLaBateria() {
        ServerPlayer j = A.jugador();
        // A tier 2 chair, needed for the charge rate the test expects.
        SillaCirugiaBE s = silla(new BlockPos(300, -60, 300), 2);
        abrir(j, s);
        assertTrue(j.containerMenu instanceof SillaCirugiaMenu);

        // Energy core level 1 installs with no other prerequisite, gives 50,000 of capacity, and
        // takes the item out of slot 20.
        assertEquals(ReglasImplantes.Resultado.OK, poner(j, "nucleo_energetico", 1));
        assertTrue(j.getInventory().getItem(20).isEmpty());
        assertEquals(1, UtilImplantes.datos(j).instaladoDe("nucleo_energetico").nivel());
        assertEquals(50_000, EnergiaCuerpo.capacidad(j));

        // Con el menú abierto, la silla de tier 2 pasa 2000·8 FE por tick al cuerpo.
        cargarSilla(s);
        // Snapshots of both stores before the ticks, so the check measures only the transfer,
        // whatever the body held before.
        int silla0 = s.energia().getEnergyStored();
        double cuerpo0 = EnergiaCuerpo.energia(j);
        A.tick(2);
        // 2 ticks × 16,000 = 32,000 enters the body, and the chair loses exactly that amount, so
        // nothing is lost on the way.
        assertEquals(32_000, EnergiaCuerpo.energia(j) - cuerpo0, 1e-6);
        assertEquals(silla0 - 32_000, s.energia().getEnergyStored());

        // Subir de nivel devuelve el implante viejo; quitar lo devuelve también.
        assertEquals(ReglasImplantes.Resultado.OK, poner(j, "nucleo_energetico", 2));
        // Going from level 1 to level 2 returns the level 1 item to the inventory.
        assertEquals(1, j.getInventory().countItem(ModImplantes.item("nucleo_energetico", 1)));
        assertEquals(ReglasImplantes.Resultado.OK, quitar(j, "nucleo_energetico"));
        assertNull(UtilImplantes.datos(j).instaladoDe("nucleo_energetico"));
        assertEquals(1, j.getInventory().countItem(ModImplantes.item("nucleo_energetico", 2)));

        // Con el menú cerrado la silla ni instala ni carga.
        j.closeContainer();
        // With the menu closed, no data change and no recognised notice make poner return null.
        assertNull(poner(j, "corazon_reforzado", 1));
        assertNull(UtilImplantes.datos(j).instaladoDe("corazon_reforzado"));
    }

    @Test
    void reglasDeLaSillaRechazanConSuMotivo() {
        ServerPlayer j = A.jugador();
        // A tier 1 chair: one socket per zone, a neural cap of 40 and only level 1 implants.
        SillaCirugiaBE s = silla(new BlockPos(340, -60, 300), 1);
        abrir(j, s);
        // Sin núcleo solo entran los gratuitos.
        assertEquals(ReglasImplantes.Resultado.SIN_NUCLEO, poner(j, "servos_pierna", 1));
        // A rejected item stays in slot 20 and isn't consumed.
        assertFalse(j.getInventory().getItem(20).isEmpty());
        assertEquals(ReglasImplantes.Resultado.OK, poner(j, "corazon_reforzado", 1));
        // The same level again gives YA_INSTALADA. Level 2 on this tier 1 chair gives SILLA_BAJA.
        assertEquals(ReglasImplantes.Resultado.YA_INSTALADA, poner(j, "corazon_reforzado", 1));
        assertEquals(ReglasImplantes.Resultado.SILLA_BAJA, poner(j, "corazon_reforzado", 2));
        // Tier 1: un zócalo por zona (el torso ya lo ocupa el corazón).
        assertEquals(ReglasImplantes.Resultado.SIN_ZOCALO, poner(j, "metabolismo", 1));
        // Coal is not an implant. The test reads the notice right after handleServerbound, with no
        // tick in between, so the rejection is expected to be sent during handling itself.
        j.getInventory().setItem(21, new ItemStack(Items.COAL));
        A.recibidos(j).clear();
        NetworkRegistry.handleServerbound(j, new AccionImplantePayload(AccionImplantePayload.INSTALAR, 21, ""));
        assertEquals(ReglasImplantes.Resultado.NO_ES_UN_IMPLANTE, rechazo(j));

        // Carga neural: tope 40 en tier 1; el procesador lo sube y no se puede quitar si hace falta.
        A.ejecutar("/celestech implant install reinforced_frame 3");   // 30 + 8 del corazón
        // With 38 of the 40 already used, intuicion would go over the cap.
        assertEquals(ReglasImplantes.Resultado.TOPE_NEURAL, poner(j, "intuicion", 1));
        assertEquals(ReglasImplantes.Resultado.OK, poner(j, "procesador_neural", 1));
        assertEquals(ReglasImplantes.Resultado.OK, poner(j, "percutor", 1));   // 44 <= 60
        // Without the processor the cap falls back to 40, and the 44 already in use would exceed
        // it, so removing it is refused.
        assertEquals(ReglasImplantes.Resultado.TOPE_NECESARIO, quitar(j, "procesador_neural"));
        // Removing something that isn't installed gives NO_INSTALADA.
        assertEquals(ReglasImplantes.Resultado.NO_INSTALADA, quitar(j, "tunel"));
    }

    @Test
    void efectosDeAtributosEventosYModosDeExtraccion() {
        ServerPlayer j = A.jugador();
        ServerLevel n = A.nivel();
        // Baselines taken before any implant, so later checks compare against the player's own
        // values.
        double vida = j.getAttributeValue(Attributes.MAX_HEALTH);
        double paso = j.getAttributeValue(Attributes.MOVEMENT_SPEED);
        A.ejecutar("/celestech implant install reinforced_heart 2");
        A.ejecutar("/celestech implant install leg_servos 2");   // necesita energía
        // Heart level 2 adds 4 max health with no energy. The servos installed with an empty core
        // leave speed unchanged.
        assertEquals(vida + 4, j.getAttributeValue(Attributes.MAX_HEALTH), 1e-6);
        assertEquals(paso, j.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

        A.ejecutar("/celestech implant install energy_core 3");
        // Writes body energy straight into the NUCLEO attachment, skipping any charger.
        j.setData(ModImplantes.NUCLEO, 150_000.0);
        A.tick(10);   // el liquidado (cada 10 ticks) ve la energía y reescribe los efectos
        // Once energy is available the servos add 10% speed.
        assertEquals(paso * 1.1, j.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        A.tick(20);   // y cobra el gasto continuo de los servos, 1 FE/t
        double gastado = 150_000 - EnergiaCuerpo.energia(j);
        // At 1 FE per tick, 20 ticks make 20; the bound allows up to 10 more, one extra 10-tick
        // settlement's worth.
        assertTrue(gastado >= 20 && gastado <= 30, "" + gastado);
        // Sin energía, el liquidado reescribe los efectos y los servos se apagan.
        j.setData(ModImplantes.NUCLEO, 0.0);
        A.tick(10);
        // Speed falls back to the baseline while the heart's bonus remains, since the heart
        // doesn't need energy.
        assertEquals(paso, j.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(vida + 4, j.getAttributeValue(Attributes.MAX_HEALTH), 1e-6);

        // Evento del cuerpo: el aislante térmico III anula el daño de fuego.
        A.ejecutar("/celestech implant install thermal_insulator 3");
        float salud = j.getHealth();
        // A fire hit of 4 leaves health exactly where it was.
        j.hurt(n.damageSources().onFire(), 4);
        assertEquals(salud, j.getHealth(), 1e-6);

        // Inducción: junto a un banco formado, el cuerpo saca energía de él cada segundo.
        BancoBE banco = (BancoBE) ComandoConstruir.montar(n, new BlockPos(360, -60, 340), Direction.NORTH, Plano.BANCO, 1);
        // One tick past the build time, so the bank is formed before energy is pushed in.
        A.tick(ControladorBE.TICKS_CONSTRUCCION + 1);
        IEnergyStorage eb = n.getCapability(Capabilities.EnergyStorage.BLOCK, banco.getBlockPos(), null);
        // 5 × 4,000 = 20,000 FE put into the bank.
        for (int i = 0; i < 5; i++) eb.receiveEnergy(4_000, false);
        A.ejecutar("/celestech implant install induction 1");
        j.setData(ModImplantes.NUCLEO, 0.0);
        // Stands close to the bank with an empty core, so any energy the body gains must come from
        // induction.
        j.setPos(360.5, -60, 337.5);
        A.tick(40);
        // 40 ticks drain 2 × 20 × 20 = 800 from the bank, leaving 19,200.
        assertEquals(20_000 - 2 * 20 * 20, banco.energia().getEnergyStored());
        assertTrue(EnergiaCuerpo.energia(j) > 0);

        // Modo VETA: la tecla Z alterna el modo y picar una mena arranca la veta contigua, pagando energía.
        A.ejecutar("/celestech implant install vein_miner 1");
        j.setData(ModImplantes.NUCLEO, 150_000.0);
        // With only the vein miner installed, one press of the mode key selects VETA.
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.MODO));
        assertEquals(EventosExtraccion.VETA, EventosExtraccion.modo(j));
        BlockPos base = new BlockPos(380, -60, 300);
        // Three iron ores stacked and deepslate iron on top make one vein of four blocks. The coal
        // ore to the east is a different ore and must survive.
        for (int y = 0; y < 3; y++) n.setBlockAndUpdate(base.above(y), Blocks.IRON_ORE.defaultBlockState());
        n.setBlockAndUpdate(base.above(3), Blocks.DEEPSLATE_IRON_ORE.defaultBlockState());
        n.setBlockAndUpdate(base.east(), Blocks.COAL_ORE.defaultBlockState());
        j.setPos(base.getX() + 0.5, base.getY(), base.getZ() - 1.5);
        // The player stands 1.5 blocks north of the ore, within reach.
        assertTrue(j.gameMode.destroyBlock(base));
        for (int y = 0; y < 4; y++) assertTrue(n.getBlockState(base.above(y)).isAir(), "y+" + y);
        assertTrue(n.getBlockState(base.east()).is(Blocks.COAL_ORE));
        // Expected balance: 150,000 − 2 × 15 − 22.5 = 149,947.5.
        assertEquals(150_000 - 2 * 15 - 22.5, EnergiaCuerpo.energia(j), 1e-6);

        // Modo TÚNEL (la tecla pasa de VETA a TÚNEL): labra el plano 3×3 de la cara picada.
        A.ejecutar("/celestech implant install tunnel 1");
        // With tunnel also installed, a second press moves the mode from VETA to TUNEL.
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.MODO));
        assertEquals(EventosExtraccion.TUNEL, EventosExtraccion.modo(j));
        // fondo is the layer behind the face; it must stay intact to show that only one plane is
        // carved.
        BlockPos cara = base.south(), fondo = cara.south();
        for (int x = -1; x <= 1; x++)
            for (int y = 0; y <= 2; y++) {
                n.setBlockAndUpdate(cara.offset(x, y, 0), Blocks.DIRT.defaultBlockState());
                n.setBlockAndUpdate(fondo.offset(x, y, 0), Blocks.DIRT.defaultBlockState());
            }
        j.setPos(cara.getX() + 0.5, cara.getY(), cara.getZ() - 1.5);
        // Yaw 0 and pitch 0 face south, towards +z, so the struck face is the one looking back at
        // the player.
        j.setYRot(0);
        j.setXRot(0);
        double antes = EnergiaCuerpo.energia(j);
        // cara.above() is the middle of the three rows, so the 3×3 plane is centred on it.
        j.gameMode.destroyBlock(cara.above());
        for (int x = -1; x <= 1; x++)
            for (int y = 0; y <= 2; y++) {
                assertTrue(n.getBlockState(cara.offset(x, y, 0)).isAir(), x + "," + y);
                assertTrue(n.getBlockState(fondo.offset(x, y, 0)).is(Blocks.DIRT));
            }
        // 8 extra blocks × 15 = 120 FE; the block struck by hand isn't charged.
        assertEquals(8 * 15, antes - EnergiaCuerpo.energia(j), 1e-6);

        // Sin energía no se amplía la rotura.
        for (int y = 0; y < 2; y++) n.setBlockAndUpdate(cara.offset(0, y, 0), Blocks.DIRT.defaultBlockState());
        // With the core empty, breaking cara removes only cara, and the block above stays dirt.
        j.setData(ModImplantes.NUCLEO, 0.0);
        j.gameMode.destroyBlock(cara);
        assertTrue(n.getBlockState(cara.above()).is(Blocks.DIRT));
    }

    @Test
    void laDescargaReactivaDevuelveElGolpeSinRebotarEntreDosJugadores() {
        ServerPlayer j = A.jugador();
        // A second player that gives the attack a source and can take the reflected hit.
        ServerPlayer o = new ServerPlayer(A.servidor(), A.nivel(), "Reflejo");
        A.ejecutar("/celestech implant install energy_core 3");
        A.ejecutar("/celestech implant install reactive_discharge 3");
        // Copies the whole body attachment, so the other player carries the same implants.
        o.setData(ModImplantes.CUERPO, j.getData(ModImplantes.CUERPO));   // el otro lleva lo mismo
        j.setData(ModImplantes.NUCLEO, 1_000.0);
        o.setData(ModImplantes.NUCLEO, 1_000.0);
        // El golpe del otro se devuelve una vez (5 FE); la devolución no se vuelve a devolver.
        j.hurt(A.nivel().damageSources().playerAttack(o), 4);
        // Only the player who was hit pays: 1,000 − 5. The attacker's unchanged 1,000 shows the
        // reflected hit didn't trigger its own discharge.
        assertEquals(1_000 - 5, EnergiaCuerpo.energia(j), 1e-6);
        assertEquals(1_000, EnergiaCuerpo.energia(o), 1e-6);
        // Restores health so later tests start at full.
        j.setHealth(j.getMaxHealth());
    }

    @Test
    void activosPorSusTeclasYElBolsillo() {
        ServerPlayer j = A.jugador();
        A.ejecutar("/celestech implant install energy_core 3");
        A.ejecutar("/celestech implant install overdrive 1");
        double paso = j.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Sin energía para pagarla, la sobremarcha no arranca.
        j.setData(ModImplantes.NUCLEO, 100.0);
        // 100 FE isn't enough, so neither speed nor energy changes.
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.SOBREMARCHA));
        assertEquals(paso, j.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(100, EnergiaCuerpo.energia(j), 1e-6);
        // The tick separates the refused attempt from the paid one.
        A.tick(1);
        j.setData(ModImplantes.NUCLEO, 1_000.0);
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.SOBREMARCHA));
        // The activation gives 1.6× speed and costs 200, from 1,000 down to 800.
        assertEquals(paso * 1.6, j.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(800, EnergiaCuerpo.energia(j), 1e-6);
        // En enfriamiento no se repite ni se cobra.
        A.tick(1);
        A.recibidos(j).clear();
        // A retry during cooldown costs nothing and must produce an error notice.
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.SOBREMARCHA));
        assertEquals(800, EnergiaCuerpo.energia(j), 1e-6);
        assertTrue(A.recibidos(j).stream().anyMatch(AvisoErrorPayload.class::isInstance));
        // 10 seconds × 20 ticks + 1, so the boost has expired.
        A.tick(10 * 20 + 1);   // el refuerzo caduca
        assertEquals(paso, j.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

        // Impulso II: doble salto una vez por vuelo y acometida horizontal hacia donde mira, con enfriamiento.
        A.ejecutar("/celestech implant install boost 2");
        j.setData(ModImplantes.NUCLEO, 1_000.0);
        // Airborne with zero velocity, so the vertical speed afterwards comes from the jump alone.
        j.setOnGround(false);
        j.setDeltaMovement(Vec3.ZERO);
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.SALTO));
        assertEquals(0.65, j.getDeltaMovement().y, 1e-9);
        j.setDeltaMovement(Vec3.ZERO);
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.SALTO));
        // A second jump in the same flight adds nothing.
        assertEquals(0, j.getDeltaMovement().y, 1e-9);   // ya gastado en este vuelo
        j.setYRot(0);
        j.setXRot(0);
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.IMPULSO));
        // Level 2 dash: 0.9 + 0.35 × 2 = 1.6 along +z, where yaw 0 points.
        assertEquals(0.9 + 0.35 * 2, j.getDeltaMovement().z, 1e-9);
        // Balance after the paid activations: 1,000 − 60 = 940.
        assertEquals(1_000 - 2 * 30, EnergiaCuerpo.energia(j), 1e-6);
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.IMPULSO));
        // An immediate second dash is blocked by its cooldown and charges nothing.
        assertEquals(1_000 - 2 * 30, EnergiaCuerpo.energia(j), 1e-6);   // enfriamiento de 2 s
        // Removed so the boost doesn't affect later tests.
        A.ejecutar("/celestech implant remove boost");

        // Sin bolsillo implantado la tecla avisa; con él abre un cofre de 9 que guarda lo que se mete.
        A.recibidos(j).clear();
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.BOLSILLO));
        assertFalse(j.containerMenu instanceof ChestMenu);
        // Without the pocket, no chest opens and the key gives a notice.
        assertTrue(A.recibidos(j).stream().anyMatch(AvisoErrorPayload.class::isInstance));
        A.ejecutar("/celestech implant install implanted_pocket 1");
        // The tick between installing and using separates the two packets.
        A.tick(1);
        NetworkRegistry.handleServerbound(j, new ActivarImplantePayload(Activos.BOLSILLO));
        ChestMenu cofre = (ChestMenu) j.containerMenu;
        assertEquals(9, cofre.getContainer().getContainerSize());
        cofre.getContainer().setItem(0, new ItemStack(Items.DIAMOND, 3));
        j.closeContainer();
        // After the menu closes, the stack is still in the BOLSILLO attachment.
        assertEquals(3, j.getData(ModImplantes.BOLSILLO).get(0).getCount());
    }

    /** Coloca la mesa de implantes del tier dado como un jugador, sobre el suelo en {@code suelo}. */
    static MesaImplantesBE mesa(ServerPlayer j, BlockPos suelo, int tier) {
        // The table block list is indexed by tier − 1, so tier 1 is index 0.
        ItemStack item = new ItemStack(ModBloques.MESAS_IMPLANTES.get(tier - 1).get());
        j.setItemInHand(InteractionHand.MAIN_HAND, item);
        j.setPos(suelo.getX() + 0.5, suelo.getY() + 1, suelo.getZ() - 2.5);
        // Clicks the top face of the floor block, placing the table in the block above it.
        j.gameMode.useItemOn(j, A.nivel(), item, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(suelo).add(0, 0.5, 0), Direction.UP, suelo, false));
        MesaImplantesBE m = (MesaImplantesBE) A.nivel().getBlockEntity(suelo.above());
        // One tick past the build time, so the table is formed before power and use.
        A.tick(ControladorBE.TICKS_CONSTRUCCION + 1);
        assertTrue(m.isFormado());
        IEnergyStorage e = A.nivel().getCapability(Capabilities.EnergyStorage.BLOCK, m.getBlockPos(), null);
        // 40 offers of 2,000 × tier FE; for tier 1 that is 80,000 offered.
        for (int i = 0; i < 40; i++) e.receiveEnergy(2_000 * tier, false);
        // An empty-hand click on the table's centre from the north opens its menu.
        j.gameMode.useItemOn(j, A.nivel(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(m.getBlockPos()), Direction.NORTH, m.getBlockPos(), false));
        assertTrue(j.containerMenu instanceof MesaImplantesMenu);
        return m;
    }

    static int receta(String implante) {
        // Returns the position in MesaImplantesBE.recetas, which is the value the action payloads
        // carry. Throws AssertionError when no recipe has the path implant_table/<name>.
        List<RecipeHolder<RecetaMaquina>> l = MesaImplantesBE.recetas(A.nivel());
        for (int i = 0; i < l.size(); i++) if (l.get(i).id().getPath().equals("implant_table/" + implante)) return i;
        throw new AssertionError(implante);
    }

    private static void accion(ServerPlayer j, MesaImplantesBE m, int accion, int valor) {
        // Cleared so aviso and the checks after it see only the reply to this action.
        A.recibidos(j).clear();
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(m.getBlockPos(), accion, valor));
    }

    private static String aviso(ServerPlayer j) {
        // Text of the first error notice recorded, or null when none was sent.
        return A.recibidos(j).stream().filter(AvisoErrorPayload.class::isInstance)
                .map(p -> ((AvisoErrorPayload) p).texto().getString()).findFirst().orElse(null);
    }

    static ItemStack de(String id, int n) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("celestech", id)), n);
    }

    @Test
    void laMesaFabricaPorRecetaConEnergiaRellenaRepiteYCancela() {
        ServerPlayer j = A.jugador();
        // A floor at y −61 puts the table at −60.
        MesaImplantesBE m = mesa(j, new BlockPos(420, -61, 300), 1);
        // 135 recipes, one per catalogue entry.
        assertEquals(135, MesaImplantesBE.recetas(A.nivel()).size());   // una receta de data por implante
        int corazon = receta("corazon_reforzado_1");
        j.getInventory().add(de("basic_circuit", 3));
        j.getInventory().add(de("steel_plate", 6));
        // The player holds 3 circuits and 6 plates. Filling moves 1 circuit to slot 0 and 2 plates
        // to slot 1, leaving 2 circuits and 4 plates.
        accion(j, m, MesaImplantesBE.ACCION_RELLENAR, corazon);
        assertEquals(1, m.inventario().getStackInSlot(0).getCount());
        assertEquals(2, m.inventario().getStackInSlot(1).getCount());
        assertEquals(2, j.getInventory().countItem(de("basic_circuit", 1).getItem()));

        // Snapshot used to check the energy spent on the craft.
        int energia = m.energia().getEnergyStored();
        accion(j, m, MesaImplantesBE.ACCION_FABRICAR, corazon);
        assertTrue(m.fabricando());
        // Inputs are taken as soon as crafting starts.
        assertTrue(m.inventario().getStackInSlot(0).isEmpty());
        A.tick(205);
        ItemStack hecho = m.inventario().getStackInSlot(MesaImplantesBE.SALIDA);
        assertEquals(ModImplantes.item("corazon_reforzado", 1), hecho.getItem());
        assertEquals(1, m.hechas());
        // At least 200 × 50 = 10,000 FE spent over the craft.
        assertTrue(energia - m.energia().getEnergyStored() >= 200 * 50);

        // Repetir: rellena y vuelve a arrancar sola la receta señalada; cancelar devuelve lo puesto.
        accion(j, m, MesaImplantesBE.ACCION_RELLENAR, corazon);
        accion(j, m, MesaImplantesBE.ACCION_REPETIR, 0);
        assertTrue(m.repetir());
        // After 21 ticks, repeat mode has refilled and started the marked recipe again on its own.
        A.tick(21);
        assertTrue(m.fabricando());
        accion(j, m, MesaImplantesBE.ACCION_CANCELAR, 0);
        assertFalse(m.fabricando());
        // Cancelling returns what was put in, so the player is back to 2 circuits and 4 plates.
        assertEquals(2, j.getInventory().countItem(de("basic_circuit", 1).getItem()));
        assertEquals(4, j.getInventory().countItem(de("steel_plate", 1).getItem()));

        // Con un ingrediente que admite varios items, cancelar devuelve la pila que se puso, con su nombre.
        var gestor = A.nivel().getRecipeManager();
        // The original recipes are copied so the finally block can restore them, since later tests
        // share the same manager.
        List<RecipeHolder<?>> antes = List.copyOf(gestor.getRecipes());
        RecetaMaquina c = MesaImplantesBE.recetas(A.nivel()).get(corazon).value();
        List<RecipeHolder<?>> con = new ArrayList<>(antes);
        // A synthetic recipe that takes 2 of diamond or coal and keeps the heart's outputs, ticks
        // and energy.
        con.add(new RecipeHolder<>(CelesTech.id("implant_table/varios"), new RecetaMaquina(c.tipo(), c.serializador(),
                List.of(new SizedIngredient(Ingredient.of(Items.DIAMOND, Items.COAL), 2)), List.of(), c.salidas(), List.of(), c.ticks(), c.energia())));
        gestor.replaceRecipes(con);
        try {
            ItemStack carbon = new ItemStack(Items.COAL, 2);
            // The custom name lets the check tell the stack that was put in apart from a fresh
            // coal stack.
            carbon.set(DataComponents.CUSTOM_NAME, Component.literal("Hulla"));
            m.inventario().setStackInSlot(0, carbon.copy());
            accion(j, m, MesaImplantesBE.ACCION_FABRICAR, receta("varios"));
            assertTrue(m.fabricando());
            accion(j, m, MesaImplantesBE.ACCION_CANCELAR, 0);
            assertEquals(0, j.getInventory().countItem(Items.DIAMOND));
            // Cancel gives back the named coal, with its count and components, not a diamond.
            assertTrue(j.getInventory().items.stream().anyMatch(p -> ItemStack.matches(p, carbon)));
        } finally {
            // Runs even if an assertion fails, so other tests never see the synthetic recipe.
            gestor.replaceRecipes(antes);
        }
    }

    @Test
    void laMesaRechazaTierBajoSinIngredientesSalidaLlenaYSinEnergia() {
        ServerPlayer j = A.jugador();
        // A separate coordinate, so this table doesn't overlap the previous test's one.
        MesaImplantesBE m = mesa(j, new BlockPos(440, -61, 300), 1);
        accion(j, m, MesaImplantesBE.ACCION_FABRICAR, receta("corazon_reforzado_1"));
        // With empty slots, crafting is refused for missing ingredients.
        assertEquals("Missing ingredients", aviso(j));
        m.inventario().setStackInSlot(0, de("basic_circuit", 1));
        m.inventario().setStackInSlot(1, de("steel_plate", 2));
        // The ingredients are in place, but this recipe asks for a higher-tier table than tier 1.
        accion(j, m, MesaImplantesBE.ACCION_FABRICAR, receta("sobremarcha_1"));   // _tier 4
        assertEquals("This implant needs a higher tier table", aviso(j));
        m.inventario().setStackInSlot(MesaImplantesBE.SALIDA, new ItemStack(Items.COAL));
        accion(j, m, MesaImplantesBE.ACCION_FABRICAR, receta("corazon_reforzado_1"));
        // An occupied output slot blocks crafting before it starts.
        assertEquals("The output slot is full", aviso(j));
        assertFalse(m.fabricando());

        // Sin energía el encargo se queda en pausa sin avanzar.
        m.inventario().setStackInSlot(MesaImplantesBE.SALIDA, ItemStack.EMPTY);
        ((com.velnevex.celestech.energia.AlmacenEnergia) m.energia()).consumir(m.energia().getEnergyStored());
        // With zero energy the job still starts, then stays paused for energy and produces nothing
        // in 300 ticks.
        accion(j, m, MesaImplantesBE.ACCION_FABRICAR, receta("corazon_reforzado_1"));
        assertTrue(m.fabricando());
        A.tick(300);
        assertEquals(MesaImplantesBE.PAUSA_ENERGIA, m.pausa());
        assertTrue(m.inventario().getStackInSlot(MesaImplantesBE.SALIDA).isEmpty());
    }

    @Test
    void comandoImplant() {
        ServerPlayer j = A.jugador();
        // The command takes the English id, boost, while the body data stores the family id
        // impulso.
        assertEquals("Installed: boost, 2", A.ejecutar("/celestech implant install boost 2"));
        assertEquals(2, UtilImplantes.datos(j).instaladoDe("impulso").nivel());
        // The test expects the status reply's exact text.
        assertEquals("Status:  boost 2, 24, 130", A.ejecutar("/celestech implant status"));
        // An unknown id is reported and nothing is installed.
        assertEquals("No exists: warp, 1", A.ejecutar("/celestech implant install warp 1"));
        A.ejecutar("/celestech implant remove boost");
        assertNull(UtilImplantes.datos(j).instaladoDe("impulso"));
        A.ejecutar("/celestech implant install lungs 1");
        // Clearing empties the body, with lungs installed just before to give it something to
        // remove.
        assertEquals("Empty", A.ejecutar("/celestech implant clear"));
        assertTrue(UtilImplantes.sinImplantes(j));
    }
}
