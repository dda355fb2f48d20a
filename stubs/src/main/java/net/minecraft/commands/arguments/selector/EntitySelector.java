// Stand-in for Minecraft's EntitySelector (the game cannot be had here): a parsed player name or @p/@r/@s/@a, resolved against the server's players when the command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));

    @Nullable private final String playerName;
    private final char kind;

    /** A selector by name (kind 0) or by one of the kinds 'p', 'r', 's', 'a'. */
    public EntitySelector(@Nullable String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    public boolean includesEntities() { return false; }

    /**
     * No permission check is made; the game demands permission level 2 to resolve a selector other
     * than a plain name.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = new ArrayList<>();
        switch (kind) {
            case 's' -> {
                if (source.getEntity() instanceof ServerPlayer p) found.add(p);
            }
            case 'p' -> source.getLevel().players().stream()
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            case 'r' -> {
                if (!all.isEmpty()) found.add(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            }
            case 'a' -> found.addAll(all);
            default -> {
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(playerName);
                if (p != null) found.add(p);
            }
        }
        return found;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        if (found.size() > 1) throw ERROR_NOT_SINGLE_PLAYER.create();
        return found.get(0);
    }
}
