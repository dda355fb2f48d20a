package com.velnevex.celestech;

import com.velnevex.celestech.visor.Notificaciones;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuración del cliente: temblor del cohete, accesibilidad, reportes, suavizado de bordes,
 * avisos del Visor Neural y disposición de su HUD.
 */
public final class ConfiguracionCliente {

  /** Intensidad del temblor de cámara, 0 a 100 %. */
  private static final ModConfigSpec.IntValue INTENSIDAD_TEMBLOR;

  /**
   * Accesibilidad de las interfaces: al activarse se quitan las transiciones animadas, el giro
   * automático del cuerpo en la silla quirúrgica y las motas.
   */
  private static final ModConfigSpec.BooleanValue REDUCIR_MOVIMIENTO;

  /** Si el holotablet muestra la app de reportes; desactivable. */
  private static final ModConfigSpec.BooleanValue REPORTES_ACTIVOS;

  /**
   * Suavizado de bordes de los modelos sin shaders. Los valores se guardan como enteros en % y
   * se entregan convertidos a fracción.
   */
  private static final ModConfigSpec.BooleanValue SUAVIZADO_ACTIVO;
  private static final ModConfigSpec.IntValue SUAVIZADO_INTENSIDAD;
  private static final ModConfigSpec.IntValue SUAVIZADO_NITIDEZ;
  private static final ModConfigSpec.DoubleValue SUAVIZADO_UMBRAL;

  /** Avisos del Visor Neural, desactivables por tipo: mapa tipo→valor. */
  private static final Map<String, ModConfigSpec.BooleanValue> AVISOS = new LinkedHashMap<>();

  /**
   * Disposición del HUD del visor: cada elemento, con su desplazamiento (en milésimas de la
   * pantalla) y su escala (%).
   */
  public static final String[] HUD_ELEMENTOS =
      new String[] {"objetivo", "energia", "herramienta", "prospeccion", "radar", "avisos"};

  /** Límites de la escala del HUD (%): desde la mitad hasta el doble del tamaño propio. */
  public static final int HUD_ESCALA_MIN = 50;

  public static final int HUD_ESCALA_MAX = 200;

  /** Clave «elemento.x», «elemento.y» o «elemento.escala» → valor. */
  private static final Map<String, ModConfigSpec.IntValue> HUD = new LinkedHashMap<>();

  public static final ModConfigSpec SPEC;

  private static final String CLAVE_CONFIG = "celestech.configuration.";

