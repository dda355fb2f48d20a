/*
 * Registers the drone subcommands under the operator-level celestech root and runs each one
 * against a combat drone entity. Summon spawns a new drone four blocks ahead of the source, lowers
 * it onto the first solid block below, turns it to face the caller and gives it the calling player
 * as owner. Status and target first look up the drone nearest the source through masCercano and
 * fail with a message if there is none. Status then turns a lowercase word into a drone state or a
 * kill, and target aims the drone at the player nearest to it or clears that aim.
 */
package com.velnevex.celestech.comando;

import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.dron.DronCombate;
import com.velnevex.celestech.dron.EstadoDron;
import com.velnevex.celestech.registro.ModEntidades;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /celestech drone}: estados y orden de combate.
 */
@EventBusSubscriber(modid = "celestech")
public final class ComandoDron {
    /**
     * Not instantiable; every member is static and reached through the event bus or the command
     * tree.
     */
    private ComandoDron() {}

    /**
     * Words accepted by the status argument, also joined into the failure text for an unknown
     * word; each needs a matching case in estado or it falls into the default branch.
     */
    private static final String[] ESTADOS = {"parked", "takeoff", "flight", "land", "die"};

    /**
     * Suggests the ESTADOS words that fit the partial input typed so far.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGERIR_ESTADOS =
            (c, b) -> SharedSuggestionProvider.suggest(ESTADOS, b);

    /**
     * Brigadier merges registrations of the same literal, so this celestech root joins the ones
     * registered by ComandoExplosion and ComandoHangar.
     */
    @SubscribeEvent
    static void registrar(RegisterCommandsEvent e) {
        // Plain target aims at a player, while target none clears the aim; both branches call
        // objetivo with a flag.
        var dron = Commands.literal("drone")
                .then(Commands.literal("summon")
                        .executes(ComandoDron::invocar))
                .then(Commands.literal("status")
                        .then(Commands.argument("state", StringArgumentType.word())
                                .suggests(SUGERIR_ESTADOS)
                                .executes(ComandoDron::estado)))
                .then(Commands.literal("target")
                        .executes(c -> objetivo(c, true))
                        .then(Commands.literal("none")
                                .executes(c -> objetivo(c, false))));
        e.getDispatcher().register(
                Commands.literal("celestech").requires(s -> s.hasPermission(2)).then(dron));
    }

    /** Invoca un dron delante del que ejecuta el comando y le pone dueño. */
    private static int invocar(CommandContext<CommandSourceStack> c) {
        CommandSourceStack fuente = c.getSource();
        ServerLevel nivel = fuente.getLevel();
        // Pitch is fixed at 0 so only the yaw counts, giving a horizontal point four blocks away
        // even when the player looks up or down; with yaw 0 the direction is (0,0,1), so the point
        // is four blocks toward +Z.
        Vec3 delante = fuente.getPosition()
                .add(Vec3.directionFromRotation(0.0F, fuente.getRotation().y).scale(4.0));
        // Baja hasta apoyarse en el primer bloque sólido, para no invocarlo en el aire.
        BlockPos pos = BlockPos.containing(delante);
        // The search stops when the block below has a collision shape or the minimum build height
        // is reached, so over a void the drone appears at the lowest buildable level instead of
        // looping forever.
        while (pos.getY() > nivel.getMinBuildHeight()
                && nivel.getBlockState(pos.below()).getCollisionShape(nivel, pos.below()).isEmpty()) {
            pos = pos.below();
        }
        DronCombate dron = ModEntidades.DRON_COMBATE.get()
                .spawn(nivel, pos, MobSpawnType.COMMAND);
        // spawn may give null, and then the command returns 0 without sending any message.
        if (dron == null) {
            return 0;
        }
        // Girado para mirar hacia quien lo invoca.
        dron.setYRot(fuente.getRotation().y + 180.0F);
        // Body and head yaw are copied from the entity yaw so all three face the caller.
        dron.setYBodyRot(dron.getYRot());
        dron.setYHeadRot(dron.getYRot());
        // The owner is set only when the source is a player; from the console or a command block
        // the drone is left without one.
        if (fuente.getEntity() instanceof Player jugador) {
            dron.setPropietario(jugador.getUUID());
        }
        // Passing true also broadcasts the feedback to other operators.
        fuente.sendSuccess(() -> Component.translatable("comando.celestech.dron.invocado"), true);
        return 1;
    }

