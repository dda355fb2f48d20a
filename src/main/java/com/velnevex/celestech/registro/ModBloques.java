/*
 * Declares every block of the mod in one DeferredRegister under the "celestech" namespace. Each
 * public field holds a DeferredBlock handle whose supplier builds the block only when the register
 * is fired on the mod event bus. Static initializers and static blocks run in textual order, so
 * the grouped collections (ESTRUCTURAS, MESAS_IMPLANTES, PROCESADO, GENERADORES, CABLES, TUBERIAS,
 * TUBOS and the tank lists) fill as each entry is registered, and their order follows declaration
 * order. The helpers cable, tuberia and tubo register an entry and append it to its list in one
 * step, so each list field has to be declared above the fields that call its helper. metal()
 * supplies the shared machine properties, registrar() attaches the register to the bus, and
 * tuberiaDeGasPara() maps registered liquid pipes to their gas counterparts.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.aire.TomaAireBlock;
import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.bloque.CableBlock;
import com.velnevex.celestech.bloque.CristalLuzEstelarBlock;
import com.velnevex.celestech.bloque.EstructuraBlock;
import com.velnevex.celestech.bloque.FuenteCreativaBlock;
import com.velnevex.celestech.bloque.TuberiaBlock;
import com.velnevex.celestech.bomba.BombaAguaBlock;
import com.velnevex.celestech.canon.MonturaCanonBlock;
import com.velnevex.celestech.cargador.CargadorBlock;
import com.velnevex.celestech.colapsador.NucleoColapsadorBlock;
import com.velnevex.celestech.colector.NucleoColectorBlock;
import com.velnevex.celestech.compactador.NucleoCompactadorBlock;
import com.velnevex.celestech.condensador.NucleoCondensadorBlock;
import com.velnevex.celestech.criogenia.MaquinaFluidosBlock;
import com.velnevex.celestech.ensamblador.NucleoCargadorEstructurasBlock;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.forja.NucleoForjaBlock;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.generador.BloqueGenerador;
import com.velnevex.celestech.generador.FamiliaAstro;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBlock;
import com.velnevex.celestech.inyector.NucleoInyectorBlock;
import com.velnevex.celestech.meteorito.AntenaRastreoBlock;
import com.velnevex.celestech.multibloque.BloqueControlador;
import com.velnevex.celestech.multibloque.BloqueFantasma;
import com.velnevex.celestech.multibloque.RampaBlock;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.procesado.BloqueProcesado;
import com.velnevex.celestech.procesado.ParteMaquinaBlock;
import com.velnevex.celestech.procesado.TipoProcesado;
import com.velnevex.celestech.radar.ConsolaRadarBlock;
import com.velnevex.celestech.seguridad.ConsolaSeguridadBlock;
import com.velnevex.celestech.seguridad.TerminalSeguridadBE;
import com.velnevex.celestech.silla.SillaCirugiaBE;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.supernova.NucleoCamaraBlock;
import com.velnevex.celestech.tanque.Familia;
import com.velnevex.celestech.tanque.TanqueBlock;
import com.velnevex.celestech.tanque.TanqueCreativoBlock;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBlock;
import com.velnevex.celestech.transporte.TuboItemsBlock;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Bloques del proyecto.
 */
public final class ModBloques {

    /**
     * Registro de bloques.
     */
    public static final DeferredRegister.Blocks BLOQUES =
            DeferredRegister.createBlocks("celestech");

    /** Resistencia base por tier. */
    private static final float[] RESISTENCIA = {0F, 20F, 40F, 80F, 600F, 3600F};

    /** Estructuras por tier, T1..T5 (registradas con id {@code machine_structure_N}). */
    public static final List<DeferredBlock<EstructuraBlock>> ESTRUCTURAS = new ArrayList<>();
    static {
        // Tiers run from 1 to 5 and index RESISTENCIA directly, so slot 0 of the six-element array
        // is never read. For example, tier 3 gets hardness 3.0 + 3 = 6.0 and blast resistance
        // RESISTENCIA[3] = 80. Raising the upper bound past 5 would read beyond the end of the
        // array.
        for (int tier = 1; tier <= 5; tier++) {
            // The loop variable changes on every pass, so it is not effectively final and the
            // lambda cannot capture it. This per-iteration copy is what the supplier captures
            // instead.
            int t = tier;
            // This registers ids machine_structure_1 through machine_structure_5 in tier order, so
            // ESTRUCTURAS.get(t - 1) is the tier-t structure. The block itself is built only
            // later, when the supplier runs during registration.
            ESTRUCTURAS.add(BLOQUES.register("machine_structure_" + t,
                    () -> new EstructuraBlock(t, metal(3.0F + t, RESISTENCIA[t]))));
        }
    }