  static {
    // The AVISOS and HUD maps are declared above this block, so they already exist when it fills
    // them. Moving their declarations below it would leave them null here.
    ModConfigSpec.Builder b = new ModConfigSpec.Builder();
    b.comment("Effects of the mining rocket and its launch platform")
        .translation(CLAVE_CONFIG + "cohete")
        .push("cohete");
    // Stored as a percentage; intensidadTemblor() turns the default 60 into 0.6.
    INTENSIDAD_TEMBLOR =
        b.comment(
                "Intensity of the camera shake near a launch or a landing, in %."
                    + " 0 turns it off completely (accessibility).")
            .translation(CLAVE_CONFIG + "cohete.intensidadTemblor")
            .defineInRange("intensidadTemblor", 60, 0, 100);
    b.pop();

    b.comment("Accessibility of the interfaces")
        .translation(CLAVE_CONFIG + "accesibilidad")
        .push("accesibilidad");
    REDUCIR_MOVIMIENTO =
        b.comment(
                "Reduces the movement of the interfaces: no animated transitions"
                    + " (changes are instant), no automatic rotation of the Surgery Chair"
                    + " body and no motes.")
            .translation(CLAVE_CONFIG + "reducirMovimiento")
            .define("reducirMovimiento", false);
    b.pop();

    b.comment("Reporting bugs from the Holotablet (the \"Report a bug\" app)")
        .translation(CLAVE_CONFIG + "reportes")
        .push("reportes");
    REPORTES_ACTIVOS =
        b.comment(
                "Shows the report app on the tablet. A report is only sent when the player"
                    + " writes it, sees it in the preview and presses Send; it reaches a"
                    + " private channel of the CelesTech team on Discord. false removes it.")
            .translation(CLAVE_CONFIG + "reportes.activos")
            .define("activos", true);
    b.pop();

    b.comment(
            "Edge smoothing (removes the jagged edge of models without needing shaders;"
                + " with a shader pack on it turns itself off, since the pack has its own)")
        .translation(CLAVE_CONFIG + "suavizado")
        .push("suavizado");
    SUAVIZADO_ACTIVO =
        b.comment(
                "Turns edge smoothing on. It can be toggled in game with the key under"
                    + " Controls > CelesTech.")
            .translation(CLAVE_CONFIG + "suavizado.activo")
            .define("activo", true);
    SUAVIZADO_INTENSIDAD =
        b.comment(
                "How much thin details (cables, bars, one-pixel edges) are smoothed, in %."
                    + " Higher is smoother and a bit blurrier.")
            .translation(CLAVE_CONFIG + "suavizado.intensidad")
            .defineInRange("intensidad", 75, 0, 100);
    SUAVIZADO_NITIDEZ =
        b.comment(
                "Slight sharpening only around the smoothed edges, in %. 0 turns it off.")
            .translation(CLAVE_CONFIG + "suavizado.nitidez")
            .defineInRange("nitidez", 30, 0, 100);
    // This is the only setting held as a double, so fractional percentages such as 0.2 are
    // allowed.
    SUAVIZADO_UMBRAL =
        b.comment(
                "Depth jump, in % of the distance, that counts as the edge of a model."
                    + " Lower also smooths far-away steps (and some flat surfaces seen from"
                    + " the side); higher, only clear silhouettes.")
            .translation(CLAVE_CONFIG + "suavizado.umbralProfundidad")
            .defineInRange("umbralProfundidad", 1.0, 0.2, 5.0);
    b.pop();

    b.comment(
            "Neural Visor alerts: each type can be turned off separately (also from"
                + " the Settings tab of its interface)")
        .translation(CLAVE_CONFIG + "avisos")
        .push("avisos");
    // One switch per alert type, all on by default. The translation reuses the alert's own title
    // key.
    for (String tipo : Notificaciones.TIPOS) {
      AVISOS.put(tipo,
          b.translation("visor.celestech.aviso." + tipo + ".titulo").define(tipo, true));
    }
    b.pop();

    b.comment(
            "Layout of the Neural Visor HUD (changed from the Display tab of its"
                + " interface): x and y are the offset from its place, in thousandths of the"
                + " screen; scale, in %")
        .translation(CLAVE_CONFIG + "hud")
        .push("hud");
    // In the file this is nested as hud.<element>.x, .y and .escala, while HUD flattens it to keys
    // such as "radar.escala". Offsets reach the screen edge either way: 250 is a quarter of the
    // screen.
    for (String el : HUD_ELEMENTOS) {
      b.translation(CLAVE_CONFIG + "hud." + el).push(el);
      HUD.put(el + ".x", b.translation(CLAVE_CONFIG + "hud.x")
          .defineInRange("x", 0, -1000, 1000));
      HUD.put(el + ".y", b.translation(CLAVE_CONFIG + "hud.y")
          .defineInRange("y", 0, -1000, 1000));
      HUD.put(el + ".escala", b.translation(CLAVE_CONFIG + "hud.escala")
          .defineInRange("escala", 100, HUD_ESCALA_MIN, HUD_ESCALA_MAX));
      b.pop();
    }
    b.pop();

    SPEC = b.build();
  }

  private ConfiguracionCliente() {}

  /**
   * Vuelca la configuración del cliente al archivo, para que los cambios hechos desde las
   * interfaces sobrevivan al cierre. Si la configuración no está disponible, la escritura se
   * ignora.
   */
  public static void guardarArchivo() {
    try {
      SPEC.save();
    } catch (IllegalStateException | NullPointerException ignorada) {
      // Configuración no disponible: nada que guardar.
    }
  }

