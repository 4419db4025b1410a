package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dalnoren.entity.StatueEntity;
import dev.dalnoren.registry.ModEntities;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/// A statue: delegates to the shaped mob's own renderer, drawn through the
/// statue's material buffers.
public class StatueRenderer extends EntityRenderer<StatueEntity> {

    private static final Logger LOGGER = LogUtils.getLogger();

    /// Client-side dummies, one per statue; the cache is weak, so removed
    /// statues are collected.
    private static final Map<StatueEntity, LivingEntity> SHAPES = new WeakHashMap<>();

    public StatueRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.4F;
    }

    private static LivingEntity shape(StatueEntity statue) {
        // If the factory returns null, computeIfAbsent stores nothing, so an unusable shape is
        // looked up again every frame.
        return SHAPES.computeIfAbsent(statue, known -> {
            // The id "player" maps to the ECHO entity instead of being resolved through
            // EntityType.
            Entity made = known.shape().equals("player")
                    ? ModEntities.ECHO.get().create(known.level())
                    : EntityType.byString(known.shape())
                    .map(type -> type.create(known.level())).orElse(null);
            // Unknown ids and non-living entities both give null, and render then draws nothing.
            return made instanceof LivingEntity living ? living : null;
        });
    }

    @Override
    public void render(StatueEntity statue, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        LivingEntity shape = shape(statue);
        if (shape == null) return;
        // The previous-tick fields are set too, because renderAs passes a partial tick of 0, which
        // reads them.
        shape.setPos(statue.getX(), statue.getY(), statue.getZ());
        shape.setYRot(statue.getYRot());
        shape.yRotO = statue.getYRot();
        shape.yBodyRot = shape.yBodyRotO = statue.getYRot();
        shape.yHeadRot = shape.yHeadRotO = statue.getYRot();

        pose.pushPose();
        pose.scale(statue.scale(), statue.scale(), statue.scale());
        // Exceptions from the delegated renderer are logged, and poses it left pushed are popped.
        // popPose stays outside the try so the stack is popped either way.
        PoseStack.Pose top = pose.last();
        try {
            // Draw the shaped mob with its own renderer, through the statue's
            // material buffers, with the partial tick fixed at 0.
            renderAs(entityRenderDispatcher.getRenderer(shape), shape,
                    statue.getYRot(), pose,
                    MaterialBuffers.of(buffers, statue.material()), light);
        } catch (Exception e) {
            LOGGER.error("Failed to render statue shape {}", statue.shape(), e);
            while (pose.last() != top && !pose.clear()) {
                pose.popPose();
            }
        }
        pose.popPose();
    }

    /**
     * The cast holds because the dispatcher picked this renderer for the entity's own type.
     */
    @SuppressWarnings("unchecked")
    static void renderAs(
            EntityRenderer<?> renderer, Entity entity, float yaw,
            PoseStack pose, MultiBufferSource buffers, int light) {
        ((EntityRenderer<Entity>) renderer).render(entity, yaw, 0.0F, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(StatueEntity statue) {
        // Fixed texture only. The drawn look comes from the shape's renderer through
        // MaterialBuffers.
        return ResourceLocation.withDefaultNamespace("textures/block/stone.png");
    }
}
