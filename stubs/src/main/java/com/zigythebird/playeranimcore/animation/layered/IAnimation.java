/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public interface IAnimation {
    default void tick(AnimationData data) {}

    boolean isActive();

    default void setupAnim(AnimationData data) {}

    default PlayerAnimBone get3DTransform(PlayerAnimBone bone) { return bone; }
}
