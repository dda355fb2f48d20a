package com.velnevex.celestech.cliente.camara;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.Configuracion;
import com.velnevex.celestech.cliente.cinematica.EstadoRodaje;
import com.velnevex.celestech.mixin.CameraAccessor;
import com.velnevex.celestech.red.CamaraPayload;
import com.velnevex.celestech.util.Curvas;

import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;

/** Cliente de la vista de máquina: entrada, órbita del operador, zoom, fijación y salida. */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class VistaMaquina {

    public static final int[] ZOOMS = { 1, 2, 4, 8, 16, 32 };

    public static final float ARRANQUE = 2.4f;

    public static final float LISTA = 0.8f;

    private static final float CORTE = 0.35f;

    /** Precisión de fijación y tiempo que hay que mantenerla. */
    public static final float FIJAR_GRADOS = 1.0f;

    public static final float FIJAR_SEGUNDOS = 1.5f;

    /** Radio en grados del imán hacia el objetivo, dividido por la raíz del zoom. */
    private static final float IMAN = 2.0f;

    /** Capas de vanilla que se dejan pasar: el resto de la interfaz no cabe en esta vista. */
    private static final Set<ResourceLocation> PERMITIDAS = Set.of(VanillaGuiLayers.CHAT,
        VanillaGuiLayers.OVERLAY_MESSAGE, VanillaGuiLayers.SUBTITLE_OVERLAY,
        VanillaGuiLayers.DEBUG_OVERLAY, VanillaGuiLayers.TAB_LIST,
        VanillaGuiLayers.TITLE, VanillaGuiLayers.SAVING_INDICATOR);

    private static final ResourceLocation CAPA = CelesTech.id("camara_maquina");

    @Nullable
    private static Optica optica;
    @Nullable
    private static Marker ojo;
    private static float yawJugador;
    private static float pitchJugador;
    private static CameraType tipoCamara = CameraType.FIRST_PERSON;

    private static long entradaMs;
    private static long ultimoMs;
    private static long salidaMs;
    private static float entrada;
    private static float tiempo;
    /** Nivel de zoom (la rueda salta de nivel a nivel) y su valor suavizado. */
    private static int nivelZoom;
    private static float zoomLog;
    /** Progreso de fijación y espera tras contarla. */
    private static float fijando;
    private static float esperaFijar;
    /** Orden que se manda al servidor y la última enviada. */
    private static float ordenGiro;
    private static float ordenElev;
    private static float enviadoGiro;
    private static float enviadoElev;
    private static int ticksDentro;
    private static int ticksEnvio;
    private static float salud;
    private static boolean agachadoAlEntrar;
    /** Ángulos aplicados a la cámara en el último fotograma. */
    private static float yawVista;
    private static float pitchVista;
    private static float rollVista;
    /** FOV con el que se dibujó el último cuadro. */
    private static float fovUsado = 70f;

    private VistaMaquina() {}

    /** {@code true} mientras la máquina cubre la vista. */
    public static boolean activa() {
        return optica != null;
    }

    @Nullable
    public static Optica optica() {
        return optica;
    }

    /** Aumento real del zoom de este cuadro (de 1x a 32x). */
    public static float zoom() {
        return optica == null ? 1f : (float) Math.pow(2.0, zoomLog);
    }

    /** FOV vertical con el que se dibujó el último cuadro, tras aplicar el zoom. */
    public static float campo() {
        return fovUsado;
    }

    /** Brillo de las estrellas de vanilla en esta vista: siempre cero. */
    public static float brilloEstrellasVanilla() {
        return 0f;
    }

    /** Graba una orden como si el jugador la hubiera pedido (pruebas de pantallas). */
    public static void ordenarParaPruebas(float giro, float elevacion) {
        ordenGiro = giro;
        ordenElev = elevacion;
    }

    /** Fija el nivel de zoom como la rueda (pruebas de pantallas). */
    public static void zoomParaPruebas(int nivel) {
        nivelZoom = Mth.clamp(nivel, 0, ZOOMS.length - 1);
    }

    /** Entra en la vista y arranca la transición. */
    public static void entrar(Optica nueva) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        // Entering while already inside first leaves the previous machine, sending its exit and
        // restoring the camera.
        if (optica != null) salir();

        optica = nueva;
        ojo = new Marker(EntityType.MARKER, mc.level);
        yawJugador = p.getYRot();
        pitchJugador = p.getXRot();
        tipoCamara = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        entradaMs = Util.getMillis();
        ultimoMs = 0;
        entrada = 0;
        tiempo = 0;
        nivelZoom = 0;
        zoomLog = 0;
        fijando = 0;
        esperaFijar = 0;
        ticksDentro = 0;
        ticksEnvio = 0;
        salud = p.getHealth();
        // The shift held at this moment is saved so it does not count as a request to leave.
        agachadoAlEntrar = mc.options.keyShift.isDown();

        float[] angulos = nueva.angulos();
        // The order and the last value sent start at the machine's current angles, so nothing is
        // sent until there is real movement.
        ordenGiro = enviadoGiro = angulos[0];
        ordenElev = enviadoElev = angulos[1];

        float[] mirada = Fotograma.mirada(nueva.direccion());
        colocarOjo(nueva.posicion(), mirada[0], mirada[1], 0, 0);
        mc.setCameraEntity(ojo);

        // 0 = entrar
        CamaraPayload.enviar(nueva.maquina().getBlockPos(), 0, ordenGiro, ordenElev);
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_POWER_SELECT, 1.6f, 0.35f));
    }

    /** Sale sola (daño, máquina rota, fuera de rango...) o por decisión. */
    public static void salir() {
        Optica o = optica;
        if (o == null) return;
        optica = null;
        Minecraft mc = Minecraft.getInstance();

        // 1 = salir
        CamaraPayload.enviar(o.maquina().getBlockPos(), 1, 0, 0);

        if (mc.player != null) {
            mc.setCameraEntity(mc.player);
            girarJugador(mc.player, yawJugador, pitchJugador);
        }
        mc.options.setCameraType(tipoCamara);
        ojo = null;

        salidaMs = Util.getMillis();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_DEACTIVATE, 1.6f, 0.3f));
    }

    private static void girarJugador(LocalPlayer p, float yaw, float pitch) {
        p.setYRot(yaw);
        p.setXRot(pitch);
        // The old angles are also overwritten so the next frame does not interpolate from the
        // turned position.
        p.yRotO = yaw;
        p.xRotO = pitch;
    }

    /** Coloca el marcador restando la altura de ojos interpolada de la cámara, sin interpolación propia. */
    private static void colocarOjo(Vec3 pos, float yaw, float pitch, float roll, float pt) {
        if (ojo == null) return;
        var c = (CameraAccessor) Minecraft.getInstance().gameRenderer.getMainCamera();
        // The camera adds eye height to the marker, so it is subtracted here, interpolated in the
        // same way, so the lens lands exactly on pos.
        double y = pos.y - Mth.lerp(pt, c.celestech$alturaVieja(), c.celestech$altura());
        ojo.setPos(pos.x, y, pos.z);
        // Copying the position into the old values as well cancels the entity's interpolation,
        // which would otherwise drag the view one tick behind.
        ojo.xo = ojo.xOld = pos.x; ojo.yo = ojo.yOld = y; ojo.zo = ojo.zOld = pos.z;
        ojo.setYRot(yaw); ojo.setXRot(pitch);
        ojo.yRotO = yaw; ojo.xRotO = pitch;
        yawVista = yaw;
        pitchVista = pitch;
        rollVista = roll;
    }

    // --- El cuadro ---

    @SubscribeEvent
    static void fotograma(RenderFrameEvent.Pre e) {
        Optica o = optica;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (o == null) return;
        // If the level changes or the marker is lost, optica is cleared without calling salir.
        // That means no exit packet is sent and the previous camera is not restored.
        if (p == null || mc.level == null || ojo == null || ojo.level() != mc.level) {
            optica = null;
            return;
        }

        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        long ahora = Util.getMillis();
        // The first frame after entering gives dt zero because ultimoMs was reset. dt is also
        // capped at 0.1 s, so a stall does not make zoom, the magnet or the lock jump all at once.
        float dt = ultimoMs == 0 ? 0 : Math.min(0.1f, (ahora - ultimoMs) / 1000f);
        ultimoMs = ahora;
        tiempo += dt;
        entrada = Math.min(1f, (ahora - entradaMs) / 1000f / ARRANQUE);

        // 1) Lo que el jugador mueve el ratón se suma a la orden, no a la vista.
        float dYaw = Mth.wrapDegrees(p.getYRot() - yawJugador);
        float dPitch = p.getXRot() - pitchJugador;
        girarJugador(p, yawJugador, pitchJugador);

        // zoomLog moves exponentially towards the level, about 7 per second. zoom() raises 2 to
        // that value, so level 5 gives 32x.
        zoomLog += (nivelZoom - zoomLog) * Math.min(1f, dt * 7f);
        float z = zoom();

        // During the startup, before LISTA, mouse input is discarded and the order does not
        // change.
        if (o.sigueLaOrden() && entrada >= LISTA) {
            // El ratón recorre más cielo cuando la elevación estrecha el giro: al seguir un
            // objetivo empinado, unos píxeles mueven los grados justos.
            float alto = Math.max(0.12f, Mth.cos(o.angulos()[1] * Mth.DEG_TO_RAD));
            ordenGiro = Mth.wrapDegrees(ordenGiro - dYaw / z / alto);
            ordenElev -= dPitch / z;

            iman(o, pt, dt, z);

            float[] lim = o.limitar(ordenGiro, ordenElev);
            ordenGiro = lim[0];
            ordenElev = lim[1];
        } else if (!o.sigueLaOrden()) {
            // Si la máquina no sigue la orden, la orden copia sus ángulos.
            float[] angulos = o.angulos();
            ordenGiro = angulos[0];
            ordenElev = angulos[1];
        }

        // 2) La orden es inmediata; el movimiento lo pone el mundo.
        o.camara().giro = ordenGiro;
        o.camara().elevacion = ordenElev;
        o.avanzar(pt);

        fijar(o, pt, dt);

        // 3) La cámara sigue a la base orientada hacia donde apunta el cañón.
        Vec3 pos = o.posicion();
        float[] mirada = Fotograma.mirada(o.direccion());
        float[] vel = o.velocidades();

        float temblor = o.temblor() + (o.seMueve() ? 0.06f : 0f);
        // El balanceo sigue a la velocidad de giro, más el temblor.
        float roll = Mth.clamp(vel[0] * 0.18f, -2.5f, 2.5f)
                + temblor * 0.35f * Mth.sin(tiempo * 37f) * Mth.sin(tiempo * 23.7f);
        // El temblor se divide por el zoom para no crecer con el aumento.
        float tYaw = temblor * 0.05f / z * Mth.sin(tiempo * 41.3f);
        float tPitch = temblor * 0.05f / z * Mth.sin(tiempo * 33.1f + 1f);

        colocarOjo(pos, mirada[0] + tYaw, mirada[1] + tPitch, roll, pt);
    }

    /**
     * Atrae la orden hacia el objetivo cercano: con el zoom el radio se estrecha. El jugador
     * sigue mandando, solo cede un trozo de lo que mueve hacia el objetivo.
     */
    private static void iman(Optica o, float pt, float dt, float z) {
        if (!Configuracion.punteriaAsistencia()) return;
        float[] ob = o.angulosObjetivo(pt);
        if (ob == null) return;
        float eg = Mth.wrapDegrees(ob[0] - ordenGiro);
        float ee = ob[1] - ordenElev;
        // The yaw error is scaled by the cosine of the elevation so the distance is measured
        // across the sky. Ten degrees of yaw at 60° elevation count as five.
        float d = Mth.sqrt(Curvas.sq(eg * Mth.cos(ordenElev * Mth.DEG_TO_RAD)) + ee * ee);
        // At 1x the radius is 2°; at 16x it is 0.5°.
        float radio = IMAN / Mth.sqrt(z);
        if (d >= radio) return;
        // Cuanto más cerca, más fuerza, pero nunca da la vuelta: la mano manda.
        float k = Math.min(1f, dt * 3f) * (1f - d / radio);
        ordenGiro += eg * k;
        ordenElev += ee * k;
    }

    /**
     * Fijación: centrado en el objetivo dentro de FIJAR_GRADOS durante FIJAR_SEGUNDOS, se
     * manda la fijación al servidor y se espera antes de contar la siguiente.
     */
    private static void fijar(Optica o, float pt, float dt) {
        esperaFijar -= dt;
        Vec3 obj = o.objetivo(pt);
        boolean centrado = o.sigueLaOrden() && obj != null && entrada >= LISTA
                && esperaFijar <= 0
                && Math.toDegrees(Math.acos(Mth.clamp(o.direccion().dot(obj), -1, 1))) < FIJAR_GRADOS;
        if (!centrado) {
            // Off target, progress drains at 1.5 per second, faster than it fills (1/1.5 ≈ 0.67
            // per second).
            fijando = Math.max(0, fijando - dt * 1.5f);
            return;
        }
        float antes = fijando;
        fijando = Math.min(1f, fijando + dt / FIJAR_SEGUNDOS);
        Minecraft mc = Minecraft.getInstance();
        // A click sounds each time the progress crosses a sixth, six times per lock.
        if ((int) (antes * 6) != (int) (fijando * 6)) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(),
                    1.2f + fijando, 0.25f));
        }
        // After a lock, progress restarts and the 1.5 s wait stops it being counted again at once.
        if (fijando >= 1f) {
            fijando = 0;
            esperaFijar = 1.5f;
            // 3 = fijar
            CamaraPayload.enviar(o.maquina().getBlockPos(), 3, ordenGiro, ordenElev);
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.IRON_DOOR_CLOSE, 0.6f, 0.9f));
        }
    }

    /** Curva de arranque: suave en los dos extremos. */
    static float suave(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    // --- Red ---

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        Optica o = optica;
        if (o == null) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) { optica = null; return; }

        ticksDentro++;
        // While in the view the camera stays forced to first person, even if the player changes
        // it.
        if (mc.options.getCameraType() != CameraType.FIRST_PERSON) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        }

        // Mientras se graba, el daño, la distancia y perder el mando no echan de la vista.
        boolean rodaje = EstadoRodaje.grabando();
        boolean seVa = o.maquina().isRemoved() || !o.maquina().isFormado() || p.isDeadOrDying()
                || !rodaje && (p.getHealth() < salud - 0.01f
                        || p.distanceToSqr(o.maquina().getBlockPos().getCenter()) > Curvas.sq(11.5f)
                        || ticksDentro > 40 && !o.camara().esOperador(p.getUUID()));
        if (seVa) { salir(); return; }
        // salud only goes up, so healing raises the threshold and later damage is measured from
        // the highest value.
        salud = Math.max(salud, p.getHealth());

        // Las órdenes van a la máquina cada 2 ticks si cambian y, como mínimo, cada 10.
        boolean cambio = Math.abs(Mth.wrapDegrees(ordenGiro - enviadoGiro)) > 0.005f
                || Math.abs(ordenElev - enviadoElev) > 0.005f;
        // An unchanged order is still resent every 10 ticks, half a second. A changed one waits at
        // least 2 ticks between sends.
        if ((cambio && ticksDentro - ticksEnvio >= 2) || ticksDentro - ticksEnvio >= 10) {
            // 2 = mover
            CamaraPayload.enviar(o.maquina().getBlockPos(), 2, ordenGiro, ordenElev);
            enviadoGiro = ordenGiro;
            enviadoElev = ordenElev;
            ticksEnvio = ticksDentro;
        }
    }

    @SubscribeEvent
    static void moverse(MovementInputUpdateEvent e) {
        if (optica == null) return;
        Input in = e.getInput();
        // Se anula todo el movimiento; solo se mira si el jugador se agacha.
        boolean agacha = in.shiftKeyDown;
        in.leftImpulse = 0;
        in.forwardImpulse = 0;
        in.right = in.left = in.down = in.up = false;
        in.jumping = false;
        in.shiftKeyDown = false;
        // Agacharte para salir de verdad: el shift que seguía pulsado al entrar no cuenta.
        if (!agacha) agachadoAlEntrar = false;
        else if (!agachadoAlEntrar) salir();
    }

    @SubscribeEvent
    static void accion(InputEvent.InteractionKeyMappingTriggered e) {
        if (optica == null) return;
        // Se anulan los clics de uso y ataque, sin animación de brazo.
        e.setSwingHand(false);
        e.setCanceled(true);
    }

    @SubscribeEvent
    static void rueda(InputEvent.MouseScrollingEvent e) {
        if (optica == null) return;
        if (Minecraft.getInstance().screen != null) return;
        e.setCanceled(true);
        int antes = nivelZoom;
        // Each scroll moves exactly one level in the wheel's direction, however large the delta.
        nivelZoom = Mth.clamp(nivelZoom + (int) Math.signum(e.getScrollDeltaY()), 0, ZOOMS.length - 1);
        if (nivelZoom != antes) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 1.6f + nivelZoom * 0.08f, 0.18f));
        }
    }

    @SubscribeEvent
    static void pantalla(ScreenEvent.Opening e) {
        if (optica == null) return;
        // El menú de pausa no se abre: se cancela y se sale de la vista.
        if (e.getNewScreen() instanceof PauseScreen) {
            e.setCanceled(true);
            salir();
            return;
        }
        // El chat se abre sin salir; cualquier otra pantalla saca de la vista.
        if (e.getNewScreen() instanceof ChatScreen) return;
        salir();
    }

    @SubscribeEvent
    static void angulos(ViewportEvent.ComputeCameraAngles e) {
        if (optica == null) return;
        e.setYaw(yawVista);
        e.setPitch(pitchVista);
        e.setRoll(rollVista);
    }

    /**
     * Aplica el zoom al FOV configurado estrechando la tangente del medio campo, y guarda
     * el resultado para el HUD.
     */
    @SubscribeEvent
    static void campo(ViewportEvent.ComputeFov e) {
        // The zoom is only applied when the FOV comes from the settings, not on top of other
        // modified FOVs.
        if (optica == null || !e.usedConfiguredFov()) return;
        double base = e.getFOV();
        // Zoom narrows the tangent of the half angle, not the angle itself, so the image really
        // scales by the zoom factor. At 70° and 4x: tan(35°)=0.700, divided by 4 gives 0.175, so
        // the new FOV is about 19.9° rather than 17.5°.
        double conZoom = Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(base) / 2) / zoom()));
        fovUsado = (float) conZoom;
        e.setFOV(fovUsado);
    }

    @SubscribeEvent
    static void mano(RenderHandEvent e) {
        if (optica != null) e.setCanceled(true);
    }

    // --- La interfaz ---

    /** Mientras la vista está activa, solo se dibujan las capas permitidas y la propia. */
    @SubscribeEvent
    static void capasDeMinecraft(RenderGuiLayerEvent.Pre e) {
        if (optica == null) return;
        if (PERMITIDAS.contains(e.getName()) || e.getName().equals(CAPA)) return;
        e.setCanceled(true);
    }

    @SubscribeEvent
    static void capas(RegisterGuiLayersEvent e) {
        e.registerAboveAll(CAPA, VistaMaquina::hud);
    }

    private static void hud(GuiGraphics g, DeltaTracker delta) {
        Optica o = optica;
        if (o == null) {
            // Tras salir se dibuja el corte durante CORTE segundos, salvo si se graba.
            float c = (Util.getMillis() - salidaMs) / 1000f / CORTE;
            if (salidaMs != 0 && c < 1 && !EstadoRodaje.grabando()) HudCamara.corte(g, c);
            return;
        }
        float pt = delta.getGameTimeDeltaPartialTick(true);
        var f = new Fotograma(yawVista, pitchVista, rollVista, fovUsado,
                g.guiWidth(), g.guiHeight(), zoom(), entrada, tiempo, pt,
                fijando, new float[] { ordenGiro, ordenElev });
        HudCamara.dibujar(g, o, f);
    }
}
