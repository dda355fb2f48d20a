/*
 * Works out how bright each bone of the cannon model glows, and which halo colour it gets, from
 * the cannon's state, its state timer and a render time t. intensidad first picks a handler by
 * bone-name prefix: coils, anchor lights or cell meters. Any other bone goes to an exact-name
 * switch, and every result is then scaled by the shared encendidoRodaje multiplier. The only value
 * kept between calls is the vent heat. It is stored per cannon in a map and built up from the gap
 * in t between one call and the next.
 */
package com.velnevex.celestech.cliente.canon;

import com.velnevex.celestech.canon.CanonBE;
import com.velnevex.celestech.canon.EstadoCanon;
import com.velnevex.celestech.cliente.comun.ProgramaLuces;
import com.velnevex.celestech.maquina.MapaDeMaquinas;

import java.util.Map;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Luz propia de cada parte del cañón. Todo lo que brilla vive aquí. */
public final class LucesCanon implements ProgramaLuces<CanonBE> {

    /**
     * RGB triples in the 0–1 range; halo returns these same array instances to every caller.
     */
    private static final float[] NARANJA = {1.00F, 0.50F, 0.12F};
    private static final float[] ROJO = {1.00F, 0.18F, 0.08F};
    private static final float[] AMBAR = {1.00F, 0.72F, 0.28F};

    /**
     * SEGMENTOS is the number of bars in each cell meter, and BOBINAS sets the phase spacing of
     * the coil wave while firing.
     */
    private static final int SEGMENTOS = 6;
    private static final int BOBINAS = 7;

    /**
     * Heat memory for one cannon; ultimo starts at -1 so the first call adds no time.
     */
    private static final class Estado {
        float calor;
        float ultimo = -1F;
    }

    /**
     * Only calor reads and writes this map.
     */
    private final Map<CanonBE, Estado> estados = new MapaDeMaquinas<>();

    /** Multiplicador común a todas las luces del cañón. */
    public static volatile float encendidoRodaje = 1F;

    @Override
    public float intensidad(String hueso, CanonBE canon, float t) {
        return intensidadBase(hueso, canon, t) * encendidoRodaje;
    }