    // ------------------------------------------------------------------
    // Núcleos de las máquinas multibloque.
    // ------------------------------------------------------------------

    /**
     * Núcleo de la forja estelar.
     */
    public static final DeferredBlock<NucleoForjaBlock> NUCLEO_FORJA = BLOQUES.register(
            "forge_core",
            () -> new NucleoForjaBlock(metal(5.0F, 20.0F)
                    .lightLevel(estado -> estado.getValue(NucleoForjaBlock.ENCENDIDA) ? 15 : 7)));

    /**
     * Núcleo de la cámara de supernova.
     */
    public static final DeferredBlock<NucleoCamaraBlock> NUCLEO_CAMARA_SUPERNOVA =
            BLOQUES.register("supernova_chamber",
                    () -> new NucleoCamaraBlock(metal(6.0F, 60.0F).lightLevel(estado -> 7)));

    /**
     * Núcleo del colapsador gravitacional.
     */
    public static final DeferredBlock<NucleoColapsadorBlock> NUCLEO_COLAPSADOR =
            BLOQUES.register("gravitational_collapser",
                    () -> new NucleoColapsadorBlock(metal(6.0F, 60.0F).lightLevel(estado -> 7)));

    /**
     * Núcleo del colector de materia oscura.
     */
    public static final DeferredBlock<NucleoColectorBlock> NUCLEO_COLECTOR =
            BLOQUES.register("dark_matter_collector",
                    () -> new NucleoColectorBlock(metal(6.0F, 60.0F).lightLevel(estado -> 5)));

    /**
     * Núcleo del compactador de materia.
     */
    public static final DeferredBlock<NucleoCompactadorBlock> NUCLEO_COMPACTADOR =
            BLOQUES.register("matter_compactor",
                    () -> new NucleoCompactadorBlock(metal(6.0F, 60.0F).lightLevel(estado -> 6)));
    /** Núcleo del inyector de materia. */
    public static final DeferredBlock<NucleoInyectorBlock> NUCLEO_INYECTOR =
            BLOQUES.register("matter_injector",
                    () -> new NucleoInyectorBlock(metal(5.0F, 40.0F).lightLevel(estado -> 5)));
    /** Núcleo del cargador de estructuras. */
    public static final DeferredBlock<NucleoCargadorEstructurasBlock> NUCLEO_CARGADOR_ESTRUCTURAS =
            BLOQUES.register("structure_loader",
                    () -> new NucleoCargadorEstructurasBlock(metal(5.0F, 40.0F).lightLevel(estado -> 5)));
    /** Consola del radar estelar. */
    public static final DeferredBlock<ConsolaRadarBlock> CONSOLA_RADAR =
            BLOQUES.register("star_radar", () -> new ConsolaRadarBlock(metal(5.0F, 20.0F)));
    /** Montura del cañón estelar. */
    public static final DeferredBlock<MonturaCanonBlock> MONTURA_CANON =
            BLOQUES.register("stellar_cannon", () -> new MonturaCanonBlock(metal(5.0F, 20.0F)));
    /** Núcleo del condensador de nebulosa. */
    public static final DeferredBlock<NucleoCondensadorBlock> NUCLEO_CONDENSADOR =
            BLOQUES.register("nebula_condenser", () -> new NucleoCondensadorBlock(metal(5.0F, 20.0F)));

    /**
     * Plataforma de lanzamiento.
     */
    public static final DeferredBlock<BloqueControlador<PlataformaBE>> PLATAFORMA =
            BLOQUES.register("launch_platform",
                    () -> new BloqueControlador<>(
                            metal(6.0F, 30.0F).lightLevel(estado -> 5),
                            ModBlockEntities.PLATAFORMA, PlataformaBE::new));

    /**
     * Astillero de cohetes.
     */
    public static final DeferredBlock<BloqueControlador<AstilleroBE>> ASTILLERO_COHETES =
            BLOQUES.register("rocket_shipyard",
                    () -> new BloqueControlador<>(
                            metal(6.0F, 30.0F).lightLevel(estado -> 5),
                            ModBlockEntities.ASTILLERO, AstilleroBE::new));

