/*
 * Draws an EchoEntity with a player-shaped humanoid model and armor layer, choosing the arm width
 * and texture from the skin of the entity's profile. The private skin() lookup is called by both
 * render and getTextureLocation on each frame. render swaps the shared model field before
 * delegating, so the superclass draws with whichever model was picked.
 */
package dev.dalnoren.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.dalnoren.entity.EchoEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Renders the Echo as the player's own skin in a model matching its source's arm width — slim for
 *  alex-skinned players, wide for steve-skinned. Without a profile it falls back to a zombie texture. */
public class EchoRenderer extends HumanoidMobRenderer<EchoEntity, PlayerModel<EchoEntity>> {
    /**
     * getTextureLocation returns this whenever skin() yields null, that is, when the entity has no
     * profile.
     */
    private static final ResourceLocation CORPSE =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");

    /**
     * Both models are kept so render can reassign this.model on each frame; wide is the same
     * instance the superclass was built with.
     */
    private final PlayerModel<EchoEntity> wide;
    private final PlayerModel<EchoEntity> slim;

    public EchoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.wide = getModel();
        this.slim = new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                ctx.getModelManager()));
    }

    /**
     * Returns null only when the entity has no profile; otherwise the client skin manager resolves
     * the profile's skin.
     */
    private static @Nullable PlayerSkin skin(EchoEntity e) {
        GameProfile p = e.profile();
        return p == null ? null : Minecraft.getInstance().getSkinManager().getInsecureSkin(p);
    }

    @Override
    public void render(EchoEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        PlayerSkin s = skin(e);
        // A null skin or any non-SLIM model selects wide; this must run before super.render, which
        // draws whatever this.model holds.
        this.model = s != null && s.model() == PlayerSkin.Model.SLIM ? slim : wide;
        super.render(e, yaw, pt, ps, buf, light);
    }

    @Override
    public ResourceLocation getTextureLocation(EchoEntity e) {
        PlayerSkin s = skin(e);
        return s == null ? CORPSE : s.texture();
    }
}