    /** Brillo base del cañón, antes de aplicarle encendidoRodaje. */
    private float intensidadBase(String hueso, CanonBE canon, float t) {
        EstadoCanon estado = canon.estado();
        // A shot whose pausa is nonzero counts as not firing, so parts fall back to their dimmer
        // paused level.
        boolean disparando = estado == EstadoCanon.DISPARANDO && canon.pausa() == 0;
        boolean operativo = estado != EstadoCanon.REPOSO;

        // The state timer is in ticks, so 60 ticks gives 3 s.
        float seg = canon.ticksEstado() / 20F;
        // The digit after "bobina_" counts from 1, so subtracting '1' turns "bobina_1" into index
        // 0; a name with no digit there falls through to the switch and gets 1.
        if (hueso.startsWith("bobina_") && hueso.length() > 7 && Character.isDigit(hueso.charAt(7))) {
            return bobina(hueso.charAt(7) - '1', estado, disparando, seg, t);
        }
        if (hueso.startsWith("luz_anclaje_")) {
            return patas(estado, t);
        }
        // celda reads characters 6 and 8 directly, so these names must have at least nine
        // characters.
        if (hueso.startsWith("celda_c_") || hueso.startsWith("celda_m_")) {
            return celda(hueso, canon, estado, seg, t);
        }

        return switch (hueso) {
            case "capsula_brillo" -> switch (estado) {
                case CARGANDO -> 0.50F + 0.70F * carga(seg) + 0.05F * Mth.sin(t * 30F);
                case DISPARANDO -> disparando ? 1.10F + 0.15F * Mth.sin(t * 40F) : 0.60F;
                default -> 0.55F + 0.08F * Mth.sin(t * 1.5F);
            };
            case "camara_brillo" -> operativo ? 0.90F : 0.60F;
            case "camara_pantalla_brillo" -> canon.camara().ocupada()
                    ? 0.95F + 0.05F * Mth.sin(t * 13F) : 0.45F;
            case "camara_laser_brillo" -> estado == EstadoCanon.CARGANDO
                    || estado == EstadoCanon.DISPARANDO ? 1.30F
                            : canon.camara().ocupada() ? 0.60F : 0.15F;
            case "camara_piloto_brillo" -> Mth.positiveModulo(t, 1.2F) < 0.7F ? 1.20F : 0.25F;
            case "tubo_brillo" -> switch (estado) {
                case CARGANDO -> 0.60F + 0.40F * carga(seg);
                case DISPARANDO -> disparando ? 0.90F + 0.15F * Mth.sin(t * 30F) : 0.65F;
                case APUNTANDO, VOLVIENDO -> 0.70F;
                default -> 0.55F;
            };
            case "boca_brillo" -> switch (estado) {
                case CARGANDO -> 0.35F + 0.95F * carga(seg) * carga(seg);
                case DISPARANDO -> disparando ? 1.30F : 0.60F;
                default -> 0.35F;
            };
            case "filos_brillo" -> operativo ? 1.0F : 0.75F;
            case "circuitos_brillo" -> disparando
                    ? 0.90F + 0.10F * Mth.sin(t * 20F)
                    : operativo ? 0.75F + 0.15F * Mth.sin(t * 3F)
                            : 0.60F + 0.08F * Mth.sin(t * 1.5F);
            case "rejillas_brillo" -> calor(canon, disparando, t);
            case "luces_rojas_brillo" -> disparando
                    ? (Mth.positiveModulo(t * 6F, 1F) < 0.5F ? 1.0F : 0.10F)
                    : (estado == EstadoCanon.DESPLEGANDO || estado == EstadoCanon.RECOGIENDO
                            || estado == EstadoCanon.VOLVIENDO)
                            ? giroflex(t) : 0F;
            case "torreta_brillo" -> disparando
                    ? 1.10F + 0.15F * Mth.sin(t * 25F)
                    : operativo ? 0.90F : 0.65F;
            case "luces_azules_brillo", "luces_torreta_brillo",
                    "pantallas_brillo" -> operativo ? 1.0F : 0.65F;
            // A flash that decays exponentially, repeating every 1.2 s while operating and every 3
            // s at rest; 0.1 s into a cycle it is exp(-0.9), about 0.41.
            case "baliza_brillo" -> (float) Math.exp(-Mth.positiveModulo(t, operativo ? 1.20F : 3F) * 9F);
            default -> 1F;
        };
    }

    @Override
    public float @Nullable [] halo(String hueso) {
        // Anchor lights match by prefix, so they are checked before the exact-name switch; null
        // means the bone has no halo.
        if (hueso.startsWith("luz_anclaje_")) return AMBAR;
        return switch (hueso) {
            case "luces_rojas_brillo", "baliza_brillo",
                    "camara_piloto_brillo", "camara_laser_brillo" -> ROJO;
            case "luces_azules_brillo", "luces_torreta_brillo" -> AMBAR;
            case "boca_brillo" -> NARANJA;
            default -> null;
        };
    }

    /** La carga tarda 4 segundos exactos: la barra se llena con el reloj del estado. */
    static float carga(float seg) {
        // For example, seg 2 gives 0.5, and from 4 s onwards the value stays at 1.
        return Mth.clamp(seg / 4F, 0F, 1F);
    }

