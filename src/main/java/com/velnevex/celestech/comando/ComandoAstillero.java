package com.velnevex.celestech.comando;

import com.velnevex.celestech.astillero.AstilleroBE;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Comandos de admin (nivel de permiso 2) para mover el progreso del astillero.
 *
 * <p>{@code /celestech shipyard finish} salta el astillero hasta el 100 %.
 * {@code /celestech shipyard progress <%>} lo deja al porcentaje que toque.
 *
 * <p>El astillero que se toca es el que tengas cerca: si hay varios formados,
 * siempre el más próximo a quien manda el comando.
 */
@EventBusSubscriber(modid = "celestech")
public final class ComandoAstillero {

    /** Hasta dónde busca astilleros, en chunks alrededor de la fuente. */
    private static final int RADIO_CHUNKS = 8;

    private ComandoAstillero() {}

    @SubscribeEvent
    static void registrar(RegisterCommandsEvent e) {
        LiteralArgumentBuilder<CommandSourceStack> astillero =
                Commands.literal("shipyard")
                        .then(Commands.literal("finish")
                                .executes(c -> saltar(c, 1f, "terminar", 100)))
                        .then(Commands.literal("progress")
                                .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                        .executes(c -> {
                                            int p = IntegerArgumentType.getInteger(c, "percent");
                                            // Percent 0..100 becomes a fraction 0..1, e.g. 37
                                            // gives 0.37f; exactly 100 reuses the finish message.
                                            return saltar(c, p / 100f,
                                                    p >= 100 ? "terminar" : "progreso", p);
                                        })));

        // The permission check sits on the root literal, so every shipyard subcommand needs level
        // 2.
        e.getDispatcher().register(Commands.literal("celestech")
                .requires(s -> s.hasPermission(2))
                .then(astillero));
    }

    private static int saltar(CommandContext<CommandSourceStack> c, float fraccion,
                              String mensaje, int porcentaje) {
        AstilleroBE a = masCercano(c.getSource());
        if (a == null) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.astillero.ninguno"));
            return 0;
        }
        // A false return reports failure with the "nada" key and command result 0, so no success
        // is broadcast.
        if (!a.saltarA(fraccion)) {
            c.getSource().sendFailure(Component.translatable("comando.celestech.astillero.nada"));
            return 0;
        }
        // The true flag also informs other operators; the percent is passed as the message
        // argument.
        c.getSource().sendSuccess(
                () -> Component.translatable("comando.celestech.astillero." + mensaje, porcentaje),
                true);
        return 1;
    }

    /** El astillero formado más cercano a la fuente, o {@code null} si no hay ninguno a mano. */
    @Nullable
    public static AstilleroBE masCercano(CommandSourceStack fuente) {
        ServerLevel nivel = fuente.getLevel();
        Vec3 pos = fuente.getPosition();
        ChunkPos centro = new ChunkPos(BlockPos.containing(pos));

        AstilleroBE mejor = null;
        double distancia = Double.MAX_VALUE;
        // Scans a (2·8+1)² = 289 chunk square centred on the source's chunk, so range is measured
        // in chunks, not blocks.
        for (int dx = -RADIO_CHUNKS; dx <= RADIO_CHUNKS; dx++) {
            for (int dz = -RADIO_CHUNKS; dz <= RADIO_CHUNKS; dz++) {
                // getChunkNow returns only chunks already loaded, so the search never loads or
                // generates terrain; unloaded chunks are skipped.
                LevelChunk chunk = nivel.getChunkSource().getChunkNow(centro.x + dx, centro.z + dz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    // Unformed shipyards are ignored even if closer; only formed ones can be
                    // picked.
                    if (!(be instanceof AstilleroBE a) || !a.isFormado()) continue;
                    // Squared distance is enough for comparing, and avoids a square root per
                    // candidate.
                    double d = a.getBlockPos().distToCenterSqr(pos);
                    // Strict less-than keeps the first found among equal distances.
                    if (d < distancia) {
                        distancia = d;
                        mejor = a;
                    }
                }
            }
        }
        return mejor;
    }
}
