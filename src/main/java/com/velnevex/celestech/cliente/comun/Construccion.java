package com.velnevex.celestech.cliente.comun;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.maquina.MapaDeMaquinas;
import com.velnevex.celestech.multibloque.BloqueMiembro;
import com.velnevex.celestech.multibloque.ControladorBE;
import com.velnevex.celestech.registro.ModSonidos;
import com.velnevex.celestech.util.Curvas;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoCube;

/**
 * Estética del montaje automático — NO afecta al tick, sólo al cliente.
 * El backend da tiempos; aquí la curva: vuelo de las piezas, escaneo, holograma,
 * sonidos de cada fase y temblor de cámara.
 */
@EventBusSubscriber(modid = "celestech", value = Dist.CLIENT)
public final class Construccion {

	// === reloj de la construcción (segundos) ===
	public static final float FIN = 7.7F;
	private static final float ESCANEO = 1.9F;
	private static final float HOLOGRAMA = 1.0F;
	private static final float PULSO = 7.3F;

	private Construccion() {}

	// === estados de cada pieza, según el reloj de la construcción ===
	public enum Estado { FANTASMA, VUELO, MONTADA }

	public static Estado estado(PiezasMontaje.Pieza p, float t) {
		float inicio = p.llegada() - p.vuelo();
		if (t < inicio) return Estado.FANTASMA;            // aún no ha salido
		if (t < p.llegada() + 0.16F) return Estado.VUELO;  // en el aire (+ breve asentado)
		return Estado.MONTADA;
	}

	/** Pose de la pieza mientras vuela hacia su sitio. Aplicada ANTES de dibujar el modelo. */
	public static void colocar(PoseStack ps, PiezasMontaje.Pieza p, float t) {
		float f = Mth.clamp((t - (p.llegada() - p.vuelo())) / p.vuelo(), 0F, 1F);
		float tras = Math.max(0F, t - p.llegada());
		Vector3f c = p.centro();
		Vector3f d = p.desde();

		float tx, ty, tz, girX = 0F, escala = 1F;
		switch (p.tipo()) {
			case CELDA -> {
				// cae hacia su sitio y asienta con un pequeño rebote
				float k = 1F - (f * f);
				// k = 1 - f² starts at 1 and reaches 0 at f = 1, so the piece starts offset by
				// desde and ends on its spot with zero offset; the fall accelerates, e.g. at f =
				// 0.5 about 75% of the offset remains.
				tx = d.x * k; tz = d.z * k;
				// The dip lasts 0.16 s after arrival, matching the VUELO window in estado;
				// sin(π·x) goes 0 to 1 to 0, so the piece sinks at most 0.035 and comes back to
				// rest exactly.
				ty = d.y * k - (tras > 0F ? 0.035F * Mth.sin(Mth.PI * Math.min(1F, tras / 0.16F)) : 0F);
			}
			case ENJAMBRE -> {
				// remolino: gira sobre el eje vertical mientras se cierra sobre su sitio
				float k = 1F - Curvas.suave(f);
				// The spiral angle shrinks with k, so the rotation unwinds to 0 just as the offset
				// closes; at the start it is 2.4 rad.
				float gp = k * 2.4F;
				tx = d.x * k * Mth.cos(gp) - d.z * k * Mth.sin(gp);
				tz = d.x * k * Mth.sin(gp) + d.z * k * Mth.cos(gp);
				ty = d.y * k;
				girX = p.giro() * k;
				escala = 0.4F + 0.6F * Curvas.suave(f);
			}
			default -> { // PIEZA — arco corto con leve rebote al llegar
				// atras overshoots past 1 before settling, so 1 - k briefly goes negative and the
				// piece passes its spot slightly before returning.
				float k = atras(f);
				tx = d.x * (1F - k); tz = d.z * (1F - k);
				// The arc height is 0.35·sin(π·f), zero at both ends; the tam factor is capped at
				// 1, so pieces with tam of 0.7 or more all get the full arc.
				ty = d.y * (1F - k) + 0.35F * Mth.sin(Mth.PI * f) * Math.min(1F, p.tam() + 0.3F);
				girX = p.giro() * (1F - Curvas.suave(f));
				escala = 0.55F + 0.45F * Curvas.suave(Math.min(1F, f * 1.4F));
			}
		}

		// alrededor del centro de la pieza: desplazamiento, giro, escala
		ps.translate(c.x + tx, c.y + ty, c.z + tz);
		if (girX != 0F) ps.mulPose(new Quaternionf().rotateAxis(girX, p.eje()));
		if (escala != 1F) ps.scale(escala, escala, escala);
		// Translating back by -c after rotating and scaling makes the turn and the scale pivot on
		// the piece centre rather than the model origin.
		ps.translate(-c.x, -c.y, -c.z);
	}

