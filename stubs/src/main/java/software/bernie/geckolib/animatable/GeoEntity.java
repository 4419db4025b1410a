package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public interface GeoEntity extends GeoAnimatable {
    /** Plays a triggerable animation declared on the named controller of this entity. */
    default void triggerAnim(String controllerName, String animName) {
        long id = this instanceof Entity e ? e.getId() : 0L;
        getAnimatableInstanceCache().getManagerForId(id).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(String controllerName, String animName) {
        long id = this instanceof Entity e ? e.getId() : 0L;
        getAnimatableInstanceCache().getManagerForId(id).stopTriggeredAnimation(controllerName, animName);
    }
}
