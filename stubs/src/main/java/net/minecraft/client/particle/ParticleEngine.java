// Stand-in for Minecraft's ParticleEngine (the game cannot be had here): keeps the live particles and ticks
// them (up to 16384); providers are registered by particle type; nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import org.jetbrains.annotations.Nullable;

public class ParticleEngine {
    private static final int MAX = 16384;
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_PARTICLES);

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        // Each type gets a single sprite looked up by its type id, so both get methods always
        // return it; Minecraft fills the set from the particle's definition, which can list
        // several sprites.
        TextureAtlasSprite sprite = atlas.getSprite(id == null ? ResourceLocation.withDefaultNamespace("missingno") : id);
        SpriteSet set = new SpriteSet() {
            @Override public TextureAtlasSprite get(int age, int lifetime) { return sprite; }

            @Override public TextureAtlasSprite get(RandomSource random) { return sprite; }
        };
        providers.put(type, registration.create(set));
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider.Sprite<T> sprite) {
        register(type, set -> (options, level, x, y, z, xd, yd, zd) -> {
            TextureSheetParticle p = sprite.createParticle(options, level, x, y, z, xd, yd, zd);
            if (p != null) p.pickSprite(set);
            return p;
        });
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (provider == null || level == null) return null;
        Particle p = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (p != null) add(p);
        return p;
    }

    private final Map<net.minecraft.core.particles.ParticleGroup, Integer> porGrupo = new HashMap<>();

    /** Adds a particle unless its group is already at its limit (the oldest one goes beyond MAX). */
    public void add(Particle particle) {
        var grupo = particle.getParticleGroup();
        if (grupo.isPresent()) {
            int n = porGrupo.getOrDefault(grupo.get(), 0);
            if (n >= grupo.get().getLimit()) return;
            porGrupo.put(grupo.get(), n + 1);
        }
        // All particles share one list capped at MAX, while Minecraft keeps a capped queue per
        // render type and adds new particles on its next tick.
        if (particles.size() >= MAX) quitar(particles.remove(0));
        particles.add(particle);
    }

    private void quitar(Particle p) {
        p.getParticleGroup().ifPresent(g -> porGrupo.merge(g, -1, Integer::sum));
    }

    public void tick() {
        for (Particle p : List.copyOf(particles)) {
            p.tick();
            if (!p.isAlive()) {
                particles.remove(p);
                quitar(p);
            }
        }
    }

    public List<Particle> vivas() { return particles; }

    public void clearParticles() {
        particles.clear();
        porGrupo.clear();
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