	// === reactor ===

	/** Encendido del reactor: rampa de 0.2 s más un destello que decae exponencialmente. 0 antes de encenderse. */
	public static float encendido(float t, float cuando) {
		if (t < cuando) return 0F;
		float s = t - cuando;
		// At s = 0 this returns 0.6, the flash alone; by s = 0.2 the ramp is 1 and the flash has
		// faded to about 0.1, so the value can exceed 1 and callers must tolerate up to 1.6.
		return Math.min(1F, s / 0.2F) + 0.6F * (float) Math.exp(-s * 9.0F);
	}

	// === holograma ===

	/** Pulso de "en línea": de 1 a 0 entre PULSO y FIN. */
	public static float pulso(float t) { return t < PULSO ? 0F : Math.max(0F, 1F - (t - PULSO) / (FIN - PULSO)); }

	/** Fuerza del holograma: aparece desde HOLOGRAMA en 0.6 s; más tenue con un pack de shaders activo. */
	public static float holograma(float t) {
		if (t < HOLOGRAMA) return 0F;
		return Curvas.suave(Math.min(1F, (t - HOLOGRAMA) / 0.6F))
				* (CompatShaders.packActivo() ? 0.55F : 1F);
	}

	/** Un cubo de GeckoLib pendiente de dibujar como holograma, con su pose y su normal. */
	public record CuboHolograma(Matrix4f pose, Matrix3f normal, GeoCube cubo, float fuerza) {}

	/** Caja de una pieza pendiente de dibujar como aristas del holograma. */
	public record CajaHolograma(Matrix4f pose, PiezasMontaje.Pieza pieza, float fuerza) {}

	/** Dibuja un cubo de GeckoLib con la luz, el overlay y el color dados. */
	public interface DibujoCubo {
		void dibujar(PoseStack ps, GeoCube cubo, VertexConsumer vc, int luz, int overlay, int color);
	}

	// Colores del holograma y del escaneo
	private static final float[] CIAN = {0.25F, 0.8F, 1.0F};
	private static final float[] NARANJA = {1.0F, 0.55F, 0.15F};

	/** Dibuja los cubos del holograma en modo aditivo y las aristas de las cajas. */
	public static void dibujarHolograma(List<CuboHolograma> cubos, List<CajaHolograma> cajas, MultiBufferSource buffers,
			ResourceLocation textura, DibujoCubo dibujo) {
		if (!cubos.isEmpty()) {
			VertexConsumer vc = buffers.getBuffer(TiposRender.aditivo(textura));
			PoseStack ps = new PoseStack();
			for (CuboHolograma c : cubos) {
				ps.last().pose().set(c.pose());
				ps.last().normal().set(c.normal());
				// The clamp allows a fuerza up to 1.5 so the colour can saturate; each channel is
				// capped at 255 separately, so strong values push toward white-cyan.
				float k = Mth.clamp(c.fuerza(), 0F, 1.5F);
				// ARGB opaco: el cian escalado por la fuerza
				int color = 0xFF000000
						| (int) (255F * Math.min(1F, CIAN[0] * k)) << 16
						| (int) (255F * Math.min(1F, CIAN[1] * k)) << 8
						| (int) (255F * Math.min(1F, CIAN[2] * k));
				ps.pushPose();
				// 15728880 is full block and sky light, so the hologram ignores world lighting.
				dibujo.dibujar(ps, c.cubo(), vc, 15728880, OverlayTexture.NO_OVERLAY, color);
				ps.popPose();
			}
		}
		if (!cajas.isEmpty()) {
			VertexConsumer vc = TiposRender.luz(buffers);
			for (CajaHolograma c : cajas)
				aristas(vc, c.pose(), c.pieza().min(), c.pieza().max(), CIAN, 0.8F * c.fuerza(), 0.004F);
		}
	}

