package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.cliente.comun.CompatShaders;
import com.velnevex.celestech.plataforma.FaseCohete;
import com.velnevex.celestech.plataforma.TrayectoriaCohete;
import com.velnevex.celestech.util.Curvas;

import net.minecraft.util.Mth;

/**
 * Las tres llamas de las toberas del cohete (chorro exterior, media y núcleo) y su halo,
 * calculadas a partir de la pose del cohete y del empuje de cada motor.
 */
public final class LlamasCohete {

  private LlamasCohete() {}

  /** Altitud (m) a partir de la cual la llama alcanza su tamaño máximo. */
  public static final float ALTITUD_TOPE = 300.0F;

  public static final float DISTANCIA_LOD = 48.0F;

  /** Radio de la boca del motor central. */
  private static final float BOCA_CENTRAL = 0.325F;

  /** Intensidad base del chorro exterior. */
  private static final float BASE_EXT = 0.5F;

  /** Intensidad base de la llama media. */
  private static final float BASE_MED = 0.72F;

  /** Intensidad base del núcleo. */
  private static final float BASE_NUC = 0.82F;

  /** Duración (s) del destello de ignición. */
  public static final float DURACION_DESTELLO = 0.25F;

  /** Radio de la boca de los motores de la corona. */
  private static final float BOCA_CORONA = 0.3125F;

  /** Factor máximo del radio del halo en el pico del destello. */
  public static final float DESTELLO_MAX = 1.8F;

  /** Exponente de la curva de intensidad con shaders activos (propiedad {@code celestech.exponenteLlama}). */
  public static float exponentePack = Float.parseFloat(System.getProperty("celestech.exponenteLlama", "2.6"));

  public static boolean sinVelo;

  /** Suma de tres senos desfasados por motor y capa, para que ninguna llama oscile igual. */
  private static float vibrar(float tIcon, int motor, int capa, float fentro, float fmicro) {
    // The summed amplitudes add to 1, so the result stays within -1..1.
    float ph = motor * 1.7F + capa * 2.3F;
    return 0.55F * Mth.sin(6.2831855F * (fentro + 0.13F * motor) * tIcon + ph)
        + 0.30F * Mth.sin(6.2831855F * (fmicro - 0.17F * motor) * tIcon + 2.0F * ph + 0.9F)
        + 0.15F * Mth.sin(6.2831855F * (fentro + fmicro) * 0.5F * tIcon * 1.07F + 3.0F * ph);
  }

  /** Niveles de las tres capas, tamaño de la llama y halo de un motor. */
  public static final class Estado {
    public float ext;
    public float med;
    public float nuc;
    public float ancho = 1.0F;
    public float largo = 1.0F;
    public float halo;
    public float radioHalo;
  }

