/*
 * Registers the mod's block entity types in one deferred register under the celestech namespace,
 * each binding a block entity constructor to the block or blocks allowed to host it. Each entry is
 * a lazy supplier: the lambda runs only when the registry event fires after registrar has attached
 * the register to the mod bus. The lambdas read block holders from ModBloques, so those blocks
 * must already be registered by then. Block families share one type whose valid blocks come from a
 * list or map of holders.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.aire.TomaAireBE;
import com.velnevex.celestech.astillero.AstilleroBE;
import com.velnevex.celestech.banco.BancoBE;
import com.velnevex.celestech.bloque.CableBE;
import com.velnevex.celestech.bloque.TuberiaBE;
import com.velnevex.celestech.bomba.BombaAguaBE;
import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.cargador.CargadorBE;
import com.velnevex.celestech.colapsador.ColapsadorBE;
import com.velnevex.celestech.colector.ColectorOscuraBE;
import com.velnevex.celestech.compactador.CompactadorBE;
import com.velnevex.celestech.condensador.CondensadorBE;
import com.velnevex.celestech.criogenia.CentrifugadoraBE;
import com.velnevex.celestech.criogenia.CriogenizadorBE;
import com.velnevex.celestech.ensamblador.CargadorEstructurasBE;
import com.velnevex.celestech.fabricador.FabricadorBE;
import com.velnevex.celestech.forja.ForjaBE;
import com.velnevex.celestech.fundicion.FundicionBE;
import com.velnevex.celestech.generador.GeneradorBE;
import com.velnevex.celestech.hangar.HangarBE;
import com.velnevex.celestech.implantes.mesa.MesaImplantesBE;
import com.velnevex.celestech.inyector.InyectorBE;
import com.velnevex.celestech.meteorito.AntenaRastreoBE;
import com.velnevex.celestech.plataforma.PlataformaBE;
import com.velnevex.celestech.procesado.ProcesadoBE;
import com.velnevex.celestech.radar.RadarBE;
import com.velnevex.celestech.seguridad.TerminalSeguridadBE;
import com.velnevex.celestech.silla.SillaCirugiaBE;
import com.velnevex.celestech.solar.PanelSolarBE;
import com.velnevex.celestech.supernova.CamaraSupernovaBE;
import com.velnevex.celestech.tanque.TanqueBE;
import com.velnevex.celestech.tanque.TanqueCreativoBE;
import com.velnevex.celestech.termoelectrico.GeneradorTermoBE;
import com.velnevex.celestech.transporte.TuboItemsBE;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Los "tipos" de entidad-de-bloque del mod. Cada uno une la clase de la entidad
 * con los bloques que la usan.
 */
public final class ModBlockEntities {

    /**
     * Every entry below is added to this register. Nothing reaches the game until registrar is
     * called, and the string supplies the namespace, so "forge" becomes celestech:forge.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "celestech");

    /**
     * Registered names are stored with each block entity in world data, so renaming one detaches
     * machines already saved under the old name. Builder.of takes the constructor and the valid
     * blocks, and build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<ForjaBE>> FORJA =
            BLOCK_ENTITIES.register("forge", () -> BlockEntityType.Builder.of(
                    ForjaBE::new, ModBloques.NUCLEO_FORJA.get()).build(null));

    /**
     * Only NUCLEO_CAMARA_SUPERNOVA is listed, so the type's validity check accepts that block
     * alone.
     */
    public static final Supplier<BlockEntityType<CamaraSupernovaBE>> CAMARA_SUPERNOVA =
            BLOCK_ENTITIES.register("supernova_chamber", () -> BlockEntityType.Builder.of(
                    CamaraSupernovaBE::new, ModBloques.NUCLEO_CAMARA_SUPERNOVA.get()).build(null));

    public static final Supplier<BlockEntityType<ColapsadorBE>> COLAPSADOR =
            BLOCK_ENTITIES.register("gravitational_collapser", () -> BlockEntityType.Builder.of(
                    ColapsadorBE::new, ModBloques.NUCLEO_COLAPSADOR.get()).build(null));

