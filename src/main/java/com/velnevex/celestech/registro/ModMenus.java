/*
 * Declares every container menu type of the mod in one deferred register for the "celestech"
 * namespace, so that each block or item interface can be opened by both server and client. Each
 * constant adds one entry and keeps the returned handle, which later code uses to build or
 * recognise that menu. The entries are only queued while the class initialises; they become usable
 * after `registrar` has attached the register to the mod event bus and the menu registry event has
 * run. Every factory comes from `IMenuTypeExtension.create`, so the client can rebuild a menu from
 * extra data sent by the server when it opens.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.astillero.AstilleroMenu;
import com.velnevex.celestech.banco.BancoMenu;
import com.velnevex.celestech.bomba.BombaAguaMenu;
import com.velnevex.celestech.canon.CanonMenu;
import com.velnevex.celestech.cargador.CargadorMenu;
import com.velnevex.celestech.colapsador.ColapsadorMenu;
import com.velnevex.celestech.colector.ColectorMenu;
import com.velnevex.celestech.compactador.CompactadorMenu;
import com.velnevex.celestech.condensador.CondensadorMenu;
import com.velnevex.celestech.criogenia.MaquinaFluidosMenu;
import com.velnevex.celestech.ensamblador.BibliotecaMenu;
import com.velnevex.celestech.ensamblador.CargadorEstructurasMenu;
import com.velnevex.celestech.fabricador.FabricadorMenu;
import com.velnevex.celestech.forja.ForjaMenu;
import com.velnevex.celestech.fundicion.FundicionMenu;
import com.velnevex.celestech.generador.GeneradorMenu;
import com.velnevex.celestech.hangar.HangarMenu;
import com.velnevex.celestech.implantes.mesa.MesaImplantesMenu;
import com.velnevex.celestech.mejoras.MejorasMenu;
import com.velnevex.celestech.mejoras.TierMenu;
import com.velnevex.celestech.meteorito.AntenaRastreoMenu;
import com.velnevex.celestech.plataforma.PlataformaMenu;
import com.velnevex.celestech.procesado.ProcesadoMenu;
import com.velnevex.celestech.radar.RadarMenu;
import com.velnevex.celestech.seguridad.BancoChipsMenu;
import com.velnevex.celestech.seguridad.TerminalSeguridadMenu;
import com.velnevex.celestech.silla.SillaCirugiaMenu;
import com.velnevex.celestech.solar.PanelSolarMenu;
import com.velnevex.celestech.supernova.CamaraSupernovaMenu;
import com.velnevex.celestech.tanque.TanqueMenu;
import com.velnevex.celestech.termoelectrico.GeneradorTermoMenu;
import com.velnevex.celestech.transporte.ClasificadorMenu;
import com.velnevex.celestech.visor.VisorMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Tipos de menú (contenedores con interfaz).
 */
public final class ModMenus {

    /**
     * Private constructor: the class only holds static registrations and is never instantiated.
     */
    private ModMenus() {}