  /**
   * Rellena {@code e} con los niveles de las tres capas, el tamaño de la llama y el halo del
   * motor {@code motor}; false si el motor está apagado.
   */
  public static boolean calcular(FaseCohete.Pose pose, int motor, float tIcon, Estado e) {
    if (!pose.motorEncendido(motor)) return false;
    double t = pose.segundos();
    // Phases that set no edad keep 100 s, so the fade-in in global is already complete and no
    // ignition flash is drawn.
    float edad = 100.0F;
    float throttle = 1F, apagando = 1F;
    boolean aterrizando = pose.fase() == FaseCohete.Fase.ATERRIZAJE
        || pose.fase() == FaseCohete.Fase.HOVERSLAM;
    switch (pose.fase()) {
      case CUENTA -> {
        // During the countdown, edad counts seconds since this engine's ignition, so it is
        // negative before ignition and the flame stays dark. Throttle ramps from 0.35 to 0.75
        // between ignition and the 10 s mark.
        double d = t - FaseCohete.IGNICION_S[motor];
        edad = (float) d;
        throttle = 0.35F + 0.40F * Curvas.suave((float) (d / (10.0 - FaseCohete.IGNICION_S[motor])));
      }
      case DESPEGUE -> throttle = 0.8F + 0.2F * (float) Math.min(1, t / 6.0);
      case ENTRY_BURN -> {
        edad = (float) (38.0 - pose.tau());
        throttle = TrayectoriaCohete.empuje(pose, motor);
      }
      case HOVERSLAM -> {
        edad = (float) (12.0 - pose.tau());
        throttle = TrayectoriaCohete.empuje(pose, motor);
      }
      case ATERRIZAJE -> {
        throttle = 0.7F;
        // The flame fades out between 5.0 s and 5.2 s of the landing phase.
        apagando = 1F - Curvas.suave((float) ((t - 5.0) / (5.2 - 5.0)));
      }
      default -> {}
    }
    // frac reaches 1 at ALTITUD_TOPE. At 150 m it is 0.5, giving a width of 1.45 and a length of
    // 1.3.
    float frac = (float) Math.min(1, pose.altitud() / ALTITUD_TOPE);
    e.ancho = 1F + 0.9F * frac;
    e.largo = 1F + 0.6F * frac;
    if (aterrizando) {
      e.largo *= 1.2F;
      e.ancho *= 0.85F;
    }
    // The flame fades in over the first 0.15 s of edad. Throttle only scales intensity between 0.6
    // and 1.0, so a lit engine never falls to zero from throttle alone.
    float global = Curvas.suave(edad / 0.15F) * apagando * (0.6F + 0.4F * throttle);
    e.ext = BASE_EXT * (1F + 0.18F * vibrar(tIcon, motor, 0, 0.9F, 1.4F))
        * global * (aterrizando ? 0.65F : 1F);
    e.med = BASE_MED * (1F + 0.07F * vibrar(tIcon, motor, 1, 8.3F, 11.7F)) * global;
    // The core only dips below its base value. Its factor stays between 0.93 and 1 as long as
    // vibrar stays within ±1.
    e.nuc = BASE_NUC * (1F - 0.07F * (0.5F + 0.5F * vibrar(tIcon, motor, 2, 9.6F, 13.3F))) * global;
    // The flash is a half sine wave that peaks at edad 0.125 s. At that peak the halo radius is
    // multiplied by DESTELLO_MAX.
    float pastilla = edad > 0F && edad < DURACION_DESTELLO
        ? Mth.sin((float) Math.PI * edad / DURACION_DESTELLO) : 0F;
    float boca = motor == 0 ? BOCA_CENTRAL : BOCA_CORONA;
    e.radioHalo = boca * 2f * (motor==0?1.3f:1) *(0.75F + 0.35F * throttle) * (1F + (DESTELLO_MAX - 1F) * pastilla);
    // The flash can push the halo past 1, so it is clamped.
    e.halo = Math.min(1F, global * (0.55F + 0.45F * throttle) * (1f + 0.6F * pastilla));
    return true;
  }

  /** Color ARGB del velo exterior: azul oscuro cuya alpha crece con la intensidad del chorro exterior. */
  public static int colorVelo(float intensidadExt) {
    // Alpha saturates at 140 once the intensity reaches 0.4. For example, 0.2 gives an alpha of
    // 70.
    int a = Math.round(140.25F * Mth.clamp(intensidadExt / 0.4F, 0F, 1F));
    return a << 24 | (0x08 << 16) | (0x10 << 8) | 0x2C;
  }

  /** Color de la llama fría: gris sin shaders; con shaders, curva de {@link #exponentePack} y {@link #tintePack}. */
  public static int colorFrio(float engordada) {
    float tres = Mth.clamp(engordada, 0f, 1f);
    if (!CompatShaders.packActivo()) {
      int g = Math.round(255 * tres);
      return 0xFF000000 | g << 16 | g << 8 | g;
    }
    // tintePack is read every call and is not clamped, so values above 1 would overflow into the
    // neighbouring colour channel.
    tres = (float) Math.pow(tres, exponentePack);
    return 0xFF000000
        | Math.round(255 * tres * tintePack[0]) << 16
        | Math.round((255 * tres * tintePack[1])) << 8
        | Math.round(255 * tres * tintePack[2]);
  }

  /** Tinte (r, g, b) de la llama fría con shaders activos. */
  public static float[] tintePack = {0.3F, 0.65F, 1.0F};

  /** Color gris de la intensidad dada; con shaders se aplica la curva de {@link #exponentePack}. */
  public static int color(float intensidad) {
    float v = Mth.clamp(intensidad, 0f, 1f);
    if (CompatShaders.packActivo()) v = (float) Math.pow(v, exponentePack);
    int lum = Math.round(255 * v);
    return 0xFF000000 | lum << 16 | lum << 8 | lum;
  }
}
