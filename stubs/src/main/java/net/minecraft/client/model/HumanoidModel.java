// Stand-in for Minecraft's HumanoidModel (the game cannot be had here): head, body, arms and legs parts.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public boolean crouching;

    public HumanoidModel(ModelPart root) { this(root, RenderType::entityCutoutNoCull); }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        // Minecraft's HumanoidModel takes each part with getChild, which throws when the layer
        // lacks it.
        this.head = parte(root, "head");
        this.hat = parte(root, "hat");
        this.body = parte(root, "body");
        this.rightArm = parte(root, "right_arm");
        this.leftArm = parte(root, "left_arm");
        this.rightLeg = parte(root, "right_leg");
        this.leftLeg = parte(root, "left_leg");
    }

    /** The named child, or an empty part when the (art-less) layer has none. */
    protected static ModelPart parte(ModelPart root, String name) {
        return root.hasChild(name) ? root.getChild(name) : new ModelPart(List.of(), Map.of());
    }

    protected Iterable<ModelPart> headParts() { return List.of(head); }

    protected Iterable<ModelPart> bodyParts() { return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat); }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only the head follows the look angles here; Minecraft also swings arms and legs from
        // limbSwing and poses crouching, riding and attacks.
        head.yRot = netHeadYaw * ((float) Math.PI / 180F);
        head.xRot = headPitch * ((float) Math.PI / 180F);
        hat.copyFrom(head);
    }

    public void setAllVisible(boolean visible) {
        head.visible = visible;
        hat.visible = visible;
        body.visible = visible;
        rightArm.visible = visible;
        leftArm.visible = visible;
        rightLeg.visible = visible;
        leftLeg.visible = visible;
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        other.crouching = crouching;
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
        for (ModelPart p : headParts()) p.render(pose, consumer, packedLight, packedOverlay, color);
        for (ModelPart p : bodyParts()) p.render(pose, consumer, packedLight, packedOverlay, color);
    }
}
