/*
 * Boots the mod in the host and checks its registration in one pass. Every deferred register in
 * the list must have at least one entry, and each entry must be bound and sit in the mod's
 * namespace. It then checks that the old "forja" id resolves to the current forge core block and
 * to that block's item. Finally it checks that, with no optional mods loaded, the kinetic
 * transducer block is not registered and the quest teams field stays null.
 */
package com.velnevex.celestech;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anfitrion.Anfitrion;
import com.velnevex.celestech.misiones.CompartirMisiones;
import com.velnevex.celestech.registro.ModArmaduras;
import com.velnevex.celestech.registro.ModBlockEntities;
import com.velnevex.celestech.registro.ModBloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModEntidades;
import com.velnevex.celestech.registro.ModFluidos;
import com.velnevex.celestech.registro.ModImplantes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.registro.ModMenus;
import com.velnevex.celestech.registro.ModParticulas;
import com.velnevex.celestech.registro.ModPestanas;
import com.velnevex.celestech.registro.ModRecetas;
import com.velnevex.celestech.registro.ModSonidos;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.Test;

/** El arranque de la mod en el anfitrión, sin mods opcionales. */
class ArranqueTest {

    @Test
    void registraCadaRegistroConAliasYSinIntegracionesAusentes() {
        Anfitrion.arrancar();
        // A register left out of this list is not checked at all, so a new register must be added
        // here to be covered.
        List<DeferredRegister<?>> registros = List.of(ModComponentes.COMPONENTES, ModFluidos.TIPOS,
                ModFluidos.FLUIDOS, ModBloques.BLOQUES, ModArmaduras.MATERIALES, ModItems.ITEMS,
                ModBlockEntities.BLOCK_ENTITIES, ModPestanas.PESTANAS, ModMenus.MENUS, ModImplantes.ITEMS,
                ModImplantes.PESTANAS, ModImplantes.ADJUNTOS, ModRecetas.TIPOS, ModRecetas.SERIALIZADORES,
                ModParticulas.PARTICULAS, ModEntidades.ENTIDADES, ModSonidos.SONIDOS);
        for (DeferredRegister<?> r : registros) {
            // The register's own name is the failure message, so an empty register is named in the
            // report.
            assertFalse(r.getEntries().isEmpty(), r.getRegistryName().toString());
            r.getEntries().forEach(h -> {
                // isBound is false for an entry that was declared but never got a value in the
                // registry; the entry's id names it in the failure.
                assertTrue(h.isBound(), h.getId().toString());
                assertTrue(h.getId().getNamespace().equals(CelesTech.MODID), h.getId().toString());
            });
        }
        // Los ids antiguos en español llevan a los de ahora.
        assertSame(ModBloques.NUCLEO_FORJA.get(), BuiltInRegistries.BLOCK.get(CelesTech.id("forja")));
        // assertSame checks identity, so the old id must resolve to the very item the block hands
        // back, not just an equal one.
        assertSame(ModBloques.NUCLEO_FORJA.get().asItem(), BuiltInRegistries.ITEM.get(CelesTech.id("forja")));
        // Sin Create, AE2 ni FTB Teams, sus integraciones no se enganchan.
        assertFalse(BuiltInRegistries.BLOCK.containsKey(CelesTech.id("kinetic_transducer")));
        // Null here means the teams integration never assigned its field.
        assertNull(CompartirMisiones.equipos);
    }
}
