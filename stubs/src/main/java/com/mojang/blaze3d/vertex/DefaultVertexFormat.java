package com.mojang.blaze3d.vertex;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("POSITION", 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", 24);
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", 28);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", 36);
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", 32);
}
