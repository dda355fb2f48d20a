/*
 * Holds the fixed base item cost of each machine and turns it into item stacks on request. A
 * machine is found by the path of its controller block's registry key, and its rows are parsed
 * each time `de` is called. Each row is written as an item id, a star and a count. A controller
 * with no row yields an empty list rather than an error. Every call builds new stacks, so callers
 * can grow or merge them without touching the table.
 */
package com.velnevex.celestech.ensamblador;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Coste base de armar cada máquina, según el nombre de su bloque controlador. {@link CosteEstructura}
 * le suma las placas de la caja y las mejoras del tier.
 *
 * <p>Las piezas se guardan como {@code "id*cuenta"}. Una máquina sin fila aquí no lleva coste base.
 */
public final class CosteBase {
    /**
     * Immutable table keyed by registry path alone, with no namespace; `Map.ofEntries` throws at
     * class load if two keys repeat. Each value is one row per ingredient in the form
     * "namespace:path*count".
     */
    private static final Map<String, String[]> BASE = Map.ofEntries(
            Map.entry("solar_panel", new String[]{"celestech:silicon*24", "celestech:containment_glass*12", "celestech:basic_circuit*8", "celestech:copper_coil*8", "minecraft:redstone*24", "minecraft:daylight_detector*3"}),
            Map.entry("energy_bank", new String[]{"celestech:battery_cell_1*8", "celestech:basic_circuit*6", "celestech:copper_coil*8", "minecraft:redstone_block*4", "celestech:steel_ingot*12"}),
            Map.entry("stellar_fabricator", new String[]{"minecraft:copper_ingot*16", "celestech:containment_crystal*6", "minecraft:redstone*16", "minecraft:fire_charge*4", "celestech:steel_ingot*24", "minecraft:piston*8"}),
            Map.entry("surgery_chair", new String[]{"celestech:titanium_ingot*12", "celestech:basic_circuit*12", "celestech:battery_cell_1*4", "celestech:copper_coil*8", "celestech:containment_glass*8", "celestech:steel_ingot*16"}),
            Map.entry("drone_hangar", new String[]{"celestech:steel_ingot*24", "celestech:basic_circuit*16", "celestech:battery_cell_1*6", "celestech:titanium_ingot*8", "celestech:titanium_plate*8", "celestech:containment_glass*8"}),
            Map.entry("rocket_shipyard", new String[]{"celestech:steel_ingot*32", "celestech:titanium_plate*16", "celestech:basic_circuit*16", "celestech:insulated_pipe*8", "celestech:containment_glass*12", "celestech:copper_coil*12"}),
            Map.entry("launch_platform", new String[]{"celestech:steel_ingot*48", "celestech:titanium_plate*24", "celestech:basic_circuit*24", "celestech:insulated_pipe*12", "celestech:containment_glass*16", "celestech:battery_cell_1*8"}),
            Map.entry("star_radar", new String[]{"celestech:steel_ingot*12", "minecraft:spyglass*2", "celestech:basic_circuit*12", "celestech:containment_crystal*6", "celestech:copper_coil*8", "celestech:titanium_ingot*6"}),
            Map.entry("stellar_cannon", new String[]{"celestech:copper_coil*24", "celestech:containment_crystal*8", "celestech:basic_circuit*20", "minecraft:blaze_rod*8", "celestech:steel_ingot*24", "celestech:titanium_ingot*16"}),
            Map.entry("nebula_condenser", new String[]{"celestech:steel_ingot*16", "celestech:containment_crystal*12", "celestech:copper_coil*12", "celestech:basic_circuit*12", "celestech:iron_pipe*12", "celestech:containment_glass*8"}),
            Map.entry("forge_core", new String[]{"celestech:copper_coil*16", "celestech:containment_crystal*8", "celestech:basic_circuit*16", "minecraft:fire_charge*8", "celestech:steel_ingot*16", "celestech:invar_ingot*8"}),
            Map.entry("foundry_core", new String[]{"minecraft:piston*8", "minecraft:cauldron*4", "celestech:ceramic_crucible*8", "celestech:basic_circuit*16", "celestech:copper_coil*16", "celestech:steel_ingot*32"}),
            Map.entry("dwarf_reactor", new String[]{"celestech:containment_crystal*12", "celestech:copper_coil*16", "celestech:basic_circuit*12", "celestech:steel_ingot*16", "celestech:titanium_ingot*8", "celestech:containment_glass*8"}),
            Map.entry("giant_crucible", new String[]{"celestech:degenerate_plate*16", "celestech:moissanite_lens*8", "celestech:containment_glass*8", "celestech:copper_coil*24", "celestech:basic_circuit*16", "celestech:containment_crystal*8"}),
            Map.entry("supernova_chamber", new String[]{"celestech:degenerate_plate*16", "celestech:moissanite_lens*8", "celestech:containment_glass*8", "celestech:copper_coil*16", "celestech:basic_circuit*12", "minecraft:obsidian*16"}),
            Map.entry("neutron_stabilizer", new String[]{"celestech:iridium_plate*12", "celestech:moissanite_lens*8", "celestech:copper_coil*16", "celestech:basic_circuit*16", "celestech:stellar_diamond*4", "celestech:containment_glass*8"}),
            Map.entry("penrose_engine", new String[]{"celestech:iridium_plate*16", "celestech:superconductor*12", "celestech:neutronium*6", "celestech:stellar_diamond*6", "celestech:basic_circuit*16", "celestech:containment_glass*8"}),
            Map.entry("gravitational_collapser", new String[]{"celestech:iridium_plate*32", "celestech:superconductor*24", "celestech:neutronium*12", "celestech:containment_glass*16", "celestech:stellar_diamond*8", "celestech:basic_circuit*16"}),
            Map.entry("dark_matter_collector", new String[]{"celestech:iridium_plate*16", "celestech:superconductor*12", "celestech:basic_circuit*16", "minecraft:ender_eye*8", "minecraft:sculk_sensor*8", "celestech:containment_glass*8"}),
            Map.entry("matter_compactor", new String[]{"celestech:iridium_plate*24", "celestech:neutronium*12", "celestech:superconductor*12", "celestech:degenerate_matter*32", "celestech:basic_circuit*16", "minecraft:piston*16"}),
            Map.entry("matter_injector", new String[]{"celestech:iridium_plate*16", "celestech:superconductor*12", "celestech:copper_coil*32", "celestech:quantum_circuit*8", "celestech:containment_glass*16"}));

    /**
     * Only static lookups are offered, so no instances are made.
     */
    private CosteBase() {
    }

    /** Ítems a mayores de la caja, según el controlador del plano; vacío si esa máquina no lleva ninguno. */
    public static List<ItemStack> de(Block controlador) {
        // A fresh mutable list on every call, owned by the caller.
        List<ItemStack> lista = new ArrayList<>();
        // Only the path part of the controller's key is used, so a block named solar_panel in any
        // namespace matches the same row.
        String[] filas = BASE.get(BuiltInRegistries.BLOCK.getKey(controlador).getPath());
        // A controller absent from the table costs nothing here and returns the empty list.
        if (filas == null) return lista;
        for (String f : filas) {
            // Every row must contain a star: with none, `indexOf` gives -1 and `substring(0, -1)`
            // throws.
            int estrella = f.indexOf('*');
            // Text before the star is parsed as the item id and text after it as the count; for
            // example, "minecraft:redstone*24" becomes 24 redstone. A non-numeric count throws
            // `NumberFormatException`.
            lista.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(f.substring(0, estrella))),
                    Integer.parseInt(f.substring(estrella + 1))));
        }
        return lista;
    }
}
