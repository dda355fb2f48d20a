package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.plataforma.FaseCohete;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.velnevex.celestech.plataforma.PlataformaBE;

/**
 * Luces del cohete por hueso: las toberas brillan según la pose de vuelo y los leds de los
 * módulos según la pose de montaje. Un valor negativo apaga el hueso.
 */
public final class LucesCohete implements ProgramaLuces<PlataformaBE> {

  @Override
  public float intensidad(String hueso, PlataformaBE host, float tIcon) {
    FaseCohete.Pose pose = host.poseVisual;
    // With no flight pose, every bone stays lit.
    if (pose == null) return 1.0F;
    if (hueso.startsWith("motor_")) {
      // The character at index 6 must be a single digit, as in "motor_3". An engine that is not
      // glowing returns -1, which switches the bone off.
      return pose.toberaBrilla(hueso.charAt(6) - '0') ? 1.0F : -1.0F;
    }

    FaseMontaje.Pose mont = host.poseMontajeVisual;
    if (mont == null) return 1.0F;
    // Las aletas siguen al módulo 1; "luces_N" al módulo N-1.
    int modulo = hueso.startsWith("aleta_") ? 1
            : hueso.startsWith("luces_") ? hueso.charAt(6) - '1' : -1;
    // Only modules 0 to 3 are driven. Any other bone, or a "luces_0", stays at full brightness.
    if (modulo < 0 || modulo >= 4) return 1.0F;
    float luz = mont.luz(modulo);
    // A light of zero or less switches the bone off instead of drawing it black.
    return luz <= 0.0F ? -1.0F : luz;
  }
}
