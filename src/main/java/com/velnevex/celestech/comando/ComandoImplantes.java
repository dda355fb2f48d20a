/*
 * Registers the operator-only /celestech implant subcommands and runs them on the player who
 * issues them. Players type English family names, which FAMILIAS translates to the internal
 * identifiers used by CatalogoImplantes, ReglasImplantes and the stored DatosImplantes. Each
 * changing subcommand reads the player's CUERPO attachment and stores a new value, either from
 * ReglasImplantes or the empty value. It then calls EfectosImplantes.aplicar so the player's
 * effects follow the stored data. status goes the other way, mapping internal identifiers back to
 * English names for display.
 */
package com.velnevex.celestech.comando;

import com.velnevex.celestech.implantes.CatalogoImplantes;
import com.velnevex.celestech.implantes.DatosImplantes;
import com.velnevex.celestech.implantes.EfectosImplantes;
import com.velnevex.celestech.implantes.Mejora;
import com.velnevex.celestech.implantes.ReglasImplantes;
import com.velnevex.celestech.registro.ModImplantes;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /celestech implant install|remove|clear|status} — sobre ti mismo.
 * La familia se escribe con el nombre inglés; el sistema la identifica por
 * dentro en español.
 */
@EventBusSubscriber(modid = "celestech")
public final class ComandoImplantes {

    private ComandoImplantes() { }

    /** Nombre inglés para el jugador → identificador interno (español). */
    private static final Map<String, String> FAMILIAS = new LinkedHashMap<>();

    static {
        // Each pair is the English name followed by the internal identifier. The LinkedHashMap
        // keeps insertion order, so tab suggestions and the reverse lookup in nombreEn follow this
        // listing order. A repeated English key would keep only its last internal value.
        String[][] pares = {
            {"adrenaline", "adrenalina"}, {"thermal_insulator", "aislante_termico"},
            {"hydraulic_fins", "aletas_hidraulicas"}, {"shock_absorbers", "amortiguadores"},
            {"tissue_analyzer", "analizador_tejidos"}, {"learning", "aprendizaje"},
            {"reinforced_frame", "armazon_reforzado"}, {"biogenerator", "biogenerador"},
            {"blast_shielding", "blindaje_antiexplosion"}, {"implanted_pocket", "bolsillo_implantado"},
            {"telescopic_arms", "brazos_telescopicos"}, {"tool_calibrator", "calibrador_herramienta"},
            {"vein_calibrator", "calibrador_veta"}, {"optical_camouflage", "camuflaje_optico"},
            {"reinforced_heart", "corazon_reforzado"}, {"reactive_discharge", "descarga_reactiva"},
            {"thermal_edge", "filo_termico"}, {"precise_strike", "golpe_certero"},
            {"reduced_gravity", "gravedad_reducida"}, {"sweeping_blade", "hoja_barrida"},
            {"boost", "impulso"}, {"induction", "induccion"}, {"intuition", "intuicion"},
            {"magnetic_hands", "manos_magneticas"}, {"metabolism", "metabolismo"},
            {"springs", "muelles"}, {"combat_muscle", "musculo_combate"},
            {"nanomedicine", "nanomedicina"}, {"energy_core", "nucleo_energetico"},
            {"percussor", "percutor"}, {"feline_step", "pisada_felina"},
            {"firm_step", "pisada_firme"}, {"subdermal_plates", "placas_subdermicas"},
            {"neural_processor", "procesador_neural"}, {"lungs", "pulmones"},
            {"reflexes", "reflejos"}, {"extraction_selector", "selector_extraccion"},
            {"hermetic_seal", "sellado_hermetico"}, {"arm_servos", "servos_brazo"},
            {"leg_servos", "servos_pierna"}, {"immune_system", "sistema_inmune"},
            {"overdrive", "sobremarcha"}, {"climber", "trepador"},
            {"tunnel", "tunel"}, {"vein_miner", "veta"}
        };
        for (String[] p : pares) {
            FAMILIAS.put(p[0], p[1]);
        }
    }

    /**
     * The lookup ignores case by lowercasing with the root locale, so "Adrenaline" gives
     * "adrenalina". An unknown name yields an empty string rather than null, and callers either
     * test it with isEmpty or pass it on to the catalog.
     */
    private static String interna(String nombre) {
        return FAMILIAS.getOrDefault(nombre.toLowerCase(java.util.Locale.ROOT), "");
    }

    /**
     * Reverse lookup by linear scan over the map. An internal identifier with no English entry is
     * returned unchanged, so status still shows every installed family.
     */
    private static String nombreEn(String interno) {
        for (Map.Entry<String, String> e : FAMILIAS.entrySet()) {
            if (e.getValue().equals(interno)) {
                return e.getKey();
            }
        }
        return interno;
    }

