/*
 * Registers three entity types, a combat drone, its bolt projectile and a pet alien, and gives
 * default attributes to the two that provide an attribute builder. The annotation lets the event
 * bus find the static attribute handler. That handler reads the holders, so registrar must have
 * attached the register to the mod bus before the event fires.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.dron.BalaDron;
import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.mascota.AlienMascota;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "celestech")
public final class ModEntidades {

    public static final DeferredRegister<EntityType<?>> ENTIDADES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "celestech");

    /**
     * Hitbox is 1.2 wide by 1.0 tall; updateInterval(1) sends position updates every tick, and the
     * tracking range is counted in chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DronCombate>> DRON_COMBATE =
            ENTIDADES.register("combat_drone", () -> EntityType.Builder
                    .of(DronCombate::new, MobCategory.MISC)
                    .sized(1.2f, 1.0f)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("combat_drone"));

    /**
     * noSave keeps bolts out of saved chunk data, so they vanish on unload instead of reloading
     * mid-flight.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BalaDron>> BALA_DRON =
            ENTIDADES.register("drone_bolt", () -> EntityType.Builder
                    .<BalaDron>of(BalaDron::new, MobCategory.MISC)
                    .sized(0.15f, 0.15f).clientTrackingRange(8).updateInterval(1)
                    .noSave().build("drone_bolt"));

    public static final DeferredHolder<EntityType<?>, EntityType<AlienMascota>> ALIEN_MASCOTA =
            ENTIDADES.register("stellar_alien", () -> EntityType.Builder
                    .of(AlienMascota::new, MobCategory.CREATURE)
                    .sized(0.6f, 1.2f).eyeHeight(0.95f).clientTrackingRange(10)
                    .build("stellar_alien"));

    private ModEntidades() {
    }

    /**
     * Only the drone and the alien get an attribute map here; no attributes are put for the bolt
     * type.
     */
    @SubscribeEvent
    static void atributos(EntityAttributeCreationEvent e) {
        e.put(DRON_COMBATE.get(), DronCombate.atributos().build());
        e.put(ALIEN_MASCOTA.get(), AlienMascota.atributos().build());
    }

    public static void registrar(IEventBus bus) {
        ENTIDADES.register(bus);
    }
}
