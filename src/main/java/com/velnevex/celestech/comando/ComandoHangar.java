/*
 * Registers the hangar subcommands under the operator-level celestech root. Each one acts on the
 * formed hangar block entity nearest the source, found by masCercano in loaded chunks only. Most
 * actions go through accion, which runs an Accion on that hangar and turns its boolean result into
 * success or a "cannot" failure; the action name also picks the translation key. trust and untrust
 * go through gestionable, which adds the hangar's puedeGestionar check, while trusted only lists
 * names.
 */
package com.velnevex.celestech.comando;

import com.velnevex.celestech.hangar.HangarBE;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /celestech hangar}: operación a distancia del hangar del dron. Operan sobre el
 * hangar formado más cercano en la carga (8 chunks); confiar y desconfiar exigen además
 * {@link HangarBE#puedeGestionar}.
 */
@EventBusSubscriber(modid = "celestech")
public final class ComandoHangar {
    private ComandoHangar() {}

    /**
     * Radius around the source's chunk; the scan covers a 17 by 17 square, that is 289 chunks.
     */
    private static final int RADIO_CHUNKS = 8;

    /** Acción sobre un hangar que indica si llegó a ejecutarse. */
    private interface Accion {
        boolean hacer(HangarBE h);
    }

    @SubscribeEvent
    static void registrar(RegisterCommandsEvent e) {
        // open, close and launch pass on the hangar's own boolean, and launch hands it the
        // issuer's UUID, which is null from the console. recall, antenna and bays always count as
        // done once a hangar is found. Brigadier rejects an antenna level outside 0 to 3 or a mask
        // outside 0 to 15 before anything runs. The name string completes the key
        // comando.celestech.hangar.<name> on success and fills in the failure message.
        var hangar = Commands.literal("hangar")
                .then(Commands.literal("open")
                        .executes(c -> accion(c, HangarBE::abrir, "abrir")))
                .then(Commands.literal("close")
                        .executes(c -> accion(c, HangarBE::cerrar, "cerrar")))
                .then(Commands.literal("launch")
                        .executes(c -> accion(c, h -> h.lanzar(propietario(c)), "lanzar")))
                .then(Commands.literal("recall")
                        .executes(c -> accion(c, h -> { h.recogerTodos(); return true; }, "recoger")))
                .then(Commands.literal("trust")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ComandoHangar::confiar)))
                .then(Commands.literal("untrust")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ComandoHangar::desconfiar)))
                .then(Commands.literal("trusted")
                        .executes(ComandoHangar::lista))
                .then(Commands.literal("antenna")
                        .then(Commands.argument("level", IntegerArgumentType.integer(0, 3))
                                .executes(c -> accion(c,
                                        h -> { h.ponerAntena(IntegerArgumentType.getInteger(c, "level")); return true; },
                                        "antena"))))
                .then(Commands.literal("bays")
                        .then(Commands.argument("mask", IntegerArgumentType.integer(0, 15))
                                .executes(c -> accion(c,
                                        h -> { h.ponerBahias(IntegerArgumentType.getInteger(c, "mask")); return true; },
                                        "bahias"))));
        e.getDispatcher().register(
                Commands.literal("celestech").requires(s -> s.hasPermission(2)).then(hangar));
    }

    /** El hangar formado más cercano, comprobando que el emisor puede gestionarlo. */
    @Nullable
    private static HangarBE gestionable(CommandContext<CommandSourceStack> c) {
        HangarBE h = masCercano(c.getSource());
        if (h == null) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.hangar.ninguno"));
            return null;
        }
        // This per-hangar check comes on top of the permission level 2 that the whole tree already
        // requires.
        if (!h.puedeGestionar(c.getSource())) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.hangar.sin_permiso"));
            return null;
        }
        return h;
    }

    private static int confiar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        HangarBE h = gestionable(c);
        if (h == null) return 0;
        // The hangar checks run first, so with no usable hangar the player argument is never
        // resolved; a selector that matches no online player throws here, before the hangar is
        // changed.
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        // The UUID is stored together with the profile name.
        h.confiar(p.getUUID(), p.getGameProfile().getName());
        c.getSource().sendSuccess(
                () -> Component.translatable("comando.celestech.hangar.confiar", p.getDisplayName()), true);
        return 1;
    }

    private static int desconfiar(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        HangarBE h = gestionable(c);
        if (h == null) return 0;
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        // Removal uses the UUID only.
        h.desconfiar(p.getUUID());
        c.getSource().sendSuccess(
                () -> Component.translatable("comando.celestech.hangar.desconfiar", p.getDisplayName()), true);
        return 1;
    }

    private static int lista(CommandContext<CommandSourceStack> c) {
        // Uses masCercano directly, so listing needs no puedeGestionar check.
        HangarBE h = masCercano(c.getSource());
        if (h == null) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.hangar.ninguno"));
            return 0;
        }
        // Joins the values of confianza(); when there are none, the "nadie" text is shown instead.
        String nombres = h.confianza().values().stream()
                .collect(Collectors.joining(", "));
        c.getSource().sendSuccess(() -> Component.translatable(
                "comando.celestech.hangar.confianza",
                nombres.isEmpty() ? Component.translatable("gui.celestech.hangar.nadie") : Component.literal(nombres)),
                false);
        return 1;
    }

    /** El UUID de la entidad emisora; null si no hay ninguna (p. ej. la consola). */
    @Nullable
    private static UUID propietario(CommandContext<CommandSourceStack> c) {
        return c.getSource().getEntity() != null ? c.getSource().getEntity().getUUID() : null;
    }

    private static int accion(CommandContext<CommandSourceStack> c, Accion accion, String nombre) {
        HangarBE h = masCercano(c.getSource());
        if (h == null) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.hangar.ninguno"));
            return 0;
        }
        // Only open, close and launch can return false here.
        if (!accion.hacer(h)) {
            c.getSource().sendFailure(
                    Component.translatable("comando.celestech.hangar.no_se_puede", nombre));
            return 0;
        }
        c.getSource().sendSuccess(
                () -> Component.translatable("comando.celestech.hangar." + nombre), true);
        return 1;
    }

    /** El hangar formado más cercano al emisor en la carga (8 chunks), o null. */
    @Nullable
    public static HangarBE masCercano(CommandSourceStack fuente) {
        ServerLevel nivel = fuente.getLevel();
        Vec3 pos = fuente.getPosition();
        ChunkPos centro = new ChunkPos(BlockPos.containing(pos));
        HangarBE mejor = null;
        double distancia = Double.MAX_VALUE;
        for (int dx = -RADIO_CHUNKS; dx <= RADIO_CHUNKS; dx++) {
            for (int dz = -RADIO_CHUNKS; dz <= RADIO_CHUNKS; dz++) {
                // getChunkNow returns only chunks already loaded, so the scan never loads or
                // generates any and skips the rest.
                LevelChunk chunk = nivel.getChunkSource().getChunkNow(centro.x + dx, centro.z + dz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof HangarBE h && h.isFormado()) {
                        // Measured to the block's center: block (0,64,0) against a source at
                        // (3,64.5,4.5) gives 2.5² + 0 + 4² = 22.25.
                        double d = h.getBlockPos().distToCenterSqr(pos);
                        // Strict less-than keeps the first hangar found on ties, in scan order
                        // from the lowest dx, then the lowest dz.
                        if (d < distancia) {
                            distancia = d;
                            mejor = h;
                        }
                    }
                }
            }
        }
        return mejor;
    }
}