    @SubscribeEvent
    static void registrar(RegisterCommandsEvent e) {
        // The family argument is a single word with suggestions from FAMILIAS, but any word is
        // accepted and checked later. Brigadier limits level to 1..3 before instalar runs.
        LiteralArgumentBuilder<CommandSourceStack> implante = Commands.literal("implant")
            .then(Commands.literal("install")
                .then(Commands.argument("family", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(FAMILIAS.keySet(), b))
                    .then(Commands.argument("level", IntegerArgumentType.integer(1, 3))
                        .executes(c -> instalar(c.getSource(),
                            StringArgumentType.getString(c, "family"),
                            IntegerArgumentType.getInteger(c, "level"))))))
            .then(Commands.literal("remove")
                .then(Commands.argument("family", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(FAMILIAS.keySet(), b))
                    .executes(c -> quitar(c.getSource(), StringArgumentType.getString(c, "family")))))
            .then(Commands.literal("clear")
                .executes(c -> limpiar(c.getSource())))
            .then(Commands.literal("status")
                .executes(c -> estado(c.getSource())));

        // This attaches under the celestech root with permission level 2. ComandoMeteoritos
        // registers the same root literal, and Brigadier merges the children of nodes with the
        // same name.
        e.getDispatcher().register(Commands.literal("celestech")
            .requires(s -> s.hasPermission(2))
            .then(implante));
    }

    private static int instalar(CommandSourceStack fuente, String familia, int nivel)
            throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, for example the server
        // console, before any data is touched.
        ServerPlayer j = fuente.getPlayerOrException();
        String interna = interna(familia);
        // Unknown English names become an empty identifier here. A null from the catalog is the
        // only failure case this command checks, and it returns 0.
        Mejora m = CatalogoImplantes.actual().de(interna, nivel);
        if (m == null) {
            fuente.sendFailure(Component.translatable(
                "comando.celestech.implante.no_existe", familia, nivel));
            return 0;
        }
        // The stored data is replaced, not edited: ReglasImplantes.instalar receives the current
        // value and the catalog and returns the value to store. Effects are reapplied only after
        // the new data is set, so they see the updated implants.
        j.setData(ModImplantes.CUERPO,
            ReglasImplantes.instalar(j.getData(ModImplantes.CUERPO),
                interna, nivel, CatalogoImplantes.actual()));
        EfectosImplantes.aplicar(j);
        fuente.sendSuccess(() -> Component.translatable(
            "comando.celestech.implante.instalado", familia, nivel), false);
        return 1;
    }

    private static int quitar(CommandSourceStack fuente, String familia)
            throws CommandSyntaxException {
        ServerPlayer j = fuente.getPlayerOrException();
        // Unlike install, an unrecognised name is passed through as typed, so a family can also be
        // removed by its internal identifier. The success message is sent whenever the source is a
        // player.
        j.setData(ModImplantes.CUERPO,
            ReglasImplantes.desinstalar(j.getData(ModImplantes.CUERPO),
                interna(familia).isEmpty() ? familia : interna(familia)));
        EfectosImplantes.aplicar(j);
        fuente.sendSuccess(() -> Component.translatable(
            "comando.celestech.implante.quitado", familia), false);
        return 1;
    }

    private static int limpiar(CommandSourceStack fuente) throws CommandSyntaxException {
        ServerPlayer j = fuente.getPlayerOrException();
        // Clearing stores the shared empty value directly instead of going through
        // ReglasImplantes.
        j.setData(ModImplantes.CUERPO, DatosImplantes.VACIO);
        EfectosImplantes.aplicar(j);
        fuente.sendSuccess(() -> Component.translatable("comando.celestech.implante.vacio"), false);
        return 1;
    }

    private static int estado(CommandSourceStack fuente) throws CommandSyntaxException {
        ServerPlayer j = fuente.getPlayerOrException();
        DatosImplantes d = j.getData(ModImplantes.CUERPO);
        CatalogoImplantes.Catalogo c = CatalogoImplantes.actual();
        StringBuilder s = new StringBuilder();
        // Each entry adds a leading space, so two implants give for example " adrenaline 2
        // reflexes 1". With nothing installed the string is empty.
        for (var i : d.todoInstalado()) {
            s.append(' ').append(nombreEn(i.familia())).append(' ').append(i.nivel());
        }
        int carga = ReglasImplantes.carga(d, c);
        // Load and limit are both computed from the same snapshot d and catalog c, so the two
        // reported numbers agree with each other.
        int tope = ReglasImplantes.tope(d, 3, c);
        fuente.sendSuccess(() -> Component.translatable(
            "comando.celestech.implante.estado", s.toString(), carga, tope), false);
        return 1;
    }
}
