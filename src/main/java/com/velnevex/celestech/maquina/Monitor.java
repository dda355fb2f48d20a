package com.velnevex.celestech.maquina;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * El rectángulo del monitor en el espacio del modelo del controlador, en
 * dieciseisavos de bloque, sobre el plano z.
 *
 * <p>
 * Una superficie inclinada lleva el ángulo y su pivote: el rayo se gira de
 * vuelta al plano vertical y se prueba contra el mismo rectángulo.
 *
 * @param holograma si la cara es un holograma
 */
public record Monitor(float x0, float x1, float y0, float y1, float z, boolean holograma, float inclinacion,
	float pivoteY, float pivoteZ) {

    /** Holgura alrededor del rectángulo, en unidades del modelo. */
    private static final float MARGEN = 4.0F;

    /** Cuánto más allá del golpe, en unidades del modelo, puede caer el corte con la cara. */
    private static final double FONDO_MAXIMO = 14.0;

    /**
     * La cara plana y vertical.
     *
     * @param x0 la esquina izquierda, en unidades
     * @param x1 la derecha
     * @param y0 la esquina de abajo
     * @param y1 la de arriba
     * @param z  el plano de la cara
     */
    public Monitor(float x0, float x1, float y0, float y1, float z) {
	this(x0, x1, y0, y1, z, false, 0f, 0f, 0f);
    }

    public static Monitor holograma(float x0, float x1, float y0, float y1, float z) {
	return new Monitor(x0, x1, y0, y1, z, true, 0f, 0f, 0f);
    }

    public static Monitor inclinado(float x0, float x1, float y0, float y1, float z, float grados, float pivoteY, float pivoteZ) {
	return new Monitor(x0, x1, y0, y1, z, false, grados, pivoteY, pivoteZ);
    }

    /** Si la cara está suspendida: holograma o inclinada. */
    public boolean enElAire() {
	return holograma || inclinacion != 0;
    }

    /** Deshace la inclinación alrededor del pivote; una superficie recta vuelve intacta. */
    private Vec3 sinInclinar(Vec3 p) {
	if (inclinacion == 0) {
	    return p;
	}
	// Rotates about the x axis through (pivoteY, pivoteZ); x is unchanged.
	double r = Math.toRadians(inclinacion);
	double c = Math.cos(r);
	double s = Math.sin(r);
	double dy = p.y - pivoteY;
	double dz = p.z - pivoteZ;
	return new Vec3(p.x, pivoteY + dy * c + dz * s, pivoteZ - dy * s + dz * c);
    }

    /**
     * Si el rayo del jugador apunta a la pantalla.
     *
     * @param controlador la posición del controlador
     * @param giro        el giro del modelo
     * @param ojos        desde dónde mira el jugador
     * @param golpe       adónde apunta el rayo
     */
    public boolean contiene(BlockPos controlador, float giro, Vec3 ojos, Vec3 golpe) {
	Vec3 a = sinInclinar(aModelo(controlador, giro, ojos));
	Vec3 b = sinInclinar(aModelo(controlador, giro, golpe));
	double dz = b.z - a.z;
	final Vec3 p;
	// A ray nearly parallel to the face has no stable intersection, so the hit point itself is
	// tested.
	if (Math.abs(dz) < 1.0E-6) {
	    // rayo paralelo a la cara: se toma el punto de golpe
	    p = b;
	} else {
	    final double t = (z - a.z) / dz;
	    double largo = b.subtract(a).length();
	    // el corte puede caer algo más allá del golpe: al menos un 20 %, o el fondo máximo
	    double tope = Math.max(1.2, 1.0 + FONDO_MAXIMO / Math.max(largo, 1.0E-6));
	    // t below 0 means the face is behind the eyes.
	    p = t < 0.0 || t > tope ? null : a.add(b.subtract(a).scale(t));
	}
	if (p == null) {
	    return false;
	}
	// The rectangle is widened by 4 units on each side, a quarter of a block.
	return p.x >= x0 - MARGEN && p.x <= x1 + MARGEN && p.y >= y0 - MARGEN && p.y <= y1 + MARGEN;
    }

    /**
     * El corte del segmento con el rectángulo del monitor.
     *
     * @return el t sobre el segmento (0 = desde, 1 = hasta), o -1 sin corte
     */
    public double corte(BlockPos controlador, float giro, Vec3 desde, Vec3 hasta) {
	Vec3 a = sinInclinar(aModelo(controlador, giro, desde));
	Vec3 b = sinInclinar(aModelo(controlador, giro, hasta));
	double dz = b.z - a.z;
	// Unlike contiene, a parallel segment never counts as a cut.
	if (Math.abs(dz) < 1.0e-6) {
	    return -1;
	}
	double t = (z - a.z) / dz;
	// The cut must lie within the segment itself, with no extra depth.
	if (t < 0 || t > 1) {
	    return -1;
	}
	Vec3 p = a.add(b.subtract(a).scale(t));
	return p.x >= x0 - MARGEN && p.x <= x1 + MARGEN && p.y >= y0 - MARGEN && p.y <= y1 + MARGEN ? t : -1;
    }

    /** Un punto del mundo al sistema del modelo del controlador: traslada al centro del bloque, escala a dieciseisavos y deshace el giro. */
    public static Vec3 aModelo(BlockPos controlador, float giro, Vec3 mundo) {
	// x and z are measured from the block centre but y from the block bottom, so a model y of 16
	// is the block top.
	double x = (mundo.x - controlador.getX() - 0.5) * 16.0;
	double y = (mundo.y - controlador.getY()) * 16.0;
	double z = (mundo.z - controlador.getZ() - 0.5) * 16.0;
	// Rotating by -giro undoes the model rotation; centroEnMundo rotates by +giro to go back.
	double r = Math.toRadians(-giro);
	double c = Math.cos(r);
	double s = Math.sin(r);
	return new Vec3(x * c + z * s, y, -x * s + z * c);
    }

    /** El centro del rectángulo, del modelo al mundo. */
    public Vec3 centroEnMundo(BlockPos controlador, float giro) {
	// The centre ignores inclinacion, so for a tilted face it is the centre of the untilted
	// rectangle.
	double x = (x0 + x1) / 2.0F;
	double y = (y0 + y1) / 2.0F;
	double zz = this.z;
	double r = Math.toRadians(giro);
	double c = Math.cos(r);
	double s = Math.sin(r);
	return new Vec3(controlador.getX() + 0.5 + (x * c + zz * s) / 16.0, controlador.getY() + y / 16.0,
		controlador.getZ() + 0.5 + (-x * s + zz * c) / 16.0);
    }
}
