package com.velnevex.celestech.cliente.plataforma;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.plataforma.FaseMontaje;
import com.velnevex.celestech.plataforma.PlataformaBE;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Intensidad de las luces de la plataforma por hueso, con transiciones suaves guardadas por
 * plataforma.
 */
public final class LucesPlataforma implements ProgramaLuces<PlataformaBE> {

  /** Tiempo (s) en pasar de apagado a encendido. */
  private static final float ENCENDER = 1.2F;

  /** Tiempo (s) en pasar de encendido a apagado. */
  private static final float APAGAR = 2.5F;

  /** Periodo (s) del parpadeo de las balizas fuera de la cuenta atrás. */
  private static final float PERIODO_REPOSO = 2.8F;

  /** Periodo (s) del parpadeo de las balizas durante la cuenta atrás. */
  private static final float PERIODO_CUENTA = 1.2F;

  private static final long ATARDECER = 13_000L;
  private static final long AMANECER = 23_000L;

  private static final class Estado {

    /** Luces de trabajo: 0 apagadas, 1 encendidas. */
    float trabajo;
    /** Focos exteriores, encendidos de noche o con la plataforma en marcha. */
    float focos;
    /** Luces de la grúa, encendidas mientras mueve un módulo. */
    float grua;
    /** Fase del parpadeo de las balizas, 0..1. */
    float fase;
    /** Reloj de la última actualización; NaN hasta la primera. */
    float t = Float.NaN;
  }

  private final Map<PlataformaBE, Estado> estados = new MapaDeMaquinas<>();

  private static boolean noche(Level level) {
    // Dimensions with no sky or a fixed time never count as night.
    if (level == null || !level.dimensionType().hasSkyLight() || level.dimensionType().hasFixedTime()) {
      return false;
    }
    // Day time keeps growing across days, so it is reduced to a position within a single
    // 24000-tick day.
    long dia = level.getDayTime() % 24_000L;
    return dia >= ATARDECER && dia < AMANECER;
  }

  private static float acercar(float actual, float objetivo, float dt) {
    // The step is the fraction of a full transition covered in dt. For example, dt 0.6 moves
    // halfway up when switching on, or about 0.24 down when switching off.
    float paso = dt / (objetivo > actual ? ENCENDER : APAGAR);
    return objetivo > actual ? Math.min(objetivo, actual + paso) : Math.max(objetivo, actual - paso);
  }

  private Estado estado(PlataformaBE p, float t) {
    // There is one Estado per platform. Every bone of a frame calls this with the same t, so only
    // the first call advances the state.
    Estado e = estados.computeIfAbsent(p, k -> new Estado());
    boolean trabaja = p.estado() != PlataformaBE.Estado.REPOSO;
    float objetivoTrabajo = trabaja ? 1.0F : 0.0F;
    float objetivoFocos = (trabaja || noche(p.getLevel())) ? 1.0F : 0.0F;
    float objetivoGrua = p.gruaModuloVisual >= 0 ? 1.0F : 0.0F;
    // Primera vez, reloj hacia atrás o salto de más de 1 s: se fija el objetivo sin animar.
    if (Float.isNaN(e.t) || t < e.t || t - e.t > 1.0F) {
      e.trabajo = objetivoTrabajo;
      e.focos = objetivoFocos;
      e.grua = objetivoGrua;
    } else if (t != e.t) {
      float dt = t - e.t;
      e.trabajo = acercar(e.trabajo, objetivoTrabajo, dt);
      e.focos = acercar(e.focos, objetivoFocos, dt);
      e.grua = acercar(e.grua, objetivoGrua, dt);
      // The phase wraps at 1. A beacon then brightens once per period.
      e.fase = (e.fase + dt / (p.estado() == PlataformaBE.Estado.CUENTA_ATRAS ? PERIODO_CUENTA
          : PERIODO_REPOSO)) % 1.0F;
    }
    e.t = t;
    return e;
  }

