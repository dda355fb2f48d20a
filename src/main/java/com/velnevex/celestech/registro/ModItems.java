/*
 * Registers the mod's items in one deferred item register and groups the resulting holders into
 * public lists by kind. Loading the class runs the static fields and blocks in textual order.
 * Block items come first, built from the block holders in ModBloques, followed by standalone
 * items, upgrade chips, tanks, containment cells, materials and tools. Private helpers both
 * register an entry and append it to a list: material adds to MATERIALES, herramienta to
 * HERRAMIENTAS, and chipVisor to both HERRAMIENTAS and CHIPS_VISOR. Each list must therefore be
 * declared before the first field that calls its helper. No item object is built until registrar
 * attaches the register to the mod event bus and the stored suppliers run.
 */
package com.velnevex.celestech.registro;

import com.velnevex.celestech.item.MaquinaGeoItem;
import com.velnevex.celestech.item.MaquinaGrandeItem;
import com.velnevex.celestech.mejoras.ChipMejoraItem;
import com.velnevex.celestech.mejoras.TipoMejora;
import com.velnevex.celestech.tanque.TanqueItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Has only static members, and the private constructor blocks instances. Java runs static field
 * initializers and static blocks top to bottom. If a list declaration were moved below a field
 * whose helper appends to it, the helper would see null and class initialization would fail.
 */
public final class ModItems {

    /**
     * Every id given to it below becomes celestech:<id>. The deferred register rejects a name
     * registered twice, so ids taken from block paths, built by idChip or written literally must
     * never collide.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("celestech");

    /**
     * Filled by the static block that follows, in registration order, with the holders returned by
     * maquinaGeo and registerSimpleBlockItem. maquinaGrande returns nothing, so the items it
     * registers, generators included, exist in the registry but are not in this list.
     */
    public static final List<DeferredItem<BlockItem>> BLOQUES = new ArrayList<>();

