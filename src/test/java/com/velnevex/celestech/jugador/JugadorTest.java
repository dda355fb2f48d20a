/*
 * Tests player-facing items, the alien pet and missions against one shared host. The host is
 * booted once with Curios loaded, and the player is put in survival mode. Every test reuses the
 * static level and player, and several tests move the player to separate coordinates so their
 * blocks and entities stay apart. The solar-charger test empties the inventory and curio slot when
 * it finishes. Tooltip text is read through ayuda, and the latest mission list sent to a client is
 * read through ultimas.
 */
package com.velnevex.celestech.jugador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.item.CargadorSolarItem;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.item.DronCombateItem;
import com.velnevex.celestech.mascota.AlienMascota;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.misiones.CriterioHito;
import com.velnevex.celestech.misiones.EventosMisiones;
import com.velnevex.celestech.misiones.Hitos;
import com.velnevex.celestech.misiones.MisionesPayload;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModEntidades;
import com.velnevex.celestech.registro.ModItems;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** Dron de combate, cargador solar, módulo de rastreo antiguo y ayudas; mascota alien; misiones. */
class JugadorTest {

    static {
        // The property is set in a static block so it is in place before the @BeforeAll boot.
        // Curios is needed for the equipped-curio slot used in the solar-charger test.
        System.setProperty("anfitrion.mods", "curios");
    }

    /**
     * Static so that the single host, level and player outlive JUnit's per-method test instances.
     */
    private static Anfitrion a;
    private static ServerLevel n;
    private static ServerPlayer j;

    @BeforeAll
    static void arrancar() {
        a = Anfitrion.arrancar();
        n = a.nivel();
        j = a.jugador();
        // In survival mode, using an item spends it, which the drone and glowstone-dust counts
        // below depend on.
        j.setGameMode(GameType.SURVIVAL);
    }

    /**
     * Joins the plain text of every tooltip line with newlines, as seen by the shared player with
     * the normal flag and an empty context. Tests then search the result with contains.
     */
    private static String ayuda(ItemStack pila) {
        return pila.getTooltipLines(Item.TooltipContext.EMPTY, j, TooltipFlag.NORMAL).stream()
                .map(Component::getString).collect(Collectors.joining("\n"));
    }

    // ---- Dron de combate, cargador solar, módulo de rastreo antiguo y ayudas ----

