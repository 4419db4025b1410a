/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.renderer;

import java.io.IOException;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final ResourceLocation id;
    private final VertexFormat format;

    /** Loads shaders/core/<path>.json through the provider; missing files fail as the real loader does. */
    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException {
        this.id = id;
        this.format = format;
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
        if (provider.getResource(json).isEmpty()) throw new IOException("Missing shader definition " + json);
    }

    public String getName() { return id.toString(); }

    public VertexFormat getVertexFormat() { return format; }

    public void close() {}
}
