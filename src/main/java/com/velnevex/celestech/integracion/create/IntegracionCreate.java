/*
 * Registers the two-block kinetic transducer (lower and upper block, item, block entity type and
 * menu type) through deferred registers in the "celestech" namespace. registrar ties them to the
 * mod event bus. It adds aliases from the old ids, attaches each register, adds a capability
 * listener and publishes the item supplier on PuertaCreate. On a physical client it also hooks the
 * client-side registration. The capability listener then exposes each transducer block entity's
 * energy buffer as a block EnergyStorage.
 */
package com.velnevex.celestech.integracion.create;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.integracion.create.cliente.ClienteCreate;
import com.velnevex.celestech.item.MaquinaGeoItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registro del transductor cinético (bloque, objeto, entidad y menú) y la
 * exposición de su energía vía capacidades.
 */
public final class IntegracionCreate {

    private static final DeferredRegister.Blocks BLOQUES =
            DeferredRegister.createBlocks("celestech");
    private static final DeferredRegister.Items OBJETOS =
            DeferredRegister.createItems("celestech");
    private static final DeferredRegister<BlockEntityType<?>> ENTIDADES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "celestech");
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "celestech");

    /** Bloque transductor (parte inferior). */
    public static final DeferredBlock<TransductorCineticoBlock> TRANSDUCTOR = BLOQUES.register(
            "kinetic_transducer",
            () -> new TransductorCineticoBlock(
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(4.0f, 20.0f).requiresCorrectToolForDrops()
                            .sound(SoundType.METAL).noOcclusion()));

    /** Parte superior del transductor (segunda altura), sin tabla de botín. */
    public static final DeferredBlock<TransductorCineticoSuperiorBlock> TRANSDUCTOR_SUPERIOR =
            BLOQUES.register(
                    "advanced_kinetic_transducer",
                    () -> new TransductorCineticoSuperiorBlock(
                            BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                                    .strength(4.0f, 20.0f).requiresCorrectToolForDrops()
                                    .sound(SoundType.METAL).noOcclusion().noLootTable()));

    /**
     * The item wraps TRANSDUCTOR.get() inside its supplier, so the block is resolved only when the
     * item registry fires, after blocks are registered.
     */
    public static final DeferredItem<BlockItem> TRANSDUCTOR_OBJETO = OBJETOS.register(
            "kinetic_transducer",
            () -> new MaquinaGeoItem(TRANSDUCTOR.get(), new Item.Properties(), "transductor_cinetico"));

    /**
     * The factory goes through tipo() instead of capturing the type directly, so TRANSDUCTOR_BE is
     * read only when an entity is built, once registration has bound it; build(null) passes no
     * data-fixer type.
     */
    public static final Supplier<BlockEntityType<TransductorCineticoBE>> TRANSDUCTOR_BE =
            ENTIDADES.register("kinetic_transducer",
                    () -> BlockEntityType.Builder.of((pos, estado) -> new TransductorCineticoBE(tipo(), pos, estado),
                            TRANSDUCTOR.get()).build(null));

    /**
     * IMenuTypeExtension.create gives the client constructor the extra buffer, which
     * TransductorCineticoBlock fills with the block position when it opens the menu.
     */
    public static final Supplier<MenuType<TransductorCineticoMenu>> TRANSDUCTOR_MENU =
            MENUS.register("kinetic_transducer", () ->
                    IMenuTypeExtension.create(TransductorCineticoMenu::new));

    private IntegracionCreate() {}

    /**
     * Valid only after the block entity type registry has fired; before that the deferred holder
     * has no value.
     */
    static BlockEntityType<TransductorCineticoBE> tipo() {
        return TRANSDUCTOR_BE.get();
    }

    /**
     * Registra el transductor en el bus del mod, con alias para los ids antiguos.
     */
    public static void registrar(IEventBus bus) {
        // Aliases map the old ids onto the current ones so existing saves resolve; they are added
        // before each register is attached to the bus.
        BLOQUES.addAlias(CelesTech.id("transductor_cinetico"), CelesTech.id("kinetic_transducer"));
        BLOQUES.addAlias(CelesTech.id("transductor_cinetico_superior"), CelesTech.id("advanced_kinetic_transducer"));
        OBJETOS.addAlias(CelesTech.id("transductor_cinetico"), CelesTech.id("kinetic_transducer"));
        OBJETOS.addAlias(CelesTech.id("transductor_cinetico_superior"), CelesTech.id("advanced_kinetic_transducer"));
        ENTIDADES.addAlias(CelesTech.id("transductor_cinetico"), CelesTech.id("kinetic_transducer"));
        MENUS.addAlias(CelesTech.id("transductor_cinetico"), CelesTech.id("kinetic_transducer"));
        BLOQUES.register(bus);
        OBJETOS.register(bus);
        ENTIDADES.register(bus);
        MENUS.register(bus);
        // The listener runs during capability registration, after TRANSDUCTOR_BE is bound, so its
        // get() call is valid there.
        bus.addListener(IntegracionCreate::capacidades);
        // Expone el objeto del transductor a través de la puerta.
        PuertaCreate.transductor = TRANSDUCTOR_OBJETO;
        // En el cliente, engancha los registros propios del cliente.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The dist check keeps ClienteCreate from being touched on a dedicated server.
            ClienteCreate.enganchar(bus);
        }
    }

    private static void capacidades(RegisterCapabilitiesEvent e) {
        // The side argument is ignored, so every face, and a null side, returns the same buffer.
        e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, TRANSDUCTOR_BE.get(),
                (be, lado) -> be.energia());
    }
}
