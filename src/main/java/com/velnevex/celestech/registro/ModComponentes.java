/*
 * Declares the mod's item data components in one deferred register under the celestech namespace.
 * Each one pairs a persistent codec, used when saving, with a stream codec, used to sync the value
 * to clients. Every constant is a supplier that resolves only after registrar has attached the
 * register to the mod event bus and the registry has filled. Components are told apart by registry
 * name, not Java type, so several that share Integer, String list or PaqueteEstructura values stay
 * separate entries on a stack. Range codecs such as the tier's 2 to 5 or the mode's 0 to 15 check
 * values only on the persistent side, while their stream codecs carry any int or float.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.ensamblador.EntradaBiblioteca;
import com.velnevex.celestech.ensamblador.PaqueteEstructura;
import com.velnevex.celestech.item.DatosEstrella;
import com.velnevex.celestech.item.DatosMision;
import com.velnevex.celestech.seguridad.DatosChipSeguridad;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Data Components del mod (persistentes y sincronizados por red). */
public final class ModComponentes {

    /**
     * Every registerComponentType call below adds to this register, and this name becomes the
     * namespace of each id, e.g. celestech:fluid_content.
     */
    public static final DeferredRegister.DataComponents COMPONENTES =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "celestech");

    /**
     * The builder lambda runs when the register fires, not when the class loads; both codecs come
     * from the library's own fluid content type.
     */
    public static final Supplier<DataComponentType<SimpleFluidContent>> CONTENIDO_FLUIDO =
            COMPONENTES.registerComponentType("fluid_content", b -> b
                    .persistent(SimpleFluidContent.CODEC)
                    .networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    /**
     * TipoAstro supplies both codecs itself, so a change to its CODEC changes how astro values
     * already saved on stacks are read back.
     */
    public static final Supplier<DataComponentType<TipoAstro>> ASTRO =
            COMPONENTES.registerComponentType("astro", b -> b
                    .persistent(TipoAstro.CODEC)
                    .networkSynchronized(TipoAstro.STREAM_CODEC));

    /**
     * Stores a whole list of library entries as one value, using the list codecs defined on
     * EntradaBiblioteca instead of wrapping an element codec here.
     */
    public static final Supplier<DataComponentType<List<EntradaBiblioteca>>> BIBLIOTECA_ESTRUCTURAS =
            COMPONENTES.registerComponentType("structure_library", b -> b
                    .persistent(EntradaBiblioteca.LISTA)
                    .networkSynchronized(EntradaBiblioteca.STREAM_LISTA));

    // Estructura seleccionada
    public static final Supplier<DataComponentType<PaqueteEstructura>> ESTRUCTURA_ELEGIDA =
            COMPONENTES.registerComponentType("selected_structure", b -> b
                    .persistent(PaqueteEstructura.CODEC)
                    .networkSynchronized(PaqueteEstructura.STREAM_CODEC));

    // Paquete de estructura
    public static final Supplier<DataComponentType<PaqueteEstructura>> PAQUETE_ESTRUCTURA =
            COMPONENTES.registerComponentType("structure_package", b -> b
                    .persistent(PaqueteEstructura.CODEC)
                    .networkSynchronized(PaqueteEstructura.STREAM_CODEC));

    // Datos de estrella
    public static final Supplier<DataComponentType<DatosEstrella>> ESTRELLA =
            COMPONENTES.registerComponentType("star", b -> b
                    .persistent(DatosEstrella.CODEC)
                    .networkSynchronized(DatosEstrella.STREAM_CODEC));

    // Datos de misión
    public static final Supplier<DataComponentType<DatosMision>> MISION =
            COMPONENTES.registerComponentType("mission", b -> b
                    .persistent(DatosMision.CODEC)
                    .networkSynchronized(DatosMision.STREAM_CODEC));

    // Tier de máquina (2 a 5)
    public static final Supplier<DataComponentType<Integer>> TIER_MAQUINA =
            COMPONENTES.registerComponentType("machine_tier", b -> b
                    .persistent(Codec.intRange(2, 5))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    // Salud (0.0 a 1.0)
    public static final Supplier<DataComponentType<Float>> VIDA =
            COMPONENTES.registerComponentType("health", b -> b
                    .persistent(Codec.floatRange(0f, 1f))
                    .networkSynchronized(ByteBufCodecs.FLOAT));

    // Datos de un chip de seguridad
    public static final Supplier<DataComponentType<DatosChipSeguridad>> DATOS_CHIP_SEGURIDAD =
            COMPONENTES.registerComponentType("security_chip_data", b -> b
                    .persistent(DatosChipSeguridad.CODEC)
                    .networkSynchronized(DatosChipSeguridad.STREAM_CODEC));

    // Contenedor de chips
    public static final Supplier<DataComponentType<ItemContainerContents>> CONTENEDOR_CHIPS =
            COMPONENTES.registerComponentType("chip_container", b -> b
                    .persistent(ItemContainerContents.CODEC)
                    .networkSynchronized(ItemContainerContents.STREAM_CODEC));

    // Id del cohete
    public static final Supplier<DataComponentType<ResourceLocation>> COHETE =
            COMPONENTES.registerComponentType("rocket", b -> b
                    .persistent(ResourceLocation.CODEC)
                    .networkSynchronized(ResourceLocation.STREAM_CODEC));

    // Id de la parte de cohete
    public static final Supplier<DataComponentType<String>> PARTE =
            COMPONENTES.registerComponentType("part", b -> b
                    .persistent(Codec.STRING)
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    // Energía almacenada
    public static final Supplier<DataComponentType<Integer>> ENERGIA =
            COMPONENTES.registerComponentType("energy", b -> b
                    .persistent(Codec.intRange(0, Integer.MAX_VALUE))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    // Modo (0 a 15)
    public static final Supplier<DataComponentType<Integer>> MODO =
            COMPONENTES.registerComponentType("mode", b -> b
                    .persistent(Codec.intRange(0, 15))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    // Visores: estado del interruptor, chips integrados y chips apagados
    public static final Supplier<DataComponentType<Boolean>> VISOR_ENCENDIDO =
            COMPONENTES.registerComponentType("visor_enabled", b -> b
                    .persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL));
    /**
     * Chip ids are plain strings; the persistent side uses a string list codec and the network
     * side wraps the UTF-8 string codec with ByteBufCodecs.list(), which writes the element count
     * and then each element.
     */
    public static final Supplier<DataComponentType<List<String>>> VISOR_CHIPS =
            COMPONENTES.registerComponentType("visor_chips", b -> b
                    .persistent(Codec.STRING.listOf())
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8
                            .apply(ByteBufCodecs.list())));
    /**
     * Same codecs as VISOR_CHIPS but a separate component, so an id can sit in both lists; nothing
     * here keeps the disabled list a subset of the installed one.
     */
    public static final Supplier<DataComponentType<List<String>>> VISOR_APAGADOS =
            COMPONENTES.registerComponentType("visor_disabled", b -> b
                    .persistent(Codec.STRING.listOf())
                    .networkSynchronized(ByteBufCodecs.STRING_UTF8
                            .apply(ByteBufCodecs.list())));

    /**
     * Private so the class is never instantiated; it only holds static registrations.
     */
    private ModComponentes() {
    }

    /**
     * Call once with the mod event bus during construction; until then no component declared above
     * is registered and their holders stay unbound.
     */
    public static void registrar(IEventBus bus) {
        COMPONENTES.register(bus);
    }
}
