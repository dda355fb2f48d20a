package com.velnevex.celestech.cliente.visor;

import com.velnevex.celestech.ConfiguracionCliente;
import com.velnevex.celestech.cliente.comun.ChasisFino;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Disposición del HUD holográfico: cada elemento se desplaza (fracción del tamaño de la GUI) y se
 * escala alrededor de un punto fijo de su bloque.
 *
 * Los valores viven en la configuración del cliente como enteros (x/y en milésimas, escala en
 * centésimas). Durante la edición se trabaja sobre copias en memoria, que {@link #guardar()} persiste.
 */
public final class HudDisposicion {
    /**
     * All three working arrays are indexed in this order, so their length follows the element
     * list.
     */
    private static final String[] ELEMENTOS = ConfiguracionCliente.HUD_ELEMENTOS;

    private static final float[] X = new float[ELEMENTOS.length];
    private static final float[] Y = new float[ELEMENTOS.length];
    private static final float[] ESCALA = new float[ELEMENTOS.length];
    /**
     * While true, getters read the in-memory copies instead of the configuration, so the editor
     * previews without writing.
     */
    private static boolean editando;

    private HudDisposicion() {
    }

    public static int indice(String elemento) {
        for (int i = 0; i < ELEMENTOS.length; i++) {
            if (ELEMENTOS[i].equals(elemento)) {
                return i;
            }
        }
        // Unknown names fail loudly rather than falling back to some element.
        throw new IllegalArgumentException(elemento);
    }

    public static float x(String e) {
        // Stored in thousandths, so 250 means a quarter of the GUI width.
        return editando ? X[indice(e)] : ConfiguracionCliente.hud(e + ".x") / 1000f;
    }

    public static float y(String e) {
        return editando ? Y[indice(e)] : ConfiguracionCliente.hud(e + ".y") / 1000f;
    }

    public static float escala(String e) {
        // Stored in hundredths: 100 is scale 1.
        return editando ? ESCALA[indice(e)] : ConfiguracionCliente.hud(e + ".escala") / 100f;
    }

    /** Si este elemento está movido o escalado respecto a su disposición por defecto. */
    public static boolean cambiado(String e) {
        // The tolerances are half of one storage step (0.001 and 0.01), so a value that would
        // round back to the default doesn't count as changed.
        return Math.abs(x(e)) > 0.0005f || Math.abs(y(e)) > 0.0005f || Math.abs(escala(e) - 1f) > 0.005f;
    }

    public static void empezarEdicion() {
        for (int i = 0; i < ELEMENTOS.length; i++) {
            X[i] = ConfiguracionCliente.hud(ELEMENTOS[i] + ".x") / 1000f;
            Y[i] = ConfiguracionCliente.hud(ELEMENTOS[i] + ".y") / 1000f;
            ESCALA[i] = ConfiguracionCliente.hud(ELEMENTOS[i] + ".escala") / 100f;
        }
        // Copies are loaded before the flag is set, so getters never read stale arrays.
        editando = true;
    }

    public static boolean editando() {
        return editando;
    }

    /** Fija los valores de trabajo de un elemento, limitados a sus rangos válidos. */
    public static void fijar(String e, float x, float y, float escala) {
        int i = indice(e);
        X[i] = Mth.clamp(x, -1f, 1f);
        Y[i] = Mth.clamp(y, -1f, 1f);
        // Position limited to one GUI size in either direction; scale between half and double.
        ESCALA[i] = Mth.clamp(escala, 0.5f, 2f);
    }

    public static void restablecer(String e) {
        fijar(e, 0f, 0f, 1f);
    }

    /**
     * Persiste los valores de trabajo que difieran de la configuración; solo hace algo durante la
     * edición, y solo escribe el archivo si algo cambió.
     */
    public static void guardar() {
        if (!editando) {
            return;
        }
        boolean cambio = false;
        for (int i = 0; i < ELEMENTOS.length; i++) {
            // The |= runs every call even after one returns true, so no key is skipped. Rounding
            // matches the getters' division: 0.2504 is stored as 250.
            cambio |= guardarSi(ELEMENTOS[i] + ".x", Math.round(X[i] * 1000f));
            cambio |= guardarSi(ELEMENTOS[i] + ".y", Math.round(Y[i] * 1000f));
            cambio |= guardarSi(ELEMENTOS[i] + ".escala", Math.round(ESCALA[i] * 100f));
        }
        if (cambio) {
            ConfiguracionCliente.guardarArchivo();
        }
    }

    public static void terminarEdicion() {
        // Saved while still editing, because guardar does nothing otherwise.
        guardar();
        editando = false;
    }

    /** Escribe el entero si difiere del guardado y dice si cambió algo. */
    private static boolean guardarSi(String clave, int valor) {
        if (ConfiguracionCliente.hud(clave) == valor) {
            return false;
        }
        ConfiguracionCliente.fijarHud(clave, valor);
        return true;
    }

    /** Caja {x0,y0,x1,y1} de cada elemento sin mover ni escalar. */
    public static int[] caja(String e, int anchoGui, int altoGui) {
        return switch (e) {
            // Named elements have fixed boxes; any other name gets the top-right box.
            case "objetivo" -> new int[]{16, 16, 296, 110};
            case "energia" -> new int[]{12, altoGui - 52, 182, altoGui - 12};
            case "herramienta" -> new int[]{12, altoGui - 98, 182, altoGui - 58};
            case "prospeccion" -> new int[]{16, 128, 230, 258};
            case "radar" -> new int[]{anchoGui - 88 - 62, altoGui / 2 - 70, anchoGui - 88 + 62, altoGui / 2 + 82};
            default -> new int[]{anchoGui - 20 - 262, 16, anchoGui - 20, 150};
        };
    }

    /** Punto fijo alrededor del cual se escala cada elemento. */
    public static int[] pivote(String e, int anchoGui, int altoGui) {
        return switch (e) {
            case "objetivo" -> new int[]{16, 16};
            case "energia" -> new int[]{12, altoGui - 12};
            case "herramienta" -> new int[]{12, altoGui - 58};
            case "prospeccion" -> new int[]{16, 128};
            case "radar" -> new int[]{anchoGui - 12, altoGui / 2};
            default -> new int[]{anchoGui - 20, 16};
        };
    }

    /** La caja de un elemento con el desplazamiento y la escala dados (en vez de los guardados). */
    public static float[] cajaColocada(String e, int anchoGui, int altoGui, float x, float y, float escala) {
        int[] caja = caja(e, anchoGui, altoGui);
        int[] piv = pivote(e, anchoGui, altoGui);
        // Offsets are fractions of the GUI size: x = 0.1 on a 400 wide GUI moves 40 units.
        float dx = x * (float) anchoGui;
        float dy = y * (float) altoGui;
        return new float[]{
                piv[0] + (caja[0] - piv[0]) * escala + dx,
                piv[1] + (caja[1] - piv[1]) * escala + dy,
                piv[0] + (caja[2] - piv[0]) * escala + dx,
                piv[1] + (caja[3] - piv[1]) * escala + dy};
    }

    /**
     * Aplica la colocación del elemento a una coordenada de la GUI; el HUD se dibuja al doble de
     * resolución, de ahí el paso por ×2 y /2.
     */
    public static float mapaX(String e, int anchoGui, int altoGui, float guiX) {
        int[] piv = pivote(e, anchoGui, altoGui);
        // Same transform as cajaColocada, done in fine coordinates: e.g. pivot 16, guiX 50, scale
        // 2, no offset gives (16 + 84*2)/2 = 92.
        return (piv[0] + (guiX * 2f - piv[0]) * escala(e) + x(e) * anchoGui) / 2f;
    }

    public static float mapaY(String e, int anchoGui, int altoGui, float guiY) {
        int[] piv = pivote(e, anchoGui, altoGui);
        return (piv[1] + (guiY * 2f - piv[1]) * escala(e) + y(e) * altoGui) / 2f;
    }

    /** Dibuja en el espacio fino con el desplazamiento del elemento, escalando alrededor de (px, py). */
    public static void enFino(GuiGraphics g, String e, int px, int py, Runnable dibujo) {
        float factor = escala(e);
        // The offset is scaled by 2 here, while cajaColocada and mapaX use the plain GUI size in
        // the fine-space formula.
        float dx = x(e) * g.guiWidth() * 2f; // el espacio fino tiene el doble de resolución que la GUI
        float dy = y(e) * g.guiHeight() * 2f;
        ChasisFino.enFino(g, () -> {
            PoseStack pose = g.pose();
            pose.pushPose();
            // Order matters: offset first, then scale about (px, py) by moving it to the origin
            // and back.
            pose.translate(dx, dy, 0f);
            pose.translate(px, py, 0f);
            pose.scale(factor, factor, 1f);
            pose.translate(-px, -py, 0f);
            try {
                dibujo.run();
            } finally {
                pose.popPose();
            }
        });
    }
}
