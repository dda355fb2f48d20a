// Stand-in for Minecraft's ParticleProvider (the game cannot be had here): makes a particle of an option type.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {
    @Nullable
    Particle createParticle(T options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd);

    @FunctionalInterface
    interface Sprite<T extends ParticleOptions> {
        @Nullable
        TextureSheetParticle createParticle(T options, ClientLevel level, double x, double y, double z, double xd, double yd, double zd);
    }
}
