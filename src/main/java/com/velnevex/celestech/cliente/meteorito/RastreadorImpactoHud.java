/*
 * Draws a compass tape at the top of the HUD that points to the active impact from
 * RegistroMeteoritos, with its coordinates, flat distance and walking time, and draws a pulsing
 * light column at the impact in the world. Both handlers read the active impact on every frame and
 * draw nothing when there is none or when the client is outside the Overworld. renderizarHud works
 * out the heading and the relative bearing and passes them to brujula, while renderizarHazEnMundo
 * draws two nested columnas in one light batch.
 */
package com.velnevex.celestech.cliente.meteorito;

import com.velnevex.celestech.cliente.comun.DibujoGui;
import com.velnevex.celestech.cliente.comun.PuntosCardinales;
import com.velnevex.celestech.cliente.comun.TextoFino;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.velnevex.celestech.meteorito.ImpactoRegistrado;
import com.velnevex.celestech.meteorito.RegistroMeteoritos;
import com.velnevex.celestech.util.Ondas;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

//Muestra una brújula hacia el impacto activo con distancia y tiempo a pie, y un haz de luz en el mundo.

@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class RastreadorImpactoHud {
	/**Alto del haz de luz sobre la posición del impacto.*/
	private static final float ALTO_HAZ = 160f;

	private RastreadorImpactoHud() {}

	/**Brújula hacia el impacto activo, solo en el Overworld.*/
	@SubscribeEvent
	static void renderizarHud(RenderGuiEvent.Post e) {
		ImpactoRegistrado imp = RegistroMeteoritos.getImpactoActivo();
		if (imp == null) return;
		Minecraft mc = Minecraft.getInstance();
		Player p = mc.player;
		if (p == null || mc.level == null || mc.level.dimension() != Level.OVERWORLD) return;

		GuiGraphics g = e.getGuiGraphics();
		Font font = mc.font;
		int ancho = mc.getWindow().getGuiScaledWidth();
		BlockPos pos = imp.posicion();

		// Offsets run from the centre of the impact block (+0.5) to the player in X and Z only, so
		// height is ignored and dist is the flat distance rounded to whole blocks.
		double dx = pos.getX() + 0.5 - p.getX();
		double dz = pos.getZ() + 0.5 - p.getZ();
		int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
		double hacia = Math.toDegrees(Math.atan2(dz, dx));
		float rumbo = Mth.wrapDegrees((float) (hacia - (p.getYRot() + 90f)));
		// Both angles use compass degrees, 0 at north (−Z) and growing clockwise: yaw+180 maps a
		// player facing north (yaw 180) to 0, and atan2(dx, −dz) gives 90 for a target due east.
		float rumboGlobal = Mth.positiveModulo(p.getYRot() + 180f, 360f);
		float haciaImpacto = (float) Math.toDegrees(Math.atan2(dx, -dz));
		// diff is the bearing relative to the view, wrapped to −180..180; heading 350 and target
		// 10 give 20, so the target lies 20 degrees to the right.
		float diff = Mth.wrapDegrees(haciaImpacto - rumboGlobal);
		brujula(g, font, imp, rumboGlobal, diff, dist, pos, ancho / 2);
	}

	/**Cinta de 75 grados a cada lado, con marcas cada cinco grados; la opacidad decrece
	 * hacia los bordes.*/
	private static void brujula(GuiGraphics g, Font font, ImpactoRegistrado imp, float rumbo, float diff,
							   int dist, BlockPos pos, int centroX) {
		final int mitad = 260;
		// Pixels per degree, chosen so that the 260-unit half-width spans exactly 75 degrees; all
		// of it is drawn at half scale around the screen centre.
		final float ppd = mitad / 75f;
		int color = imp.tipo().color();

		g.pose().pushPose();
		g.pose().translate(centroX, 8f, 0f);
		g.pose().scale(0.5f, 0.5f, 1f);
		g.fill(-mitad - 8, 0, mitad + 8, 90, 0xE010141D);
		g.fill(-mitad - 8, 0, mitad + 8, 2, 0xFF3A414B);
		g.fill(-mitad - 8, 88, mitad + 8, 90, 0xFF7A3D0C);
		g.fill(-mitad - 8, 0, -mitad - 6, 90, 0xFF7A3D0C);
		g.fill(mitad + 6, 0, mitad + 8, 90, 0xFF7A3D0C);

		//Línea base y marcas cada cinco grados, atenuadas hacia los bordes.
		g.fill(-mitad, 14, mitad, 16, DibujoGui.alfa(0xFFFF9A3A, 90));
		DibujoGui.lote(g, () -> {
			// Ticks walk raw degrees from the first multiple of 5 at or above rumbo−75 up to
			// rumbo+75; rumbo 100 gives 25 to 175, and floorMod maps values outside 0..359 to
			// compass degrees.
			int primeraMarca = (int) Math.ceil((rumbo - 75f) / 5f) * 5;
			for (int marca = primeraMarca; marca <= rumbo + 75f; marca += 5) {
				float xMarca = (marca - rumbo) * ppd;
				// The fade stays at 1 while |x| ≤ 182 and falls linearly to 0 at the tape edge
				// (|x| = 260).
				float bordeMarca = 1f - Mth.clamp((Math.abs(xMarca) - mitad + 78f) / 78f, 0f, 1f);
				int gradoMarca = Math.floorMod(marca, 360);
				boolean cardinal = gradoMarca % 45 == 0;
				boolean mayor = gradoMarca % 15 == 0;
				int alto = cardinal ? 22 : mayor ? 16 : 9;
				DibujoGui.rect(g, Math.round(xMarca) - 1, 16, Math.round(xMarca) + 1, 16 + alto,
						DibujoGui.alfa(cardinal ? 0xFFFFFFFF : 0xFFFF9A3A, Math.round((cardinal ? 230 : mayor ? 170 : 90) * bordeMarca)));
			}
		});
		int primera = (int) Math.ceil((rumbo - 75f) / 45f) * 45;
		for (int a = primera; a <= rumbo + 75f; a += 45) {
			float x = (a - rumbo) * ppd;
			float borde = 1f - Mth.clamp((Math.abs(x) - mitad + 78f) / 78f, 0f, 1f);
			int v = Math.floorMod(a, 360);
			// Labels within 26 units of the centre marker are skipped, and so are nearly faded
			// ones; v / 45 picks one of eight compass points.
			if (Math.abs(x) < 26f || borde <= 0.05f) continue;
			TextoFino.centrado(g, font, PuntosCardinales.rumbo(v / 45), x, 40f,
					DibujoGui.alfa(v % 90 == 0 ? 0xFFFFFFFF : 0xFFFF9A3A, Math.round(255f * borde)), 1.5f);
		}
		//Marca fija del centro y rumbo actual.
		DibujoGui.linea(g, -6f, 14f, 0f, 22f, 0xFFFFFFFF);
		DibujoGui.linea(g, 6f, 14f, 0f, 22f, 0xFFFFFFFF);
		// Zero-padded to three digits, so 7.4 prints as "007°".
		TextoFino.centrado(g, font, String.format(Locale.ROOT, "%03.0f°", rumbo), 0f, 54f, 0xFFFFFFFF, 1.5f);

		//Indicador de objetivo: rombo sobre la cinta cuando cae dentro; si no, flecha en el borde.
		float x = diff * ppd;
		// The target is on the tape exactly when |diff| ≤ 75, and then it gets a diamond with a
		// centre dot.
		if (Math.abs(x) <= mitad) {
			int cx = Math.round(x);
			DibujoGui.linea(g, cx, 18f, cx - 7, 26f, color);
			DibujoGui.linea(g, cx, 18f, cx + 7, 26f, color);
			DibujoGui.linea(g, cx - 7, 26f, cx, 34f, color);
			DibujoGui.linea(g, cx + 7, 26f, cx, 34f, color);
			DibujoGui.disco(g, cx, 26, 2, color);
		} else {
			// Off the tape, an arrow sits on the target's side with its tip 6 units inside the
			// edge and its base 10 further in; diff 120 gives x ≈ 416, so the tip is at +254.
			int lado = x > 0f ? 1 : -1;
			int ex = lado * (mitad - 6);
			DibujoGui.linea(g, ex, 26f, ex - lado * 10, 18f, color);
			DibujoGui.linea(g, ex, 26f, ex - lado * 10, 34f, color);
			DibujoGui.linea(g, ex - lado * 10, 18f, ex - lado * 10, 34f, DibujoGui.alfa(color, 140));
		}
		//Título ajustado al ancho del panel.
		String titulo = Component.translatable("hud.celestech.meteorito.objetivo",
				imp.tipo().nombre().toUpperCase(Locale.ROOT)).getString();
		TextoFino.ajustado(g, font, titulo, -256f, 72f, 512f, color, 1.3f);
		// Assumes 4.3 blocks per second, so 860 blocks give 200 s, shown as "3 min 20 s".
		String eta = duracion(Math.round(dist / 4.3f));
		//Coordenadas a la izquierda; distancia y tiempo a pie alineados a la derecha.
		TextoFino.dibujar(g, font, String.format(Locale.ROOT, "X %d, Z %d", pos.getX(), pos.getZ()),
				-256f, 54f, 0xFF8A919B, 1.3f);
		TextoFino.derecha(g, font, String.format(Locale.ROOT, "%d m, %s", dist,
				Component.translatable("hud.celestech.meteorito.a_pie", eta).getString()),
				256f, 54f, 0xFFE2E7ED, 1.3f);
		g.pose().popPose();
	}

	/**Duración compacta en segundos, minutos o horas.*/
	private static String duracion(long segundos) {
		if (segundos < 60L) return segundos + " s";
		if (segundos < 3600L) return segundos / 60L + " min " + segundos % 60L + " s";
		// From one hour up the seconds are dropped, so 3725 gives "1 h 2 min".
		return segundos / 3600L + " h " + (segundos % 3600L) / 60L + " min";
	}

	/**Columna de luz pulsante sobre la posición del impacto.
	 * Se omite al estar encima para no tapar la pantalla.*/
	@SubscribeEvent
	static void renderizarHazEnMundo(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
		ImpactoRegistrado imp = RegistroMeteoritos.getImpactoActivo();
		if (imp == null) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.level.dimension() != Level.OVERWORLD) return;

		Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
		BlockPos pos = imp.posicion();
		float x = (float) (pos.getX() + 0.5 - cam.x);
		// Positions are taken relative to the camera; the column base is at the bottom of the
		// block and centred in X and Z.
		float y = (float) (pos.getY() - cam.y);
		float z = (float) (pos.getZ() + 0.5 - cam.z);
		// Skipped when the camera is within 3 horizontal blocks (x² + z² < 9).
		if (x * x + z * z < 9f) return;

		int col = imp.tipo().color();
		float r = ((col >> 16) & 0xFF) / 255f, g = ((col >> 8) & 0xFF) / 255f, b = (col & 0xFF) / 255f;
		// Base alpha is scaled by 0.85 plus 0.15 times a wave over game time, with the partial
		// tick added for smooth frames.
		float pulso = 0.85f + 0.15f * Ondas.sin(((double) mc.level.getGameTime()
				+ e.getPartialTick().getGameTimeDeltaPartialTick(true)) * 0.15);

		Matrix4f pose = new Matrix4f(e.getPoseStack().last().pose()).translate(x, y, z);
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		VertexConsumer vc = TiposRender.luzLote(buffers);
		// A wide faint shell and a narrow bright core share one batch, which terminar then flushes
		// with the light render type.
		columna(vc, pose, 0.45f, ALTO_HAZ, r, g, b, 0.35f * pulso);
		columna(vc, pose, 0.12f, ALTO_HAZ, r, g, b, 0.80f * pulso);
		TiposRender.terminar(buffers, vc, TiposRender.luz());
	}

	/**Prisma vertical cuyas caras se apagan hacia el cielo.*/
	private static void columna(VertexConsumer vc, Matrix4f pose, float radio, float alto,
							   float r, float g, float b, float alfa) {
		// Corners run around the square, so each face joins corner i to the next and (i + 1) % 4
		// closes the last face; no caps are drawn.
		float[][] esquinas = {{-radio, -radio}, {radio, -radio}, {radio, radio}, {-radio, radio}};
		for (int i = 0; i < 4; i++) {
			float[] a = esquinas[i], c = esquinas[(i + 1) % 4];
			// Bottom vertices carry the full alpha and top vertices a fixed 0.03, so each face
			// fades upward.
			vc.addVertex(pose, a[0], 0f, a[1]).setColor(r, g, b, alfa);
			vc.addVertex(pose, c[0], 0f, c[1]).setColor(r, g, b, alfa);
			vc.addVertex(pose, c[0], alto, c[1]).setColor(r, g, b, 0.03f);
			vc.addVertex(pose, a[0], alto, a[1]).setColor(r, g, b, 0.03f);
		}
	}
}