    @Test
    void dronDeCombateSeDespliegaConSuEnergiaYSalud() {
        ItemStack dron = new ItemStack(ModItems.DRON_COMBATE.get());
        // Energy 3 and health 5 are stored on the stack, and the deployed drone must carry exactly
        // these values.
        DronCombateItem.poner(dron, 3, 5f);
        j.teleportTo(100.5, -60, 96.5);
        j.setItemInHand(InteractionHand.MAIN_HAND, dron);
        BlockPos suelo = new BlockPos(100, -61, 100);
        // Simulates a click on the top face of the ground block at (100,-61,100). Adding 0.5 to
        // the block centre puts the hit point on the top surface.
        j.gameMode.useItemOn(j, n, dron, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(suelo).add(0, 0.5, 0), Direction.UP, suelo, false));
        // The box is inflated by 2 around the clicked block, so it finds the drone near the click.
        // Exactly one drone must be there.
        List<DronCombate> l = n.getEntitiesOfClass(DronCombate.class, new AABB(suelo).inflate(2));
        assertEquals(1, l.size());
        assertEquals(3, l.get(0).energia());
        assertEquals(5f, l.get(0).getHealth());
        assertEquals(j.getUUID(), l.get(0).propietario());
        assertTrue(j.getMainHandItem().isEmpty());
    }

    @Test
    void cargadorSolarCargaAlSolLoQueSeLlevaYNoDeNocheNiBajoTecho() {
        // visor stays loose in the inventory while puesto is worn in a curio slot. Each stack's
        // energy capability is fetched once and read again after ticking.
        ItemStack visor = new ItemStack(ModItems.GAFAS_ESTELARES.get());
        ItemStack puesto = new ItemStack(ModItems.GAFAS_ESTELARES.get());
        IEnergyStorage ev = visor.getCapability(Capabilities.EnergyStorage.ITEM);
        IEnergyStorage ep = puesto.getCapability(Capabilities.EnergyStorage.ITEM);
        j.getInventory().clearContent();
        j.teleportTo(300.5, -60, 300.5);
        // Slot 0 is selected and holds the charger, so the charger is in the main hand.
        j.getInventory().selected = 0;
        j.getInventory().setItem(0, new ItemStack(ModItems.CARGADOR_SOLAR.get()));
        CuriosApi.getCuriosInventory(j).get().getEquippedCurios().setStackInSlot(0, puesto);
        // 6000 is noon in the day cycle and 18000 is midnight.
        n.setDayTime(6000);
        a.tick(10);
        // El visor puesto gasta un poco cada segundo.
        assertTrue(ep.getEnergyStored() > 9 * CargadorSolarItem.FE_POR_TICK, "visor puesto: " + ep.getEnergyStored());
        // The loose visor arrives after the first ten ticks. Ten more ticks must give it exactly
        // 10 x FE_POR_TICK, so it gains the full amount every tick and loses none while not worn.
        j.getInventory().setItem(5, visor);
        a.tick(10);
        assertEquals(10 * CargadorSolarItem.FE_POR_TICK, ev.getEnergyStored());

        // De noche o bajo techo, nada; tampoco si no se lleva en la mano.
        int puestoAntes = ep.getEnergyStored();
        // Three five-tick phases follow. The first is midnight. The second is noon with stone
        // three blocks above the player as a roof. The third is noon without the roof but with
        // slot 1 selected, so the charger is no longer held. The loose visor must keep its total
        // through all 15 ticks, and the worn one may only lose energy.
        n.setDayTime(18000);
        a.tick(5);
        n.setDayTime(6000);
        n.setBlockAndUpdate(j.blockPosition().above(3), Blocks.STONE.defaultBlockState());
        a.tick(5);
        n.removeBlock(j.blockPosition().above(3), false);
        j.getInventory().selected = 1;
        a.tick(5);
        assertEquals(10 * CargadorSolarItem.FE_POR_TICK, ev.getEnergyStored());
        assertTrue(ep.getEnergyStored() <= puestoAntes);
        // Clears the inventory and the curio slot so that later tests on the shared player start
        // without the charger or a worn visor.
        j.getInventory().clearContent();
        CuriosApi.getCuriosInventory(j).get().getEquippedCurios().setStackInSlot(0, ItemStack.EMPTY);
    }

    @Test
    void moduloAntiguoSeCambiaPorElChipYLasAyudasDeLosDatos() {
        // Using a stack of 5 old tracking modules must turn it into 5 tier-1 tracking chips in the
        // same hand.
        j.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MODULO_RASTREO.get(), 5));
        j.gameMode.useItem(j, n, j.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(j.getMainHandItem().is(ModItems.chip(TipoMejora.RASTREO, 1)));
        assertEquals(5, j.getMainHandItem().getCount());

        ItemStack dron = new ItemStack(ModItems.DRON_COMBATE.get());
        // A fresh drone shows 100. Storing a quarter of Configuracion.dronEnergia() must make it
        // show 25, so the figure follows the share of the configured energy.
        assertTrue(ayuda(dron).contains("100"));
        DronCombateItem.poner(dron, com.velnevex.celestech.Configuracion.dronEnergia() / 4, 0f);
        assertTrue(ayuda(dron).contains("25"), ayuda(dron));

        // An unset cell names no star type. With ENANA_AMARILLA and life 0.456 set, it must show
        // Yellow Dwarf and 46, which is 45.6 rounded.
        ItemStack celda = new ItemStack(ModItems.CELDAS.get(0).get());
        assertFalse(ayuda(celda).contains("Yellow Dwarf"));
        celda.set(ModComponentes.ASTRO.get(), TipoAstro.ENANA_AMARILLA);
        celda.set(ModComponentes.VIDA.get(), 0.456f);
        String t = ayuda(celda);
        assertTrue(t.contains("Yellow Dwarf") && t.contains("46"), t);

        ItemStack tableta = new ItemStack(ModItems.TABLETA_ESTELAR.get());
        // Right ascension 97.5 degrees is 97.5 / 15 = 6.5 hours, written 06h 30m. Declination -20
        // appears as given.
        tableta.set(ModComponentes.ESTRELLA.get(), new DatosEstrella(7, TipoAstro.ENANA_AMARILLA, 97.5f, -20f, 0L, false));
        assertTrue(ayuda(tableta).contains("AR 06h 30m, Dec -20"), ayuda(tableta));
    }

    // ---- Mascota alien ----

    @Test
    void mascotaSeDomaSeCuraSeSientaYCambiaDeCara() {
        // assertInstanceOf checks the created entity's class and also returns it already cast.
        AlienMascota m = assertInstanceOf(AlienMascota.class, ModEntidades.ALIEN_MASCOTA.get().create(n));
        m.moveTo(500.5, -60, 500.5, 0, 0);
        n.addFreshEntity(m);
        j.teleportTo(500.5, -60, 498.5);
        a.tick(2);

        // Salvaje y mano vacía: saluda, sin más.
        j.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A wild pet clicked with an empty hand still consumes the interaction but stays untamed.
        assertTrue(m.interact(j, InteractionHand.MAIN_HAND).consumesAction());
        assertFalse(m.isTame());

        // Polvo de glowstone: la doma (y gasta uno).
        j.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLOWSTONE_DUST, 3));
        m.interact(j, InteractionHand.MAIN_HAND);
        assertTrue(m.esDueno(j));
        assertEquals(2, j.getMainHandItem().getCount());
        a.tick(1);
        assertEquals(AlienMascota.Expresion.HAPPY, m.expresion());

        // Herida: se asusta, luego queda triste; el polvo la cura 4.
        m.hurt(n.damageSources().generic(), 9f);
        a.tick(1);
        assertEquals(AlienMascota.Expresion.SURPRISED, m.expresion());
        a.tick(45);
        assertEquals(AlienMascota.Expresion.SAD, m.expresion());
        float vida = m.getHealth();
        m.interact(j, InteractionHand.MAIN_HAND);
        assertEquals(vida + 4f, m.getHealth());
        assertEquals(1, j.getMainHandItem().getCount());

        // Con la mano vacía el dueño la sienta (duerme) y la levanta.
        j.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-hand click from the owner toggles sitting. Three ticks let the sitting pose and
        // the SLEEP face appear before the second click stands the pet up.
        m.interact(j, InteractionHand.MAIN_HAND);
        a.tick(3);
        assertTrue(m.isInSittingPose());
        assertEquals(AlienMascota.Expresion.SLEEP, m.expresion());
        m.interact(j, InteractionHand.MAIN_HAND);
        a.tick(3);
        assertFalse(m.isInSittingPose());
    }

    @Test
    void mascotaReglas() {
        AlienMascota m = ModEntidades.ALIEN_MASCOTA.get().create(n);
        m.moveTo(520.5, -60, 500.5, 0, 0);
        n.addFreshEntity(m);
        ServerPlayer otro = new ServerPlayer(a.servidor(), n, "Ajeno");
        a.servidor().getPlayerList().placeNewPlayer(otro);
        otro.setGameMode(GameType.SURVIVAL);
        // The pet is tamed straight to j and hurt by 4, so any healing would show as a change in
        // health.
        m.tame(j);
        m.hurt(n.damageSources().generic(), 4f);
        float vida = m.getHealth();
        // Un ajeno no la cura ni la sienta; el dueño a plena vida con polvo no gasta polvo, la sienta.
        otro.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLOWSTONE_DUST, 2));
        // The stranger's 2 dust are not spent, and health and the sit order stay as they were.
        m.interact(otro, InteractionHand.MAIN_HAND);
        assertEquals(vida, m.getHealth());
        assertEquals(2, otro.getMainHandItem().getCount());
        assertFalse(m.isOrderedToSit());
        // Back at full health, the owner's dust is not spent and the click orders the pet to sit
        // instead.
        m.setHealth(m.getMaxHealth());
        j.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GLOWSTONE_DUST, 2));
        m.interact(j, InteractionHand.MAIN_HAND);
        assertEquals(2, j.getMainHandItem().getCount());
        assertTrue(m.isOrderedToSit());
        // No cría.
        assertFalse(m.canFallInLove());
        // An off-hand click returns PASS.
        assertEquals(InteractionResult.PASS, m.interact(j, InteractionHand.OFF_HAND));
    }

    // ---- Misiones ----

    private static List<String> ultimas(ServerPlayer p) {
        // Walks the payloads recorded for p from newest to oldest and returns the mission list of
        // the latest MisionesPayload. It returns null when none was sent.
        List<CustomPacketPayload> l = a.recibidos(p);
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i) instanceof MisionesPayload m) return m.completadas();
        return null;
    }

    @Test
    void misionesSeGananConHitosYSeMandanAlEntrarYAlGanar() {
        // Al entrar ya recibió su lista (vacía).
        assertTrue(a.recibidos(j).stream().anyMatch(p -> p instanceof MisionesPayload));
        // Cada misión de data/celestech/advancement/misiones se gana con el hito que pide.
        List<AdvancementHolder> misiones = a.servidor().getAdvancements().getAllAdvancements().stream()
                .filter(h -> h.id().getPath().startsWith("misiones/")).toList();
        // 36 missions are expected under the misiones/ path, so adding or removing one changes
        // this count.
        assertEquals(36, misiones.size());
        for (AdvancementHolder h : misiones) {
            // Each mission's criterion named hito holds the milestone string to grant. The cast
            // requires every mission to use CriterioHito.
            String hito = ((CriterioHito.Instancia) h.value().criteria().get("hito").triggerInstance()).hito();
            Hitos.dar(j, hito);
            assertTrue(j.getAdvancements().getOrStartProgress(h).isDone(), h.id().toString());
            // The newest list sent must contain the mission's id without its misiones/ prefix, so
            // each completion resends the list.
            assertTrue(ultimas(j).contains(h.id().getPath().substring("misiones/".length())));
        }
        assertEquals(36, ultimas(j).size());
    }

    @Test
    void misionesReglas() {
        ServerPlayer p = new ServerPlayer(a.servidor(), n, "Nuevo");
        a.servidor().getPlayerList().placeNewPlayer(p);
        // A player who has just joined receives an empty list.
        assertEquals(List.of(), ultimas(p));
        // Un hito que ninguna misión pide no da nada; uno de otra misión no da esta.
        Hitos.dar(p, "formada:nada");
        Hitos.dar(p, "tier_2");
        assertEquals(List.of("tier_2"), EventosMisiones.completadas(p));
        int antes = a.recibidos(p).size();
        Hitos.dar(p, "tier_2"); // ya hecha: no se vuelve a mandar
        assertEquals(antes, a.recibidos(p).size());
        // Sin jugador, nada; por lugar, al más cercano a 32 bloques como mucho.
        Hitos.dar(null, "tier_3");
        p.teleportTo(700.5, -60, 700.5);
        // Granting by position: p at (700.5, -60, 700.5) is about 40 blocks from (740,-60,700),
        // which is beyond 32, so nothing is granted. At (702,-60,700) p is under 2 blocks away, so
        // tier_3 goes to p.
        assertFalse(Hitos.dar(n, null, new BlockPos(740, -60, 700), "tier_3"));
        assertTrue(Hitos.dar(n, null, new BlockPos(702, -60, 700), "tier_3"));
        assertTrue(EventosMisiones.completadas(p).contains("tier_3"));
        // Retirar una misión reenvía la lista sin ella.
        AdvancementHolder h = a.servidor().getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("celestech", "misiones/tier_2"));
        // Revoking the hito criterion undoes tier_2, and the list resent afterwards holds only
        // tier_3.
        p.getAdvancements().revoke(h, "hito");
        assertEquals(List.of("tier_3"), ultimas(p));
    }
}