    public static final Supplier<BlockEntityType<ColectorOscuraBE>> COLECTOR_OSCURA =
            BLOCK_ENTITIES.register("dark_matter_collector", () -> BlockEntityType.Builder.of(
                    ColectorOscuraBE::new, ModBloques.NUCLEO_COLECTOR.get()).build(null));

    public static final Supplier<BlockEntityType<CompactadorBE>> COMPACTADOR =
            BLOCK_ENTITIES.register("matter_compactor", () -> BlockEntityType.Builder.of(
                    CompactadorBE::new, ModBloques.NUCLEO_COMPACTADOR.get()).build(null));

    /**
     * Each entry has its own id, and the game does not depend on the order of these fields,
     * because they all register together when the event fires.
     */
    public static final Supplier<BlockEntityType<InyectorBE>> INYECTOR =
            BLOCK_ENTITIES.register("matter_injector", () -> BlockEntityType.Builder.of(
                    InyectorBE::new, ModBloques.NUCLEO_INYECTOR.get()).build(null));

    public static final Supplier<BlockEntityType<CargadorEstructurasBE>> CARGADOR_ESTRUCTURAS =
            BLOCK_ENTITIES.register("structure_loader", () -> BlockEntityType.Builder.of(
                    CargadorEstructurasBE::new, ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS.get())
                    .build(null));

    public static final Supplier<BlockEntityType<RadarBE>> RADAR =
            BLOCK_ENTITIES.register("star_radar", () -> BlockEntityType.Builder.of(
                    RadarBE::new, ModBloques.CONSOLA_RADAR.get()).build(null));

    /**
     * The generic parameter fixes the entity class, so code holding CANON gets a
     * BlockEntityType<CanonBE> without casting.
     */
    public static final Supplier<BlockEntityType<CanonBE>> CANON =
            BLOCK_ENTITIES.register("stellar_cannon", () -> BlockEntityType.Builder.of(
                    CanonBE::new, ModBloques.MONTURA_CANON.get()).build(null));

    /** Uno solo para todos los generadores. */
    public static final Supplier<BlockEntityType<GeneradorBE>> GENERADOR =
            BLOCK_ENTITIES.register("astro_generator", () -> BlockEntityType.Builder.of(
                    GeneradorBE::new,
                    ModBloques.GENERADORES.values().stream().map(DeferredHolder::get)
                            .toArray(Block[]::new)).build(null));

    /**
     * The get() calls stay inside each lambda because block holders are unbound before
     * registration and would throw if evaluated at class initialisation. GENERADOR above streams
     * the values of a map, so the map's keys play no part in the type.
     */
    public static final Supplier<BlockEntityType<PlataformaBE>> PLATAFORMA =
            BLOCK_ENTITIES.register("launch_platform", () -> BlockEntityType.Builder.of(
                    PlataformaBE::new, ModBloques.PLATAFORMA.get()).build(null));

    public static final Supplier<BlockEntityType<AstilleroBE>> ASTILLERO =
            BLOCK_ENTITIES.register("rocket_shipyard", () -> BlockEntityType.Builder.of(
                    AstilleroBE::new, ModBloques.ASTILLERO_COHETES.get()).build(null));

    /**
     * The valid set for a family is built by streaming the holder list, casting each resolved
     * value to Block and collecting the array Builder.of expects. An empty list would give a type
     * that accepts no block.
     */
    public static final Supplier<BlockEntityType<CableBE>> CABLE =
            BLOCK_ENTITIES.register("cable", () -> BlockEntityType.Builder.of(
                    CableBE::new,
                    ModBloques.CABLES.stream().map(b -> (Block) b.get())
                            .toArray(Block[]::new)).build(null));

