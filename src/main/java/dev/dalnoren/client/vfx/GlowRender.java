/*
 * Loads two custom shaders when the client registers shaders and exposes render types built on the
 * entity one for glowing textures. The registration callbacks fill the static shader fields, and
 * glow hands out a cached render type per texture once the entity shader is present, or the
 * vanilla eyes type before that. The cached types draw quads with premultiplied blending, no face
 * culling and color-only writes. The particle shader is only stored and handed out through its
 * accessor.
 */
package dev.dalnoren.client.vfx;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dalnoren.LotmMod;

import java.io.IOException;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;

/** Glow render types and the shaders behind them. */
@EventBusSubscriber(modid = "lotm", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GlowRender extends RenderType {

    @Nullable
    private static ShaderInstance entityShader;
    @Nullable
    private static ShaderInstance particleShader;

    /** Premultiplied-alpha blend: ONE / ONE_MINUS_SRC_ALPHA for both color and alpha */
    static final RenderStateShard.TransparencyStateShard GLOW_BLEND = new RenderStateShard.TransparencyStateShard("lotm_glow_blend", () -> {
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }, () -> {
        // Clearing restores the default blend function, so render types drawn after this one do
        // not inherit the premultiplied factors.
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });

    /**
     * The supplier reads entityShader each time the shard is applied, so a shader replaced on
     * resource reload is picked up by render types already cached.
     */
    private static final RenderStateShard.ShaderStateShard GLOW_SHADER = new RenderStateShard.ShaderStateShard(() -> entityShader);

    // one RenderType per texture
    private static final Function<ResourceLocation, RenderType> GLOW = Util.memoize(tex -> create(
            "lotm_glow",
            DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS,
            1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(GLOW_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                    .setTransparencyState(GLOW_BLEND)
                    .setCullState(NO_CULL)
                    .setWriteMaskState(COLOR_WRITE)
                    .createCompositeState(false)));

    private GlowRender(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                       boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /** Falls back to the vanilla eyes render type until the glow shaders have loaded */
    public static RenderType glow(ResourceLocation texture) {
        return entityShader == null ? RenderType.eyes(texture) : GLOW.apply(texture);
    }

    /**
     * Matches the condition glow uses to choose the custom render type over the eyes fallback.
     */
    public static boolean ready() {
        return entityShader != null;
    }

    @Nullable
    public static ShaderInstance particleShader() {
        return particleShader;
    }

    @SubscribeEvent
    public static void onShaders(RegisterShadersEvent event) {
        // If a ShaderInstance constructor throws, the catch skips everything after it: a failure
        // on the first leaves both fields null, while a failure on the second leaves only
        // particleShader null.
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("lotm", "glow_entity"),
                            DefaultVertexFormat.NEW_ENTITY),
                    s -> entityShader = s);
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("lotm", "glow_particle"),
                            DefaultVertexFormat.PARTICLE),
                    s -> particleShader = s);
        } catch (IOException e) {
            LotmMod.LOGGER.error("Could not load the lotm glow shaders; magic falls back to additive light", e);
        }
    }
}