	/** Las doce aristas de la caja [lo, hi] como cintas de luz. */
	private static void aristas(VertexConsumer vc, Matrix4f pose, Vector3f lo, Vector3f hi, float[] col, float a,
			float ancho) {
		Vector3f[] v = new Vector3f[8];
		for (int i = 0; i < 8; i++)
			v[i] = pose.transformPosition(new Vector3f((i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y,
					(i & 4) == 0 ? lo.z : hi.z));
		int[][] lados = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
		for (int[] l : lados) {
			Vector3f p0 = v[l[0]];
			Vector3f p1 = v[l[1]];
			Vector3f dir = new Vector3f(p1).sub(p0);
			if (dir.lengthSquared() < 1e-8F) continue; // arista degenerada
			dir.normalize();
			Luz.cinta(vc, p0, p1, Luz.lado(dir, p0).mul(ancho), Luz.lado(dir, p1).mul(ancho), col[0], col[1],
					col[2], a, a);
		}
	}

	/**
	 * Escaneo inicial: los bloques de la estructura encogen capa a capa bajo un plano
	 * que sube, con sus aristas encendidas mientras desaparecen.
	 */
	public static void dibujarEscaneo(ControladorBE c, float t, PoseStack ps, MultiBufferSource buffers, int luz) {
		// Past 3.1 s every block has already shrunk away, since the plane reached the top at
		// ESCANEO = 1.9 s and each layer needs at most 1.1 s more.
		if (t > 3.1F || c.getLevel() == null || c.enDesmontaje()) return;
		BlockPos o = c.getBlockPos();
		List<BlockPos> piezas = new ArrayList<>(c.paredes());
		piezas.add(o);
		int y0 = Integer.MAX_VALUE, y1 = Integer.MIN_VALUE;
		int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
		int z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
		for (BlockPos p : piezas) {
			y0 = Math.min(y0, p.getY()); y1 = Math.max(y1, p.getY());
			x0 = Math.min(x0, p.getX()); x1 = Math.max(x1, p.getX());
			z0 = Math.min(z0, p.getZ()); z1 = Math.max(z1, p.getZ());
		}
		float capas = y1 - y0 + 1;
		float altura = capas * Math.min(1F, t / ESCANEO);
		Minecraft mc = Minecraft.getInstance();
		VertexConsumer vc = buffers.getBuffer(TiposRender.bloque());
		RandomSource azar = RandomSource.create(42L);
		List<float[]> encendidas = new ArrayList<>();
		for (BlockPos p : piezas) {
			// A layer starts shrinking once the plane is 0.4 above its base and vanishes 0.7
			// later; e.g. the bottom layer is gone when altura reaches 1.1.
			float s = Mth.clamp((altura - (p.getY() - y0) - 0.4F) / 0.7F, 0F, 1F);
			float escala = 1F - Curvas.suave(s);
			if (escala <= 0.02F) continue;
			BlockState estado = c.getLevel().getBlockState(p);
			// OCULTO is forced off so the block model renders even while the real block is hidden.
			if (estado.hasProperty(BloqueMiembro.OCULTO))
				estado = estado.setValue(BloqueMiembro.OCULTO, false);
			BakedModel modelo = mc.getBlockRenderer().getBlockModel(estado);
			float cx = p.getX() - o.getX() + 0.5F;
			float cy = p.getY() - o.getY() + 0.5F;
			float cz = p.getZ() - o.getZ() + 0.5F;
			ps.pushPose();
			ps.translate(cx, cy, cz);
			// The 1.003 factor pushes the faces slightly outward so they don't z-fight with the
			// real block.
			ps.scale(1.003F * escala, 1.003F * escala, 1.003F * escala);
			ps.translate(-0.5F, -0.5F, -0.5F);
			for (Direction d : DIRECCIONES) {
				// The seed is reset per face so randomised models pick the same variant every
				// frame and don't flicker.
				azar.setSeed(42L);
				for (BakedQuad q : modelo.getQuads(estado, d, azar, ModelData.EMPTY, null))
					vc.putBulkData(ps.last(), q, 1F, 1F, 1F, 1F, luz, OverlayTexture.NO_OVERLAY);
			}
			ps.popPose();
			if (s > 0F) encendidas.add(new float[]{cx, cy, cz, 0.5F * escala + 0.01F, 1F - s});
		}
		Matrix4f m = ps.last().pose();
		VertexConsumer luzVc = TiposRender.luz(buffers);
		for (float[] e : encendidas) {
			Vector3f lo = new Vector3f(e[0] - e[3], e[1] - e[3], e[2] - e[3]);
			Vector3f hi = new Vector3f(e[0] + e[3], e[1] + e[3], e[2] + e[3]);
			aristas(luzVc, m, lo, hi, NARANJA, 0.9F * e[4], 0.012F);
		}
		// The plane fades out over 0.15 s after ESCANEO, so at 2.05 s it has reached zero.
		if (t > 2.05F) return;
		// plano de escaneo: rejilla naranja con borde cian, se apaga en 0.15 s al llegar arriba
		float fuerza = t < ESCANEO ? 1F : 1F - (t - ESCANEO) / 0.15F;
		float y = y0 - o.getY() + altura;
		float ax = x0 - o.getX() - 0.1F;
		float bx = x1 - o.getX() + 1.1F;
		float az = z0 - o.getZ() - 0.1F;
		float bz = z1 - o.getZ() + 1.1F;
		for (float x = ax; x <= bx + 0.01F; x += 0.5F)
			linea(luzVc, m, x, y, az, x, y, bz, NARANJA, 0.45F * fuerza, 0.006F);
		for (float z = az; z <= bz + 0.01F; z += 0.5F)
			linea(luzVc, m, ax, y, z, bx, y, z, NARANJA, 0.45F * fuerza, 0.006F);
		linea(luzVc, m, ax, y, az, bx, y, az, CIAN, fuerza, 0.02F);
		linea(luzVc, m, ax, y, bz, bx, y, bz, CIAN, fuerza, 0.02F);
		linea(luzVc, m, ax, y, az, ax, y, bz, CIAN, fuerza, 0.02F);
		linea(luzVc, m, bx, y, az, bx, y, bz, CIAN, fuerza, 0.02F);
	}

	private static final Direction[] DIRECCIONES = {null, Direction.DOWN, Direction.UP, Direction.NORTH,
			Direction.SOUTH, Direction.WEST, Direction.EAST};
	private static final float DUR_PLANO = 1.97F;
	private static final float DUR_FONDO = 3.42F;
	private static final float DUR_ENJAMBRE = 1.14F;
	private static final float DUR_ENCENDIDO = 2.0F;
	private static final float SOPLETE_A = 2.3F;

	/** Una cinta de luz entre dos puntos locales, transformados por m. */
	private static void linea(VertexConsumer vc, Matrix4f m, float x0, float y0, float z0, float x1, float y1, float z1,
			float[] col, float a, float ancho) {
		Vector3f p0 = m.transformPosition(new Vector3f(x0, y0, z0));
		Vector3f p1 = m.transformPosition(new Vector3f(x1, y1, z1));
		Vector3f dir = new Vector3f(p1).sub(p0);
		if (dir.lengthSquared() < 1e-8F) return;
		dir.normalize();
		Luz.cinta(vc, p0, p1, Luz.lado(dir, p0).mul(ancho), Luz.lado(dir, p1).mul(ancho), col[0], col[1], col[2], a, a);
	}

	/** Lanza el sonido de cada fase del montaje, una sola vez por animación. */
	public static void fases(ControladorBE c, float t) {
		// The disassembly runs the same clock backwards; FIN - t turns it into elapsed time, e.g.
		// t = 7.7 gives s = 0 and t = 3.0 gives s = 4.7.
		if (c.enDesmontaje()) { fasesDesmontaje(c, FIN - t); return; }
		Marcha m = marcha(c);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		Vec3 centro = Vec3.atCenterOf(c.getBlockPos()).add(0, 1, 0);
		if (!m.escaneo) { m.escaneo = true; sonar(level, centro, ModSonidos.CONSTRUCCION_ESCANEO.get(), 0.55F, 1F); }
		if (!m.plano && t >= 1.0F) { m.plano = true; sonar(level, centro, ModSonidos.CONSTRUCCION_PLANO.get(), 0.55F, 1F); }
		if (!m.fondo && t >= 2.0F) { m.fondo = true; sonar(level, centro, ModSonidos.CONSTRUCCION_FONDO.get(), 0.55F, 1F); }
		// Each flag makes its sound fire once per animation, even if frames skip past the
		// threshold.
		if (!m.encendido && t >= 5.7F) { m.encendido = true;
			sonar(level, centro, ModSonidos.CONSTRUCCION_ENCENDIDO.get(), 0.7F, 1F); }
		// "En línea" aterriza sobre el pulso
		if (!m.enLinea && t >= PULSO) { m.enLinea = true;
			sonar(level, centro, ModSonidos.CONSTRUCCION_EN_LINEA.get(), 0.7F, 1F); }
	}

	/** Sonidos del desmontaje; {@code s} es el tiempo transcurrido desde que empezó (FIN - t). */
	public static void fasesDesmontaje(ControladorBE c, float s) {
		Marcha m = marcha(c);
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		Vec3 centro = Vec3.atCenterOf(c.getBlockPos()).add(0, 1, 0);
		// s is at least 0 whenever t is at most FIN, so the shutdown sound fires on the first call
		// of the disassembly.
		if (!m.desApagado && s >= 0F) {
			m.desApagado = true;
			sonar(level, centro, ModSonidos.DESMONTAJE_APAGADO.get(), 0.7F, 1F);
		}
		if (!m.desEnjambre && s >= 2.1599998F) {
			m.desEnjambre = true; sonar(level, centro, ModSonidos.DESMONTAJE_ENJAMBRE.get(), 0.5F, 1F); }
		if (!m.desFondo && s >= 2.2799997F) {
			m.desFondo = true; sonar(level, centro, ModSonidos.DESMONTAJE_FONDO.get(), 0.55F, 1F); }
		if (!m.desRecoger && s >= 2.3F) {
			m.desRecoger = true; sonar(level, centro, ModSonidos.ENSAMBLADOR_RECOGER.get(), 0.75F, 1F); }
		if (!m.desPlano && s >= 4.7299995F) {
			m.desPlano = true; sonar(level, centro, ModSonidos.DESMONTAJE_PLANO.get(), 0.55F, 1F); }
	}

	/**
	 * Efectos de llegada de una pieza: partículas, clic y temblor según su tipo.
	 * Devuelve false si la pieza ya había llegado en esta animación.
	 */
	public static boolean llega(ControladorBE c, PiezasMontaje.Pieza p, float t, Vec3 donde) {
		// en el desmontaje no hay llegadas que anunciar
		if (c.enDesmontaje()) return true;
		Marcha m = marcha(c);
		// The BitSet is indexed by p.indice(), so each index fires its effects at most once per
		// Marcha; a second call for the same piece returns false with no particles or sound.
		if (m.llegadas.get(p.indice())) return false;
		m.llegadas.set(p.indice());
		ClientLevel level = Minecraft.getInstance().level;
		// The bit is set before this check, so a piece that arrives more than 0.5 s late is marked
		// as arrived and never gets its effects later; this returns true, not false.
		if (level == null || t - p.llegada() > 0.5F) return true; // llegadas atrasadas: sin efectos
		RandomSource r = level.random;
		switch (p.tipo()) {
			case CELDA -> {
				BlockState carcasa = level.getBlockState(c.paredes().isEmpty()
						? c.getBlockPos() : c.paredes().get(0));
				if (carcasa.hasProperty(BloqueMiembro.OCULTO))
					carcasa = carcasa.setValue(BloqueMiembro.OCULTO, false);
				for (int i = 0; i < 5; i++) level.addParticle(
						new BlockParticleOption(ParticleTypes.BLOCK, carcasa),
						donde.x + (r.nextFloat() - 0.5F) * 0.8F, donde.y - 0.3F,
						donde.z + (r.nextFloat() - 0.5F) * 0.8F, 0, 0.05F, 0);
				level.addParticle(ParticleTypes.POOF, donde.x, donde.y - 0.3F, donde.z,
						0, 0.02F, 0); // el asentado
				// ultimoSonido is shared by CELDA and PIEZA, so clicks closer together than 0.08 s
				// (0.07 s for PIEZA) collapse into one even across piece types.
				if (t - m.ultimoSonido > 0.08F) {
					m.ultimoSonido = t;
					sonar(level, donde, ModSonidos.CONSTRUCCION_ENCAJE_CELDA.get(),
							0.4F, 0.95F + 0.1F * r.nextFloat());
				}
				temblar(donde, 0.35F);
			}
			case ENJAMBRE -> level.addParticle(ParticleTypes.ELECTRIC_SPARK,
					donde.x, donde.y, donde.z, (r.nextFloat() - 0.5F) * 0.1F, 0.05F,
					(r.nextFloat() - 0.5F) * 0.1F);
			case PIEZA -> { // chispazo proporcional al tamaño
				int n = 2 + (int) Math.min(5, p.tam() * 4);
				for (int i = 0; i < n; i++) level.addParticle(ParticleTypes.ELECTRIC_SPARK,
						donde.x, donde.y, donde.z, (r.nextFloat() - 0.5F) * 0.25F,
						r.nextFloat() * 0.15F, (r.nextFloat() - 0.5F) * 0.25F);
				if (p.tam() > 0.6F && t - m.ultimoSonido > 0.07F) { // clic atenuado
					m.ultimoSonido = t;
					sonar(level, donde, ModSonidos.CONSTRUCCION_ENCAJE_CELDA.get(),
							0.3F, 0.9F + 0.1F * r.nextFloat());
				}
				if (p.tam() > 1.6F / 2) temblar(donde, 0.2F); // lo pesado aplasta
			}
			default -> {}
		}
		return true;
	}

	// Estado de una animación de una máquina: qué piezas llegaron y qué sonidos ya sonaron
	private static final class Marcha {
		long desde = Long.MIN_VALUE;   // inicioAnimacion de esta animación
		final BitSet llegadas = new BitSet();
		float ultimoSonido = -1F;
		boolean escaneo, plano, fondo, encendido, enLinea,
				desApagado, desRecoger, desEnjambre, desFondo, desPlano;
	}
	private static final Map<ControladorBE, Marcha> MARCHAS = new MapaDeMaquinas<>();

	/** La marcha de la máquina; una animación nueva (otro inicioAnimacion) empieza desde cero. */
	private static Marcha marcha(ControladorBE c) {
		Marcha m = MARCHAS.computeIfAbsent(c, k -> new Marcha());
		// With no level the start reads as 0, so a controller without a level keeps one Marcha as
		// long as its stored start stays within 2 of 0.
		long desde = c.getLevel() == null ? 0L : c.inicioAnimacion();
		// tolerancia de 2 entre lecturas del mismo inicio
		if (Math.abs(desde - m.desde) > 2L) {
			m = new Marcha();
			m.desde = desde;
			MARCHAS.put(c, m);
		}
		return m;
	}

	/** Sonido local en bloques; con la propiedad celestech.banco también se registra en el log. */
	private static void sonar(ClientLevel level, Vec3 p, net.minecraft.sounds.SoundEvent s, float volumen, float tono) {
		if (System.getProperty("celestech.banco") != null)
			CelesTech.LOGGER.info("MONTAJE_SONIDO ms={} id={} vol={} pitch={}",
					System.currentTimeMillis(), s.getLocation().getPath(), volumen, tono);
		level.playLocalSound(p.x, p.y, p.z, s, SoundSource.BLOCKS, volumen, tono, false);
	}

	// === temblor de cámara ===
	// Cada golpe cercano lo sube según su fuerza, atenuado con la distancia al jugador;
	// varias máquinas no se suman, cuenta el mayor.
	private static float temblor;
	private static long ultimoTemblor;

	private static void temblar(Vec3 donde, float fuerza) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		double d = mc.player.position().distanceTo(donde);
		if (d > 12) return; // demasiado lejos para sentirlo
		// Strength falls linearly to 0 at 12 blocks; max instead of a sum means several hits in
		// the same frame don't stack.
		temblor = Math.max(temblor, fuerza * (float) (1 - d / 12));
	}

