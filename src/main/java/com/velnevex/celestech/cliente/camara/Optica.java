package com.velnevex.celestech.cliente.camara;

import com.velnevex.celestech.maquina.CamaraMaquina;
import com.velnevex.celestech.maquina.ConCamara;
import com.velnevex.celestech.multibloque.ControladorBE;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Una cámara instrumental acoplada a una máquina: orientación, objetivo y dibujo del HUD.
 * Los ángulos pedidos pasan por {@link #limitar(float, float)}.
 */
public abstract class Optica {

    protected final ControladorBE maquina;

    /**
     * No null check: every method that touches the machine assumes it is present.
     */
    protected Optica(ControladorBE maquina) {
        this.maquina = maquina;
    }

    public ControladorBE maquina() { return this.maquina; }

    /**
     * La cámara de la máquina, que implementa ConCamara.
     */
    public CamaraMaquina camara() {
        // Precondition: the machine must implement ConCamara, otherwise this throws
        // ClassCastException. The constructor does not check it.
        return ((ConCamara) this.maquina).camara();
    }

    /**
     * Si la cámara está siguiendo la orden actual.
     */
    public boolean sigueLaOrden() {
        // Same cast and precondition as camara().
        return ((ConCamara) this.maquina).sigueLaOrden();
    }

    /**
     * Elevación máxima admitida, en grados.
     */
    public float elevacionMaxima() {
        return 85f;
    }

    /**
     * Limita los ángulos pedidos: el giro queda libre y la elevación entre 0 y {@link #elevacionMaxima()}.
     */
    public float[] limitar(float giro, float elevacion) {
        // Negative elevations become 0, so the view never goes below the horizon. A subclass that
        // overrides elevacionMaxima() moves the upper bound here too. Giro is returned unchanged
        // and is not wrapped to any range.
        return new float[] { giro, Mth.clamp(elevacion, 0f, elevacionMaxima()) };
    }

    /**
     * Avanza un paso el control de la óptica.
     */
    public abstract void avanzar(float partial);

    /**
     * Punto de observación.
     */
    public abstract Vec3 posicion();

    /**
     * Dirección en la que apunta la cámara.
     */
    public abstract Vec3 direccion();

    /**
     * Ángulos actuales {@code [giro, elevacion]}, en grados.
     */
    public abstract float[] angulos();

    /**
     * Velocidades instantáneas {@code [giro, elevacion]}.
     */
    public abstract float[] velocidades();

    /**
     * Dirección del objetivo, o null si no hay.
     */
    @Nullable
    public abstract Vec3 objetivo(float pt);

    /**
     * Ángulos objetivo {@code [giro, elevacion]} en grados, o null si no hay.
     */
    public abstract float @Nullable [] angulosObjetivo(float pt);

    /**
     * Si el control ha llegado al destino.
     */
    public abstract boolean fijado();

    /**
     * Dirección que corresponde a un par de ángulos.
     */
    public abstract Vec3 direccionDe(float orientable, float altura);

    /**
     * Nombre de la óptica.
     */
    public abstract Component nombre();

    /**
     * Nombre abreviado; por defecto, el nombre completo.
     */
    public Component nombreCorto() {
        return nombre();
    }

    /**
     * Etiqueta del objetivo, o null si no hay objetivo que nombrar.
     */
    public @Nullable String etiquetaObjetivo() {
        // A null return means the HUD shows no target label. Subclasses return text to show one.
        return null;
    }

    /**
     * Color de acento de la cámara.
     */
    public abstract int color();

    /**
     * Color secundario.
     */
    public abstract int colorSecundario();

    /**
     * Comprobaciones mostradas al arranque.
     */
    public List<Component> comprobaciones() {
        // List.of returns an immutable list. Overrides may return other checks, but callers must
        // not modify this one.
        return List.of(Component.translatable("hud.celestech.camara.arranque.enlace"),
                Component.translatable("hud.celestech.camara.arranque.dia"));
    }

    /**
     * Dibuja el HUD de la cámara sobre el fotograma.
     */
    public abstract void dibujarHud(GuiGraphics g, Fotograma fotograma);

    /**
     * Temblor de la imagen; por defecto ninguno.
     */
    public float temblor() {
        return 0f;
    }

    /**
     * Si alguna velocidad real supera el umbral de movimiento.
     */
    public boolean seMueve() {
        float[] v = velocidades();
        // Each axis is checked on its own against 0.4, in whatever units velocidades() uses. The
        // returned array must hold at least two elements.
        return Math.abs(v[0]) > 0.4f || Math.abs(v[1]) > 0.4f;
    }
}
