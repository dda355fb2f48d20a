package com.velnevex.celestech.astillero;

/**
 * <p>Estado visual del astillero que lee el render: posiciones y tasas que se
 * suavizan de un fotograma a otro.</p>
 */
public final class VisualAstillero {

  /** ¿Se ha inicializado ya el estado? */
  public boolean iniciado;

  /** Momento del último fotograma, para medir el paso entre fotogramas. */
  public long ultimoFotograma;

  /** Giro y su velocidad. */
  public float giro;
  public float velocidad;

  /** Altura y extensión de cada uno de los cuatro brazos. */
  public final float[] alturaBrazo = new float[4];
  public final float[] extensionBrazo = new float[4];

  public float gancho;
  public float cable = 1.0F;
  public float actividad;

  /** Desplazamiento de la pieza respecto de su sitio. */
  public float parteDx;
  public float parteDy;
  public float parteDz;

  public float escotilla;
  public float piso;

  public float testigo;

  public float pinza = 1.0F;
  /**
   * Negative infinity means there is no height cut, so the whole mesh is drawn.
   */
  public double corteY = Double.NEGATIVE_INFINITY;

  /** Posición de reposo del carro y apertura de reposo de la mordaza. */
  public static final float CARRO_REPOSO_X = -117.0F;
  public static final float MORDAZA_REPOSO = 20.0F;

  /**
   * Starts at CARRO_REPOSO_X so the first frame shows the carriage at rest.
   */
  public float carroX = -117.0F;
  public float carroVel;
  public float elevar;

  public float mordaza = 20.0F;
  public float persiana;

  public final float[] garra = {1.0F, 1.0F, 1.0F, 1.0F};

  public final float[] sonda = new float[4];
  public final float[] arco = new float[4];
  public final double[][] punta = new double[4][];
  public float frenteY = -1.0F;
  /**
   * The value -1 means no piece is selected.
   */
  public int parte = -1;

  /* ============================
   *  Integrador de las tasas
   * ============================ */

  /** Acerca {@code actual} hacia {@code fin} con un suavizado exponencial de tasa {@code k}. */
  public static float suavizar(float actual, float fin, float k, float pasos) {
    // The factor 1 - e^(-k·steps) does not depend on the frame rate: with k = 0.5 and one step it
    // closes about 39% of the gap, and it never overshoots for positive k.
    return actual + (fin - actual) * (1.0F - (float) Math.exp(-k * pasos));
  }
}
