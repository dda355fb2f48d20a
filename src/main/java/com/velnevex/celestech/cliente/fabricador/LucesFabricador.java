package com.velnevex.celestech.cliente.fabricador;

import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.fabricador.FabricadorBE;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** El brillo de cada parte encendible del modelo del fabricador. */
public class LucesFabricador implements ProgramaLuces<FabricadorBE> {

    /** Color del halo de las partes que lo tienen, o {@code null} si no lo tienen. */
    @Override
    public float @Nullable [] halo(String hueso) {
        // El láser del brazo B lleva un tono propio.
        if (hueso.equals("brazo_b_laser_brillo")) return new float[]{1f, 0.86f, 0.62f};
        // Bobinas, emisor y anillo del halo comparten el mismo tono anaranjado.
        if (hueso.startsWith("bobina_") || hueso.equals("emisor_brillo") || hueso.startsWith("halo_giro"))
            return new float[]{1f, 0.6f, 0.2f};
        return null;
    }

    @Override
    public float intensidad(String hueso, FabricadorBE b, float t) {
        VisualCelula v = VisualCelula.de(b);
        boolean trab = v.contexto != null;
        // While paused most lights drop to 35 % (see the return below).
        float fil = b.instante(0).pausado() ? 0.35f : 1f;
        float base = switch (hueso) {
            case "filos_brillo" -> trab ? 0.82f + 0.12f * Mth.sin(t * 1.6f) : 0.4f;
            case "foco_brillo" -> trab ? 0.95f : 0.3f;
            case "emisor_brillo" -> 0.12f + 0.88f * (float) v.campo;
            case "pantallas_brillo" -> tieneMaterial(b) ? 0.9f : 0.2f;
            case "platina_brillo" -> trab ? 0.85f + 0.15f * (float) v.fusion : 0.3f;
            // El halo se enciende a medida que sube.
            case "halo_brillo" -> 0.15f + 0.85f * (float) Mth.clamp((v.estado.halo - 14.2) / 3.0, 0, 1);
            case "halo_giro_brillo" -> (float) Mth.clamp((v.estado.halo - 14.2) / 3.0, 0, 1);
            case "puerto_brillo" -> 0.25f + 0.75f * (float) v.estado.puerto;
            case "lanzadera_brillo" -> 0.35f + 0.65f * (float) Mth.clamp(v.estado.gancho + v.estado.pala, 0, 1);
            case "puesto_brillo", "monitor_brillo", "estado_brillo" -> trab ? 1f : 0.8f;
            case "brazo_b_laser_brillo" -> (float) Mth.clamp(v.laser, 0.0, 1.0);
            case "brazo_b_sonda_brillo" -> (float) Mth.clamp(v.herramienta - 1.0, 0.15, 1.0);
            default -> {
                if (hueso.startsWith("bobina_"))
                    yield 0.08f + 0.92f * (float) v.estado.bobinas;
                if (hueso.startsWith("cartucho_")) {
                    // The cartridge index is the single digit after "cartucho_". This only works
                    // for indices 0 to 9.
                    int k = hueso.charAt(9) - '0';
                    // Encendido mientras el cartucho siga teniendo material; el led parpadea en el que sirve.
                    boolean hay = !enCartucho(b, k) && VisualCelula.sigueEnCartucho(v.contexto, k);
                    boolean sirve = k == v.estado.cartucho && v.contexto != null;
                    yield hueso.endsWith("_led_brillo")
                            ? (sirve ? (Mth.sin(t * 6.2831855f) > 0 ? 1f : 0.25f) : (hay ? 0.85f : 0.05f))
                            : (hay ? (sirve ? 0.9f : 0.6f) : 0.04f);
                }
                if (hueso.startsWith("cajon_")) {
                    // The digit after "cajon_" picks the drawer. Drawer k reads inventory slot 9 +
                    // k.
                    int k = hueso.charAt(6) - '0';
                    yield b.inventario().getStackInSlot(9 + k).isEmpty() ? 0.15f : 0.9f;
                }
                if (hueso.startsWith("puerta_")) yield 0.55f + 0.35f * (trab ? 1 : 0);
                if (hueso.startsWith("brazo_")) {
                    // Cada articulación brilla según su actividad mientras el brazo está fuera de su reposo.
                    int i = hueso.startsWith("brazo_a") ? 0 : 1;
                    int j = hueso.contains("_hombro") ? 1 : hueso.contains("_codo") ? 2 : hueso.contains("_muneca") ? 3 : 0;
                    // A carro above -15.5 counts as out of rest. j is 0 for bones that are not a
                    // joint.
                    yield v.estado.brazo[i].carro() > -15.5
                            ? 0.5f + 0.5f * (float) Mth.clamp(v.actividad[i][j] * 1.6, 0, 1) : 0.3f;
                }
                yield 1f;
            }
        };
        // El puesto, el monitor y el estado no se atenúan al pausar; el resto sí.
        return hueso.equals("puesto_brillo") || hueso.equals("monitor_brillo") || hueso.equals("estado_brillo")
                ? base : base * fil;
    }

    /** ¿Ya no queda material para el cartucho k? Trabajando, cuenta lo que ya entró; si no, los slots con algo, en orden. */
    private static boolean enCartucho(FabricadorBE b, int k) {
        // While working, cartridge k is empty once k or more stacks have already gone in.
        if (b.trabajando()) return k >= b.dentro().size();
        int visto = 0;
        for (int s = 0; s < 9; s++) {
            if (b.inventario().getStackInSlot(s).isEmpty()) continue;
            // The post-increment matches k against the k-th non-empty slot among slots 0 to 8,
            // skipping empty ones.
            if (visto++ == k) return false;
        }
        return true;
    }

    private static boolean tieneMaterial(FabricadorBE b) {
        for (int s = 0; s < 9; s++) if (!b.inventario().getStackInSlot(s).isEmpty()) return true;
        return false;
    }
}
