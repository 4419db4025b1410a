/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Quaternionf;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1f;
    public float yScale = 1f;
    public float zScale = 1f;
    public boolean visible = true;
    public boolean skipDraw;
    private final Map<String, ModelPart> children;
    private final float[] initialPose = new float[6];

    public ModelPart(Map<String, ModelPart> children) {
        // Takes only children, whereas Minecraft's part also holds cubes, so nothing here ever has
        // geometry to draw.
        this.children = new LinkedHashMap<>(children);
    }

    /** The named child. The stand-in bakes layers without geometry, so a part asked for is made empty on first use. */
    public ModelPart getChild(String name) {
        // Minecraft throws NoSuchElementException for an unknown name instead.
        return children.computeIfAbsent(name, n -> new ModelPart(Map.of()));
    }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void setInitialPose() {
        initialPose[0] = x;
        initialPose[1] = y;
        initialPose[2] = z;
        initialPose[3] = xRot;
        initialPose[4] = yRot;
        initialPose[5] = zRot;
    }

    public void resetPose() {
        setPos(initialPose[0], initialPose[1], initialPose[2]);
        setRotation(initialPose[3], initialPose[4], initialPose[5]);
        xScale = yScale = zScale = 1f;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        setRotation(other.xRot, other.yRot, other.zRot);
        setPos(other.x, other.y, other.z);
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1f || yScale != 1f || zScale != 1f) poseStack.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay) {
        render(poseStack, buffer, light, overlay, -1);
    }

    /** Poses each visible part in turn (there are no cubes to emit in the stand-in). */
    public void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        // skipDraw is never read, as there are no cubes to skip, and buffer, light, overlay and
        // colour are passed on unused.
        if (!visible) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (ModelPart child : children.values()) child.render(poseStack, buffer, light, overlay, color);
        poseStack.popPose();
    }
}