    private static int estado(CommandContext<CommandSourceStack> c) {
        // The root locale makes the lowercasing independent of the server's default locale, so
        // "FLIGHT" matches "flight".
        String nombre = StringArgumentType.getString(c, "state").toLowerCase(Locale.ROOT);
        // The drone is looked up before the word is checked, so an unknown word with no drone
        // nearby reports "no drone" rather than listing the states.
        DronCombate dron = masCercano(c.getSource());
        if (dron == null) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.dron.ninguno"));
            return 0;
        }
        switch (nombre) {
            case "parked" -> {
                // Aparcado: sin despegue automático ni objetivo.
                dron.setDespegueAutomatico(false);
                dron.setObjetivoTorreta(null);
                dron.ponerEstado(EstadoDron.APARCADO);
            }
            case "takeoff" -> dron.ponerEstado(EstadoDron.DESPEGANDO);
            case "flight" -> {
                // Si está aparcado, se le sube primero a la altura de patrulla.
                if (dron.estado() == EstadoDron.APARCADO) {
                    // This rises dronAlturaPatrulla blocks straight up from the current spot; from
                    // any other state only the state changes.
                    dron.teleportTo(dron.getX(),
                            dron.getY() + Configuracion.dronAlturaPatrulla(),
                            dron.getZ());
                }
                dron.ponerEstado(EstadoDron.VUELO);
            }
            case "land" -> dron.ponerEstado(EstadoDron.ATERRIZANDO);
            // Float.MAX_VALUE from the generic kill source; no state is set, and success is still
            // reported with the word "die".
            case "die" -> dron.hurt(dron.level().damageSources().genericKill(), Float.MAX_VALUE);
            default -> {
                c.getSource().sendFailure(Component.translatable("comando.celestech.dron.estados",
                        String.join(", ", ESTADOS)));
                return 0;
            }
        }
        c.getSource().sendSuccess(
                () -> Component.translatable("comando.celestech.dron.estado", nombre), true);
        return 1;
    }

    /**
     * seguir true aims at a player and false clears the current aim.
     */
    private static int objetivo(CommandContext<CommandSourceStack> c, boolean seguir) {
        DronCombate dron = masCercano(c.getSource());
        if (dron == null) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.dron.ninguno"));
            return 0;
        }
        if (!seguir) {
            dron.setObjetivoTorreta(null);
            c.getSource().sendSuccess(() -> Component.translatable("comando.celestech.dron.sin_objetivo"), true);
            return 1;
        }
        // El jugador más cercano al dron en 128 bloques a la redonda.
        ServerPlayer jugador = (ServerPlayer) dron.level().getNearestPlayer(dron, 128.0);
        // The distance is measured from the drone, not from the source, and with no player within
        // 128 blocks the command returns 0 without a message.
        if (jugador == null) {
            return 0;
        }
        dron.setObjetivoTorreta(jugador);
        c.getSource().sendSuccess(
                () -> Component.translatable("comando.celestech.dron.objetivo", jugador.getDisplayName()), true);
        return 1;
    }

    /** El dron más cercano en 64 bloques a la fuente. */
    private static DronCombate masCercano(CommandSourceStack fuente) {
        Vec3 pos = fuente.getPosition();
        // The box reaches 64 blocks along each axis, so its corners lie about 110.9 blocks away
        // (64·√3). The smallest squared distance picks the drone, and an empty list gives null.
        return fuente.getLevel()
                .getEntitiesOfClass(DronCombate.class, new AABB(pos, pos).inflate(64.0))
                .stream()
                .min(Comparator.comparingDouble(d -> d.distanceToSqr(pos)))
                .orElse(null);
    }
}
