package com.velnevex.celestech.cielo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.dron.EstadoDron;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.hangar.HangarMenu;
import com.velnevex.celestech.maquina.Monitor;
import com.velnevex.celestech.red.AccionMaquinaPayload;
import com.velnevex.celestech.item.DronCombateItem;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** El hangar de drones, sus drones de combate y los comandos hangar y drone. */
class DronesTest {

    /**
     * One host is started for the whole class and every test shares its level, so each test works
     * at its own far-apart x (3000, 5000, 7000) to keep hangars and drones from meeting.
     */
    private static final Anfitrion A = Anfitrion.arrancar();

    /** Un monstruo cualquiera, quieto, para que el dron tenga a quién disparar. */
    static final class Hostil extends Monster {
        Hostil(EntityType<? extends Monster> t, Level l) { super(t, l); }
    }

    /**
     * The type is built here rather than registered, so its default attributes must be put in
     * place by the static block below before HOSTIL.create is ever called.
     */
    private static final EntityType<Hostil> HOSTIL = EntityType.Builder.of(Hostil::new, MobCategory.MONSTER)
            .sized(0.6f, 1.95f).build("hostil");

    static {
        // A living entity reads its attribute supplier when it is constructed, so HOSTIL.create
        // would fail without this entry.
        DefaultAttributes.put(HOSTIL, Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 20).build());
    }

    /** El operador en el suelo superplano en (x, z), mirando al sur; monta allí lo que se pida. */
    private static ServerPlayer en(int x, int z) {
        ServerPlayer j = A.jugador();
        j.setPos(x + 0.5, -60, z + 0.5);
        j.setYRot(0);
        j.setXRot(0);
        return j;
    }

    /**
     * Scans every chunk within 32 blocks each way; x=3000 gives chunks (2968>>4)=185 to
     * (3032>>4)=189. Returns the first hangar met, or null if none is in range.
     */
    private static HangarBE hangar(int x, int z) {
        ServerLevel n = A.nivel();
        for (int cx = (x - 32) >> 4; cx <= (x + 32) >> 4; cx++)
            for (int cz = (z - 32) >> 4; cz <= (z + 32) >> 4; cz++)
                for (BlockEntity be : n.getChunk(cx, cz).getBlockEntities().values())
                    if (be instanceof HangarBE h) return h;
        return null;
    }

    /**
     * The block's box grows by r on every side, so r=64 searches a cube 129 blocks wide.
     */
    private static List<DronCombate> drones(BlockPos c, double r) {
        return A.nivel().getEntitiesOfClass(DronCombate.class, new AABB(c).inflate(r));
    }

    /** Avanza de 10 en 10 ticks hasta que se cumpla (o hasta {@code max}); dice si se cumplió. */
    private static boolean hasta(int max, BooleanSupplier cond) {
        for (int t = 0; t < max; t += 10) {
            if (cond.getAsBoolean()) return true;
            A.tick(10);
        }
        return cond.getAsBoolean();
    }

    @Test
    void elHangarLanzaPatrullaCombateRecogeYRecarga() {
        ServerLevel n = A.nivel();
        en(3000, 3000);
        A.ejecutar("/celestech build hangar");
        HangarBE h = hangar(3000, 3000);
        assertNotNull(h);
        A.tick(200);   // acaba la animación de montaje
        assertTrue(h.isFormado());
        assertEquals(HangarBE.EstadoBahia.DENTRO, h.estadoBahia(0));
        BlockPos c = h.getBlockPos();

        // Lanzar desde su pantalla: se abre la cubierta, el dron sube en la plataforma, despega y vuela.
        Monitor m = h.monitor();
        Vec3 golpe = m.centroEnMundo(c, h.giroFrente());
        // The same monitor moved 24 units towards the viewer; at 16 units per block that is 1.5
        // blocks, from where the player's eyes look at the centre.
        Vec3 ojos = new Monitor(m.x0(), m.x1(), m.y0(), m.y1(), m.z() - 24).centroEnMundo(c, h.giroFrente());
        ServerPlayer j = A.jugador();
        // Subtracting the eye height puts the eyes, not the feet, on that point.
        j.setPos(ojos.x, ojos.y - j.getEyeHeight(), ojos.z);
        j.gameMode.useItemOn(j, n, ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(golpe, Direction.NORTH, c, false));
        assertTrue(j.containerMenu instanceof HangarMenu);
        // Sent as a serverbound packet so it goes through the same handling as a click on the
        // client screen, with the hangar menu already open.
        NetworkRegistry.handleServerbound(j, new AccionMaquinaPayload(c, HangarBE.ACCION_LANZAR, 0));
        assertTrue(h.lanzando());
        j.closeContainer();
        assertTrue(hasta(400, () -> drones(c, 64).stream().anyMatch(d -> d.estado() == EstadoDron.VUELO)));
        // Takes the first drone within 64 blocks, which is this hangar's only launched drone.
        DronCombate d = drones(c, 64).get(0);
        assertEquals(HangarBE.EstadoBahia.FUERA, h.estadoBahia(0));
        assertEquals(c, d.hangar());
        // Patrulla: se mueve por su cuenta alrededor de la plataforma.
        var antes = d.position();
        A.tick(200);
        assertTrue(d.position().distanceTo(antes) > 1, "no patrulla");

        // Un monstruo dentro del radio: la antena lo marca y el dron lo ataca hasta matarlo.
        Hostil malo = HOSTIL.create(n);
        // 10 blocks east and 20 south of the controller, at ground level.
        malo.moveTo(c.getX() + 10.5, -60, c.getZ() + 20.5, 0, 0);
        n.addFreshEntity(malo);
        assertTrue(hasta(600, () -> !malo.isAlive()), "el dron no lo mata: " + malo.getHealth());
        assertSame(d, malo.getLastHurtByMob());
        assertTrue(d.energia() < Configuracion.dronEnergia());   // cada disparo gasta batería

        // Recoger: vuelve, aterriza en la plataforma y queda guardado en su bahía.
        A.ejecutar("/celestech hangar recall");
        assertTrue(d.regresando());
        assertTrue(hasta(1200, () -> h.estadoBahia(0) == HangarBE.EstadoBahia.DENTRO), "no vuelve: " + d.estado() + " " + d.position());
        assertTrue(d.isRemoved());
        assertNull(h.dronFuera(0));

        // Recarga en la bahía a cargo de la energía del hangar.
        var s = h.dronEnBahia(0);
        // Drains the stored drone to 100 energy and 5 health so that the recharge below is
        // visible.
        DronCombateItem.poner(s, 100, 5f);
        int energiaHangar = h.almacen().getEnergyStored();
        A.tick(40);
        assertTrue(DronCombateItem.energia(h.dronEnBahia(0)) > 100);
        assertTrue(DronCombateItem.vida(h.dronEnBahia(0)) > 5f);
        assertTrue(h.almacen().getEnergyStored() < energiaHangar);
    }

    @Test
    void confianzaYRechazosDelHangar() {
        // Nothing has been built near x=40000, so both commands fail the hangar search.
        en(40000, 3000);
        assertEquals("No hangar nearby", A.ejecutar("/celestech hangar launch"));
        assertEquals("No hangar nearby", A.ejecutar("/celestech hangar trusted"));

        en(5000, 3000);
        A.ejecutar("/celestech build hangar");
        HangarBE h = hangar(5000, 3000);
        A.tick(200);
        BlockPos c = h.getBlockPos();

        // Un jugador ajeno en supervivencia dentro del radio es un blanco; de confianza, ya no.
        ServerPlayer otro = new ServerPlayer(A.servidor(), A.nivel(), "Otro");
        // The second player needs a packet listener before the player list will take it.
        new ServerGamePacketListenerImpl(A.servidor(), otro);
        A.servidor().getPlayerList().placeNewPlayer(otro);
        otro.setGameMode(GameType.SURVIVAL);
        otro.setPos(c.getX() + 20.5, -60, c.getZ() + 20.5);
        // One step of 10 ticks lets the hangar refresh its target list.
        A.tick(10);
        assertTrue(h.blancos().contains(otro));
        assertEquals("Trust: Otro", A.ejecutar("/celestech hangar trust Otro"));
        assertEquals("Trust: Otro", A.ejecutar("/celestech hangar trusted"));
        A.tick(10);
        assertFalse(h.blancos().contains(otro));
        assertEquals("Distrust: Otro", A.ejecutar("/celestech hangar untrust Otro"));
        assertEquals("Trust: Nobody", A.ejecutar("/celestech hangar trusted"));
        // The extra player is removed and the drone recalled so neither is left over for the
        // checks below.
        A.servidor().getPlayerList().remove(otro);
        A.ejecutar("/celestech hangar recall");
        A.tick(600);

        // Sin dron listo (batería por debajo del 60 %) no despega; sin energía para el ciclo, tampoco.
        for (int q = 0; q < 4; q++) if (!h.dronEnBahia(q).isEmpty()) DronCombateItem.poner(h.dronEnBahia(q), 0, 1f);
        h.almacen().consumir(h.almacen().getEnergyStored());
        assertEquals("The hangar cannot do that now", A.ejecutar("/celestech hangar launch"));
        A.tick(1);
        assertFalse(h.antenaActiva());   // la antena se apaga sin energía
        // The drones are full again here, so the refusal that follows comes from the empty energy
        // store alone.
        for (int q = 0; q < 4; q++) if (!h.dronEnBahia(q).isEmpty()) DronCombateItem.poner(h.dronEnBahia(q), Configuracion.dronEnergia(), Configuracion.dronVida());
        assertEquals("The hangar cannot do that now", A.ejecutar("/celestech hangar launch"));
        assertFalse(h.lanzando());

        // Quitar las bahías suelta sus drones delante del hangar; sin módulo no se guarda un dron.
        assertEquals("Bays set", A.ejecutar("/celestech hangar bays 0"));
        assertEquals(HangarBE.EstadoBahia.SIN_MODULO, h.estadoBahia(0));
        assertTrue(A.nivel().getEntitiesOfClass(ItemEntity.class, new AABB(c).inflate(8))
                .stream().anyMatch(e -> e.getItem().getItem() instanceof DronCombateItem));
        assertFalse(h.guardarDron(0, new ItemStack(com.velnevex.celestech.registro.ModItems.DRON_COMBATE.get())));

        // La cubierta: no se cierra mientras se abre.
        assertTrue(hasta(100, () -> h.efectiva() == HangarBE.Escotilla.CERRADO));
        assertEquals("Hangar opening", A.ejecutar("/celestech hangar open"));
        assertEquals("The hangar cannot do that now", A.ejecutar("/celestech hangar close"));
        // One tick past the opening time, the cover is open and may close.
        A.tick(HangarBE.TICKS_ABRIR + 1);
        assertEquals("Hangar closing", A.ejecutar("/celestech hangar close"));
    }

    @Test
    void comandoDroneYDronSinHangar() {
        en(7000, 3000);
        assertEquals("None", A.ejecutar("/celestech drone status parked"));
        assertEquals("Summoned", A.ejecutar("/celestech drone summon"));
        // The summoned drone is looked for within 8 blocks of a point 4 blocks south of the
        // player.
        DronCombate d = drones(new BlockPos(7000, -60, 3004), 8).get(0);
        assertEquals(A.jugador().getUUID(), d.propietario());
        // Sin hangar despega solo a los 20 ticks y queda en vuelo.
        assertTrue(hasta(100, () -> d.estado() == EstadoDron.VUELO));
        // Two blocks above the height the player stands at.
        assertTrue(d.getY() > -58);

        assertEquals("States: parked, takeoff, flight, land, die", A.ejecutar("/celestech drone status warp"));
        assertEquals("Target: Operador", A.ejecutar("/celestech drone target"));
        assertSame(A.jugador(), d.objetivoTorreta());
        assertEquals("No target", A.ejecutar("/celestech drone target none"));
        assertNull(d.objetivoTorreta());

        // Batería baja en vuelo: se retira; al posarse recarga y, recargado, vuelve a despegar.
        d.setEnergia(Configuracion.dronEnergia() / 10);
        A.tick(2);
        assertTrue(d.retirandose());
        assertFalse(d.regresando());   // sin hangar no hay a dónde volver
        assertEquals("Status: land", A.ejecutar("/celestech drone status land"));
        assertTrue(hasta(100, () -> d.estado() == EstadoDron.APARCADO));
        assertTrue(hasta(600, () -> d.estado() != EstadoDron.APARCADO), "no recarga: " + d.energia());
        assertFalse(d.retirandose());
        // At least 90 % charge before it takes off again.
        assertTrue(d.cargaEnergia() >= 0.9f);

        // Aparcado a mano no despega solo.
        A.ejecutar("/celestech drone status parked");
        A.tick(60);
        assertEquals(EstadoDron.APARCADO, d.estado());
        A.ejecutar("/celestech drone status die");
        assertTrue(hasta(60, d::isRemoved));
    }
}