    /**
     * Banco de energía.
     */
    public static final DeferredBlock<BloqueControlador<BancoBE>> NUCLEO_BANCO =
            BLOQUES.register("energy_bank",
                    () -> new BloqueControlador<>(
                            metal(5.0F, 20.0F).lightLevel(estado -> 6),
                            ModBlockEntities.BANCO, BancoBE::new));

    /**
     * Hangar de drones.
     */
    public static final DeferredBlock<BloqueControlador<HangarBE>> NUCLEO_HANGAR =
            BLOQUES.register("drone_hangar",
                    () -> new BloqueControlador<>(
                            metal(5.0F, 20.0F).lightLevel(estado -> 6),
                            ModBlockEntities.HANGAR, HangarBE::new));
    /** Generador termoeléctrico. */
    public static final DeferredBlock<GeneradorTermoBlock> GENERADOR_TERMO =
            BLOQUES.register("thermoelectric_generator", () ->
                    new GeneradorTermoBlock(metal(4.0F, 20.0F).lightLevel(estado -> 5)));

    /**
     * Fabricador estelar.
     */
    public static final DeferredBlock<BloqueControlador<FabricadorBE>> NUCLEO_FABRICADOR =
            BLOQUES.register("stellar_fabricator",
                    () -> new BloqueControlador<>(
                            metal(5.0F, 20.0F).lightLevel(estado -> 12),
                            ModBlockEntities.FABRICADOR, FabricadorBE::new));

    /**
     * Fundición.
     */
    public static final DeferredBlock<BloqueControlador<FundicionBE>> NUCLEO_FUNDICION =
            BLOQUES.register("foundry_core",
                    () -> new BloqueControlador<>(
                            metal(5.0F, 20.0F).lightLevel(estado -> 7),
                            ModBlockEntities.FUNDICION, FundicionBE::new));

    /**
     * Consola solar.
     */
    public static final DeferredBlock<BloqueControlador<PanelSolarBE>> CONSOLA_SOLAR =
            BLOQUES.register("solar_panel",
                    () -> new BloqueControlador<>(
                            metal(4.0F, 20.0F),
                            ModBlockEntities.PANEL_SOLAR, PanelSolarBE::new));

    /**
     * Silla de cirugía.
     */
    public static final DeferredBlock<BloqueControlador<SillaCirugiaBE>> NUCLEO_SILLA_CIRUGIA =
            BLOQUES.register("surgery_chair",
                    () -> new BloqueControlador<>(metal(4.0F, 20.0F),
                            ModBlockEntities.SILLA_CIRUGIA, SillaCirugiaBE::new));

    /**
     * Mesas para implantes por tier, T1..T5 (id de T1 = {@code implant_table}).
     */
    public static final List<DeferredBlock<MesaImplantesBlock>> MESAS_IMPLANTES = new ArrayList<>();
    static {
        // This registers five tables whose hardness and resistance grow with the level. For
        // example, level 3 gives hardness 4.0 + 3 = 7.0 and resistance 20.0 + 20.0 * 3 = 80.0,
        // while level 5 gives 9.0 and 120.0.
        for (int n = 1; n <= 5; n++) {
            // This is an effectively final copy of n, which the supplier lambda needs because n
            // itself is incremented by the loop.
            int nivel = n;
            // Level 1 keeps the bare id implant_table and levels 2 to 5 get a numeric suffix. List
            // index 0 is therefore the level-1 table. MESA_IMPLANTES reads that index, which works
            // only because this static block runs before that field's initializer.
            MESAS_IMPLANTES.add(BLOQUES.register(
                    n == 1 ? "implant_table" : "implant_table_" + n,
                    () -> new MesaImplantesBlock(nivel, metal(4.0F + nivel, 20.0F + 20.0F * nivel))));
        }
    }

    /** La mesa T1. */
    public static final DeferredBlock<MesaImplantesBlock> MESA_IMPLANTES = MESAS_IMPLANTES.get(0);

    /**
     * Consola central de la estación de seguridad.
     */
    public static final DeferredBlock<ConsolaSeguridadBlock> CONSOLA_SEGURIDAD =
            BLOQUES.register("security_console",
                    () -> new ConsolaSeguridadBlock(metal(4.0F, 20.0F)));

