package com.velnevex.celestech.astillero;

import java.util.List;

/**
 * <p>Despiece del cohete en módulos y piezas, con los huesos del modelo que le tocan a cada una.</p>
 * <p>Las alturas van en píxeles del modelo.</p>
 */
public final class PiezasCohete {

  private PiezasCohete() {}

  /** Cómo entra la pieza en el montaje. */
  public enum Ciclo {
    /** La primera pieza de cada módulo. */
    PRIMERA,
    /** Las piezas que se apilan sobre lo ya montado. */
    APILADA,
    /** Aletas y compuertas, que llegan por un costado. */
    LATERAL,
    /** Los motores. */
    MOTOR,
    /** El panel de luces. */
    PANEL
  }

  /** Cómo se une la pieza al resto. */
  public enum Junta {
    ANILLA,
    CIRCULAR,
    VERTICAL,
    PUNTOS,
    PERNOS
  }

  /** Un hueso y el tramo de la pieza que le toca, en altura del modelo. */
  public record Trozo(String hueso, double yMin, double yMax) {

    /**
     * Infinite limits mean the whole bone belongs to this piece, with no height cut.
     */
    static Trozo todo(String hueso) {
      return new Trozo(hueso, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }
  }

  /**
   * Una pieza del despiece. Con {@code distancia == 0} la pieza va sobre el eje;
   * si no, {@code dx} y {@code dz} dan la dirección unitaria hacia su costado.
   */
  public record Pieza(
      String id,
      Ciclo ciclo,
      Junta junta,
      /** Qué huesos de la malla le tocan, y el tramo de cada uno. */
      List<Trozo> huesos,
      /** Borde inferior de la pieza. */
      double yBase,
      /** Borde superior de la pieza. */
      double yCima,
      /** Radio de la pieza. */
      double radio,
      /** Dirección horizontal desde el eje, unitaria; cero en las axiales. */
      double dx,
      double dz,
      /** Distancia desde el eje; cero en las axiales. */
      double distancia,
      /** Alturas y radio de la junta. */
      double juntaY,
      double juntaY2,
      double juntaR
  ) {
    /** Altura de la pieza, en píxeles. */
    public double alto() { return yCima - yBase; }

    /** Sin distancia al eje, la pieza va centrada. */
    public boolean axial() { return distancia == 0.0D; }
  }

  private static Pieza axial(String id, Ciclo ciclo, Junta junta, List<Trozo> huesos,
                             double yBase, double yCima, double radio,
                             double juntaY, double juntaR) {
    return new Pieza(id, ciclo, junta, huesos, yBase, yCima, radio, 0.0D, 0.0D, 0.0D,
        juntaY, juntaY, juntaR);
  }

  private static Pieza lado(String id, Ciclo ciclo, Junta junta, List<Trozo> huesos,
                            double yBase, double yCima, double radio,
                            double dx, double dz, double distancia,
                            double juntaY, double juntaY2, double juntaR) {
    // Direction is normalised here, so callers may pass any non-zero vector, e.g. (1, -1) becomes
    // about (0.707, -0.707); a zero vector would give NaN.
    double largo = Math.hypot(dx, dz);
    return new Pieza(id, ciclo, junta, huesos, yBase, yCima, radio,
        dx / largo, dz / largo, distancia, juntaY, juntaY2, juntaR);
  }

  /** Los siete motores de la base: el primero en el centro y seis en corona. */
  private static Pieza motor(int indice, double dx, double dz) {
    // The length doubles as the distance from the axis: for (11.8, 0) it is 11.8, and for (5.9,
    // 10.2191) it is also about 11.8, so the six outer motors sit on one ring.
    double large = Math.hypot(dx, dz);

    // The centre motor has length zero, so it gets a zero direction and distance and counts as
    // axial instead of dividing by zero.
    return new Pieza("motor_" + indice, Ciclo.MOTOR, Junta.PERNOS,
        List.of(Trozo.todo("motor_" + indice)), 13.0D, 36.2D, 4.8D,
        large == 0.0D ? 0.0D : dx / large, large == 0.0D ? 0.0D : dz / large, large,
        36.2D, 36.2D, 4.4D);
  }

