package com.mojang.blaze3d.vertex;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
