package dev.dalnoren.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dalnoren.entity.AbilityDecoy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * A decoy wears the shape of the entity it mimics. It reuses that entity's renderer, behind a
 * reentrancy guard so a decoy that mimics another decoy (or renders one indirectly) can't recurse.
 */
public class AbilityDecoyRenderer extends EntityRenderer<AbilityDecoy> {

    private static final ResourceLocation NONE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    /**
     * Static, so the guard covers every decoy drawn on the render thread, not just this renderer
     * instance.
     */
    private static boolean rendering;

    public AbilityDecoyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(AbilityDecoy entity, Frustum frustum, double camX, double camY, double camZ) {
        // A negative mimic id means there is nothing to show, so the decoy is culled before render
        // is ever called.
        return entity.mimicId() >= 0 && super.shouldRender(entity, frustum, camX, camY, camZ);
    }

    @Override
    public void render(AbilityDecoy decoy, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        int id = decoy.mimicId();
        if (id < 0 || rendering || decoy.level() == null) return;
        Entity mimic = decoy.level().getEntity(id);
        // A decoy that mimics another decoy draws nothing, even when the guard is free.
        if (mimic == null || mimic instanceof AbilityDecoy) return;

        EntityRenderer<Entity> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mimic);
        // Guard against reentrant decoy rendering while the mimic's renderer runs.
        rendering = true;
        try {
            // Face the copy like the original: its view yaw, offset by the decoy's own orientation.
            float facingYRot = 180.0F - mimic.getViewYRot(partialTick) + decoy.getYRot();
            renderer.render(cast(mimic), facingYRot, partialTick, pose, buffers, light);
        } catch (Exception ignored) {
            // A mimic renderer that throws shouldn't crash the decoy.
        } finally {
            // This is cleared in finally so a throwing mimic renderer can't leave every later
            // decoy blank.
            rendering = false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> T cast(Entity e) {
        return (T) e;
    }

    @Override
    public ResourceLocation getTextureLocation(AbilityDecoy entity) {
        return NONE;
    }
}
