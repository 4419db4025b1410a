/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/**
 * A render type holds its vertex format, draw mode, buffer size and flags; create wraps a
 * composite of shards, while the named factories return cached plain types.
 */
public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    private static RenderType cached(String name, VertexFormat format, ResourceLocation texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        // Every named factory gets a plain RenderType, not a CompositeRenderType, whose setup only
        // binds the texture, and it gets fixed QUADS, buffer size 1536, affectsCrumbling true and
        // sortOnUpload false. The game gives each factory its own shader, blend and cull shards,
        // and it sorts translucent() and entityTranslucent() on upload.
        return CACHE.computeIfAbsent(key, k -> new RenderType(k, format, VertexFormat.Mode.QUADS, 1536, true, false,
                texture == null ? () -> {} : () -> com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, texture), () -> {}));
    }

    public static RenderType entitySolid(ResourceLocation texture) { return cached("entity_solid", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType entityCutout(ResourceLocation texture) { return cached("entity_cutout", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return cached("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return cached("entity_translucent", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return cached("entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType eyes(ResourceLocation texture) { return cached("eyes", DefaultVertexFormat.NEW_ENTITY, texture); }

    public static RenderType lightning() { return cached("lightning", DefaultVertexFormat.POSITION_COLOR, null); }

    public static RenderType endPortal() { return cached("end_portal", DefaultVertexFormat.POSITION, null); }

    public static RenderType gui() { return cached("gui", DefaultVertexFormat.POSITION_COLOR, null); }

    public static RenderType translucent() { return cached("translucent", DefaultVertexFormat.BLOCK, null); }

    public static RenderType cutout() { return cached("cutout", DefaultVertexFormat.BLOCK, null); }

    public static RenderType solid() { return cached("solid", DefaultVertexFormat.BLOCK, null); }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    public boolean affectsCrumbling() { return affectsCrumbling; }

    public boolean sortOnUpload() { return sortOnUpload; }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        public CompositeState state() { return state; }
    }

    public static final class CompositeState {
        final java.util.List<RenderStateShard> states;
        final boolean outline;

        CompositeState(java.util.List<RenderStateShard> states, boolean outline) {
            this.states = states;
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public java.util.List<RenderStateShard> states() { return states; }

        public static class CompositeStateBuilder {
            private RenderStateShard.EmptyTextureStateShard textureState = RenderStateShard.NO_TEXTURE;
            private RenderStateShard.ShaderStateShard shaderState = new RenderStateShard.ShaderStateShard();
            private RenderStateShard.TransparencyStateShard transparencyState = RenderStateShard.NO_TRANSPARENCY;
            private RenderStateShard.CullStateShard cullState = RenderStateShard.CULL;
            private RenderStateShard.LightmapStateShard lightmapState = RenderStateShard.NO_LIGHTMAP;
            private RenderStateShard.OverlayStateShard overlayState = RenderStateShard.NO_OVERLAY;
            private RenderStateShard.WriteMaskStateShard writeMaskState = RenderStateShard.COLOR_DEPTH_WRITE;

            public CompositeStateBuilder setTextureState(RenderStateShard.EmptyTextureStateShard s) { textureState = s; return this; }

            public CompositeStateBuilder setShaderState(RenderStateShard.ShaderStateShard s) { shaderState = s; return this; }

            public CompositeStateBuilder setTransparencyState(RenderStateShard.TransparencyStateShard s) { transparencyState = s; return this; }

            public CompositeStateBuilder setCullState(RenderStateShard.CullStateShard s) { cullState = s; return this; }

            public CompositeStateBuilder setLightmapState(RenderStateShard.LightmapStateShard s) { lightmapState = s; return this; }

            public CompositeStateBuilder setOverlayState(RenderStateShard.OverlayStateShard s) { overlayState = s; return this; }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard.WriteMaskStateShard s) { writeMaskState = s; return this; }

            public CompositeState createCompositeState(boolean outline) {
                // The game's composite state also holds depth test, layering, output, texturing,
                // line and colour logic shards; this list has only these seven, so those states
                // are never set up.
                return new CompositeState(java.util.List.of(textureState, shaderState, transparencyState, cullState,
                        lightmapState, overlayState, writeMaskState), outline);
            }
        }
    }
}