    static { maquinaGrande(ModBloques.NUCLEO_FORJA); maquinaGrande(ModBloques.NUCLEO_CAMARA_SUPERNOVA); maquinaGrande(ModBloques.NUCLEO_COLAPSADOR); maquinaGrande(ModBloques.NUCLEO_COLECTOR); maquinaGrande(ModBloques.NUCLEO_COMPACTADOR); maquinaGrande(ModBloques.NUCLEO_INYECTOR); BLOQUES.add(maquinaGeo(ModBloques.NUCLEO_CARGADOR_ESTRUCTURAS, "cargador_estructuras")); maquinaGrande(ModBloques.CONSOLA_RADAR); maquinaGrande(ModBloques.MONTURA_CANON); maquinaGrande(ModBloques.NUCLEO_FABRICADOR); maquinaGrande(ModBloques.NUCLEO_FUNDICION); maquinaGrande(ModBloques.NUCLEO_CONDENSADOR); maquinaGrande(ModBloques.CONSOLA_SOLAR); maquinaGrande(ModBloques.NUCLEO_SILLA_CIRUGIA);
        // Each block in the GENERADORES map gets a MaquinaGrandeItem. The order in which the map
        // yields its values sets the order in which these items are registered.
        ModBloques.GENERADORES.values().forEach(ModItems::maquinaGrande);
        // Here the modelo string differs from the block path: whatever the block is called,
        // MaquinaGeoItem receives generador_termoelectrico.
        BLOQUES.add(maquinaGeo(ModBloques.GENERADOR_TERMO, "generador_termoelectrico"));
        maquinaGrande(ModBloques.NUCLEO_BANCO);
        maquinaGrande(ModBloques.PLATAFORMA);
        maquinaGrande(ModBloques.ASTILLERO_COHETES);
        maquinaGrande(ModBloques.NUCLEO_HANGAR);
        BLOQUES.add(maquinaGeo(ModBloques.CONSOLA_SEGURIDAD, "consola_seguridad"));
        // Each block in MESAS_IMPLANTES gets its own item id from its own path, but all of them
        // pass the same modelo string, mesa_implantes.
        ModBloques.MESAS_IMPLANTES.forEach(mesa -> BLOQUES.add(maquinaGeo(mesa, "mesa_implantes")));
        BLOQUES.add(maquinaGeo(ModBloques.ANTENA_RASTREO, "antena_rastreo"));
        BLOQUES.add(maquinaGeo(ModBloques.BOMBA_AGUA, "bomba_agua"));
        // registerSimpleBlockItem gives a plain BlockItem with default properties under the
        // block's own path. It is used for blocks that need no item subclass.
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.TANQUE_CREATIVO));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.TOMA_AIRE));
        BLOQUES.add(maquinaGeo(ModBloques.CARGADOR, "cargador"));
        BLOQUES.add(maquinaGeo(ModBloques.CENTRIFUGADORA, "centrifugadora_gases"));
        BLOQUES.add(maquinaGeo(ModBloques.CRIOGENIZADOR, "criogenizador"));
        // For each PROCESADO entry, the modelo string comes from the key's id() rather than from
        // the block path, so the item id and the model string can differ.
        ModBloques.PROCESADO.forEach((tipo, bloque) ->
                BLOQUES.add(maquinaGeo(bloque, tipo.id())));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.RAMPA));
        // Cables, pipes and tubes each become a plain BlockItem, in the iteration order of their
        // collections.
        for (var bloque : ModBloques.CABLES) {
            BLOQUES.add(ITEMS.registerSimpleBlockItem(bloque));
        }
        for (var bloque : ModBloques.TUBERIAS) {
            BLOQUES.add(ITEMS.registerSimpleBlockItem(bloque));
        }
        for (var bloque : ModBloques.TUBOS) {
            BLOQUES.add(ITEMS.registerSimpleBlockItem(bloque));
        }
        // This is the only block item in this block with non-default properties, which give it
        // EPIC rarity.
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.FUENTE_CREATIVA,
                new Item.Properties().rarity(net.minecraft.world.item.Rarity.EPIC)));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.CRISTAL_CONTENCION));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.MENA_PENTLANDITA));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.MENA_PENTLANDITA_PROFUNDA));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.MENA_ESPODUMENA));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.MENA_ESPODUMENA_PROFUNDA));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.MENA_ILMENITA));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.MENA_ILMENITA_PROFUNDA));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.CONDRITA_CARBONACEA));
        BLOQUES.add(ITEMS.registerSimpleBlockItem(ModBloques.CRISTAL_LUZ_ESTELAR)); }

    /**
     * Registers the item under the block's registry path, so the item and block share a name.
     * bloque.get() is called only inside the supplier, which the deferred register runs at
     * registration time. Calling it here, during class initialization, would not resolve yet.
     */
    private static void maquinaGrande(net.neoforged.neoforge.registries.DeferredBlock<?> bloque) {
        ITEMS.register(bloque.getId().getPath(),
                () -> new MaquinaGrandeItem(bloque.get(), new Item.Properties()));
    }

    /**
     * Uses the block path both as the item id and as the modelo string. For example, a block whose
     * path is bomba_agua would get modelo bomba_agua.
     */
    private static DeferredItem<BlockItem> maquinaGeo(net.neoforged.neoforge.registries.DeferredBlock<?> bloque) {
        return maquinaGeo(bloque, bloque.getId().getPath());
    }

    /**
     * Item id and modelo are independent: the id always comes from the block path, while modelo is
     * handed to MaquinaGeoItem unchanged. The holder is returned so callers can add it to BLOQUES.
     */
    private static DeferredItem<BlockItem> maquinaGeo(net.neoforged.neoforge.registries.DeferredBlock<?> bloque,
                                                      String modelo) {
        return ITEMS.register(bloque.getId().getPath(),
                () -> new MaquinaGeoItem(bloque.get(), new Item.Properties(), modelo));
    }

    /**
     * Stacks to 16, unlike most single-use items below, which set stacksTo(1).
     */
    public static final DeferredItem<com.velnevex.celestech.item.NucleoNebulosaItem> NUCLEO_NEBULOSA =
            ITEMS.register("nebula_core", () -> new com.velnevex.celestech.item.NucleoNebulosaItem(
                    new Item.Properties().stacksTo(16)
                            .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    public static final DeferredItem<com.velnevex.celestech.item.TabletaEstelarItem> TABLETA_ESTELAR =
            ITEMS.register("star_tablet", () -> new com.velnevex.celestech.item.TabletaEstelarItem(
                    new Item.Properties().stacksTo(1)));

    public static final DeferredItem<com.velnevex.celestech.item.TabletaMisionItem> TABLETA_MISION =
            ITEMS.register("mission_tablet", () -> new com.velnevex.celestech.item.TabletaMisionItem(
                    new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    /**
     * Evaluated at this point of static initialization, after ITEMS exists. chip() searches this
     * list, and its order follows TipoMejora.values(), then level.
     */
    public static final List<DeferredItem<ChipMejoraItem>> CHIPS = chips();

    public static final DeferredItem<com.velnevex.celestech.item.ModuloRastreoAntiguoItem> MODULO_RASTREO =
            ITEMS.register("minor_body_tracking_module",
                    () -> new com.velnevex.celestech.item.ModuloRastreoAntiguoItem(
                            new Item.Properties().stacksTo(1)
                                    .rarity(net.minecraft.world.item.Rarity.RARE)));

    public static final DeferredItem<com.velnevex.celestech.item.ParteCoheteItem> PARTE_DE_COHETE =
            ITEMS.register("rocket_part", () -> new com.velnevex.celestech.item.ParteCoheteItem(
                    new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    public static final DeferredItem<com.velnevex.celestech.ensamblador.EnsambladorItem> ENSAMBLADOR =
            ITEMS.register("structure_assembler",
                    () -> new com.velnevex.celestech.ensamblador.EnsambladorItem(
                            new Item.Properties().stacksTo(1)
                                    .rarity(net.minecraft.world.item.Rarity.RARE)));

    public static final DeferredItem<com.velnevex.celestech.item.HolotabletaItem> HOLOTABLETA =
            ITEMS.register("holotablet", () -> new com.velnevex.celestech.item.HolotabletaItem(
                    new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    /**
     * All three visors share GafasEstelaresItem. They differ only in rarity and in the trailing
     * int passed to the constructor: 1 here, 2 and 3 below.
     */
    public static final DeferredItem<com.velnevex.celestech.item.GafasEstelaresItem> GAFAS_ESTELARES =
            ITEMS.register("neural_visor", () -> new com.velnevex.celestech.item.GafasEstelaresItem(
                    new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.UNCOMMON), 1));

    public static final DeferredItem<com.velnevex.celestech.item.GafasEstelaresItem> VISOR_AVANZADO =
            ITEMS.register("advanced_neural_visor", () -> new com.velnevex.celestech.item.GafasEstelaresItem(
                    new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.RARE), 2));

    public static final DeferredItem<com.velnevex.celestech.item.GafasEstelaresItem> VISOR_HIPERAVANZADO =
            ITEMS.register("hyperadvanced_neural_visor", () -> new com.velnevex.celestech.item.GafasEstelaresItem(
                    new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.EPIC), 3));

    /**
     * DeferredSpawnEggItem takes the entity holder itself, so the entity type may be registered
     * after this item. The two hex ints are the egg's base and spot colors, as the spawn egg
     * constructor expects.
     */
    public static final DeferredItem<DeferredSpawnEggItem> DRON_COMBATE_HUEVO =
            ITEMS.register("combat_drone_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            com.velnevex.celestech.registro.ModEntidades.DRON_COMBATE,
                            0x2b2f34, 0xff8a1f, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> ALIEN_MASCOTA_HUEVO =
            ITEMS.register("stellar_alien_spawn_egg",
                    () -> new DeferredSpawnEggItem(
                            com.velnevex.celestech.registro.ModEntidades.ALIEN_MASCOTA,
                            0x74c477, 0xff8a1f, new Item.Properties()));

    public static final DeferredItem<com.velnevex.celestech.item.DronCombateItem> DRON_COMBATE =
            ITEMS.register("combat_drone",
                    () -> new com.velnevex.celestech.item.DronCombateItem(
                            new Item.Properties().stacksTo(1)
                                    .rarity(net.minecraft.world.item.Rarity.RARE)));

    /**
     * A plain Item made directly by registerSimpleItem rather than through material, so it is not
     * in MATERIALES.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> MODULO_BAHIA =
            ITEMS.registerSimpleItem("bay_module",
                    new Item.Properties().rarity(net.minecraft.world.item.Rarity.UNCOMMON));

    /**
     * The three hangar antennas share AntenaHangarItem and differ in the first constructor
     * argument (1, 2, 3) and in rarity. The beacon keeps the default rarity.
     */
    public static final DeferredItem<com.velnevex.celestech.item.AntenaHangarItem> ANTENA_BALIZA =
            ITEMS.register("surveillance_beacon",
                    () -> new com.velnevex.celestech.item.AntenaHangarItem(1, new Item.Properties().stacksTo(1)));

    public static final DeferredItem<com.velnevex.celestech.item.AntenaHangarItem> ANTENA_RADAR =
            ITEMS.register("surveillance_radar",
                    () -> new com.velnevex.celestech.item.AntenaHangarItem(
                            2, new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    public static final DeferredItem<com.velnevex.celestech.item.ChipSeguridadItem> CHIP_SEGURIDAD =
            ITEMS.register("security_chip",
                    () -> new com.velnevex.celestech.item.ChipSeguridadItem(
                            new Item.Properties().stacksTo(16)
                                    .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    public static final DeferredItem<com.velnevex.celestech.item.BancoChipsItem> BANCO_CHIPS =
            ITEMS.register("chip_bank", () -> new com.velnevex.celestech.item.BancoChipsItem(
                    new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.RARE)));

    public static final DeferredItem<com.velnevex.celestech.item.CartuchoTelemetriaItem> CARTUCHO_TELEMETRIA =
            ITEMS.register("telemetry_cartridge",
                    () -> new com.velnevex.celestech.item.CartuchoTelemetriaItem(
                            new Item.Properties().stacksTo(16)
                                    .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    public static final DeferredItem<com.velnevex.celestech.item.AntenaHangarItem> ANTENA_MATRIZ =
            ITEMS.register("detection_array",
                    () -> new com.velnevex.celestech.item.AntenaHangarItem(
                            3, new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.RARE)));

    public static final DeferredItem<com.velnevex.celestech.item.MateriaEstelarItem> MATERIA_ESTELAR =
            ITEMS.register("stellar_matter",
                    () -> new com.velnevex.celestech.item.MateriaEstelarItem(
                            new Item.Properties().rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    /**
     * The static block below fills all three lists, so it must come after these declarations.
     * TANQUES_LIQUIDOS and TANQUES_GASES split the tanks, and TANQUES holds every one of them.
     */
    public static final List<DeferredItem<TanqueItem>> TANQUES_LIQUIDOS = new ArrayList<>();
    public static final List<DeferredItem<TanqueItem>> TANQUES_GASES    = new ArrayList<>();
    public static final List<DeferredItem<TanqueItem>> TANQUES = new ArrayList<>();
    static {
        for (var bloque : ModBloques.TANQUES) {
            // The item id is the block path. A path starting with gas_ sends the holder to
            // TANQUES_GASES, and any other path sends it to TANQUES_LIQUIDOS. Both cases also add
            // it to TANQUES, in ModBloques.TANQUES order.
            var item = ITEMS.register(bloque.getId().getPath(),
                    () -> new TanqueItem(bloque.get(), new Item.Properties()));
            (bloque.getId().getPath().startsWith("gas_") ? TANQUES_GASES : TANQUES_LIQUIDOS).add(item);
            TANQUES.add(item);
        }
    }

    public static final List<DeferredItem<com.velnevex.celestech.item.CeldaContencionItem>> CELDAS =
            new ArrayList<>();
    static {
        // Registers five cells, containment_cell_1 to containment_cell_5. For example, tier 3
        // registers containment_cell_3 with CeldaContencionItem(3, …), stacking to 16.
        for (int tier = 1; tier <= 5; tier++) {
            // The lambda needs an effectively final value. The loop variable changes each pass, so
            // each tier is captured through its own copy.
            int t = tier;
            CELDAS.add(ITEMS.register("containment_cell_" + t,
                    () -> new com.velnevex.celestech.item.CeldaContencionItem(
                            t, new Item.Properties().stacksTo(16))));
        }
    }

    /**
     * Must stay above the first material(...) field. Otherwise material() would append to a null
     * list during class initialization.
     */
    public static final List<DeferredItem<Item>> MATERIALES = new ArrayList<>();

    public static final DeferredItem<com.velnevex.celestech.transporte.ClasificadorItem> CLASIFICADOR =
            ITEMS.register("junction_sorter",
                    () -> new com.velnevex.celestech.transporte.ClasificadorItem(new Item.Properties()));

    public static final DeferredItem<com.velnevex.celestech.item.LlaveInglesaItem> LLAVE_INGLESA =
            ITEMS.register("wrench", () -> new com.velnevex.celestech.item.LlaveInglesaItem(
                    new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    /**
     * Each material is a plain Item whose only property is its rarity. It is added to MATERIALES
     * in declaration order, so inserting a field here changes that list's order.
     */
    public static final DeferredItem<Item> VIDRIO_CONTENCION =
            material("containment_glass", Rarity.COMMON);
    public static final DeferredItem<Item> LINGOTE_ACERO =
            material("steel_ingot", Rarity.COMMON);
    public static final DeferredItem<Item> ALEACION_SOLAR =
            material("solar_alloy", Rarity.COMMON);
    public static final DeferredItem<Item> PLASMA_CONDENSADO =
            material("condensed_plasma", Rarity.UNCOMMON);
    public static final DeferredItem<Item> LENTE_MOISSANITA =
            material("moissanite_lens", Rarity.UNCOMMON);
    public static final DeferredItem<Item> BARRA_TECNECIO =
            material("technetium_rod", Rarity.UNCOMMON);
    public static final DeferredItem<Item> DIAMANTE_ESTELAR =
            material("stellar_diamond", Rarity.RARE);
    public static final DeferredItem<Item> ALEACION_IRIDIO =
            material("iridium_alloy", Rarity.RARE);
    public static final DeferredItem<Item> SUPERCONDUCTOR =
            material("superconductor", Rarity.EPIC);
    public static final DeferredItem<Item> NEUTRONIO =
            material("neutronium", Rarity.EPIC);

    public static final DeferredItem<Item> PLACA_ALEACION_SOLAR =
            material("solar_alloy_plate", Rarity.COMMON);
    public static final DeferredItem<Item> PLACA_DEGENERADA =
            material("degenerate_plate", Rarity.UNCOMMON);
    public static final DeferredItem<Item> PLACA_IRIDIO =
            material("iridium_plate", Rarity.RARE);
    public static final DeferredItem<Item> MATERIA_DEGENERADA =
            material("degenerate_matter", Rarity.UNCOMMON);
    public static final DeferredItem<Item> CRISTAL_PULSANTE =
            material("pulsing_crystal", Rarity.UNCOMMON);
    public static final DeferredItem<Item> HIERRO_NUCLEO =
            material("core_iron", Rarity.RARE);
    public static final DeferredItem<Item> VIENTO_ESTELAR_CONDENSADO =
            material("condensed_stellar_wind", Rarity.RARE);
    public static final DeferredItem<Item> ESCORIA_ESTELAR =
            material("stellar_slag", Rarity.COMMON);
    public static final DeferredItem<Item> PENTLANDITA =
            material("pentlandite", Rarity.COMMON);
    public static final DeferredItem<Item> ESPODUMENA =
            material("spodumene", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_HIERRO =
            material("iron_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_NIQUEL =
            material("nickel_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_LITIO =
            material("lithium_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_COBRE =
            material("copper_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_ORO =
            material("gold_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_CARBON =
            material("coal_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_DIAMANTE =
            material("diamond_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_ESMERALDA =
            material("emerald_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_LAPISLAZULI =
            material("lapis_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_CUARZO =
            material("quartz_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_CHATARRA_NETHERITA =
            material("netherite_scrap_dust", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_ESTELAR =
            material("stardust", Rarity.UNCOMMON);
    public static final DeferredItem<Item> LINGOTE_NIQUEL =
            material("nickel_ingot", Rarity.COMMON);
    public static final DeferredItem<Item> LINGOTE_LITIO =
            material("lithium_ingot", Rarity.COMMON);
    public static final DeferredItem<Item> PLACA_ACERO =
            material("steel_plate", Rarity.COMMON);
    public static final DeferredItem<Item> PLACA_NIQUEL =
            material("nickel_plate", Rarity.COMMON);
    public static final DeferredItem<Item> LINGOTE_INVAR =
            material("invar_ingot", Rarity.COMMON);
    public static final DeferredItem<Item> CIRCUITO_BASICO =
            material("basic_circuit", Rarity.COMMON);
    public static final DeferredItem<Item> NUCLEO_SEGURIDAD =
            material("security_core", Rarity.UNCOMMON);
    public static final DeferredItem<Item> BOBINA_COBRE =
            material("copper_coil", Rarity.COMMON);
    public static final DeferredItem<Item> CRISOL_CERAMICO_CRUDO =
            material("unfired_ceramic_crucible", Rarity.COMMON);
    public static final DeferredItem<Item> CRISOL_CERAMICO =
            material("ceramic_crucible", Rarity.COMMON);
    public static final DeferredItem<Item> CELDA_BATERIA_1 =
            material("battery_cell_1", Rarity.COMMON);
    public static final DeferredItem<Item> LITIO_ESTELAR =
            material("stellar_lithium", Rarity.UNCOMMON);
    public static final DeferredItem<Item> HIDROGENO_ESTELAR =
            material("stellar_hydrogen", Rarity.UNCOMMON);
    public static final DeferredItem<Item> PLASMA_FULGURACION =
            material("flare_plasma", Rarity.UNCOMMON);

    public static final DeferredItem<Item> ILMENITA =
            material("ilmenite", Rarity.COMMON);
    public static final DeferredItem<Item> POLVO_ILMENITA =
            material("ilmenite_dust", Rarity.COMMON);
    public static final DeferredItem<Item> LINGOTE_TITANIO =
            material("titanium_ingot", Rarity.COMMON);
    public static final DeferredItem<Item> PLACA_TITANIO =
            material("titanium_plate", Rarity.COMMON);
    public static final DeferredItem<Item> SILICIO =
            material("silicon", Rarity.COMMON);

    public static final DeferredItem<Item> GRANO_PRESOLAR =
            material("presolar_grain", Rarity.RARE);
    public static final DeferredItem<Item> MATERIA_OSCURA =
            material("dark_matter", Rarity.EPIC);
    public static final DeferredItem<Item> GRAVITONES =
            material("gravitons", Rarity.EPIC);
    public static final DeferredItem<Item> ORO_KILONOVA =
            material("kilonova_gold", Rarity.EPIC);
    public static final DeferredItem<Item> MATERIA_EXOTICA =
            material("exotic_matter", Rarity.EPIC);
    public static final DeferredItem<Item> CIRCUITO_CUANTICO =
            material("quantum_circuit", Rarity.EPIC);
    public static final DeferredItem<Item> MATERIA_COMPRIMIDA =
            material("compressed_matter", Rarity.RARE);
    public static final DeferredItem<Item> CELDA_SINGULARIDAD =
            material("singularity_cell", Rarity.EPIC);
    public static final DeferredItem<Item> CORONA_CUASAR =
            material("quasar_crown", Rarity.EPIC);

    /**
     * Declared before CARGADOR_SOLAR and before the visor chips, because herramienta appends to it
     * as those fields initialize.
     */
    public static final List<DeferredItem<? extends Item>> HERRAMIENTAS = new ArrayList<>();

    /**
     * Registered through herramienta, so it lands in HERRAMIENTAS but not in CHIPS_VISOR.
     */
    public static final DeferredItem<com.velnevex.celestech.item.CargadorSolarItem> CARGADOR_SOLAR =
            herramienta("folding_solar_charger", () -> new com.velnevex.celestech.item.CargadorSolarItem(
                    new Item.Properties()));

    /**
     * Must precede the chipVisor fields below, because chipVisor appends to it.
     */
    public static final List<DeferredItem<com.velnevex.celestech.item.ChipVisorItem>> CHIPS_VISOR =
            new ArrayList<>();

    /**
     * The second argument is passed to ChipVisorItem as its clave. The first is the item id.
     */
    public static final DeferredItem<com.velnevex.celestech.item.ChipVisorItem> CHIP_RASTREO_MOBS =
            chipVisor("mob_tracking_chip", "rastreo_mobs");

    public static final DeferredItem<com.velnevex.celestech.item.ChipVisorItem> CHIP_PROSPECCION =
            chipVisor("prospecting_chip", "prospeccion");

    /**
     * Linear search over CHIPS that returns the first holder whose item matches both type and
     * level. It returns null when no chip was registered for that pair, for example level 0 or a
     * level above tipo.niveles().
     */
    @Nullable
    public static ChipMejoraItem chip(TipoMejora tipo, int nivel) {
        // c.get() resolves the registered item, so this lookup only works once item registration
        // has run.
        for (DeferredItem<ChipMejoraItem> c : CHIPS) {
            if (c.get().tipo() == tipo && c.get().nivel() == nivel) return c.get();
        }
        return null;
    }

    /** id de ítem del chip según tipo y nivel. */
    private static String idChip(TipoMejora tipo, int n) {
        // A switch expression with no default: adding a constant to TipoMejora requires a case
        // here, or this method no longer compiles.
        String base = switch (tipo) {
            case VELOCIDAD       -> "speed_chip";
            case EFICIENCIA      -> "efficiency_chip";
            case RENDIMIENTO     -> "yield_chip";
            case CAPACIDAD       -> "capacity_chip";
            case ESTABILIDAD     -> "stability_chip";
            case RECICLAJE       -> "recycling_chip";
            case REFRIGERACION   -> "cooling_chip";
            case CARGA_AUTOMATICA -> "auto_loading_chip";
            case TELEMETRIA      -> "telemetry_chip";
            case RED             -> "network_chip";
            case CAUDAL          -> "throughput_chip";
            // This is the only type whose base name depends on the level: n = 1 gives
            // basic_analysis_chip, and any other n gives advanced_analysis_chip.
            case ANALISIS        -> n == 1 ? "basic_analysis_chip" : "advanced_analysis_chip";
            case FLOTA           -> "fleet_chip";
            case BODEGA          -> "hold_chip";
            case PROSPECCION     -> "targeted_prospecting_chip";
            case REGRESO         -> "assisted_return_chip";
            case PUNTERIA        -> "auto_aim_chip";
            case ESCANER         -> "auto_scanner_chip";
            case CADENCIA        -> "cadence_chip";
            case REPARACION      -> "rapid_repair_chip";
            case ALCANCE         -> "reach_chip";
            case GRUA            -> "fast_crane_chip";
            case COMBUSTION      -> "slow_burn_chip";
            case SEGUIDOR        -> "solar_tracker_chip";
            case BLINDAJE        -> "weather_shield_chip";
            case RASTREO         -> "minor_body_tracking_chip";
            case AISLAMIENTO     -> "insulation_chip";
        };
        // ANALISIS returns here, before any suffix is added, so its ids never end in _n.
        if (tipo == TipoMejora.ANALISIS) return base;
        if (tipo.niveles() == 1 && !base.endsWith("_chip")) return base;
        // estos tipos llevan siempre el sufijo de nivel, aunque tengan uno solo
        if (tipo == TipoMejora.REFRIGERACION
                || tipo == TipoMejora.CARGA_AUTOMATICA
                || tipo == TipoMejora.TELEMETRIA
                || tipo == TipoMejora.RED
                || tipo == TipoMejora.ALCANCE) return base + "_" + n;
        // For every other type, a single-level type keeps the bare base and a multi-level type
        // gets the level appended. For example, if RENDIMIENTO had niveles() of 3, n = 2 would
        // give yield_chip_2. If it had niveles() of 1, n = 1 would give yield_chip.
        return tipo.niveles() == 1 ? base : base + "_" + n;
    }

    /**
     * Registers one chip per level from 1 to tipo.niveles() for every TipoMejora, with ids from
     * idChip. A type whose niveles() is 0 or less registers nothing.
     */
    private static List<DeferredItem<ChipMejoraItem>> chips() {
        List<DeferredItem<ChipMejoraItem>> l = new ArrayList<>();
        for (TipoMejora tipo : TipoMejora.values()) {
            for (int n = 1; n <= tipo.niveles(); n++) {
                // Captured copy of n for the supplier, which runs later, after the loop has
                // finished.
                int nivel = n;
                // Rarity rises with level: level 3 is RARE, level 2 UNCOMMON, and level 1 or any
                // other level COMMON. Every chip stacks to 16.
                l.add(ITEMS.register(idChip(tipo, n),
                        () -> new ChipMejoraItem(tipo, nivel, new Item.Properties().stacksTo(16)
                                .rarity(nivel == 3 ? net.minecraft.world.item.Rarity.RARE
                                      : nivel == 2 ? net.minecraft.world.item.Rarity.UNCOMMON
                                      : net.minecraft.world.item.Rarity.COMMON))));
            }
        }
        return l;
    }

    /**
     * Goes through herramienta, so each visor chip ends up in both HERRAMIENTAS and CHIPS_VISOR,
     * always with UNCOMMON rarity.
     */
    private static DeferredItem<com.velnevex.celestech.item.ChipVisorItem> chipVisor(
            String itemId, String clave) {
        DeferredItem<com.velnevex.celestech.item.ChipVisorItem> d = herramienta(itemId,
                () -> new com.velnevex.celestech.item.ChipVisorItem(
                        new Item.Properties().rarity(
                                net.minecraft.world.item.Rarity.UNCOMMON), clave));
        CHIPS_VISOR.add(d);
        return d;
    }

    /**
     * Registers under id and appends the holder to HERRAMIENTAS. The generic T lets callers keep
     * the concrete item type on the returned holder.
     */
    private static <T extends Item> DeferredItem<T> herramienta(
            String id, Supplier<? extends T> item) {
        DeferredItem<T> d = ITEMS.register(id, item);
        HERRAMIENTAS.add(d);
        return d;
    }

    /**
     * Registers a plain Item carrying only the given rarity and appends it to MATERIALES. The
     * caller keeps the holder in its own field.
     */
    private static DeferredItem<Item> material(String id, Rarity rareza) {
        DeferredItem<Item> item = ITEMS.registerSimpleItem(id,
                new Item.Properties().rarity(rareza));
        MATERIALES.add(item);
        return item;
    }

    private ModItems() {
    }

    /**
     * Calling this static method loads the class, so all the static initializers above have run
     * and queued every entry before the register is attached to the bus. It should be called once
     * with the mod event bus, since the deferred register refuses a second bus.
     */
    public static void registrar(IEventBus bus) {
        ITEMS.register(bus);
    }
}
