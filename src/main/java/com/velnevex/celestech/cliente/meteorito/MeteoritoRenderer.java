package com.velnevex.celestech.cliente.meteorito;

import com.velnevex.celestech.CelesTech;
import com.velnevex.celestech.cliente.comun.TiposRender;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.RenderUtil;

public class MeteoritoRenderer extends GeoObjectRenderer<MeteoritoAnimable> {
	/** true mientras se re-renderiza la capa aditiva (pasada de luz).*/
	private boolean pasadaAditiva;
	/** Color ARGB con alfa fijado para la siguiente pasada aditiva. */
	private int colorAditivo = 0xFFFFFFFF;

	public MeteoritoRenderer() {
		super(new GeoModel<>() {
			@Override
			public ResourceLocation getModelResource(MeteoritoAnimable m) {
				return CelesTech.id("geo/meteorito/meteorito.geo.json");
			}

			@Override
			public ResourceLocation getTextureResource(MeteoritoAnimable m) {
				//La textura depende de la piel; geometría y animación son comunes
				return CelesTech.id("textures/meteorito/" + m.piel() + ".png");
			}

			@Override
			public ResourceLocation getAnimationResource(MeteoritoAnimable m) {
				return CelesTech.id("animations/meteorito/meteorito.animation.json");
			}
		});

		//Segunda pasada sobre los mismos huesos: solo los aditivos, con el tipo de render
		//aditivo y a plena luz.
		addRenderLayer(new GeoRenderLayer<>(this) {
			@Override
			public void render(PoseStack poseStack, MeteoritoAnimable m, BakedGeoModel modelo, RenderType tipo,
							   MultiBufferSource buffers, VertexConsumer buffer, float partialTick,
							   int luz, int overlay) {
				RenderType aditivo = TiposRender.aditivo(getTextureResource(m));
				// The flag must be set before reRender and cleared after it, because
				// renderCubesOfBone reads it to choose which bones each pass draws; leaving it
				// true would hide every normal bone on the next frame.
				pasadaAditiva = true;
				getRenderer().reRender(modelo, poseStack, buffers, m, aditivo, buffers.getBuffer(aditivo),
						partialTick, LightTexture.FULL_BRIGHT, overlay, colorAditivo);
				pasadaAditiva = false;
			}
		});
	}

	/**Dibuja el modelo del meteorito a plena luz.
	 *
	 * @param colorAditivo color ARGB con alfa de la pasada aditiva.*/
	public void dibujar(PoseStack poseStack, MeteoritoAnimable meteorito, MultiBufferSource buffers,
						float partialTick, int colorAditivo) {
		// Stored in a field because the layer's render is called from inside render and has no
		// parameter for this color.
		this.colorAditivo = colorAditivo;
		render(poseStack, meteorito, buffers, null, null, LightTexture.FULL_BRIGHT, partialTick);
	}

	@Override
	public void preRender(PoseStack poseStack, MeteoritoAnimable m, BakedGeoModel modelo, MultiBufferSource buffers,
						  VertexConsumer buffer, boolean reRender, float partialTick, int luz, int overlay, int color) {
		//Instantánea de la matriz actual del objeto
		this.objectRenderTranslations = new Matrix4f(poseStack.last().pose());
	}

	@Override
	public Color getRenderColor(MeteoritoAnimable m, float partialTick, int luz) {
		//Sin tinte: color blanco fijo.
		return Color.WHITE;
	}

	private static boolean esAditivo(GeoBone hueso) {
		// Walks up to the root, so any bone under a parent ending in "_aditivo" also counts as
		// aditivo.
		for (GeoBone h = hueso; h != null; h = h.getParent())
			if (h.getName().endsWith("_aditivo")) return true;
		return false;
	}

	/**Filtra los cubos por pasada: los huesos aditivos (o con un padre aditivo) solo se
	 * dibujan en la pasada aditiva y el resto solo en la normal.*/
	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone hueso, VertexConsumer buffer, int luz, int overlay,
								  int color) {
		// Each cube is drawn in exactly one pass: aditivo bones only when the flag is true, the
		// rest only when it is false.
		if (esAditivo(hueso) != pasadaAditiva) return;
		super.renderCubesOfBone(poseStack, hueso, buffer, luz, overlay, color);
	}

	/**Los huesos cuyo nombre contiene {@code _camara} se orientan hacia la cámara y conservan
	 * su giro animado en Z ({@code rot.z}); el resto se dibuja de la forma habitual.*/
	@Override
	public void renderRecursively(PoseStack poseStack, MeteoritoAnimable m, GeoBone hueso, RenderType tipo,
								  MultiBufferSource buffers, VertexConsumer buffer, boolean reRender,
								  float partialTick, int luz, int overlay, int color) {
		if (!hueso.getName().contains("_camara")) {
			super.renderRecursively(poseStack, m, hueso, tipo, buffers, buffer, reRender, partialTick, luz, overlay, color);
			return;
		}
		poseStack.pushPose();
		RenderUtil.translateMatrixToBone(poseStack, hueso);
		RenderUtil.translateToPivotPoint(poseStack, hueso);

		// Applied after moving to the pivot and before scaling, so the billboard turns about the
		// bone's pivot and scale stays in the bone's own axes.
		mirarACamara(poseStack, hueso.getRotZ());

		RenderUtil.scaleMatrixForBone(poseStack, hueso);
		RenderUtil.translateAwayFromPivotPoint(poseStack, hueso);

		// Same buffer handling as the normal path, so both passes keep working for camera-facing
		// bones.
		buffer = checkAndRefreshBuffer(reRender, buffer, buffers, tipo);
		renderCubesOfBone(poseStack, hueso, buffer, luz, overlay, color);
		renderChildBones(poseStack, m, hueso, tipo, buffers, buffer, reRender, partialTick, luz, overlay, color);

		poseStack.popPose();
	}

	/**Deshace la rotación de la vista sobre el hueso para que mire a la cámara y después
	 * aplica el giro animado en Z. Los ejes de la vista ({@code modelView + pose}) se
	 * ortonormalizan por Gram-Schmidt.*/
	private static void mirarACamara(PoseStack poseStack, float giroZ) {
		PoseStack.Pose pose = poseStack.last();
		Matrix4f enVista = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.pose());

		Vector3f x = new Vector3f(enVista.m00(), enVista.m01(), enVista.m02()).normalize();

		Vector3f y = new Vector3f(enVista.m10(), enVista.m11(), enVista.m12());
		// Gram-Schmidt: removes the x component from y before normalizing, so any scale or shear
		// in the matrix does not skew the axes.
		y.sub(new Vector3f(x).mul(y.dot(x))).normalize();

		Vector3f z = new Vector3f(enVista.m20(), enVista.m21(), enVista.m22());
		z.sub(new Vector3f(x).mul(z.dot(x)))
				.sub(new Vector3f(y).mul(z.dot(y)))
				.normalize();

		//Al ser ortonormal, la inversa de la rotación es su traspuesta.
		Matrix3f deshacer = new Matrix3f(x, y, z).transpose();
		// The animated Z spin is applied after undoing the view, so the sprite spins in the screen
		// plane.
		deshacer.rotateZ(giroZ);

		pose.pose().mul(new Matrix4f().set(deshacer));	//posición
		// The normal matrix gets the same rotation so lighting matches the rotated geometry.
		pose.normal().mul(deshacer);		//iluminación
	}
}
