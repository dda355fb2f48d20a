package com.velnevex.celestech.astillero;

import net.minecraft.util.Mth;

/** Los valores que el astillero usa cuando una receta no se molesta en fijarlos. */
public final class TiemposAstillero {

  private TiemposAstillero() {}

  /* ============================
   *  Duración del tipo entero por tier
   * ============================ */

  /**
   * Cuánto lleva integrar un cohete completo del tier indicado, en segundos.
   */
  public static final int[] SEGUNDOS_POR_TIER = {120, 240, 360, 540, 720};

  /** Los ticks del tier, que se ajusta al intervalo de la tabla. */
  public static int ticksPorDefecto(int tier) {
    // Tiers outside 1 to 5 are clamped to the nearest end, so tier 0 gives 120 s and tier 9 gives
    // 720 s.
    int i = Mth.clamp(tier, 1, SEGUNDOS_POR_TIER.length) - 1;
    // A game second is 20 ticks; tier 1 gives 2400 ticks.
    return SEGUNDOS_POR_TIER[i] * 20;
  }
}