    /**
     * Same pattern as CABLE over TUBERIAS: a block added to that list receives this entity type
     * with no change here.
     */
    public static final Supplier<BlockEntityType<TuberiaBE>> TUBERIA =
            BLOCK_ENTITIES.register("pipe", () -> BlockEntityType.Builder.of(
                    TuberiaBE::new,
                    ModBloques.TUBERIAS.stream().map(b -> (Block) b.get())
                            .toArray(Block[]::new)).build(null));

    /** Un solo tipo para todos los tubos de ítems. */
    public static final Supplier<BlockEntityType<TuboItemsBE>> TUBO_ITEMS =
            BLOCK_ENTITIES.register("item_tube", () -> BlockEntityType.Builder.of(
                    TuboItemsBE::new,
                    ModBloques.TUBOS.stream().map(b -> (Block) b.get())
                            .toArray(Block[]::new)).build(null));

    /**
     * The registry id is what the game stores, while the field name matters only to Java code, so
     * the two can differ freely.
     */
    public static final Supplier<BlockEntityType<CondensadorBE>> CONDENSADOR =
            BLOCK_ENTITIES.register("nebula_condenser", () -> BlockEntityType.Builder.of(
                    CondensadorBE::new, ModBloques.NUCLEO_CONDENSADOR.get()).build(null));

    public static final Supplier<BlockEntityType<BancoBE>> BANCO =
            BLOCK_ENTITIES.register("energy_bank", () -> BlockEntityType.Builder.of(
                    BancoBE::new, ModBloques.NUCLEO_BANCO.get()).build(null));

    public static final Supplier<BlockEntityType<CentrifugadoraBE>> CENTRIFUGADORA =
            BLOCK_ENTITIES.register("gas_centrifuge", () -> BlockEntityType.Builder.of(
                    CentrifugadoraBE::new, ModBloques.CENTRIFUGADORA.get()).build(null));

    /**
     * With one block listed, only CRIOGENIZADOR passes this type's validity check.
     */
    public static final Supplier<BlockEntityType<CriogenizadorBE>> CRIOGENIZADOR =
            BLOCK_ENTITIES.register("cryogenizer", () -> BlockEntityType.Builder.of(
                    CriogenizadorBE::new, ModBloques.CRIOGENIZADOR.get()).build(null));

    public static final Supplier<BlockEntityType<CargadorBE>> CARGADOR =
            BLOCK_ENTITIES.register("charger", () -> BlockEntityType.Builder.of(
                    CargadorBE::new, ModBloques.CARGADOR.get()).build(null));

    public static final Supplier<BlockEntityType<TomaAireBE>> TOMA_AIRE =
            BLOCK_ENTITIES.register("air_intake", () -> BlockEntityType.Builder.of(
                    TomaAireBE::new, ModBloques.TOMA_AIRE.get()).build(null));

    /**
     * The creative tank gets its own type bound only to TANQUE_CREATIVO, separate from the TANQUE
     * family type that follows.
     */
    public static final Supplier<BlockEntityType<TanqueCreativoBE>> TANQUE_CREATIVO =
            BLOCK_ENTITIES.register("creative_tank", () -> BlockEntityType.Builder.of(
                    TanqueCreativoBE::new, ModBloques.TANQUE_CREATIVO.get()).build(null));

    /** Uno solo para toda la familia de tanques. */
    public static final Supplier<BlockEntityType<TanqueBE>> TANQUE =
            BLOCK_ENTITIES.register("tank", () -> BlockEntityType.Builder.of(
                    TanqueBE::new, ModBloques.TANQUES.stream()
                            .map(b -> (Block) b.get())
                            .toArray(Block[]::new)).build(null));

    public static final Supplier<BlockEntityType<BombaAguaBE>> BOMBA_AGUA =
            BLOCK_ENTITIES.register("water_pump", () -> BlockEntityType.Builder.of(
                    BombaAguaBE::new, ModBloques.BOMBA_AGUA.get()).build(null));