    /** Alias de {@link #CONSOLA_SEGURIDAD}. */
    public static final DeferredBlock<? extends BloqueControlador<TerminalSeguridadBE>> TERMINAL_SEGURIDAD = CONSOLA_SEGURIDAD;

    /**
     * Centrífuga de gases.
     */
    public static final DeferredBlock<MaquinaFluidosBlock> CENTRIFUGADORA =
            BLOQUES.register("gas_centrifuge",
                    () -> new MaquinaFluidosBlock(false, metal(4.0F, 20.0F).lightLevel(estado -> 4)));

    /**
     * Criogenizador.
     */
    public static final DeferredBlock<MaquinaFluidosBlock> CRIOGENIZADOR =
            BLOQUES.register("cryogenizer",
                    () -> new MaquinaFluidosBlock(true, metal(4.0F, 20.0F).lightLevel(estado -> 4)));

    /**
     * Bomba de agua.
     */
    public static final DeferredBlock<BombaAguaBlock> BOMBA_AGUA =
            BLOQUES.register("water_pump",
                    () -> new BombaAguaBlock(metal(3.0F, 15.0F).lightLevel(estado -> 3)));

    /** Antena de rastreo de meteoritos. */
    public static final DeferredBlock<AntenaRastreoBlock> ANTENA_RASTREO =
            BLOQUES.register("tracking_antenna",
                    () -> new AntenaRastreoBlock(metal(4.0F, 20.0F).lightLevel(estado -> 6)));

    /**
     * Máquinas de procesado estelar, una por {@link TipoProcesado}.
     */
    public static final Map<TipoProcesado, DeferredBlock<BloqueProcesado>> PROCESADO =
            new EnumMap<>(TipoProcesado.class);
    static {
        // This registers one processing block per TipoProcesado constant and stores each handle in
        // an EnumMap keyed by that constant. Lookups therefore go by enum value rather than by id.
        for (TipoProcesado t : TipoProcesado.values()) {
            // The switch expression has no default branch, so it must cover every TipoProcesado
            // constant. Adding a constant without a matching id here stops compilation instead of
            // registering a block with no id.
            String id = switch (t) {
                case HORNO_ARCO -> "plasma_arc_furnace";
                case TRITURADOR -> "resonant_pulverizer";
                case COMPRESOR -> "magnetic_rolling_mill";
                case ELECTROLIZADOR -> "pem_electrolyzer";
            };
            // The for-each variable is a fresh effectively final binding on each iteration, so the
            // lambda captures t directly without the copy the int loops above need. Every
            // processing machine shares hardness 4.0, resistance 20.0 and a constant light level
            // of 5.
            PROCESADO.put(t, BLOQUES.register(id,
                    () -> new BloqueProcesado(t, metal(4.0F, 20.0F).lightLevel(estado -> 5))));
        }
    }

    /**
     * Parte de máquina (sin tabla de botín).
     */
    public static final DeferredBlock<ParteMaquinaBlock> PARTE_MAQUINA =
            BLOQUES.register("machine_part",
                    () -> new ParteMaquinaBlock(metal(4.0F, 20.0F).noLootTable()));

    /**
     * Generadores estelares, uno por {@link FamiliaAstro}.
     */
    public static final Map<FamiliaAstro, DeferredBlock<BloqueGenerador>> GENERADORES =
            new EnumMap<>(FamiliaAstro.class);
    static {
        // This registers one generator per FamiliaAstro constant into an EnumMap, mirroring the
        // processing loop above.
        for (FamiliaAstro f : FamiliaAstro.values()) {
            // This switch expression is exhaustive in the same way: a new FamiliaAstro constant
            // needs its own id case here before the code compiles.
            String id = switch (f) {
                case ENANAS -> "dwarf_reactor";
                case GIGANTES -> "giant_crucible";
                case NEUTRONES -> "neutron_stabilizer";
                case AGUJEROS -> "penrose_engine";
            };
            // The family is passed to the block so that one BloqueGenerador class serves all four
            // families. The light level is a constant 9 regardless of block state.
            GENERADORES.put(f, BLOQUES.register(id,
                    () -> new BloqueGenerador(f, metal(5.0F, 20.0F).lightLevel(estado -> 9))));
        }
    }

