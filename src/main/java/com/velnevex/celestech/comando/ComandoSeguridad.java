package com.velnevex.celestech.comando;

import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.multibloque.RegistroMultibloques;
import com.velnevex.celestech.registro.ModComponentes;
import com.velnevex.celestech.registro.ModItems;
import com.velnevex.celestech.seguridad.DatosChipSeguridad;
import com.velnevex.celestech.seguridad.EpocasRed;
import com.velnevex.celestech.seguridad.PermisoSeguridad;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Comandos de seguridad para el operador:
 *
 * <ul>
 *   <li>{@code /celestech security lock [nombre_red]} — bloquea la máquina objetivo y fija
 *       su propietario a una red (por defecto {@code RED_HOSTIL}, o la red que se dé).</li>
 *   <li>{@code /celestech security restore} — devuelve la máquina al jugador que ejecuta el
 *       comando; sin jugador, la deja sin propietario.</li>
 *   <li>{@code /celestech security chip <tipo>} — entrega al jugador un chip con los permisos
 *       de {@code tipo} (view, operate, inventories, building, drones), {@code all} (todos los
 *       permisos) o {@code blank} (chip vacío).</li>
 * </ul>
 *
 * La máquina objetivo es la que mira el jugador o, si no, la más cercana a la fuente en un
 * radio de cuatro chunks.
 */
@EventBusSubscriber(modid = "celestech")
public final class ComandoSeguridad {

    /**
     * Private constructor, so the class is never instantiated; it only holds static command
     * handlers and the event listener.
     */
    private ComandoSeguridad() {}

    /**
     * Radius of the fallback search, counted in chunks around the source's chunk: 4 gives a 9 by 9
     * square, so 81 chunks are checked.
     */
    private static final int RADIO_CHUNKS = 4;

    /**
     * Runs on RegisterCommandsEvent through the EventBusSubscriber annotation and builds the whole
     * security subtree before attaching it under the root literal.
     */
    @SubscribeEvent
    static void registrar(RegisterCommandsEvent e) {
        // A bare lock falls back to the hostile network name, while word() accepts a single token
        // without spaces. Chip masks are bitwise ORs of permission bits, so operate grants view
        // plus operate, and drones grants only drone immunity, without view.
        LiteralArgumentBuilder<CommandSourceStack> seguridad =
                Commands.literal("security")
                        .then(Commands.literal("lock")
                                .executes(c -> bloquear(c, "RED_HOSTIL"))
                                .then(Commands.argument("network_name", StringArgumentType.word())
                                        .executes(c -> bloquear(c,
                                                StringArgumentType.getString(c, "network_name")))))
                        .then(Commands.literal("restore")
                                .executes(ComandoSeguridad::restaurar))
                        .then(Commands.literal("chip")
                                .then(Commands.literal("view")
                                        .executes(c -> darChip(c,
                                                PermisoSeguridad.VER_MONITOR.mascara(), "ver")))
                                .then(Commands.literal("operate")
                                        .executes(c -> darChip(c,
                                                PermisoSeguridad.VER_MONITOR.mascara()
                                                        | PermisoSeguridad.OPERAR_MAQUINA.mascara(),
                                                "operar")))
                                .then(Commands.literal("inventories")
                                        .executes(c -> darChip(c,
                                                PermisoSeguridad.VER_MONITOR.mascara()
                                                        | PermisoSeguridad.OPERAR_MAQUINA.mascara()
                                                        | PermisoSeguridad.INVENTARIOS.mascara(),
                                                "inventarios")))
                                .then(Commands.literal("building")
                                        .executes(c -> darChip(c,
                                                PermisoSeguridad.VER_MONITOR.mascara()
                                                        | PermisoSeguridad.CONSTRUCCION.mascara(),
                                                "construccion")))
                                .then(Commands.literal("drones")
                                        .executes(c -> darChip(c,
                                                PermisoSeguridad.INMUNIDAD_DRONES.mascara(),
                                                "drones")))
                                .then(Commands.literal("all")
                                        .executes(c -> darChip(c, PermisoSeguridad.todos(), "todos")))
                                .then(Commands.literal("blank")
                                        .executes(ComandoSeguridad::darChipBlanco)));

        // Permission level 2 is checked on the root literal, and every security subcommand is
        // reachable only through that root, so all of them share this requirement.
        e.getDispatcher().register(Commands.literal("celestech")
                .requires(s -> s.hasPermission(2))
                .then(seguridad));
    }

