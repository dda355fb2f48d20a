// Stand-in for Minecraft's GameTestServer (the game cannot be had here): a server that runs game tests; the mod only checks for it.
package net.minecraft.gametest.framework;

import java.nio.file.Path;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class GameTestServer extends MinecraftServer {
    public GameTestServer(Path serverDirectory, RegistryAccess.Frozen registryAccess) {
        super(serverDirectory, registryAccess);
    }
}
