/*
 * Defines the mod's single creative tab and the order in which its contents appear. The
 * `displayItems` callback runs when the tab's contents are built; each `accept` call appends one
 * stack, so the sequence of calls is the display order. It reads many `ModItems` lists and
 * holders, so it relies on those registrations having resolved by the time it runs. Some entries
 * are built stacks that carry data components, such as an astro, a blueprint or a rocket part,
 * rather than bare items.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.cohete.TiposCohete;
import com.velnevex.celestech.ensamblador.EnsambladorItem;
import com.velnevex.celestech.guia.Plano;
import com.velnevex.celestech.integracion.create.PuertaCreate;
import com.velnevex.celestech.item.ParteCoheteItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Pestaña de creativo propia: bloques, celdas, ítems y materiales del mod.
 */
public final class ModPestanas {

    private ModPestanas() {}

    public static final DeferredRegister<CreativeModeTab> PESTANAS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "celestech");

    /**
     * The icon is computed lazily from the first entry of `ModItems.BLOQUES`, so that list must
     * not be empty. In the block listing below, a block is dropped when its item matches any
     * implant table after the first, so only the first table variant appears.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PRINCIPAL =
            PESTANAS.register("principal", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.celestech"))
                    .icon(() -> ModItems.BLOQUES.get(0).get().getDefaultInstance())
                    .displayItems((params, salida) -> {
                        // De las mesas de implantes solo se lista la primera.
                        ModItems.BLOQUES.stream()
                                .filter(b -> ModBloques.MESAS_IMPLANTES.stream().skip(1)
                                        .noneMatch(m -> m.get().asItem() == b.get()))
                                .forEach(b -> salida.accept(b.get()));
                        // Lists every cell without an astro marker; the astro-marked copies are
                        // added at the end.
                        ModItems.CELDAS.forEach(c -> salida.accept(c.get()));
                        // Ensamblador con el plano del fabricador.
                        salida.accept(EnsambladorItem.con(Plano.FABRICADOR, 1));
                        // The plain assembler follows the copy that was already loaded with the
                        // fabricator blueprint, so both stacks appear.
                        salida.accept(ModItems.ENSAMBLADOR.get());
                        salida.accept(ModItems.HOLOTABLETA.get());
                        salida.accept(ModItems.CLASIFICADOR.get());
                        // El transductor solo existe si la integración con Create lo registró.
                        if (PuertaCreate.transductor != null) salida.accept(PuertaCreate.transductor.get());
                        // The transductor check just above accepts an item only when the Create
                        // integration set its holder; otherwise the stack is skipped.
                        salida.accept(ModItems.TABLETA_ESTELAR.get());
                        salida.accept(ModItems.TABLETA_MISION.get());
                        // A chip is listed only when its type reports itself as available; the
                        // other chips stay registered but are hidden from the tab.
                        ModItems.CHIPS.forEach(c -> {
                            if (c.get().tipo().disponible()) salida.accept(c.get());
                        });
                        for (var tipo : TiposCohete.todos()) {
                            for (var parte : tipo.partes()) {
                                // Each part stack is built from a pair of rocket-type id and part
                                // id.
                                salida.accept(ParteCoheteItem.de(tipo.id(), parte.id()));
                            }
                        }
                        // Fixed equipment, drone and tool entries follow, each as a single default
                        // stack.
                        salida.accept(ModItems.GAFAS_ESTELARES.get());
                        salida.accept(ModItems.VISOR_AVANZADO.get());
                        salida.accept(ModItems.VISOR_HIPERAVANZADO.get());
                        salida.accept(ModItems.DRON_COMBATE_HUEVO.get());
                        salida.accept(ModItems.ALIEN_MASCOTA_HUEVO.get());
                        salida.accept(ModItems.DRON_COMBATE.get());
                        salida.accept(ModItems.CHIP_SEGURIDAD.get());
                        salida.accept(ModItems.BANCO_CHIPS.get());
                        salida.accept(ModItems.CARTUCHO_TELEMETRIA.get());
                        salida.accept(ModItems.LLAVE_INGLESA.get());
                        // Tool, tank and material lists are copied in their list order.
                        ModItems.HERRAMIENTAS.forEach(h -> salida.accept(h.get()));
                        ModItems.TANQUES.forEach(t -> salida.accept(t.get()));
                        salida.accept(ModItems.MODULO_BAHIA.get());
                        salida.accept(ModItems.ANTENA_BALIZA.get());
                        salida.accept(ModItems.ANTENA_RADAR.get());
                        salida.accept(ModItems.ANTENA_MATRIZ.get());
                        ModItems.MATERIALES.forEach(m -> salida.accept(m.get()));
                        // Una materia estelar por cada astro de tier 1-4.
                        for (var astro : com.velnevex.celestech.astro.TipoAstro.values()) {
                            // Only astros of tier 4 or below get a stellar matter stack; higher
                            // tiers are left out here.
                            if (astro.tier() <= 4) {
                                salida.accept(com.velnevex.celestech.item.MateriaEstelarItem.de(
                                        ModItems.MATERIA_ESTELAR.get(), astro, 1));
                            }
                        }
                        // Un núcleo de nebulosa por astro.
                        for (var astro : com.velnevex.celestech.astro.TipoAstro.values()) {
                            // Nebula cores are not filtered by tier, so every astro gets one.
                            salida.accept(com.velnevex.celestech.item.NucleoNebulosaItem.de(
                                    ModItems.NUCLEO_NEBULOSA.get(), astro));
                        }
                        // Una celda por astro, la de su tier, marcada con ese astro.
                        for (var astro : com.velnevex.celestech.astro.TipoAstro.values()) {
                            // A tier maps to a `CELDAS` index by subtracting one; for example,
                            // tier 1 uses index 0 and tier 4 uses index 3. This loop has no tier
                            // filter, so every astro's tier must be at least 1 and `CELDAS` must
                            // hold an entry for the highest tier, or an index exception aborts
                            // building the tab.
                            ItemStack celda = new ItemStack(ModItems.CELDAS.get(astro.tier() - 1).get());
                            // Stamps the astro onto the stack, which is what sets it apart from
                            // the plain cell listed earlier.
                            celda.set(ModComponentes.ASTRO.get(), astro);
                            salida.accept(celda);
                        }
                    }).build());

    /**
     * Call this once with the mod event bus so the tab is created during registration.
     */
    public static void registrar(IEventBus bus) {
        PESTANAS.register(bus);
    }
}