	@SubscribeEvent // suma la sacudida a los ángulos del jugador, nunca los fija
	static void camara(ViewportEvent.ComputeCameraAngles e) {
		long ahora = Util.getMillis();
		// dt is capped at 0.1 s so a long pause doesn't wipe the shake out in one step; the first
		// frame has no previous time and uses 0.
		float dt = ultimoTemblor == 0 ? 0F : Math.min(0.1F, (ahora - ultimoTemblor) / 1000F);
		ultimoTemblor = ahora;
		if (temblor <= 0.005F) { temblor = 0; return; }
		float s = ahora / 1000F;
		e.setPitch(e.getPitch() + temblor * Mth.sin(s * 61F));
		e.setYaw(e.getYaw() + temblor * 0.6F * Mth.sin(s * 47F + 1F));
		e.setRoll(e.getRoll() + temblor * 0.5F * Mth.sin(s * 53F + 2F));
		// The decay is per real time, not per frame, so the shake fades at the same rate at any
		// frame rate; it halves about every 77 ms.
		temblor *= (float) Math.exp(-dt * 9.0F); // decaimiento exponencial
	}

	/** ease-out-back — el leve rebote al asentarse. */
	private static float atras(float x) {
		float c1 = 1.70158F, c3 = c1 + 1F, u = x - 1F;
		// With c1 = 1.70158 this gives 0 at x = 0 and 1 at x = 1, and it peaks at roughly 1.1 near
		// x ≈ 0.58.
		return 1F + c3 * u * u * u + c1 * u * u;
	}
}