    /** Rampa estelar. */
    public static final DeferredBlock<RampaBlock> RAMPA =
            BLOQUES.register("stellar_ramp",
                    () -> new RampaBlock(metal(4.0F, 20.0F).noOcclusion()));
    /** Relleno del volumen de una máquina. */
    public static final DeferredBlock<BloqueFantasma> FANTASMA =
            BLOQUES.register("machine_volume", () -> new BloqueFantasma(BloqueFantasma.propiedades()));

    // ------------------------------------------------------------------
    // Cables de energía.
    // ------------------------------------------------------------------

    /** Cables registrados. */
    public static final List<DeferredBlock<CableBlock>> CABLES = new ArrayList<>();

    /** Cable de cobre. */
    public static final DeferredBlock<CableBlock> CABLE_COBRE = cable("copper_cable", 256,
            MapColor.COLOR_ORANGE, SoundType.COPPER, 1.0F, 0);
    /** Cable de acero. */
    public static final DeferredBlock<CableBlock> CABLE_ACERO = cable("steel_cable", 4096,
            MapColor.COLOR_GRAY, SoundType.METAL, 1.5F, 0);
    /** Cable de aleación solar. */
    public static final DeferredBlock<CableBlock> CABLE_ALEACION_SOLAR = cable("solar_alloy_cable", 131072,
            MapColor.COLOR_YELLOW, SoundType.METAL, 2.0F, 0);
    /** Cable superconductor. */
    public static final DeferredBlock<CableBlock> CABLE_SUPERCONDUCTOR = cable("superconductor_cable", 2097152,
            MapColor.COLOR_CYAN, SoundType.METAL, 2.5F, 0);
    /** Conducto de plasma. */
    public static final DeferredBlock<CableBlock> CONDUCTO_PLASMA = cable("plasma_conduit", 67108864,
            MapColor.COLOR_PURPLE, SoundType.METAL, 3.0F, 6);
    /** Cable de neutronio. */
    public static final DeferredBlock<CableBlock> CABLE_NEUTRONIO = cable("neutronium_cable", 536870912,
            MapColor.COLOR_RED, SoundType.METAL, 3.5F, 8);
    /** Conducto estelar. */
    public static final DeferredBlock<CableBlock> CONDUCTO_ESTELAR = cable("stellar_conduit", 1073741824,
            MapColor.COLOR_LIGHT_BLUE, SoundType.METAL, 4.0F, 12);

    /** Tuberías registradas, de líquidos y de gases. */
    public static final List<DeferredBlock<TuberiaBlock>> TUBERIAS = new ArrayList<>();

    /** Tubería de líquidos: hierro. */
    public static final DeferredBlock<TuberiaBlock> TUBERIA_HIERRO = tuberia("iron_pipe", 500, false, 1.5F);
    /** Tubería de líquidos: acero. */
    public static final DeferredBlock<TuberiaBlock> TUBERIA_ACERO = tuberia("steel_pipe", 2000, false, 2.0F);
    /** Tubería de líquidos: aislada. */
    public static final DeferredBlock<TuberiaBlock> TUBERIA_AISLADA = tuberia("insulated_pipe", 8000, true, 2.0F);
    /** Tubería de líquidos: aleación solar. */
    public static final DeferredBlock<TuberiaBlock> TUBERIA_ALEACION = tuberia("solar_alloy_pipe", 32000, true, 2.5F);
    /** Tubería de líquidos: iridio. */
    public static final DeferredBlock<TuberiaBlock> TUBERIA_IRIDIO = tuberia("iridium_pipe", 128000, true, 3.0F);

    // ---------- Tuberías de gases ----------
    /** Tubería de gases: hierro. */
    public static final DeferredBlock<TuberiaBlock> TUBERIA_GAS_HIERRO =
            tuberia("iron_gas_pipe", 500, false, 1.5F, true);
    /** Tubería de gases: acero. */
    public static final DeferredBlock<TuberiaBlock> TUBERIA_GAS_ACERO =
            tuberia("steel_gas_pipe", 2000, false, 2.0F, true);
    /** Tubería de gases: aleación solar. */
    public static final DeferredBlock<TuberiaBlock> TUBERIA_GAS_ALEACION =
            tuberia("solar_alloy_gas_pipe", 32000, true, 2.5F, true);
    /** Tubería de gases: iridio. */
    public static final DeferredBlock<TuberiaBlock> TUBERIA_GAS_IRIDIO =
            tuberia("iridium_gas_pipe", 128000, true, 3.0F, true);