    /**
     * Cada bobina se enciende en su turno durante la carga; al disparar,
     * laten en onda, una tras otra.
     */
    static float bobina(int k, EstadoCanon estado, boolean disparando, float seg, float t) {
        return switch (estado) {
            case CARGANDO -> {
                // Coil k lights at 0.30 + 0.45·k s, so coil 0 lights at 0.30 s and coil 6 at 3.00
                // s, inside the 4 s charge; on lighting it jumps to 1.4 and decays towards 1.
                float enciendeA = 0.30F + k * 0.45F;
                yield seg < enciendeA
                        ? 0.35F
                        : 1.0F + 0.40F * (float) Math.exp(-(seg - enciendeA) * 6F);
            }
            case DISPARANDO -> {
                if (!disparando) yield 0.60F;
                // Each coil is shifted by k/7 of a cycle lasting 1/1.5 s; cos clipped at zero and
                // raised to the 8th power gives a short peak, so the pulse runs from 0.70 to 1.30.
                float fase = Mth.positiveModulo(t * 1.5F - k / (float) BOBINAS, 1F);
                float pulso = 0.70F + 0.60F * (float) Math.pow(Math.max(0F, Mth.cos(fase * (float) (Math.PI * 2D))), 8D);
                // Fundido desde la carga: no se apagan y se vuelven a encender.
                float u = Math.min(1F, seg / 0.6F);
                // A smoothstep over the first 0.6 s of firing blends from 1 to the pulse; at seg
                // 0.3, u is 0.5 and the weight is 0.5.
                yield Mth.lerp(u * u * (3F - 2F * u), 1F, pulso);
            }
            case APUNTANDO, VOLVIENDO -> 0.50F;
            default -> 0.35F;
        };
    }

    /** Patas: brillan en marcha, tenues en reposo, parpadean al desplegarse o recogerse. */
    private static float patas(EstadoCanon estado, float t) {
        return switch (estado) {
            case REPOSO -> 0.30F;
            case DESPLEGANDO, RECOGIENDO ->
                    Mth.positiveModulo(t * 3F, 1F) < 0.5F ? 1.0F : 0.20F;
            default -> 1.0F;
        };
    }

    /**
     * Medidores: cada barra se enciende si su parte del nivel ya se alcanzó,
     * y parpadea la que lo está alcanzando. El nivel es la energía real de la
     * celda o el progreso de la carga, según el prefijo del hueso.
     */
    private static float celda(String hueso, CanonBE canon, EstadoCanon estado, float seg, float t) {
        // In a name like "celda_c_3", character 8 is the bar position and character 6 ('c' or 'm')
        // chooses the energy meter or the charge meter.
        int posicion = hueso.charAt(8) - '0';
        float nivel;
        if (hueso.charAt(6) == 'c') {
            int max = canon.energia().getMaxEnergyStored();
            // A capacity of zero or less gives level 0 instead of dividing by zero.
            nivel = max <= 0 ? 0F : canon.energia().getEnergyStored() / (float) max;
        } else {
            nivel = switch (estado) {
                case CARGANDO -> carga(seg);
                // While firing, the meter falls as progresoDisparo rises.
                case DISPARANDO -> 1F - canon.progresoDisparo();
                default -> 0F;
            };
        }
        // With level 0.5, llenas is 3: positions up to 3 return 1, position 4 blinks and the rest
        // stay at 0.20. The blink needs llenas > 0, so an empty meter has no blinking bar.
        float llenas = nivel * SEGMENTOS;
        if (posicion <= Math.floor(llenas)) return 1F;
        if (posicion == (int) Math.floor(llenas) + 1 && llenas > 0F) {
            return 0.30F + 0.50F * (0.5F + 0.5F * Mth.sin(t * 6F));
        }
        return 0.20F;
    }

    private static float giroflex(float t) {
        return (float) Math.exp(-Mth.positiveModulo(t * 2F, 1F) * 5F);
    }

    private float calor(CanonBE canon, boolean disparando, float t) {
        var estado = estados.computeIfAbsent(canon, k -> new Estado());
        // dt is limited to 0–0.2 s, so a jump in t, or t going backwards, changes the heat by at
        // most 0.2 s worth.
        float dt = estado.ultimo < 0F ? 0F : Mth.clamp(t - estado.ultimo, 0F, 0.2F);
        estado.ultimo = t;
        // Heat climbs from 0 to 1 over 20 s of firing and drops back over 30 s otherwise.
        estado.calor = Mth.clamp(
                estado.calor + (disparando ? dt / 20F : -dt / 30F), 0F, 1F);
        return estado.calor * (0.90F + 0.10F * Mth.sin(t * 4F));
    }

}