    /**
     * Has to stay above every menu constant, because static fields initialise in textual order; if
     * it moved below them, the first `MENUS.register` call would run on a null field and class
     * loading would fail. Each name passed to `register` becomes the path of a `celestech:` id and
     * must be unique within the menu registry. The lambdas given to `register` are deferred, so no
     * `MenuType` exists until the registry event, and the suppliers must not be resolved before
     * then.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "celestech");

    // --- Visor Neuronal ---
    public static final Supplier<MenuType<VisorMenu>> VISOR = MENUS.register("neural_visor",
            () -> IMenuTypeExtension.create((id, inv, buf) -> new VisorMenu(id, inv)));

    // --- Clasificador ---
    public static final Supplier<MenuType<ClasificadorMenu>> CLASIFICADOR = MENUS.register("junction_sorter",
            () -> IMenuTypeExtension.create(ClasificadorMenu::new));

    // --- Radar Estelar ---
    public static final Supplier<MenuType<RadarMenu>> RADAR = MENUS.register("star_radar",
            () -> IMenuTypeExtension.create(RadarMenu::new));

    // --- Forja ---
    public static final Supplier<MenuType<ForjaMenu>> FORJA = MENUS.register("forge",
            () -> IMenuTypeExtension.create(ForjaMenu::new));

    // --- Cámara de Supernova ---
    public static final Supplier<MenuType<CamaraSupernovaMenu>> CAMARA_SUPERNOVA = MENUS.register("supernova_chamber",
            () -> IMenuTypeExtension.create(CamaraSupernovaMenu::new));

    // --- Colapsador gravitacional ---
    public static final Supplier<MenuType<ColapsadorMenu>> COLAPSADOR = MENUS.register("gravitational_collapser",
            () -> IMenuTypeExtension.create(ColapsadorMenu::new));

    // --- Colector de materia oscura ---
    public static final Supplier<MenuType<ColectorMenu>> COLECTOR = MENUS.register("dark_matter_collector",
            () -> IMenuTypeExtension.create(ColectorMenu::new));

    // --- Compactador de materia ---
    public static final Supplier<MenuType<CompactadorMenu>> COMPACTADOR = MENUS.register("matter_compactor",
            () -> IMenuTypeExtension.create(CompactadorMenu::new));

    // --- Cargador de estructuras ---
    public static final Supplier<MenuType<CargadorEstructurasMenu>> CARGADOR_ESTRUCTURAS = MENUS.register("structure_loader",
            () -> IMenuTypeExtension.create(CargadorEstructurasMenu::new));

    // --- Biblioteca del ensamblador ---
    public static final Supplier<MenuType<BibliotecaMenu>> BIBLIOTECA_ENSAMBLADOR = MENUS.register("assembler_library",
            () -> IMenuTypeExtension.create(BibliotecaMenu::new));

    // --- Cargador ---
    public static final Supplier<MenuType<CargadorMenu>> CARGADOR = MENUS.register("charger",
            () -> IMenuTypeExtension.create(CargadorMenu::new));

    // --- Cañón Estelar ---
    public static final Supplier<MenuType<CanonMenu>> CANON = MENUS.register("stellar_cannon",
            () -> IMenuTypeExtension.create(CanonMenu::new));

    // --- Generador de Astros ---
    public static final Supplier<MenuType<GeneradorMenu>> GENERADOR = MENUS.register("astro_generator",
            () -> IMenuTypeExtension.create(GeneradorMenu::new));

    // --- Condensador de nebulosa ---
    public static final Supplier<MenuType<CondensadorMenu>> CONDENSADOR = MENUS.register("nebula_condenser",
            () -> IMenuTypeExtension.create(CondensadorMenu::new));

    // --- Plataforma de lanzamiento ---
    public static final Supplier<MenuType<PlataformaMenu>> PLATAFORMA = MENUS.register("launch_platform",
            () -> IMenuTypeExtension.create(PlataformaMenu::new));

    // --- Astillero de cohetes ---
    public static final Supplier<MenuType<AstilleroMenu>> ASTILLERO = MENUS.register("rocket_shipyard",
            () -> IMenuTypeExtension.create(AstilleroMenu::new));

    // --- Banco de energía ---
    public static final Supplier<MenuType<BancoMenu>> BANCO = MENUS.register("energy_bank",
            () -> IMenuTypeExtension.create(BancoMenu::new));

    // --- Máquinas de fluido ---
    public static final Supplier<MenuType<MaquinaFluidosMenu>> MAQUINA_FLUIDOS = MENUS.register("fluid_machine",
            () -> IMenuTypeExtension.create(MaquinaFluidosMenu::new));

    // --- Bomba de Agua ---
    public static final Supplier<MenuType<BombaAguaMenu>> BOMBA_AGUA = MENUS.register("water_pump",
            () -> IMenuTypeExtension.create(BombaAguaMenu::new));

    // --- Tanque de Fluidos ---
    public static final Supplier<MenuType<TanqueMenu>> TANQUE = MENUS.register("tank",
            () -> IMenuTypeExtension.create(TanqueMenu::new));

    // --- Hangar de Drones ---
    public static final Supplier<MenuType<HangarMenu>> HANGAR = MENUS.register("drone_hangar",
            () -> IMenuTypeExtension.create(HangarMenu::new));

    // --- Generador Termoeléctrico ---
    public static final Supplier<MenuType<GeneradorTermoMenu>> GENERADOR_TERMO = MENUS.register("thermoelectric_generator",
            () -> IMenuTypeExtension.create(GeneradorTermoMenu::new));

    // --- Fabricador estelar ---
    public static final Supplier<MenuType<FabricadorMenu>> FABRICADOR = MENUS.register("stellar_fabricator",
            () -> IMenuTypeExtension.create(FabricadorMenu::new));

    // --- Fundición estelar ---
    public static final Supplier<MenuType<FundicionMenu>> FUNDICION = MENUS.register("stellar_foundry",
            () -> IMenuTypeExtension.create(FundicionMenu::new));

    // --- Panel Solar ---
    public static final Supplier<MenuType<PanelSolarMenu>> PANEL_SOLAR = MENUS.register("solar_panel",
            () -> IMenuTypeExtension.create(PanelSolarMenu::new));

    // --- Implantes (silla de cirugía y mesa) ---
    public static final Supplier<MenuType<SillaCirugiaMenu>> SILLA_CIRUGIA = MENUS.register("surgery_chair",
            () -> IMenuTypeExtension.create(SillaCirugiaMenu::new));
    /**
     * Shares a section with the surgery chair but is a separate menu type under its own id.
     * `MesaImplantesMenu::new` must match the factory shape that `IMenuTypeExtension.create`
     * expects: window id, player inventory and the extra-data buffer. The visor entry above
     * instead wraps a lambda that drops the buffer, because its constructor takes only the id and
     * inventory.
     */
    public static final Supplier<MenuType<MesaImplantesMenu>> MESA_IMPLANTES = MENUS.register("implant_table",
            () -> IMenuTypeExtension.create(MesaImplantesMenu::new));

