package com.velnevex.celestech.registro;

import com.velnevex.celestech.CelesTech;

/**
 * Alias de los ids antiguos en español: los mundos guardados con ellos cargan las entradas de
 * ahora. Los ids antiguos son los nombres internos que el código sigue usando para cada máquina
 * (los de {@code /celestech build} y los de sus modelos).
 */
public final class RegistroAlias {

    /** Id antiguo → id actual del bloque de la máquina (y de su objeto). */
    private static final String[][] MAQUINAS = {
            {"panel_solar", "solar_panel"}, {"forja", "forge_core"}, {"radar", "star_radar"},
            {"canon", "stellar_cannon"}, {"reactor_enanas", "dwarf_reactor"},
            {"crisol_gigantes", "giant_crucible"}, {"estabilizador_neutrones", "neutron_stabilizer"},
            {"motor_penrose", "penrose_engine"}, {"banco", "energy_bank"},
            {"fabricador", "stellar_fabricator"}, {"fundicion", "foundry_core"},
            {"hangar", "drone_hangar"}, {"condensador", "nebula_condenser"},
            {"camara_supernova", "supernova_chamber"}, {"colapsador", "gravitational_collapser"},
            {"colector", "dark_matter_collector"}, {"compactador", "matter_compactor"},
            {"inyector", "matter_injector"}, {"silla_cirugia", "surgery_chair"},
            {"plataforma", "launch_platform"}, {"astillero", "rocket_shipyard"},
            {"horno_arco", "plasma_arc_furnace"}, {"triturador", "resonant_pulverizer"},
            {"compresor", "magnetic_rolling_mill"}, {"electrolizador", "pem_electrolyzer"},
            {"cargador_estructuras", "structure_loader"},
            {"generador_termoelectrico", "thermoelectric_generator"},
            {"consola_seguridad", "security_console"}, {"mesa_implantes", "implant_table"},
            {"antena_rastreo", "tracking_antenna"}, {"bomba_agua", "water_pump"},
            {"cargador", "charger"}, {"centrifugadora_gases", "gas_centrifuge"},
            {"criogenizador", "cryogenizer"}};

    private RegistroAlias() {}

    /** Añade los alias a los registros antes de que se enganchen al bus. */
    public static void registrar() {
        // Each pair is {old id, current id}; swapping them would alias the live id.
        for (String[] par : MAQUINAS) {
            // Both registries get the alias because a machine's block and its item share the same
            // id.
            ModBloques.BLOQUES.addAlias(CelesTech.id(par[0]), CelesTech.id(par[1]));
            ModItems.ITEMS.addAlias(CelesTech.id(par[0]), CelesTech.id(par[1]));
        }
    }
}
