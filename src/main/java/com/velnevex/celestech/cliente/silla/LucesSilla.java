package com.velnevex.celestech.cliente.silla;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.silla.EstadoSilla;
import com.velnevex.celestech.silla.SillaCirugiaBE;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * El guion de las luces de la silla de cirugía: la intensidad de cada hueso
 * luminoso según el estado de la máquina y el tiempo, y el color de halo de
 * los que lo llevan.
 */
public final class LucesSilla implements ProgramaLuces<SillaCirugiaBE> {
  /** El halo de las pantallas. */
  private static final float[] NARANJA = {1f, 0.50f, 0.12f};
  private static final float[] ROJO = {1f, 0.18f, 0.08f};

  @Override
  public float intensidad(String hueso, SillaCirugiaBE silla, float t) {
    EstadoSilla e = silla.estado();
    // `u` is the position within the 3 s pulse, from 0 to 3. It is held at 3 while running and at
    // 0 at rest.
    float s = silla.segundosEnEstado(t);
    // El pulso de arrancar sube 3 s y el de apagar baja los mismos 3 s.
    float u = e == EstadoSilla.ARRANCANDO ? Math.min(3f, s)
        : e == EstadoSilla.APAGANDO ? 3f - Math.min(3f, s)
        : e == EstadoSilla.FUNCIONANDO ? 3f : 0f;
    boolean marcha = e == EstadoSilla.FUNCIONANDO;

    return switch (hueso) {
      // Los filos suben de 0,35 a pleno en el primer segundo del pulso; en
      // marcha laten un poco sin oscurecerse del todo.
      case "filos_brillo" -> lerp(0.35f, 1f, suave(rampa(u, 0f, 1f)))
          * (marcha ? 0.85f + 0.15f * Curvas.latido(t, 4f) : 1f);
      // La base late baja en reposo y sube a pleno a lo largo del pulso.
      case "base_brillo" -> lerp(0.45f + 0.3f * Curvas.latido(t, 4f), 1f, suave(rampa(u, 0f, 3f)));
      // Las pantallas pasan de media luz a plena con el pulso.
      case "pantallas_brillo" -> lerp(0.5f, 1f, suave(rampa(u, 0f, 3f)));
      // El escape es una presencia tenue que crece con el pulso.
      case "escape_brillo" -> switch (e) {
        // Starting up ends at 0.7 when s = 3, which is the value where running begins, so there is
        // no jump.
        case REPOSO -> 0.10f;
        case ARRANCANDO -> 0.10f + 0.6f * s / 3f;
        // While running it reaches 1.0 after 4 s, and shutting down starts at 1.0 (u = 3).
        case FUNCIONANDO -> 0.7f + 0.3f * Math.min(1f, s / 4f);
        case APAGANDO -> 0.10f + 0.9f * u / 3f;
      };
      // El proyector se enciende entre 1 y 2,5 s del pulso.
      case "proyector_brillo" -> suave(rampa(u, 1f, 2.5f));
      // Las luces rojas laten en reposo y se quedan bajas con la máquina en
      // marcha.
      case "luces_rojas_brillo" -> lerp(0.3f + 0.7f * Curvas.latido(t, 2f), 0.2f,
          suave(rampa(u, 0f, 1f)));
      // La baliza da un destello que se apaga rápido: cada 1,6 s en marcha y
      // cada 3,2 s si no.
      case "baliza_brillo" -> (float) Math.exp(-Mth.positiveModulo(t, e.enMarcha() ? 1.6f : 3.2f) * 9f);
      // Bones with no rule of their own stay fully lit.
      default -> {
        // El láser de cada brazo se enciende al final del pulso.
        if (hueso.startsWith("brazo_") && hueso.endsWith("laser_brillo")) {
          yield suave(rampa(u, 2.4f, 3f));
        }
        // El resto de los brazos sube en la segunda mitad del pulso.
        else if (hueso.startsWith("brazo_")) {
          yield lerp(0.4f, 1f, suave(rampa(u, 1.5f, 3f)));
        }
        yield 1f;
      }
    };
  }

  @Override
  public float @Nullable [] halo(String hueso) {
    return switch (hueso) {
      // Shared arrays are returned, so callers must not modify them.
      case "baliza_brillo", "luces_rojas_brillo" -> ROJO;
      case "pantallas_brillo" -> NARANJA;
      default -> null;
    };
  }

  private static float lerp(float a, float b, float k) {
    return a + (b - a) * k;
  }

  /**
   * For example, rampa(2, 1.5, 3) gives 0.333. Outside the range from a to b the result stays at 0
   * or 1.
   */
  private static float rampa(float x, float a, float b) {
    return Mth.clamp((x - a) / (b - a), 0f, 1f);
  }

  /**
   * Smooth curve with flat ends: 0.25 gives 0.156, 0.5 gives 0.5, and 1 gives 1.
   */
  private static float suave(float k) {
    return k * k * (3f - 2f * k);
  }
}
