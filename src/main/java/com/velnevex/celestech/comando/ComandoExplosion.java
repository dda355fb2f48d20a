/*
 * Registers the explosion subcommand under the operator-level celestech root. A fixed table maps
 * the English words typed in the command to internal type ids. explotar resolves the word to a
 * TipoAstro by comparing that id with each type's serialized name, turns the level's time of day
 * and the player's look direction into a sky point with Cielo.esfera, and has the server's
 * Firmamento explode that type there. The clear branch asks the same Firmamento to clear its
 * remnants, and nombre reads the table backwards for display.
 */
package com.velnevex.celestech.comando;

import com.velnevex.celestech.astro.TipoAstro;
import com.velnevex.celestech.cielo.Cielo;
import com.velnevex.celestech.cielo.Firmamento;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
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
 * {@code /celestech explosion}: hace explotar un astro del tipo indicado en el punto del
 * cielo al que mira el jugador. {@code /celestech explosion clear} limpia los remanentes
 * del {@link Firmamento}.
 */
@EventBusSubscriber(modid = "celestech")
public final class ComandoExplosion {
    private ComandoExplosion() {}

    /** Nombre del comando → id interno del tipo. */
    private static final Map<String, String> ASTROS = new LinkedHashMap<>();

    static {
        // Each pair is {command word, internal id}; pulsar and magnetar use the same text on both
        // sides.
        String[][] pares = {
                {"brown_dwarf", "enana_marron"}, {"red_dwarf", "enana_roja"},
                {"flare_star", "estrella_fulgurante"}, {"orange_dwarf", "enana_naranja"},
                {"yellow_dwarf", "enana_amarilla"}, {"white_dwarf", "enana_blanca"},
                {"blue_star", "estrella_azul"}, {"red_giant", "gigante_roja"},
                {"cepheid_variable", "variable_cefeida"}, {"red_supergiant", "supergigante_roja"},
                {"hypergiant", "hipergigante"}, {"pulsar", "pulsar"}, {"magnetar", "magnetar"},
                {"stellar_black_hole", "agujero_negro_estelar"},
                {"supermassive_black_hole", "agujero_negro_supermasivo"}, {"quasar", "cuasar"}
        };
        for (String[] p : pares) {
            ASTROS.put(p[0], p[1]);
        }
    }

    /**
     * Nombre inglés legible del tipo —el que se puede escribir en el comando— a partir de
     * su id interno; si no lo conoce, devuelve el id tal cual.
     */
    public static String nombre(String idInterno) {
        // A linear search over the values that returns the first key whose id matches, so
        // "enana_roja" gives "red_dwarf".
        for (Map.Entry<String, String> e : ASTROS.entrySet()) {
            if (e.getValue().equals(idInterno)) {
                return e.getKey();
            }
        }
        return idInterno;
    }

    @SubscribeEvent
    static void registrar(RegisterCommandsEvent e) {
        // Brigadier prefers a matching literal over an argument, so the word clear always takes
        // the clear branch and never reaches the astro argument.
        e.getDispatcher().register(Commands.literal("celestech")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("explosion")
                        .then(Commands.literal("clear")
                                .executes(c -> {
                                    Firmamento.de(c.getSource().getServer())
                                            .limpiarRemanentes(c.getSource().getServer());
                                    c.getSource().sendSuccess(
                                            () -> Component.translatable("comando.celestech.explosion.limpio"),
                                            true);
                                    return 1;
                                }))
                        .then(Commands.argument("astro", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(ASTROS.keySet(), b))
                                .executes(ComandoExplosion::explotar))));
    }

    private static int explotar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Input in any case matches the keys. A word missing from the table, or one whose id
        // matches no TipoAstro serialized name, leaves tipo null and produces a failure that names
        // the typed word.
        String nombre = StringArgumentType.getString(c, "astro").toLowerCase(Locale.ROOT);
        String id = ASTROS.getOrDefault(nombre, "");
        TipoAstro tipo = Arrays.stream(TipoAstro.values())
                .filter(t -> t.getSerializedName().equals(id)).findFirst().orElse(null);
        if (tipo == null) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.explosion.desconocido", nombre));
            return 0;
        }
        // Throws when the source is not a player, such as the console, and this happens after the
        // type has been resolved.
        ServerPlayer jugador = c.getSource().getPlayerOrException();
        // Punto del cielo al que mira el jugador a la hora actual.
        float[] punto = Cielo.esfera(jugador.serverLevel().getTimeOfDay(1.0F), jugador.getLookAngle());
        Firmamento.de(jugador.server).explotar(jugador.server, tipo, punto[0], punto[1]);
        c.getSource().sendSuccess(
                () -> Component.translatable("comando.celestech.explosion.hecho", tipo.nombre()), true);
        return 1;
    }
}
