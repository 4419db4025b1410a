package dev.dalnoren.client.render;

import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.entity.creature.LotmCreature;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/** GeckoLib model for LotM creature entities — resolves the catalog creature's model, texture
 *  (optionally per dimension) and animation resources, plus the head-look bone feed. Creatures
 *  without catalog info use the "missing" id. */
public class LotmCreatureModel extends GeoModel<LotmCreature> {

    @Override
    public ResourceLocation getModelResource(LotmCreature c) {
        return loc("geo/entity/creature/" + id(c) + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(LotmCreature c) {
        CreatureCatalog.CreatureInfo info = c.info();
        String tex = id(c);
        // Keys are dimension ids such as "minecraft:the_nether". An unknown dimension, an empty
        // map or a null level keeps the creature id.
        if (info != null && !info.textureByDimension().isEmpty() && c.level() != null)
            tex = info.textureByDimension().getOrDefault(
                    c.level().dimension().location().toString(), tex);
        return loc("textures/entity/creature/" + tex + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(LotmCreature c) {
        return loc("animations/entity/creature/" + id(c) + ".animation.json");
    }

    /** Head look — only in the default state, so other states' own head keyframes win. A dead or
     *  dying creature stops looking around. */
    @Override
    public void setCustomAnimations(LotmCreature c, long instanceId, AnimationState<LotmCreature> state) {
        // GeckoLib's own processing runs first, so the look rotation set below is final for this
        // frame.
        super.setCustomAnimations(c, instanceId, state);
        GeoBone look = getAnimationProcessor().getBone("look");
        // Models without a "look" bone skip head look entirely.
        if (look == null || c.isDeadOrDying() || c.state() != LotmCreature.ACTIVE) return;
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (data == null) return;
        // Pitch is clamped to ±40° and yaw to ±65°, then scaled by 0.8. For example, a 90° yaw
        // becomes 65° × 0.8 = 52°.
        look.setRotX(Mth.clamp(data.headPitch(), -40f, 40f) * Mth.DEG_TO_RAD * 0.8f);
        look.setRotY(Mth.clamp(data.netHeadYaw(), -65f, 65f) * Mth.DEG_TO_RAD * 0.8f);
    }

    /**
     * With no catalog info, all three resources resolve to files named "missing".
     */
    private static String id(LotmCreature c) {
        CreatureCatalog.CreatureInfo info = c.info();
        return info == null ? "missing" : info.id();
    }

    private static ResourceLocation loc(String path) { return ResourceLocation.fromNamespaceAndPath("lotm", path); }
}