    /**
     * Returns 1 on success and 0 when no machine is found, which Brigadier reports as the command
     * result.
     */
    private static int bloquear(CommandContext<CommandSourceStack> c, String nombreRed) {
        ControladorBE maquina = encontrarMaquina(c.getSource());
        if (maquina == null) {
            c.getSource().sendFailure(
                    Component.translatable("comando.celestech.seguridad.sin_maquina_8")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Name-based UUID from the UTF-8 bytes, so the same name always maps to the same network:
        // lock with RED_HOSTIL yields the UUID that uuidDeRed("RED_HOSTIL") gives in darChip. It
        // is case-sensitive, so "base" and "BASE" are different networks even though the message
        // shows both in upper case.
        var uuidRed = UUID.nameUUIDFromBytes(nombreRed.getBytes(StandardCharsets.UTF_8));
        maquina.ponerPropietario(uuidRed, nombreRed);
        maquina.ponerBloqueada(true);
        // The message is built lazily by the supplier, and true also broadcasts it to other
        // operators; the network name is shown in upper case.
        c.getSource().sendSuccess(() -> Component.translatable(
                "comando.celestech.seguridad.bloqueada",
                maquina.getBlockState().getBlock().getName(),
                Component.literal(nombreRed.toUpperCase(Locale.ROOT)).withStyle(ChatFormatting.RED))
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    /**
     * Finds the target machine the same way lock does, but hands ownership back instead of
     * locking; it does not clear the lock flag.
     */
    private static int restaurar(CommandContext<CommandSourceStack> c) {
        ControladorBE maquina = encontrarMaquina(c.getSource());
        if (maquina == null) {
            c.getSource().sendFailure(
                    Component.translatable("comando.celestech.seguridad.sin_maquina")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }
        // getPlayer() is null when the source is not a player, for example the server console or a
        // command block, and that case takes the else branch.
        net.minecraft.server.level.ServerPlayer jugador = c.getSource().getPlayer();
        if (jugador != null) {
            maquina.ponerPropietario(jugador.getUUID(), jugador.getGameProfile().getName());
            c.getSource().sendSuccess(() -> Component.translatable(
                    "comando.celestech.seguridad.restaurada",
                    jugador.getGameProfile().getName())
                    .withStyle(ChatFormatting.GREEN), true);
        } else {
            // A null owner and an empty name mark the machine as ownerless. darChip then sees both
            // as missing and falls back to the hostile network.
            maquina.ponerPropietario(null, "");
            c.getSource().sendSuccess(() -> Component.translatable(
                    "comando.celestech.seguridad.libre")
                    .withStyle(ChatFormatting.GREEN), true);
        }
        return 1;
    }

    /**
     * Takes mascara, the permission bits stored on the chip, and desc, the suffix of the
     * translation key for the permission label shown in the confirmation.
     */
    private static int darChip(CommandContext<CommandSourceStack> c, int mascara, String desc) {
        net.minecraft.server.level.ServerPlayer jugador = c.getSource().getPlayer();
        if (jugador == null) {
            c.getSource().sendFailure(
                    Component.translatable("comando.celestech.seguridad.solo_jugador")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }
        // El chip toma la red de la máquina encontrada; sin máquina o sin propietario,
        // la red hostil.
        ControladorBE maquina = encontrarMaquina(c.getSource());
        // Owner UUID and owner name are checked separately, so they can disagree. A machine with
        // an owner UUID but an empty name gives a chip bound to that UUID yet labelled RED_HOSTIL.
        var red = (maquina != null && maquina.propietario() != null)
                ? maquina.propietario() : uuidDeRed("RED_HOSTIL");
        String nombre = (maquina != null && !maquina.nombrePropietario().isEmpty())
                ? maquina.nombrePropietario() : "RED_HOSTIL";
        // The chip component stores the network UUID, its display name, the permission mask and
        // the current EpocasRed value for that network, read from the source's level when the chip
        // is issued.
        var stack = new ItemStack(ModItems.CHIP_SEGURIDAD.get());
        stack.set(ModComponentes.DATOS_CHIP_SEGURIDAD.get(),
                new DatosChipSeguridad(red, nombre, mascara,
                        EpocasRed.actual(c.getSource().getLevel(), red)));
        entregar(jugador, stack);
        // false keeps this confirmation private to the command source instead of broadcasting it
        // to operators.
        c.getSource().sendSuccess(() -> Component.translatable(
                "comando.celestech.seguridad.chip_entregado",
                Component.translatable("comando.celestech.seguridad.permiso." + desc)
                        .withStyle(ChatFormatting.GREEN),
                Component.literal(nombre.toUpperCase(Locale.ROOT))
                        .withStyle(ChatFormatting.AQUA))
                .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * A blank chip is the plain item with no security data component. Unlike darChip, a non-player
     * source gets 0 here with no failure message.
     */
    private static int darChipBlanco(CommandContext<CommandSourceStack> c) {
        net.minecraft.server.level.ServerPlayer jugador = c.getSource().getPlayer();
        if (jugador == null) return 0;
        entregar(jugador, new ItemStack(ModItems.CHIP_SEGURIDAD.get()));
        c.getSource().sendSuccess(() -> Component.translatable(
                "comando.celestech.seguridad.chip_blanco")
                .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /**
     * Same derivation as in bloquear, so a network named here matches one locked by name.
     */
    private static UUID uuidDeRed(String nombreRed) {
        return UUID.nameUUIDFromBytes(nombreRed.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inventory.add returns false when the stack does not fully fit; whatever it did not take is
     * then dropped as an item entity, so the chip is not lost.
     */
    private static void entregar(net.minecraft.server.level.ServerPlayer jugador, ItemStack stack) {
        if (!jugador.getInventory().add(stack)) jugador.drop(stack, false);
    }

    /**
     * Resuelve la máquina de la fuente: el bloque que mira el ejecutor (o cualquier parte de
     * su estructura multibloque); si no, la máquina más cercana a la fuente en cuatro chunks.
     */
    @Nullable
    private static ControladorBE encontrarMaquina(CommandSourceStack fuente) {
        // The look check runs first, and the chunk scan runs only when there is no player, nothing
        // is hit, or the hit block is not part of a machine.
        var level = fuente.getLevel();
        var jugador = fuente.getPlayer();

        if (jugador != null) {
            // Casts a ray 12 blocks from the eyes along the look direction against block outline
            // shapes, ignoring fluids, so looking through water still reaches the machine behind
            // it.
            Vec3 ojo = jugador.getEyePosition();
            Vec3 mirada = ojo.add(jugador.getLookAngle().scale(12.0));
            var golpe = level.clip(new ClipContext(ojo, mirada, ClipContext.Block.OUTLINE,
                    ClipContext.Fluid.NONE, jugador));
            if (golpe.getType() == HitResult.Type.BLOCK) {
                BlockPos p = golpe.getBlockPos();
                // The hit block is a controller itself.
                if (level.getBlockEntity(p) instanceof ControladorBE c) return c;
                // Otherwise the hit may be another block of a multiblock structure, and the
                // registry maps that position to its controller.
                ControladorBE cMult = RegistroMultibloques.controladorDe(level, p);
                if (cMult != null) return cMult;
            }
        }
        // The fallback measures from the source position, which for a player is the feet, not the
        // eyes.
        Vec3 pos = fuente.getPosition();
        var centro = new ChunkPos(BlockPos.containing(pos));
        ControladorBE mejor = null;
        double distancia = Double.MAX_VALUE;
        for (int dx = -RADIO_CHUNKS; dx <= RADIO_CHUNKS; dx++) {
            for (int dz = -RADIO_CHUNKS; dz <= RADIO_CHUNKS; dz++) {
                // getChunkNow returns only chunks that are already loaded and does not load any,
                // so unloaded chunks in the radius are skipped rather than searched.
                var chunk = level.getChunkSource().getChunkNow(centro.x + dx, centro.z + dz);
                if (chunk == null) continue;
                for (var be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof ControladorBE c)) continue;
                    // Squared distance from the source to the block's center avoids a square root.
                    // The strict comparison keeps the first machine found when distances tie.
                    double d = c.getBlockPos().distToCenterSqr(pos);
                    if (d < distancia) {
                        distancia = d;
                        mejor = c;
                    }
                }
            }
        }
        // Null when no controller exists in any loaded chunk of the square, and each caller turns
        // that into its failure path.
        return mejor;
    }
}