  /**
   * The first piece of each module must be the PRIMERA one, since cimaModulo reads index 0 as the
   * module top.
   */
  public static final List<List<Pieza>> MODULOS = List.of(
      // Módulo 1: faldón, placa y siete motores
      List.of(
          axial("faldon", Ciclo.PRIMERA, Junta.ANILLA, List.of(Trozo.todo("tramo_1_2")), 41.6D, 52.0D, 25.0D, 52.0D, 0.0D),
          axial("placa", Ciclo.APILADA, Junta.CIRCULAR, List.of(Trozo.todo("tramo_1_1")), 35.4D, 42.0D, 20.2D, 40.4D, 20.7D),
          motor(0, 0.0D, 0.0D),
          motor(1, 5.9D, 10.2191D),
          motor(2, 11.8D, 0.0D),
          motor(3, 5.9D, -10.2191D),
          motor(4, -5.9D, -10.2191D),
          motor(5, -11.8D, 0.0D),
          motor(6, -5.9D, 10.2191D)),
      // Módulo 2: virolas y cuatro aletas
      List.of(
          axial("virola_superior", Ciclo.PRIMERA, Junta.ANILLA, List.of(new Trozo("tramo_2_2", 80.0D, Double.POSITIVE_INFINITY)), 80.0D, 119.0D, 21.8D, 119.0D, 0.0D),
          axial("virola_inferior", Ciclo.APILADA, Junta.CIRCULAR, List.of(Trozo.todo("tramo_2_1"), new Trozo("tramo_2_2", Double.NEGATIVE_INFINITY, 80.0D)), 52.0D, 80.0D, 21.7D, 80.0D, 20.6D),
          aleta("ne", 1.0D, -1.0D),
          aleta("so", -1.0D, 1.0D),
          aleta("se", 1.0D, 1.0D),
          aleta("no", -1.0D, -1.0D)),
      // Módulo 3: anillos, núcleo de la bahía y cuatro compuertas
      List.of(
          axial("anillo_superior", Ciclo.PRIMERA, Junta.ANILLA, List.of(Trozo.todo("tramo_3_3")), 188.0D, 197.0D, 22.2D, 197.0D, 0.0D),
          axial("nucleo_bahia", Ciclo.APILADA, Junta.CIRCULAR, List.of(Trozo.todo("bahia"), Trozo.todo("tramo_3_2")), 119.0D, 194.0D, 21.4D, 188.0D, 22.2D),
          compuerta("n", 0.0D, -1.0D),
          compuerta("s", 0.0D, 1.0D),
          compuerta("e", 1.0D, 0.0D),
          compuerta("o", -1.0D, 0.0D),
          axial("anillo_inferior", Ciclo.APILADA, Junta.CIRCULAR, List.of(Trozo.todo("tramo_3_1")), 119.0D, 124.0D, 22.2D, 124.0D, 22.2D)),
      // Módulo 4: ojiva, panel de luces y anillo de aviónica
      List.of(
          axial("ojiva", Ciclo.PRIMERA, Junta.ANILLA, List.of(Trozo.todo("ojiva")), 229.0D, 300.6D, 19.9D, 300.6D, 0.0D),
          lado("panel_luces", Ciclo.PANEL, Junta.PUNTOS,
          List.of(Trozo.todo("tramo_4_3")), 239.6D, 246.2D, 7.4D, 0.0D, -1.0D, 19.4D, 246.2D, 239.6D, 19.6D),
          axial("anillo_avionica", Ciclo.APILADA, Junta.CIRCULAR,
              List.of(Trozo.todo("tramo_4_1"), Trozo.todo("tramo_4_2")), 197.0D, 229.0D, 25.6D, 229.0D, 20.0D)));

  /**
   * The four fins share heights, radius and distance; only the diagonal direction changes,
   * normalised by lado.
   */
  private static Pieza aleta(String sitio, double dx, double dz) {
    return lado("aleta_" + sitio, Ciclo.LATERAL, Junta.VERTICAL,
        List.of(Trozo.todo("aleta_" + sitio + "_giro"),
            Trozo.todo("aleta_" + sitio + "_brillo")),
        47.2D, 114.1D, 47.0D, dx, dz, 32.7D, 114.0D, 60.0D, 21.3D);
  }

  private static Pieza compuerta(String sitio, double dx, double dz) {
    return lado("compuerta_" + sitio, Ciclo.LATERAL, Junta.PUNTOS,
        List.of(Trozo.todo("compuerta_" + sitio)), 130.0D, 188.0D, 22.9D, dx, dz, 19.7D, 183.0D, 135.0D, 20.4D);
  }

  /**
   * The module index starts at zero and must be below the list size, or get throws.
   */
  public static List<Pieza> de(int modulo) {
    return MODULOS.get(modulo);
  }

  /** La cima de la primera pieza del módulo. */
  public static double cimaModulo(int modulo) {
    return de(modulo).get(0).yCima();
  }
}
