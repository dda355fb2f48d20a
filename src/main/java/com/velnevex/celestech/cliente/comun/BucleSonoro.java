package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.visor.AlertasMaquinas;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Loop sonoro de una máquina, llevado en el cliente. Suena mientras el predicado lo pide, se apaga
 * suavemente cuando deja de pedirlo, y el VOLUMEN se multiplica por la escala de {@link AlertasMaquinas}.
 * Arranca casi en silencio para entrar SUAVE; se detiene si el controlador desaparece, deja de estar
 * formado, la escala llega a 0 o lleva varios ticks callado.
 */
public final class BucleSonoro<T extends ControladorBE> extends AbstractTickableSoundInstance {

    private final T be;
    private final Predicate<T> suena;
    private final float objetivo;
    private final float entra, sale;
    private int callado;

    private BucleSonoro(T be, SoundEvent sonido, float objetivo, Vec3 pos, Predicate<T> suena, float entra, float sale) {
        // Requires the block entity to have a level, since its random source is taken from there.
        super(sonido, SoundSource.BLOCKS, be.getLevel().random);
        this.be = be;
        this.suena = suena;
        this.objetivo = objetivo;
        this.entra = entra;
        this.sale = sale;
        this.looping = true;
        this.delay = 0;
        // Almost zero but non-zero, so the sound starts inaudible and then rises through the lerp;
        // canStartSilent lets it play in that state.
        this.volume = 0.001f;   // arranca casi en silencio y sube gradualmente
        this.x = pos.x;
        this.y = pos.y;
        this.z = pos.z;
    }

    /** Si la máquina debe sonar y no tiene un bucle activo en el mapa, crea uno nuevo y lo reproduce. */
    public static <T extends ControladorBE> void mantener(Map<T, BucleSonoro<T>> mapa, T be,
            SoundEvent sonido, float volumen, Vec3 pos, Predicate<T> suena, float entra, float sale) {
        if (!suena.test(be)) return;
        BucleSonoro<T> actual = mapa.get(be);
        // At most one live loop per machine; a stopped one is replaced with a new instance.
        if (actual != null && !actual.isStopped()) return;
        BucleSonoro<T> bucle = new BucleSonoro<>(be, sonido, volumen, pos, suena, entra, sale);
        mapa.put(be, bucle);
        Minecraft.getInstance().getSoundManager().play(bucle);
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        if (be.isRemoved() || !be.isFormado()) {
            stop();
            return;
        }
        float esc = escalaDe(be);
        // A scale of zero stops the loop without a fade; the map entry remains but counts as
        // stopped in mantener.
        if (esc <= 0f) {    // parada inmediata, sin desvanecerse
            stop();
            return;
        }
        boolean s = suena.test(be);
        // entra and sale are per-tick lerp fractions: with 0.1, each tick covers 10% of the
        // remaining distance to the target.
        volume = Mth.lerp(s ? entra : sale, volume, s ? objetivo * esc : 0f);
        // Counts only ticks that are both quiet and not requested; the stop happens on the sixth
        // consecutive such tick.
        callado = (volume < 0.015f && !s) ? callado + 1 : 0;
        if (callado > 5) stop(); // lleva varios ticks callado: se detiene
    }

    /** Escala de volumen de la máquina según {@link AlertasMaquinas}. */
    private static float escalaDe(ControladorBE be) {
        return AlertasMaquinas.escalaVolumen(be);
    }
}
