package com.velnevex.celestech.maquina;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * La tecnología de una máquina: su NIVEL (I a V). Acelera el
 * proceso y agranda el búfer.
 */
public final class TierMaquina {

    /** Ritmo por nivel. */
    public static final float[] RITMO = {1f, 1.35f, 1.8f, 2.5f, 3.5f};

    /** Multiplicadores del búfer por nivel. */
    public static final int[] BUFER = {1, 2, 4, 8, 16};

    /**
     * Fixed multiplier of 1.40.
     */
    public static final float MONTAJE = 1.40f;

    /** Lo que acelera y da buffer; 1 = nivel base. */
    private int nivel = 1;

    /** Se dispara al subir de nivel. */
    private final Runnable alSubir;

    public TierMaquina(Runnable alSubir) {
        this.alSubir = alSubir;
    }

    public void fijar(int nuevo) {
        // Unlike mejorarCon, this jumps to any level without order checks and without firing
        // alSubir; values outside the range are clamped, e.g. 9 becomes 5.
        nivel = Mth.clamp(nuevo, 1, 5);
    }

    public int nivel() {
        return nivel;
    }

    public float ritmo() {
        // The clamp keeps the index in 0..4 even if nivel were ever outside the range. Level 3
        // gives RITMO[2] = 1.8.
        return RITMO[Mth.clamp(nivel, 1, 5) - 1];
    }

    /** El multiplicador del búfer según el nivel. */
    public int bufer() {
        return BUFER[Mth.clamp(nivel, 1, 5) - 1];
    }

    /**
     * Intenta subir un nivel. `null` si fue, o el código del porqué
     * no ("maximo", "orden").
     */
    public @Nullable String mejorarCon(int nuevo) {
        if (nivel >= 5) return "maximo";
        // Levels can only be climbed one at a time: from 2, only 3 is accepted.
        if (nuevo != nivel + 1) return "orden";
        nivel = nuevo;
        // Runs only after nivel is already updated, so the callback sees the new level.
        alSubir.run();
        return null;
    }

    public void guardar(CompoundTag tag) {
        tag.putInt("nivel", nivel);
    }

    public void cargar(CompoundTag tag, @Nullable Level level) {
        int antes = nivel;
        // A missing key resets to 1 rather than keeping the current level.
        nivel = tag.contains("nivel") ? Mth.clamp(tag.getInt("nivel"), 1, 5) : 1;
        if (level != null && level.isClientSide) {
            // En el cliente, anota cuándo subió el nivel; la primera carga no cuenta.
            if (cargadoCliente && nivel > antes) {
                // A first client load with a high level is not treated as an upgrade; only a later
                // sync that raises the level stamps the time.
                mejoraDesdeCliente = level.getGameTime();
            }
            cargadoCliente = true;
        }
    }

    /** Tiempo de juego en que el cliente vio la última subida de nivel. */
    public long mejoraDesdeCliente = Long.MIN_VALUE;
    private boolean cargadoCliente;

    /** Marca una productora: expone su tier. */
    public interface ConTier {
        TierMaquina tierMaquina();
    }

}