    public static final Supplier<BlockEntityType<HangarBE>> HANGAR =
            BLOCK_ENTITIES.register("drone_hangar", () -> BlockEntityType.Builder.of(
                    HangarBE::new, ModBloques.NUCLEO_HANGAR.get()).build(null));

    public static final Supplier<BlockEntityType<GeneradorTermoBE>> GENERADOR_TERMO =
            BLOCK_ENTITIES.register("thermoelectric_generator", () -> BlockEntityType.Builder.of(
                    GeneradorTermoBE::new, ModBloques.GENERADOR_TERMO.get()).build(null));

    public static final Supplier<BlockEntityType<FabricadorBE>> FABRICADOR =
            BLOCK_ENTITIES.register("stellar_fabricator", () -> BlockEntityType.Builder.of(
                    FabricadorBE::new, ModBloques.NUCLEO_FABRICADOR.get()).build(null));

    public static final Supplier<BlockEntityType<FundicionBE>> FUNDICION =
            BLOCK_ENTITIES.register("stellar_foundry", () -> BlockEntityType.Builder.of(
                    FundicionBE::new, ModBloques.NUCLEO_FUNDICION.get()).build(null));

    public static final Supplier<BlockEntityType<PanelSolarBE>> PANEL_SOLAR =
            BLOCK_ENTITIES.register("solar_panel", () -> BlockEntityType.Builder.of(
                    PanelSolarBE::new, ModBloques.CONSOLA_SOLAR.get()).build(null));

    public static final Supplier<BlockEntityType<SillaCirugiaBE>> SILLA_CIRUGIA =
            BLOCK_ENTITIES.register("surgery_chair", () -> BlockEntityType.Builder.of(
                    SillaCirugiaBE::new, ModBloques.NUCLEO_SILLA_CIRUGIA.get()).build(null));

    /**
     * The implant table blocks in MESAS_IMPLANTES all share this one type, using the same
     * stream-and-cast pattern as CABLE.
     */
    public static final Supplier<BlockEntityType<MesaImplantesBE>> MESA_IMPLANTES =
            BLOCK_ENTITIES.register("implant_table", () -> BlockEntityType.Builder.of(
                    MesaImplantesBE::new, ModBloques.MESAS_IMPLANTES.stream()
                            .map(b -> (Block) b.get())
                            .toArray(Block[]::new)).build(null));

    /**
     * Ids must be unique within this register; a second register call with a name already used
     * fails at startup.
     */
    public static final Supplier<BlockEntityType<TerminalSeguridadBE>> TERMINAL_SEGURIDAD =
            BLOCK_ENTITIES.register("security_console", () -> BlockEntityType.Builder.of(
                    TerminalSeguridadBE::new, ModBloques.TERMINAL_SEGURIDAD.get()).build(null));

    /**
     * PROCESADO below uses the same approach as GENERADOR, mapping DeferredHolder::get over map
     * values, so every block in ModBloques.PROCESADO shares a single ProcesadoBE type.
     */
    public static final Supplier<BlockEntityType<AntenaRastreoBE>> ANTENA_RASTREO =
            BLOCK_ENTITIES.register("tracking_antenna", () -> BlockEntityType.Builder.of(
                    AntenaRastreoBE::new, ModBloques.ANTENA_RASTREO.get()).build(null));

    /** Uno solo para todas las máquinas de procesado. */
    public static final Supplier<BlockEntityType<ProcesadoBE>> PROCESADO =
            BLOCK_ENTITIES.register("processing_machine", () -> BlockEntityType.Builder.of(
                    ProcesadoBE::new,
                    ModBloques.PROCESADO.values().stream().map(DeferredHolder::get)
                            .toArray(Block[]::new)).build(null));

    /**
     * The class holds only static registrations and is never instantiated.
     */
    private ModBlockEntities() {
    }

    /**
     * Must be called once with the mod event bus during mod construction. Until then every
     * Supplier here is unbound, and calling get() on one fails.
     */
    public static void registrar(IEventBus bus) {
        BLOCK_ENTITIES.register(bus);
    }
}