  /** El desplazamiento o la escala (%) de un elemento del HUD; cae al valor por defecto sin
   * configuración cargada. */
  public static int hud(String clave) {
    try {
      // clave must be one of HUD_ELEMENTOS followed by .x, .y or .escala, as built above.
      return HUD.get(clave).get();
    } catch (IllegalStateException ignorada) {
      // These fallbacks match the defaults defined above: 100 % for scale, 0 for offsets.
      return clave.endsWith(".escala") ? 100 : 0;
    }
  }

  /** Fija un valor del HUD desde la app «Pantalla» (cliente); se acota a su rango. */
  public static void fijarHud(String clave, int valor) {
    try {
      var v = HUD.get(clave);
      if (v != null) {
        // Clamped to the same ranges as the spec: a scale of 250 stays at 200, and an x of -1500
        // stays at -1000. The file is not written here; guardarArchivo persists it.
        v.set(Math.max(clave.endsWith(".escala") ? HUD_ESCALA_MIN : -1000,
            Math.min(clave.endsWith(".escala") ? HUD_ESCALA_MAX : 1000, valor)));
      }
    } catch (IllegalStateException | NullPointerException ignorada) {
      // Configuración no disponible: nada que fijar.
    }
  }

  /** Si un aviso del visor debe emitirse (defecto: sí, también sin configuración cargada). */
  public static boolean avisoActivo(String tipo) {
    try {
      var v = AVISOS.get(tipo);
      // An unknown type counts as enabled, so alerts without a switch are always shown.
      return v == null || v.get();
    } catch (IllegalStateException ignorada) {
      return true;
    }
  }

  /** Enciende o apaga un aviso del visor y lo guarda en el archivo. */
  public static void fijarAviso(String tipo, boolean activo) {
    try {
      var v = AVISOS.get(tipo);
      if (v != null) {
        v.set(activo);
      }
      // Saved on every call, even when the type is unknown.
      guardarArchivo();
    } catch (IllegalStateException | NullPointerException ignorada) {
      // Configuración no disponible: nada que fijar.
    }
  }

  // --- Suavizado de bordes: accesores del cliente. ----------

  /** Con valores por defecto si la configuración no está cargada. */
  public static boolean suavizadoActivo() {
    try {
      return SUAVIZADO_ACTIVO.get();
    } catch (IllegalStateException ignorada) {
      return true;
    }
  }

  public static void fijarSuavizadoActivo(boolean activo) {
    try {
      SUAVIZADO_ACTIVO.set(activo);
      guardarArchivo();
    } catch (IllegalStateException | NullPointerException ignorada) {
      // Configuración no disponible: nada que fijar.
    }
  }

  public static float suavizadoIntensidad() {
    try {
      // Percent to fraction: 75 becomes 0.75. Each fallback below must match its spec default.
      return SUAVIZADO_INTENSIDAD.get() / 100f;
    } catch (IllegalStateException ignorada) {
      return 0.75f;
    }
  }

  public static float suavizadoNitidez() {
    try {
      return SUAVIZADO_NITIDEZ.get() / 100f;
    } catch (IllegalStateException ignorada) {
      return 0.30f;
    }
  }

  public static float suavizadoUmbral() {
    try {
      // The default 1.0 % becomes 0.010, the same as the fallback below.
      return (float) (SUAVIZADO_UMBRAL.get() / 100.0);
    } catch (IllegalStateException ignorada) {
      return 0.010f;
    }
  }

  /** Si deben evitarse las transiciones animadas de las interfaces. */
  public static boolean reducirMovimiento() {
    try {
      return REDUCIR_MOVIMIENTO.get();
    } catch (IllegalStateException ignorada) {
      return false;
    }
  }

  /** Si el holotablet ofrece la app de reportes (defecto: sí). */
  public static boolean reportesActivos() {
    try {
      return REPORTES_ACTIVOS.get();
    } catch (IllegalStateException ignorada) {
      return true;
    }
  }

  /** Intensidad del temblor como fracción 0..1. */
  public static float intensidadTemblor() {
    try {
      return INTENSIDAD_TEMBLOR.get() / 100f;
    } catch (IllegalStateException ignorada) {
      // Consultada sin configuración cargada: valor por defecto.
      return 0.6f;
    }
  }
}
