/*
 * Registers the operator-only /celestech meteorites subcommands, which control the server-wide
 * meteor shower and drop single impacts. start, stop and status act on the GestorLluviaMeteoritos
 * obtained for the running server. spawn maps an English type name through TIPOS to a
 * TipoMeteorito, generates an impact near where the caller is looking, and records it in
 * RegistroMeteoritos. Handlers return 1 when they act and 0 when nothing was done or the shower is
 * inactive.
 */
package com.velnevex.celestech.comando;

import com.velnevex.celestech.meteorito.GeneradorImpactoMeteorito;
import com.velnevex.celestech.meteorito.GestorLluviaMeteoritos;
import com.velnevex.celestech.meteorito.ImpactoRegistrado;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;
import com.velnevex.celestech.meteorito.TipoMeteorito;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** {@code /celestech meteorites start|spawn <tipo>|stop|status}. */
@EventBusSubscriber(modid = "celestech")
public final class ComandoMeteoritos {

    private ComandoMeteoritos() { }

    /** Duración por defecto de la lluvia, en minutos. */
    private static final int MINUTOS_POR_DEFECTO = 10;

    /** Tipos accesibles por nombre inglés → identificador interno (español). */
    private static final Map<String, String> TIPOS = new LinkedHashMap<>();

    static {
        // Pairs of English command name and internal identifier. The LinkedHashMap keeps this
        // order both for suggestions and for the list printed on an unknown type.
        String[][] pares = {
            {"iron", "hierro"}, {"copper", "cobre"}, {"gold", "oro"},
            {"pentlandite", "pentlandita"}, {"spodumene", "espodumena"},
            {"stardust", "polvo_estelar"}, {"chondrite", "condrita"},
            {"coal", "carbon"}, {"redstone", "redstone"}, {"lapis", "lapislazuli"},
            {"ilmenite", "ilmenita"}, {"diamond", "diamante"}
        };
        for (String[] p : pares) {
            TIPOS.put(p[0], p[1]);
        }
    }

    @SubscribeEvent
    static void registrar(RegisterCommandsEvent e) {
        // start accepts zero, one or two arguments: with no minutes it uses MINUTOS_POR_DEFECTO,
        // and a seed can only follow minutes. Brigadier rejects minutes outside 1..120 and seeds
        // outside 0..999999 before iniciar runs.
        e.getDispatcher().register(Commands.literal("celestech")
            .requires(src -> src.hasPermission(2))
            .then(Commands.literal("meteorites")
                .then(Commands.literal("start")
                    .executes(c -> iniciar(c, MINUTOS_POR_DEFECTO, null))
                    .then(Commands.argument("minutes", IntegerArgumentType.integer(1, 120))
                        .executes(c -> iniciar(c, IntegerArgumentType.getInteger(c, "minutes"), null))
                        .then(Commands.argument("seed", IntegerArgumentType.integer(0, 999999))
                            .executes(c -> iniciar(
                                c, IntegerArgumentType.getInteger(c, "minutes"),
                                IntegerArgumentType.getInteger(c, "seed"))))))
                .then(Commands.literal("spawn")
                    .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(TIPOS.keySet(), b))
                        .executes(ComandoMeteoritos::generar)))
                .then(Commands.literal("stop")
                    .executes(ComandoMeteoritos::detener))
                .then(Commands.literal("status")
                    .executes(ComandoMeteoritos::estado))));
    }

    /** Con {@code semilla} nula se usa la variante de {@code iniciarLluvia} sin semilla. */
    private static int iniciar(CommandContext<CommandSourceStack> c, int minutos, Integer semilla) {
        MinecraftServer servidor = c.getSource().getServer();
        GestorLluviaMeteoritos gestor = GestorLluviaMeteoritos.de(servidor);
        if (semilla == null) {
            // Minutes become game ticks at 1200 per minute (20 per second): the default 10 gives
            // 12000 ticks and the maximum 120 gives 144000. The long literal keeps the product in
            // long arithmetic.
            gestor.iniciarLluvia(servidor, minutos * 1200L, true);
        } else {
            gestor.iniciarLluvia(servidor, minutos * 1200L, true, semilla);
        }
        // The true flag on sendSuccess also notifies other operators and the log.
        c.getSource().sendSuccess(() -> Component.translatable(
            "comando.celestech.meteoritos.iniciada", minutos), true);
        return 1;
    }

    private static int generar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The name is lowercased with the root locale so "Iron" matches "iron". It is checked
        // before requiring a player, so an unknown type from the console still gets the failure
        // message listing every valid name.
        String nombre = StringArgumentType.getString(c, "type").toLowerCase(java.util.Locale.ROOT);
        String interno = TIPOS.get(nombre);
        if (interno == null) {
            c.getSource().sendFailure(Component.translatable(
                "comando.celestech.meteoritos.tipo_desconocido", nombre,
                String.join(", ", TIPOS.keySet())));
            return 0;
        }
        ServerPlayer jugador = c.getSource().getPlayerOrException();
        ServerLevel nivel = c.getSource().getLevel();
        // Donde apunta el jugador; si no mira a un bloque, 20 bloques por delante.
        HitResult mira = jugador.pick(100.0, 1.0F, false);
        BlockPos objetivo = mira.getType() == HitResult.Type.BLOCK
            ? ((BlockHitResult) mira).getBlockPos()
            : jugador.blockPosition().relative(jugador.getDirection(), 20);

        TipoMeteorito tipo = TipoMeteorito.porId(interno);
        // Only the X and Z of the target are passed in. The generator decides the height and
        // returns the actual site, which is what gets recorded and reported.
        BlockPos sitio = GeneradorImpactoMeteorito.generar(
            nivel, objetivo.getX(), objetivo.getZ(), tipo);
        // Queda anotado en el registro de impactos.
        MinecraftServer servidor = c.getSource().getServer();
        // Each manual impact gets a fresh random UUID. Its day is the whole number of game days
        // elapsed, so a day time of 50000 gives day 2.
        RegistroMeteoritos.de(servidor).registrarImpacto(servidor, new ImpactoRegistrado(
            java.util.UUID.randomUUID(), tipo, sitio, nivel.getDayTime() / 24000L, false, 0L));

        c.getSource().sendSuccess(() -> Component.translatable(
            "comando.celestech.meteoritos.generado", nombre, sitio.toShortString()), true);
        return 1;
    }

    private static int detener(CommandContext<CommandSourceStack> c) {
        MinecraftServer servidor = c.getSource().getServer();
        GestorLluviaMeteoritos gestor = GestorLluviaMeteoritos.de(servidor);
        // Stopping an inactive shower reports the inactive message without broadcasting, returns 0
        // and never calls detenerLluvia.
        if (!gestor.estaActiva()) {
            c.getSource().sendSuccess(() -> Component.translatable(
                "comando.celestech.meteoritos.inactiva"), false);
            return 0;
        }
        gestor.detenerLluvia(servidor);
        c.getSource().sendSuccess(() -> Component.translatable(
            "comando.celestech.meteoritos.detenida"), true);
        return 1;
    }

    private static int estado(CommandContext<CommandSourceStack> c) {
        boolean activa = GestorLluviaMeteoritos.de(c.getSource().getServer()).estaActiva();
        c.getSource().sendSuccess(() -> Component.translatable(activa
            ? "comando.celestech.meteoritos.activa"
            : "comando.celestech.meteoritos.inactiva"), false);
        // The result is 1 while a shower is active and 0 otherwise, so the command's numeric
        // result mirrors the state.
        return activa ? 1 : 0;
    }
}
