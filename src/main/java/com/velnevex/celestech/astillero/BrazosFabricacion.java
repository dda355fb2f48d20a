/*
 * Turns a GuionFabricacion script into timed tasks for four rail-mounted arms and, for any time,
 * into a pose for each arm. The constructor asks construir to fill one task list per arm, based on
 * each piece's cycle, and then sorts every list by start time. Each task is a function from time
 * to an Objetivo, usually a point in the piece's frame moved into world space by mundo. Between
 * tasks, objetivo blends neighbouring targets or fades to rest. pose turns the result into
 * carriage travel and joint angles, scaled toward rest by the working weight.
 */
package com.velnevex.celestech.astillero;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.DoubleFunction;

/**
 * Brazos de fabricacion del astillero: cuatro brazos sobre rail, uno por cara, cuyas tareas salen de
 * GuionFabricacion y cuya pose se resuelve por IK hacia el objetivo de cada instante.
 */
public final class BrazosFabricacion {
/**
 * Horizontal (x, z) position of each arm's rail base. Even arms sit at z 6 and 122, odd arms at x
 * ±62, all around the centre (0, 64).
 */
public static final double[][] BASE = {{0, 6}, {62, 64}, {0, 122}, {-62, 64}};
/**
 * Unit vector from the centre (0, 64) toward each arm's side, so CARA[n] points at BASE[n].
 */
public static final double[][] CARA = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
/**
 * RECORRIDO limits carriage travel to ±46 along the rail. APARCA_4 is the carriage rest spot used
 * only by arm 3.
 */
public static final double RECORRIDO = 46, APARCA_4 = 36;
public static final double SEP_COSTURA = 3;
/**
 * T_RECOGER is the fade time into and out of rest. Gaps between tasks longer than HUECO_REPOSO
 * send the arm to rest instead of bridging them.
 */
private static final double T_RECOGER = 1.3, HUECO_REPOSO = 7;
private final GuionFabricacion g;

public enum Herramienta { SOPLETE, SONDA, GARRA }

/** Punta objetivo de la herramienta; sobre/adelante desplazan el soporte respecto a la punta. */
public record Objetivo(double x, double y, double z, Herramienta herramienta,
		double garra, double arco, double sonda, double sobre, double adelante) {
	/**
	 * Supplies default support offsets per tool: SONDA gets sobre 3.2 and adelante -1, GARRA gets
	 * adelante 1.4, and SOPLETE gets zero for both.
	 */
	Objetivo(double x, double y, double z, Herramienta h, double garra, double arco, double sonda) {
		this(x, y, z, h, garra, arco, sonda,
				h == Herramienta.SONDA ? 3.2 : 0, h == Herramienta.SONDA ? -1 : h == Herramienta.GARRA ? 1.4 : 0);
	}
	Objetivo con(double nx, double ny, double nz) {
		return new Objetivo(nx, ny, nz, herramienta, garra, arco, sonda, sobre, adelante); }
	/**
	 * Interpolates every numeric field linearly by s; the tool switches to b's at s = 0.5. For
	 * example, s = 0.25 with a.x 0 and b.x 8 gives x 2.
	 */
	static Objetivo mezcla(Objetivo a, Objetivo b, double s) {
		return new Objetivo(a.x + (b.x - a.x) * s, a.y + (b.y - a.y) * s, a.z + (b.z - a.z) * s,
				s < .5 ? a.herramienta : b.herramienta, a.garra + (b.garra - a.garra) * s,
				a.arco + (b.arco - a.arco) * s, a.sonda + (b.sonda - a.sonda) * s,
				a.sobre + (b.sobre - a.sobre) * s, a.adelante + (b.adelante - a.adelante) * s); }
}

/**
 * A task counts as active for t0 <= t <= t1, both ends included.
 */
private record Tarea(double t0, double t1, DoubleFunction<Objetivo> objetivo) {}
public record Pose(double carro, double giroBase, double hombro, double codo, double muneca,
		double trabajo, double garra, double arco, double sonda, double[] punta,
		Herramienta herramienta, double[] pedida) {}

/**
 * Indexed by arm number, 0 to 3.
 */
private final List<List<Tarea>> tareas = new ArrayList<>();
private static final Map<GuionFabricacion, BrazosFabricacion> CACHE = new WeakHashMap<>();
/**
 * Returns one instance per script. It is synchronized because WeakHashMap has no locking of its
 * own.
 */
public static synchronized BrazosFabricacion de(GuionFabricacion g) {
	return CACHE.computeIfAbsent(g, BrazosFabricacion::new); }

private BrazosFabricacion(GuionFabricacion g) {
	this.g = g;
	// All four lists must exist before construir adds to them. The sort matters because objetivo
	// relies on start-time order to find the previous and next tasks.
	for (int n = 0; n < 4; n++) tareas.add(new ArrayList<>());
	construir();
	for (var l : tareas) l.sort((a, b) -> Double.compare(a.t0, b.t0));
}

/**
 * Moves a piece-local point into world space by rotating (lx, lz) by the turn angle and shifting z
 * by 64. While the piece is SENTADA, the angle comes from the script's current turn and the height
 * from dyParte; otherwise the piece's marca angle plus its desvio offset are used. With giro 0,
 * (lx, lz) maps to (lx, lz + 64).
 */
private double[] mundo(int i, double lx, double yPx, double lz, double t) {
	GuionFabricacion.Estado e = g.estado(i, t);
	double giro = e == GuionFabricacion.Estado.SENTADA ? g.giro.en(t) : g.marcas[i].giro;
	double c = Math.cos(giro), s = Math.sin(giro);
	double x = lx * c + lz * s, z = -lx * s + lz * c + 64, y = g.yAst(yPx);
	if (e == GuionFabricacion.Estado.SENTADA) return new double[]{x, y + g.dyParte(t), z};
	double[] d = g.desvio(i, t); return new double[]{x + d[0], y + d[1], z + d[2]};
}
/**
 * A joint point at radius r on arm n's side. For example, n = 1 gives (r, y, 64).
 */
private double[] junta(int n, double r, double yPx, double t) {
	return new double[]{CARA[n][0] * r, g.yAst(yPx) + g.dyParte(t), 64 + CARA[n][1] * r};
}
/**
 * The inverse rotation of mundo: a world direction passed through it comes back out of mundo
 * pointing the same way.
 */
private static double[] local(double wx, double wz, double giro) {
	double c = Math.cos(giro), s = Math.sin(giro);
	return new double[]{wx * c - wz * s, wx * s + wz * c};
}
/**
 * Chooses whichever of the two local perpendiculars to (dx, dz) points toward arm n's side once
 * rotated into the world, meaning a dot product with CARA[n] of at least 0.
 */
private static double[] perpendicularHacia(double dx, double dz, double giro, int n) {
	double[] a = {-dz, dx}; double c = Math.cos(giro), s = Math.sin(giro);
	double wx = a[0] * c + a[1] * s, wz = -a[0] * s + a[1] * c;
	return wx * CARA[n][0] + wz * CARA[n][1] >= 0 ? a : new double[]{dz, -dx};
}
/**
 * Returns the first phase matching both key and piece, or null.
 */
private GuionFabricacion.Fase fase(String c, int p) {
	for (var f : g.fases) if (f.clave().equals(c) && f.pieza() == p) return f; return null; }
private void tarea(int n, double t0, double t1, DoubleFunction<Objetivo> o) {
	// Drops tasks whose length is within 1e-6 of zero or negative.
	if (t1 > t0 + 1e-6) tareas.get(n).add(new Tarea(t0, t1, o)); }

private void construir() {
	var ps = g.piezas;
	int anteriorLateral = -1;
	for (int i = 0; i < ps.size(); i++) {
		var p = ps.get(i); var mk = g.marcas[i]; final int pi = i;
		var encaja = fase("encaja", i);
		switch (p.ciclo()) {
		case APILADA -> {
			// The joint radius is pushed out by 0.2 so the torch stays just outside the seam.
			double r = p.juntaR() + .2, y = p.juntaY();
			double t0 = encaja.t0() - 1.6, suelta = encaja.t1() + 1.25;
			// Arms 1 and 3 grip opposite sides of the piece. The grip height is held between
			// yCohete(105) and yCima - 1.
			for (int n : new int[]{1, 3}) { final int nn = n; tarea(n, t0, suelta, t -> {
				double[] l = local(CARA[nn][0], CARA[nn][1], mk.giro);
				double yg = Math.min(p.yCima() - 1, Math.max(y - 6, g.yCohete(105)));
				double[] w = mundo(pi, l[0] * (p.radio() + .4), yg, l[1] * (p.radio() + .4), t);
				// Mov.s takes grip closing from 0.7 s before encaja over 0.6 s, and opening over
				// the last 0.4 s before release.
				double c = Mov.s((t - (encaja.t0() - .7)) / .6) * (1 - Mov.s((t - (suelta - .4)) / .4));
				return new Objetivo(w[0], w[1], w[2], Herramienta.GARRA, c, 0, 0); }); }
			for (int n = 0; n < 4; n++) { final int nn = n;
				// Even arms weld as soon as encaja ends. Odd arms wait until 0.6 s after they let
				// go, since they were holding the piece.
				double a = n % 2 == 0 ? encaja.t1() : suelta + .6, b = a + 1.2;
				tarea(n, a, b, t -> { double[] j = junta(nn, r, y, t); double u = (t - a) / (b - a);
					// Over the 1.2 s pass, the torch moves in from 3 units out, holds the arc for
					// u between 0.35 and 0.7, and backs out after 0.75.
					double arco = u > .35 && u < .7 ? 1 : 0;
					double aparta = u < .35 ? 1 - Mov.s(u / .35) : u > .75 ? Mov.s((u - .75) / .25) : 0;
					return new Objetivo(j[0] + CARA[nn][0] * 3 * aparta, j[1], j[2] + CARA[nn][1] * 3 * aparta,
							Herramienta.SOPLETE, 0, arco, 0); }); }
			// For each weld of this piece, all four arms weld. They then back off 3 units out and
			// 2 up over 0.7 s, and finally probe the seam between i0 and i1.
			for (var s : g.soldaduras) if (s.pieza() == i) for (int n = 0; n < 4; n++) { final int nn = n;
				tarea(n, s.t0() - .6, s.t1(), t -> { double[] j = junta(nn, r, y, t);
					return new Objetivo(j[0], j[1], j[2], Herramienta.SOPLETE, 0, t >= s.t0() ? 1 : 0, 0); });
				tarea(n, s.t1(), s.i0(), t -> { double a1 = Mov.s((t - s.t1()) / .7), h = 2;
					double[] j = junta(nn, r + 3 * a1, y, t);
					return new Objetivo(j[0], j[1] + h * a1, j[2], Herramienta.SOPLETE, 0, 0, 0); });
				// The probe moves in by 2.6 and down by 2 over the first second. Its reading is on
				// only from i0 + 1 until 0.3 s before i1.
				tarea(n, s.i0(), s.i1(), t -> { double a1 = Mov.s((t - s.i0()) / 1.0), h = 2;
					double[] j = junta(nn, r + 3 - 2.6 * a1, y, t);
					var o = new Objetivo(j[0], j[1] + h * (1 - a1), j[2], Herramienta.SONDA,
							0, 0, t > s.i0() + 1 && t < s.i1() - .3 ? 1 : 0);
					// Rebuilt so that sobre and adelante grow from 0 to the SONDA defaults along
					// with a1, instead of jumping to them.
					return new Objetivo(o.x(), o.y(), o.z(), Herramienta.SONDA, 0, 0, o.sonda(), 3.2 * a1, -1 * a1); }); } }
		case LATERAL -> {
			var costura = fase(p.junta() == PiezasCohete.Junta.VERTICAL ? "costura" : "bisagras", i);
			// An infinite brazo0 means no grip time is set, so encaja's start is used instead.
			double ref = mk.brazo0 < Double.POSITIVE_INFINITY ? mk.brazo0 : encaja.t0();
			double t0 = ref - 1.4, suelta = mk.libre;
			// A vertical seam is gripped just inside the radius; other joints are gripped out past
			// the piece's distance.
			double alcance = p.junta() == PiezasCohete.Junta.VERTICAL ? p.radio() - .4 : p.distancia() + p.radio() * .45;
			double lx = p.dx() * alcance, lz = p.dz() * alcance, ym = (p.yBase() + p.yCima()) / 2;
			tarea(3, t0, suelta + .4, t -> { double[] w = mundo(pi, lx, ym, lz, t);
				double c = Mov.s((t - (ref - .7)) / .6) * (1 - Mov.s((t - suelta) / .4));
				return new Objetivo(w[0], w[1], w[2], Herramienta.GARRA, c, 0, 0); });
			for (int n : new int[]{0, 2}) { final int nn = n;
				// Arms 0 and 2 work the seam during costura, or bisagras when the joint is not
				// vertical.
				tarea(n, costura.t0(), costura.t1(), t -> { double u = (t - costura.t0()) / (costura.t1() - costura.t0());
					double yy, arco, aparta = 0;
					if (p.junta() == PiezasCohete.Junta.VERTICAL) {
						double arriba = Math.min(p.juntaY(), g.yCohete(171)), abajo = Math.max(p.juntaY2(), g.yCohete(118));
						// A vertical seam is swept top to bottom, clamped to yCohete(171) and
						// yCohete(118), with the arc on for u between 0.08 and 0.92.
						yy = arriba + (abajo - arriba) * Mov.s((u - .08) / .84);
						arco = u > .08 && u < .92 ? 1 : 0;
					} else {
						// Other joints get two contacts, at about u 0.10 to 0.38 at juntaY and
						// 0.60 to 0.88 at juntaY2, with the move between them at 0.42 to 0.58. The
						// arc is on only in the middle of each contact, and the arm is pulled back
						// 3 out and 2 up outside contact.
						double contacto = Mov.s((u - .10) / .08) * (1 - Mov.s((u - .38) / .08))
								+ Mov.s((u - .60) / .08) * (1 - Mov.s((u - .88) / .08));
						yy = p.juntaY() + (p.juntaY2() - p.juntaY()) * Mov.s((u - .42) / .16);
						arco = u > .19 && u < .33 || u > .69 && u < .83 ? 1 : 0;
						aparta = 1 - contacto;
					}
					var pp = perpendicularHacia(p.dx(), p.dz(), mk.giro, nn);
					double px = pp[0], pz = pp[1];
					// Each arm stays off the seam line toward its own side: 3 units for vertical
					// seams, 10 otherwise.
					double sep = p.junta() == PiezasCohete.Junta.VERTICAL ? SEP_COSTURA : 10;
					double[] w = mundo(pi, p.dx() * p.juntaR() + px * sep, yy, p.dz() * p.juntaR() + pz * sep, t);
					return new Objetivo(w[0] + CARA[nn][0] * 3 * aparta, w[1] + 2 * aparta, w[2] + CARA[nn][1] * 3 * aparta,
							Herramienta.SOPLETE, 0, arco, 0); }); }
			// El brazo 1 repasa con la sonda la costura de la lateral anterior si queda de su lado.
			if (anteriorLateral >= 0 && p.junta() != PiezasCohete.Junta.PUNTOS) { var q = ps.get(anteriorLateral); final int qi = anteriorLateral;
				// gx is the previous lateral's direction rotated into world x. The task is added
				// only when gx is above 0.6, meaning the seam faces arm 1 on the +X side.
				double gx = q.dx() * Math.cos(mk.giro) + q.dz() * Math.sin(mk.giro); if (gx > .6) tarea(1, costura.t0(), costura.t1(), t -> {
					double u = (t - costura.t0()) / (costura.t1() - costura.t0());
					double yy = Math.min(q.juntaY(), g.yCohete(168)) + (Math.max(q.juntaY2(), g.yCohete(122)) - Math.min(q.juntaY(), g.yCohete(168))) * Mov.s(u);
					double[] w = mundo(qi, q.dx() * (q.juntaR() + .5) - q.dz() * 3, yy, q.dz() * (q.juntaR() + .5) + q.dx() * 3, t);
					return new Objetivo(w[0], w[1], w[2], Herramienta.SONDA, 0, 0, u > .05 && u < .95 ? 1 : 0); }); }
			// Updated for every lateral piece, including PUNTOS joints, which get no probe pass.
			anteriorLateral = i; }
		case MOTOR, PANEL -> {
			var atornilla = fase(p.ciclo() == PiezasCohete.Ciclo.MOTOR ? "atornilla" : "puntea", i);
			// An infinite brazo0 means no arm holds the piece, so all four arms weld.
			boolean conGarra = mk.brazo0 < Double.POSITIVE_INFINITY;
			double cx = p.dx() * p.distancia(), cz = p.dz() * p.distancia();
			if (conGarra) {
				double t0 = mk.brazo0 - 1.4, suelta = atornilla.t1();
				// A motor is gripped 5.2 out past its centre near the top; a panel is gripped 1.2
				// out at mid-height.
				double gx = p.ciclo() == PiezasCohete.Ciclo.MOTOR ? cx + p.dx() * 5.2 : cx + p.dx() * 1.2;
				double gz = p.ciclo() == PiezasCohete.Ciclo.MOTOR ? cz + p.dz() * 5.2 : cz + p.dz() * 1.2;
				double gy = p.ciclo() == PiezasCohete.Ciclo.MOTOR ? p.yCima() - 4 : (p.yBase() + p.yCima()) / 2;
				tarea(3, t0, suelta + .4, t -> { double[] w = mundo(pi, gx, gy, gz, t);
					double c = Mov.s((t - (mk.brazo0 - .7)) / .6) * (1 - Mov.s((t - suelta) / .4));
					return new Objetivo(w[0], w[1], w[2], Herramienta.GARRA, c, 0, 0); });
			}
			int[] quien = conGarra ? new int[]{0, 2} : new int[]{0, 1, 2, 3};
			for (int n : quien) { final int nn = n;
				tarea(n, atornilla.t0(), atornilla.t1(), t -> {
					double u = (t - atornilla.t0()) / (atornilla.t1() - atornilla.t0());
					double contacto = Mov.s((u - .10) / .08) * (1 - Mov.s((u - .38) / .08))
							+ Mov.s((u - .60) / .08) * (1 - Mov.s((u - .88) / .08));
					double q1 = Mov.s((u - .42) / .16), aparta = 1 - contacto;
					boolean arde = u > .19 && u < .33 || u > .69 && u < .83;
					double lx1, lz1, yy;
					if (p.ciclo() == PiezasCohete.Ciclo.MOTOR) {
						// Motor bolts lie on a circle of radius 4.4 around the piece centre. The
						// angle starts 0.5 rad before the arm's face angle and advances by q1, up
						// to 1 rad, between the two contacts.
						double ang = Math.atan2(CARA[nn][1], CARA[nn][0]) - .5 + q1;
						double[] l = local(Math.cos(ang), Math.sin(ang), mk.giro);
						lx1 = cx + l[0] * 4.4; lz1 = cz + l[1] * 4.4; yy = p.juntaY() - .8;
					} else { var pp = perpendicularHacia(p.dx(), p.dz(), mk.giro, nn);
						lx1 = cx + pp[0] * 6.4; lz1 = cz + pp[1] * 6.4;
						// Panel spots sit 6.4 to the arm's side and descend from yCima - 0.8 to
						// yBase + 0.8 as q1 goes from 0 to 1.
						yy = p.yCima() - .8 + (p.yBase() + .8 - (p.yCima() - .8)) * q1; }
					double[] w = mundo(pi, lx1, yy, lz1, t);
					return new Objetivo(w[0] + CARA[nn][0] * 3 * aparta, w[1] + 2 * aparta,
							w[2] + CARA[nn][1] * 3 * aparta, Herramienta.SOPLETE, 0, arde ? 1 : 0, 0); }); }
		}
		// Other cycles add no tasks.
		default -> {}
		}
	}
}

/** Objetivo del brazo n en t y su peso de trabajo (1 dentro de una tarea). */
private Object[] objetivo(int n, double t) {
	var l = tareas.get(n); Tarea antes = null, despues = null;
	for (var ta : l) {
		if (t >= ta.t0 && t <= ta.t1) return new Object[]{ta.objetivo.apply(t), 1.0};
		// Because of start-time order, despues is the first task starting after t, and antes is
		// the last one scanned that ended before t.
		if (ta.t1 < t) antes = ta; else if (despues == null) despues = ta; }
	// With no tasks at all, the arm rests with weight 0.
	if (antes == null && despues == null) return new Object[]{null, 0.0};
	double hueco = (despues == null ? Double.POSITIVE_INFINITY : despues.t0)
			- (antes == null ? Double.NEGATIVE_INFINITY : antes.t1);
	// With an open side or a gap over 7 s, the arm holds the nearby end target, with arc and probe
	// off. Its weight fades over 1.3 s after a task and rises over 1.3 s before one; otherwise it
	// rests.
	if (antes == null || despues == null || hueco > HUECO_REPOSO) {
		if (antes != null && t - antes.t1 < T_RECOGER)
			return new Object[]{apagado(antes.objetivo.apply(antes.t1)),
					1 - Mov.s((t - antes.t1) / T_RECOGER)};
		if (despues != null && despues.t0 - t < T_RECOGER)
			return new Object[]{apagado(despues.objetivo.apply(despues.t0)),
					Mov.s(1 - (despues.t0 - t) / T_RECOGER)};
		return new Object[]{null, 0.0};
	}
	var a = apagado(antes.objetivo.apply(antes.t1));
	var b = apagado(despues.objetivo.apply(despues.t0));
	double u = (t - antes.t1) / hueco;
	// For example, antes ends at 10 and despues starts at 14. At t 11, u is 0.25, which is in the
	// first half, so the target blends from a toward via at Mov.s(0.5).
	if (hueco < 1.5) return new Object[]{Objetivo.mezcla(a, b, Mov.s(u)), 1.0};
	// Los huecos largos pasan por un punto intermedio levantado y acercado a la base del brazo.
	var libre = apartado(n, a, b);
	var via = a.con(libre[0], libre[1], libre[2]);
	var o = u < .5 ? Objetivo.mezcla(a, via, Mov.s(u * 2))
			: Objetivo.mezcla(via, b, Mov.s(u * 2 - 1));
	return new Object[]{o, 1.0};
}
/**
 * Switches off arc and probe so that transit and fade targets never weld or measure.
 */
private static Objetivo apagado(Objetivo o) {
	return new Objetivo(o.x, o.y, o.z, o.herramienta, o.garra, 0, 0, o.sobre, o.adelante); }
/**
 * Takes the midpoint of a and b, raised 8 above the higher end and capped at height 172, and moves
 * it 10 units horizontally toward arm n's base. For example, for n 0 with a (0,50,30) and b
 * (20,60,30), the midpoint (10,68,30) becomes about (6.15, 68, 20.77).
 */
private static double[] apartado(int n, Objetivo a, Objetivo b) {
	double mx = (a.x + b.x) / 2, my = Math.max(a.y, b.y) + 8, mz = (a.z + b.z) / 2;
	double dx = BASE[n][0] - mx, dz = BASE[n][1] - mz, l = Math.max(1e-6, Math.hypot(dx, dz));
	return new double[]{mx + dx / l * 10, Math.min(172, my), mz + dz / l * 10};
}

/** n: 0 -Z, 1 +X, 2 +Z, 3 -X. */
public Pose pose(int n, double t) {
	var r = objetivo(n, t); var o = (Objetivo) r[0]; double w = (double) r[1];
	double[] rep = GeometriaAstillero.REPOSO; // angulos de reposo: hombro, codo, muneca
	double carro = 0;
	// Even arms run along x and odd arms along z, and the carriage follows the target's coordinate
	// on that axis.
	if (o != null) carro = n % 2 == 0
			? clamp(o.x - BASE[n][0], -RECORRIDO, RECORRIDO)
			: clamp(o.z - BASE[n][1], -RECORRIDO, RECORRIDO);
	// Sin trabajo el carro vuelve a su reposo; solo el cuarto brazo aparca fuera del centro del rail.
	double reposoCarro = n == 3 ? APARCA_4 : 0;
	// The factor min(1, 1.6w) puts the carriage fully on target once w reaches 0.625. At w 0.5 it
	// covers 80% of the way from rest.
	carro = reposoCarro + (carro - reposoCarro) * Math.min(1, w * 1.6);
	if (o == null) return new Pose(carro, giroReposo(n), rep[0], rep[1], rep[2], 0, 0, 0, 0, null, Herramienta.SOPLETE, null);
	double bx = BASE[n][0] + (n % 2 == 0 ? carro : 0);
	double bz = BASE[n][1] + (n % 2 == 0 ? 0 : carro);
	double tx = o.x, ty = o.y, tz = o.z;
	// La IK apunta a un soporte desplazado de la punta segun sobre/adelante.
	double dx = tx - bx, dz = tz - bz, d = Math.hypot(dx, dz);
	double ux = d < 1e-6 ? 0 : dx / d, uz = d < 1e-6 ? 1 : dz / d;
	double inc = Math.toRadians(35), sobre = o.sobre, adelante = o.adelante;
	double ah = Math.cos(inc), av = -Math.sin(inc), nh = Math.sin(inc), nv = Math.cos(inc);
	// The tool axis tilts 35 degrees below horizontal toward the target. For GARRA, the support
	// lands about 1.15 back and 0.80 above the tip; for SONDA, about 1.02 back and 3.2 below.
	double ph = -(adelante * ah + sobre * nh), pv = -(adelante * av + sobre * nv);
	double sx = tx + ux * ph, sy = ty + pv, sz = tz + uz * ph, dd = Math.hypot(sx - bx, sz - bz);
	double[] ik = GeometriaAstillero.angulos(dd, sy);
	// An angle of 0 faces +z. The base turn blends from rest along the wrapped, shortest
	// difference.
	double giroBase = Math.atan2(sx - bx, sz - bz); // mira hacia el soporte
	double giroR = giroReposo(n);
	double gb = giroR + angulo(giroBase - giroR) * w;
	double hombro = rep[0] + (ik[0] - rep[0]) * w, codo = rep[1] + (ik[1] - rep[1]) * w;
	double muneca = rep[2] + (ik[2] - rep[2]) * w;
	// The tip comes from the unblended IK angles and turn, so it shows the full reach rather than
	// the blended pose.
	double[] alcanza = GeometriaAstillero.puntaDeAngulos(ik[0], ik[1], ik[2]);
	double[] punta = {bx + Math.sin(giroBase) * alcanza[0], alcanza[1], bz + Math.cos(giroBase) * alcanza[0]};
	// Arc and probe stay off until the weight passes 0.99. pedida carries the support point that
	// the IK aimed at.
	return new Pose(carro, gb, hombro, codo, muneca, w, o.garra, o.arco * (w > .99 ? 1 : 0),
			o.sonda * (w > .99 ? 1 : 0), punta, o.herramienta, new double[]{sx, sy, sz}); }

/**
 * Faces the centre. For example, arm 0 gives 0, facing +z.
 */
public static double giroReposo(int n) { return Math.atan2(-CARA[n][0], -CARA[n][1]); }
/**
 * Wraps into the range -π to π. For example, 4 rad becomes about -2.28.
 */
private static double angulo(double a) {
	while (a > Math.PI) a -= 2 * Math.PI; while (a < -Math.PI) a += 2 * Math.PI; return a; }
private static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }
}
