/*
 * Resolves a boss's GeckoLib model, texture and animation from its kind id under "lotm", so each
 * kind needs all three files named after that id. After the keyframed animation is applied, it
 * turns an optional "look" bone toward the head's yaw and pitch.
 */
package dev.dalnoren.client.render;

import dev.dalnoren.entity.BossCreature;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class BossCreatureModel extends GeoModel<BossCreature> {

    @Override
    public ResourceLocation getModelResource(BossCreature animatable) {
        return loc("geo/entity/boss/" + animatable.getKind().id() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(BossCreature animatable) {
        return loc("textures/entity/boss/" + animatable.getKind().id() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(BossCreature animatable) {
        return loc("animations/entity/boss/" + animatable.getKind().id() + ".animation.json");
    }

    @Override
    public void setCustomAnimations(BossCreature animatable, long instanceId, AnimationState<BossCreature> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        // Look-around: set a "look" bone from head yaw/pitch every frame (overrides whatever
        // the animation keyframed).
        GeoBone look = getAnimationProcessor().getBone("look");
        // Bosses without a "look" bone skip the turn, and dying bosses keep the death animation's
        // pose untouched.
        if (look == null || animatable.isDeadOrDying()) return;
        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (data == null) return;
        float pitch = data.headPitch();
        float yaw = data.netHeadYaw();
        // Each angle is clamped, then scaled to 80%: a head pitch of 50° clamps to 35° and turns
        // the bone 28° (about 0.49 rad).
        look.setRotX(Mth.clamp(pitch, -35.0F, 35.0F) * Mth.DEG_TO_RAD * 0.8F);
        look.setRotY(Mth.clamp(yaw, -60.0F, 60.0F) * Mth.DEG_TO_RAD * 0.8F);
    }

    private static ResourceLocation loc(String path) {
        return ResourceLocation.fromNamespaceAndPath("lotm", path);
    }
}
