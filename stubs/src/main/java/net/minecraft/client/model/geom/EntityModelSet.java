package net.minecraft.client.model.geom;

import java.util.Map;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class EntityModelSet {
    /** A fresh part tree for the layer; without layer definitions its parts are empty. */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        return new ModelPart(Map.of());
    }
}
