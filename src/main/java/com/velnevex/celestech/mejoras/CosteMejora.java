package com.velnevex.celestech.mejoras;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.guia.Plano;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * El coste de cada tier de mejora de cada máquina: placas según el tier y el
 * tamaño del plano, y materiales según las dos familias (oficios) de la máquina.
 */
public final class CosteMejora {

    /** Placas de estructura por tier (índice 0 = tier 1), de menor a mayor. */
    private static final String[] PLACAS = {
        "steel_plate", "solar_alloy_plate", "degenerate_plate", "iridium_plate", "neutronium"
    };

    /** Materiales de cada familia por tier (índice 0 = tier 2, 1 = tier 3...). */
    private static final Map<String, String[]> ESCALERAS = Map.of(
        "energia",  new String[]{"solar_alloy", "solar_alloy", "pulsing_crystal", "superconductor"},
        "optica",   new String[]{"containment_glass", "moissanite_lens", "stellar_diamond", "condensed_stellar_wind"},
        "termica",  new String[]{"condensed_plasma", "iridium_alloy", "iridium_alloy", "core_iron"},
        "mecanica", new String[]{"titanium_ingot", "iridium_alloy", "technetium_rod", "core_iron"},
        "campos",   new String[]{"copper_coil", "moissanite_lens", "technetium_rod", "superconductor"});

    /** Las dos familias de material de cada máquina. */
    private static final Map<String, String[]> OFICIOS = Map.ofEntries(
        Map.entry("solar_panel",             new String[]{"energia", "optica"}),
        Map.entry("energy_bank",             new String[]{"energia", "mecanica"}),
        Map.entry("dwarf_reactor",           new String[]{"termica", "energia"}),
        Map.entry("giant_crucible",          new String[]{"termica", "mecanica"}),
        Map.entry("neutron_stabilizer",      new String[]{"campos", "energia"}),
        Map.entry("penrose_engine",          new String[]{"campos", "optica"}),
        Map.entry("forge_core",              new String[]{"termica", "mecanica"}),
        Map.entry("foundry_core",            new String[]{"termica", "optica"}),
        Map.entry("stellar_fabricator",      new String[]{"mecanica", "optica"}),
        Map.entry("star_radar",              new String[]{"optica", "energia"}),
        Map.entry("stellar_cannon",          new String[]{"optica", "termica"}),
        Map.entry("drone_hangar",            new String[]{"mecanica", "energia"}),
        Map.entry("nebula_condenser",        new String[]{"termica", "campos"}),
        Map.entry("supernova_chamber",       new String[]{"campos", "termica"}),
        Map.entry("gravitational_collapser", new String[]{"campos", "mecanica"}),
        Map.entry("dark_matter_collector",   new String[]{"campos", "mecanica"}),
        Map.entry("matter_compactor",        new String[]{"mecanica", "campos"}),
        Map.entry("matter_injector",         new String[]{"campos", "energia"}),
        Map.entry("surgery_chair",           new String[]{"optica", "campos"}),
        Map.entry("launch_platform",         new String[]{"mecanica", "termica"}),
        Map.entry("rocket_shipyard",         new String[]{"mecanica", "termica"}),
        Map.entry("thermoelectric_generator", new String[]{"termica", "energia"}),
        Map.entry("water_pump",              new String[]{"mecanica", "energia"}),
        Map.entry("tracking_antenna",        new String[]{"optica", "energia"}),
        Map.entry("gas_centrifuge",          new String[]{"mecanica", "campos"}),
        Map.entry("cryogenizer",             new String[]{"termica", "campos"}));

    /** Pares de reserva para las máquinas sin entrada en {@link #OFICIOS}. */
    private static final String[][] PARES = {
        {"mecanica", "energia"}, {"termica", "energia"}, {"energia", "campos"},
        {"optica", "mecanica"}, {"termica", "optica"}};

    /**
     * Static helpers only.
     */
    private CosteMejora() {}

    /** Id de registro del controlador, sin espacio de nombres. */
    public static String clave(Block controlador) {
        // Used as the key into OFICIOS.
        return BuiltInRegistries.BLOCK.getKey(controlador).getPath();
    }

    public static String[] oficios(String clave) {
        String[] o = OFICIOS.get(clave);
        if (o != null) return o;
        // Sin entrada, el hash de la clave elige un par estable.
        return PARES[Math.floorMod(clave.hashCode(), PARES.length)];
    }

    private static int tamano(Block controlador) {
        Plano p = Plano.porControlador(controlador);
        // Blocks without a blueprint count as the smallest size.
        if (p == null) return 1;
        int paredes = p.paredes();
        // Size multiplier by wall count: up to 30 gives 1, up to 120 gives 2, otherwise 3.
        return paredes <= 30 ? 1 : paredes <= 120 ? 2 : 3;
    }

    private static ItemStack pila(String id, int cantidad) {
        ResourceLocation rl = CelesTech.id(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) {
            // Fails loudly on an unregistered id instead of producing an empty stack.
            throw new IllegalStateException("CosteMejora: no existe el ítem " + rl);
        }
        Item item = BuiltInRegistries.ITEM.get(rl);
        // The amount is clamped to 1–64 so it fits in a single stack.
        return new ItemStack(item, Math.max(1, Math.min(64, cantidad)));
    }

    /** Lo que cuesta instalar la mejora {@code tier} en este controlador. */
    public static List<ItemStack> coste(Block controlador, int tier) {
        List<ItemStack> lista = new ArrayList<>();
        // Only tiers 2 to 5 have a cost; any other tier gets an empty list.
        if (tier < 2 || tier > 5) return lista;
        String[] oficios = oficios(clave(controlador));
        // The plate count falls as the tier rises. Tier 3 at size 2 gives 5 × 2 × 2 = 20 plates.
        int porTamano = tier == 4 ? 2 : tier == 3 ? 5 : tier == 2 ? 8 : 4;
        // Index tier - 1, so tier 2 uses the second plate in the list.
        lista.add(pila(PLACAS[tier - 1], porTamano * (tier - 1) * tamano(controlador)));

        // ESCALERAS starts at tier 2, hence tier - 2.
        String primera = ESCALERAS.get(oficios[0])[tier - 2];
        String segunda = ESCALERAS.get(oficios[1])[tier - 2];
        lista.add(pila(primera, 2 * (tier - 1)));
        boolean titanioEnElTier2 = tier == 2 && !primera.equals("titanium_ingot")
                && !segunda.equals("titanium_ingot");
        if (titanioEnElTier2) {
            // En el tier 2 siempre se pide titanio, aunque ninguna familia lo traiga.
            lista.add(pila("titanium_ingot", 2));
        } else if (!segunda.equals(primera)) {
            lista.add(pila(segunda, tier - 1));
        }
        return lista;
    }

    /** Todos los ids de material que puede pedir el coste. */
    public static List<String> todosLosIds() {
        // May contain repeats, since families share materials.
        List<String> ids = new ArrayList<>(List.of(PLACAS));
        for (String[] e : ESCALERAS.values()) ids.addAll(List.of(e));
        return ids;
    }
}