  @Override
  public float intensidad(String hueso, PlataformaBE p, float t) {
    if (hueso.startsWith("nivel_")) {
      // A name like "nivel_lh2_..." reads the hydrogen level. Any other name reads oxygen.
      boolean lh2 = hueso.charAt(6) == 'l' && hueso.charAt(7) == 'h';
      float nivel = lh2 ? p.nivelHidrogeno() : p.nivelOxigeno();
      // El dígito antes de "_brillo" es el segmento (0..7) de la barra del tanque.
      return Mth.clamp(nivel * 8f - (hueso.charAt(hueso.length() - 8) - '0'), 0f, 1f);
    }
    return switch (hueso) {
      case "bordes_brillo" -> 0.55F;
      case "monitor_brillo" -> 0.85F;
      case "monitor_pantalla_brillo",
          "pantalla_1_brillo", "pantalla_2_brillo", "pantalla_3_brillo", "pantalla_4_brillo",
          "pantalla_5_brillo", "pantalla_almacen_brillo" -> 1.0F;
      // TV decorativas: oscilación lenta sobre el mínimo, jamás apagadas.
      case "pantallas_deco_brillo" -> 0.88F + 0.12F * Mth.sin(t * 1.7F);
      case "monitor_pie_brillo" -> 0.85F;
      case "anexo_luces_brillo" -> 0.8F;
      case "testigo_almacen_brillo" -> p.gruaModuloVisual >= 0 ? 0.8F + 0.2F * Mth.sin(t * 6.0F) : 0.6F;
      case "testigo_dron_brillo" -> 0F;
      case "nido_luces_brillo" -> 0.55F;
      case "nido_baliza_brillo" -> Mth.sin(t * 2.4F) > 0.55F ? 1.0F : 0.15F;
      case "yugo_luces_brillo" -> 0.4F + estado(p, t).grua
          * (0.45F + 0.15F * Mth.sin(t * 2.6F));
      case "carga_luces_brillo", "carga_ranura_1_brillo",
          "carga_ranura_2_brillo", "ala_carga_1_brillo", "ala_carga_2_brillo" ->
          0.4F + 0.6F * estado(p, t).grua;
      case "carga_suelo_brillo", "farolas_carga_brillo" -> {
        Estado e = estado(p, t);
        yield Math.max(e.focos, e.grua);
      }
      case "pluma_luces_brillo", "pluma_luces_cabina_brillo",
          "pluma_luces_pluma_brillo" -> 0.5F + 0.5F * estado(p, t).grua;
      case "pilar_luces_brillo" -> 0.55F;
      case "pluma_baliza_punta_brillo",
          "pluma_baliza_contra_brillo", "pluma_baliza_brillo" -> {
            float s = Mth.sin(estado(p, t).fase * (float) Math.PI);
            // The fourth power of the sine gives a short flash over a base of 0.08.
            yield 0.08F + 0.92F * s * s * s * s;
          }
      case "radar_cara_brillo" -> 0.85F + 0.15F * Mth.sin(t * 2.6F);
      case "balizas_brillo", "radar_balizas_brillo" -> {
        float s = Mth.sin(estado(p, t).fase * (float) Math.PI);
        yield 0.08F + 0.92F * s * s * s * s;
      }
      default -> {
        if (hueso.startsWith("foco_")) yield estado(p, t).focos;
        float trabajo = estado(p, t).trabajo;
        FaseMontaje.Pose mont = p.poseMontajeVisual;
        if (mont != null && mont.comprobando()) {
          // Durante la comprobación, cada brazo sigue la luz de su torre y el resto sube con el progreso.
          int brazo = hueso.startsWith("brazo_")
              ? Arrays.asList(FaseMontaje.BRAZOS).indexOf(
                  hueso.substring(6, hueso.indexOf('_', 6)))
              : -1;
          float torre = brazo >= 0 ? mont.luzTorre(brazo)
              : Mth.clamp(mont.comprobacion() * 2F, 0F, 1F);
          trabajo = Math.max(trabajo, torre);
        }
        yield trabajo;
      }
    };
  }
}
