/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

/**
 * Hands out one renderer per entity type and holds the camera orientation. The game builds every
 * renderer at resource reload, but here each is made on first lookup, and the context's item
 * renderer, model set and model manager are created fresh.
 */
public class EntityRenderDispatcher {
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRendererProvider.Context context;

    public EntityRenderDispatcher(Font font, BlockRenderDispatcher blocks, ResourceManager resources) {
        ItemRenderer items = new ItemRenderer();
        this.context = new EntityRendererProvider.Context(this, items, blocks, new ItemInHandRenderer(this, items),
                resources, new EntityModelSet(), new ModelManager(), font);
    }

    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }

    /** The renderer registered for the entity's type, made on first use (null when none is registered). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T> getRenderer(T entity) {
        EntityType<?> type = entity.getType();
        EntityRenderer<?> r = renderers.get(type);
        if (r == null) {
            EntityRendererProvider<?> provider = EntityRenderers.provider(type);
            if (provider == null) return null;
            r = provider.create(context);
            renderers.put(type, r);
        }
        return (EntityRenderer<T>) r;
    }

    public EntityRendererProvider.Context context() { return context; }
}