    // --- Seguridad ---
    public static final Supplier<MenuType<TerminalSeguridadMenu>> TERMINAL_SEGURIDAD = MENUS.register("security_console",
            () -> IMenuTypeExtension.create(TerminalSeguridadMenu::new));
    /**
     * Its path only needs to be unique among menu types, so the same word may name entries in
     * other registries without conflict.
     */
    public static final Supplier<MenuType<BancoChipsMenu>> BANCO_CHIPS = MENUS.register("chip_bank",
            () -> IMenuTypeExtension.create(BancoChipsMenu::new));

    // --- Antena de rastreo ---
    public static final Supplier<MenuType<AntenaRastreoMenu>> ANTENA_RASTREO = MENUS.register("tracking_antenna",
            () -> IMenuTypeExtension.create(AntenaRastreoMenu::new));

    // --- Máquina de procesado ---
    public static final Supplier<MenuType<ProcesadoMenu>> PROCESADO = MENUS.register("processing_machine",
            () -> IMenuTypeExtension.create(ProcesadoMenu::new));

    // --- Mejoras de maquinaria ---
    public static final Supplier<MenuType<MejorasMenu>> MEJORAS = MENUS.register("upgrades",
            () -> IMenuTypeExtension.create(MejorasMenu::new));

    // --- Mejora de tier ---
    public static final Supplier<MenuType<TierMenu>> TIER = MENUS.register("tier",
            () -> IMenuTypeExtension.create(TierMenu::new));

    /**
     * Must be called once with the mod event bus during mod construction, before registration
     * events fire. Reading `MENUS` here triggers class initialisation first, so every constant
     * above has already queued its entry by the time the register is attached to the bus.
     */
    public static void registrar(IEventBus bus) {
        // From this call onward, the deferred register creates the queued menu types when the menu
        // registry event fires and binds each supplier to its instance.
        MENUS.register(bus);
    }
}