    /** Tubos de objetos registrados. */
    public static final List<DeferredBlock<TuboItemsBlock>> TUBOS = new ArrayList<>();

    /** Tubo de objetos: hierro. */
    public static final DeferredBlock<TuboItemsBlock> TUBO_HIERRO = tubo("iron_item_tube", 16, 20, 1.5F);
    /** Tubo de objetos: acero. */
    public static final DeferredBlock<TuboItemsBlock> TUBO_ACERO = tubo("steel_item_tube", 32, 40, 2.0F);
    /** Tubo de objetos: aleación solar. */
    public static final DeferredBlock<TuboItemsBlock> TUBO_ALEACION = tubo("solar_alloy_item_tube", 64, 80, 2.5F);
    /** Tubo de objetos: iridio. */
    public static final DeferredBlock<TuboItemsBlock> TUBO_IRIDIO = tubo("iridium_item_tube", 64, 160, 3.0F);

    /** Fuente creativa de energía. */
    public static final DeferredBlock<FuenteCreativaBlock> FUENTE_CREATIVA =
            BLOQUES.register("creative_energy_source",
                    () -> new FuenteCreativaBlock(BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PURPLE)
                            .strength(2.0F)
                            .lightLevel(estado -> 10)));

    /** Cristal de contención. */
    public static final DeferredBlock<TransparentBlock> CRISTAL_CONTENCION =
            BLOQUES.register("containment_crystal",
                    () -> new TransparentBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)
                            .strength(1.5F, 12.0F)));

    // ------------------------------------------------------------------
    // Menas (sin experiencia al romperlas).
    // ------------------------------------------------------------------

    /** Mena de pentlandita. */
    public static final DeferredBlock<DropExperienceBlock> MENA_PENTLANDITA =
            BLOQUES.register("pentlandite_ore",
                    () -> new DropExperienceBlock(ConstantInt.of(0),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_ORE)));

    /** Pentlandita profunda. */
    public static final DeferredBlock<DropExperienceBlock> MENA_PENTLANDITA_PROFUNDA =
            BLOQUES.register("deepslate_pentlandite_ore",
                    () -> new DropExperienceBlock(ConstantInt.of(0),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_IRON_ORE)));

    /** Mena de espodumena (litio). */
    public static final DeferredBlock<DropExperienceBlock> MENA_ESPODUMENA =
            BLOQUES.register("spodumene_ore",
                    () -> new DropExperienceBlock(ConstantInt.of(0),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_ORE)));

    /** Espodumena profunda. */
    public static final DeferredBlock<DropExperienceBlock> MENA_ESPODUMENA_PROFUNDA =
            BLOQUES.register("deepslate_spodumene_ore",
                    () -> new DropExperienceBlock(ConstantInt.of(0),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_IRON_ORE)));

    /** Mena de ilmenita (titanio). */
    public static final DeferredBlock<DropExperienceBlock> MENA_ILMENITA =
            BLOQUES.register("ilmenite_ore",
                    () -> new DropExperienceBlock(ConstantInt.of(0),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_ORE)));

    /** Condrita carbonácea. */
    public static final DeferredBlock<DropExperienceBlock> CONDRITA_CARBONACEA =
            BLOQUES.register("carbonaceous_chondrite",
                    () -> new DropExperienceBlock(ConstantInt.of(0),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_ORE)));

    /** Ilmenita profunda (titanio). */
    public static final DeferredBlock<DropExperienceBlock> MENA_ILMENITA_PROFUNDA =
            BLOQUES.register("deepslate_ilmenite_ore",
                    () -> new DropExperienceBlock(ConstantInt.of(0),
                            BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE_IRON_ORE)));

    /** Cristal de luz estelar; su luz depende de la fase. */
    public static final DeferredBlock<CristalLuzEstelarBlock> CRISTAL_LUZ_ESTELAR =
            BLOQUES.register("starlight_crystal", () -> new CristalLuzEstelarBlock(
                    BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_CLUSTER)
                            .mapColor(MapColor.COLOR_LIGHT_BLUE)
                            .lightLevel(estado -> CristalLuzEstelarBlock.LUZ[estado.getValue(CristalLuzEstelarBlock.FASE)])));
    /** Cargador energético. */
    public static final DeferredBlock<CargadorBlock> CARGADOR =
            BLOQUES.register("charger", () -> new CargadorBlock(metal(4.0F, 20.0F)));
    /** Toma de aire. */
    public static final DeferredBlock<TomaAireBlock> TOMA_AIRE =
            BLOQUES.register("air_intake", () -> new TomaAireBlock(metal(4.0F, 20.0F)));
    /** Tanque creativo. */
    public static final DeferredBlock<TanqueCreativoBlock> TANQUE_CREATIVO =
            BLOQUES.register("creative_tank", () -> new TanqueCreativoBlock(metal(5.0F, 20.0F)));

    // ------------------------------------------------------------------
    // Tanques de fluidos por familia y tier 1–5.
    // ------------------------------------------------------------------

    /** Tanques de fluidos líquidos, todos los tiers de todas las familias líquidas. */
    public static final List<DeferredBlock<TanqueBlock>> TANQUES_LIQUIDOS = new ArrayList<>();
    /** Tanques de gases, todos los tiers de todas las familias gaseosas. */
    public static final List<DeferredBlock<TanqueBlock>> TANQUES_GASES = new ArrayList<>();
    /** Todos los tanques (líquidos + gases). */
    public static final List<DeferredBlock<TanqueBlock>> TANQUES = new ArrayList<>();
    static {
        // Family order is the outer loop and tier the inner one, so TANQUES holds five consecutive
        // entries per family. The family with ordinal i has its tier t at TANQUES index i * 5 + t
        // - 1. Ids follow the pattern family id, underscore, tier.
        for (Familia familia : Familia.values()) {
            // Every family gets tiers 1 to 5 with no gaps. The per-family split lists keep this
            // same tier order within each family.
            for (int tier = 1; tier <= 5; tier++) {
                // This is the copy the supplier captures, since tier is not effectively final. For
                // example, tier 4 yields hardness 3.0 + 4 * 0.5 = 5.0 and resistance 10.0 + 5.0 *
                // 4 = 30.0.
                int t = tier;
                // Id "{familia}_{tier}"; dureza y resistencia suben con el tier.
                DeferredBlock<TanqueBlock> bloque = BLOQUES.register(
                        familia.id() + "_" + t,
                        () -> new TanqueBlock(familia, t, metal(3.0F + t * 0.5F, 10.0F + 5.0F * t)));
                (familia.esGas() ? TANQUES_GASES : TANQUES_LIQUIDOS).add(bloque);
                // Each tank lands in exactly one of TANQUES_GASES or TANQUES_LIQUIDOS, chosen by
                // familia.esGas(), and also in TANQUES. TANQUES therefore always has as many
                // entries as the two split lists combined.
                TANQUES.add(bloque);
            }
        }
    }

    /**
     * Registra un cable y lo añade a {@link #CABLES}.
     */
    private static DeferredBlock<CableBlock> cable(String id, int capacidad, MapColor color,
                                                   SoundType sonido, float dureza, int luz) {
        // The supplier captures the arguments and builds the CableBlock only when the register
        // fires. The capacity is handed to the block unchanged, and the light level is a constant
        // per cable type. For example, copper_cable is built with 256, hardness 1.0 and light 0.
        DeferredBlock<CableBlock> b = BLOQUES.register(id,
                () -> new CableBlock(capacidad, BlockBehaviour.Properties.of()
                        .mapColor(color).strength(dureza).sound(sonido).noOcclusion()
                        .lightLevel(estado -> luz)));
        // The handle, not the block, goes into CABLES, so the list can be filled before any block
        // exists. Its order matches the field declarations, from copper_cable first to
        // stellar_conduit last. CABLES is declared above these fields; if it were declared after
        // them, this call would hit a still-null list.
        CABLES.add(b);
        // The same handle is returned so the caller's static field and the CABLES list both refer
        // to one registered entry.
        return b;
    }

    /**
     * Registra una tubería de líquidos y la añade a {@link #TUBERIAS}.
     */
    private static DeferredBlock<TuberiaBlock> tuberia(String id, int caudal, boolean aislada,
                                                       float dureza) {
        // The four-argument form fixes the gas flag to false, so every pipe declared through it is
        // a liquid pipe.
        return tuberia(id, caudal, aislada, dureza, false);
    }

    /**
     * Registra una tubería de líquidos o de gases y la añade a {@link #TUBERIAS}.
     */
    private static DeferredBlock<TuberiaBlock> tuberia(String id, int caudal, boolean aislada,
                                                       float dureza, boolean gas) {
        // Every pipe shares a gray map colour, metal sound and no occlusion. Only the flow value,
        // the insulated flag, the gas flag and the hardness vary, and these are passed through to
        // TuberiaBlock unchanged.
        DeferredBlock<TuberiaBlock> b = BLOQUES.register(id,
                () -> new TuberiaBlock(caudal, aislada, gas, BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_GRAY).strength(dureza)
                        .sound(SoundType.METAL).noOcclusion()));
        // Liquid and gas pipes share one list. It holds the five liquid pipes first and then the
        // four gas pipes, in declaration order.
        TUBERIAS.add(b);
        // The handle is returned so the calling field and TUBERIAS hold the same registered entry.
        return b;
    }

    /**
     * Registra un tubo de objetos y lo añade a {@link #TUBOS}.
     */
    private static DeferredBlock<TuboItemsBlock> tubo(String id, int cantidad, int velocidad,
                                                      float dureza) {
        // The item amount and the speed are passed to TuboItemsBlock unchanged. For example,
        // iron_item_tube is built with 16 and 20 and iridium_item_tube with 64 and 160. The visual
        // properties match the pipes.
        DeferredBlock<TuboItemsBlock> b = BLOQUES.register(id,
                () -> new TuboItemsBlock(cantidad, velocidad, BlockBehaviour.Properties.of()
                        .mapColor(MapColor.COLOR_GRAY).strength(dureza)
                        .sound(SoundType.METAL).noOcclusion()));
        // TUBOS is declared just above the tube fields, so it already exists when this append
        // runs. It ends up in declaration order from iron to iridium.
        TUBOS.add(b);
        return b;
    }

    /**
     * La tubería de <b>gases</b> equivalente a una de <b>líquidos</b> ({@code null}
     * si no es una tubería de líquidos conocida).
     */
    @Nullable
    public static TuberiaBlock tuberiaDeGasPara(TuberiaBlock liquido) {
        // Matching is by reference identity against the registered liquid-pipe instances. Call
        // this only once block registration has completed, because each get() resolves the block
        // that the supplier built.
        if (liquido == TUBERIA_HIERRO.get()) {
            return TUBERIA_GAS_HIERRO.get();
        }
        // The steel liquid pipe maps one-to-one to the steel gas pipe, which has the same flow
        // value of 2000.
        if (liquido == TUBERIA_ACERO.get()) {
            return TUBERIA_GAS_ACERO.get();
        }
        // The insulated pipe and the solar alloy pipe both map to the solar alloy gas pipe, since
        // no insulated gas pipe is registered in this class. Two different liquid pipes can
        // therefore give the same result.
        if (liquido == TUBERIA_AISLADA.get() || liquido == TUBERIA_ALEACION.get()) {
            return TUBERIA_GAS_ALEACION.get();
        }
        // The iridium liquid pipe maps to the iridium gas pipe, which has the same flow value of
        // 128000.
        if (liquido == TUBERIA_IRIDIO.get()) {
            return TUBERIA_GAS_IRIDIO.get();
        }
        // Null comes back for the gas pipes themselves and for any block other than the five
        // liquid pipes, so callers must check the result before using it.
        return null;
    }

    /**
     * The private constructor prevents instantiation, because the class only holds static
     * registrations and helpers.
     */
    private ModBloques() {
    }

    /** Propiedades base metálicas de las máquinas. */
    private static BlockBehaviour.Properties metal(float dureza, float resistencia) {
        // Each call starts from a fresh Properties, so callers can chain lightLevel or noLootTable
        // onto the result without affecting other blocks. Machines get the metal map colour and
        // netherite sound, drop only when mined with the correct tool, and do not occlude
        // neighbouring faces.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(dureza, resistencia)
                .sound(SoundType.NETHERITE_BLOCK)
                .requiresCorrectToolForDrops()
                .noOcclusion();
    }

    /** Registra los bloques en el bus de mods. */
    public static void registrar(IEventBus bus) {
        // This hooks the deferred register onto the given mod event bus. It has to run during mod
        // construction, before the registry events fire, or none of the DeferredBlock handles
        // above ever get bound to a block.
        BLOQUES.register(bus);
    }
}
