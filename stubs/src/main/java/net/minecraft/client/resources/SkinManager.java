/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.resources;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    /** No skin server in the stand-in: every profile wears its default skin, picked from its UUID like the vanilla defaults. */
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return defaultSkin(profile.getId());
    }

    public static PlayerSkin defaultSkin(UUID id) {
        boolean slim = id != null && (id.hashCode() & 1) == 1;
        String path = slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png";
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(path), null, null, null,
                slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }
}
