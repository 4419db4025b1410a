/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    /** Every draw call, as one plain line of text each (what was drawn, where on screen, in which colour). */
    public final List<String> drawn = new ArrayList<>();

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<int[]> scissors = new ArrayList<>();
    private final float[] color = {1f, 1f, 1f, 1f};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public void flush() { bufferSource.endBatch(); }

    private String at(float x, float y) {
        Vector3f v = pose.last().pose().transformPosition(x, y, 0f, new Vector3f());
        return Math.round(v.x) + "," + Math.round(v.y);
    }

    private static String hex(int argb) {
        return String.format("#%08X", argb);
    }

    /**
     * Each call appends one line and draws nothing. The clip note is the latest scissor rectangle
     * as it was passed, not intersected with the enclosing ones as the game does.
     */
    private void record(String entry) {
        if (!scissors.isEmpty()) {
            int[] s = scissors.get(scissors.size() - 1);
            entry += " clip[" + s[0] + "," + s[1] + "-" + s[2] + "," + s[3] + "]";
        }
        drawn.add(entry);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        record("fill " + at(x0, y0) + " " + (x1 - x0) + "x" + (y1 - y0) + " " + hex(argb));
    }

    public void fill(int x0, int y0, int x1, int y1, int z, int argb) {
        // The z argument is ignored, while the game draws the rectangle at that depth.
        fill(x0, y0, x1, y1, argb);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
        record("gradient " + at(x0, y0) + " " + (x1 - x0) + "x" + (y1 - y0) + " " + hex(top) + ".." + hex(bottom));
    }

    public void renderOutline(int x, int y, int w, int h, int argb) {
        record("outline " + at(x, y) + " " + w + "x" + h + " " + hex(argb));
    }

    public void hLine(int x0, int x1, int y, int argb) {
        fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, argb);
    }

    public void vLine(int x, int y0, int y1, int argb) {
        fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), argb);
    }

    private int text(Font font, String text, int x, int y, int color, boolean shadow) {
        record("text \"" + text + "\" " + at(x, y) + " " + hex(color) + (shadow ? " shadow" : ""));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : text(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, text.text(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        return text(font, text.text(), (int) x, (int) y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        text(font, s, x - font.width(s) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text.text(), x - font.width(text) / 2, y, color, true);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            text(font, line.text(), x, y, color, false);
            y += font.lineHeight;
        }
    }

    /**
     * A stack as text: its count and item, then its own name where that differs from the item's (which pathway's
     * formula, which guild's tag), as the game shows it above the hotbar or in the stack's tooltip.
     */
    public static String stack(ItemStack stack) {
        String name = stack.getHoverName().getString();
        return stack + (name.equals(stack.getItem().getDescription().getString()) ? "" : " \"" + name + "\"");
    }

    public void renderItem(ItemStack stack, int x, int y) {
        record("item " + stack(stack) + " " + at(x, y));
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        record("fake-item " + stack(stack) + " " + at(x, y));
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        record("item-decorations " + stack + " " + at(x, y));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(texture, x, y, w, h, u, v, w, h, texW, texH);
    }

    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {
        record("blit " + texture + " " + at(x, y) + " " + w + "x" + h + " uv " + u + "," + v + " " + uw + "x" + vh
                + " of " + texW + "x" + texH + tint());
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int w, int h) {
        blit(texture, x, y, w, h, u, v, w, h, 256, 256);
    }

    private String tint() {
        return color[0] == 1f && color[1] == 1f && color[2] == 1f && color[3] == 1f ? ""
                : " tint " + color[0] + "," + color[1] + "," + color[2] + "," + color[3];
    }

    /**
     * The colour is only kept for the tint note on later blit lines, whereas the game sets the
     * shader colour for rendering.
     */
    public void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        // The rectangle is stored as given, while the game intersects it with the enclosing
        // scissor and applies it to drawing.
        scissors.add(new int[]{x0, y0, x1, y1});
    }

    public void disableScissor() {
        // Popping with nothing pushed does nothing here, whereas the game throws a scissor stack
        // underflow error.
        if (!scissors.isEmpty()) scissors.remove(scissors.size() - 1);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        record("tooltip \"" + text.getString() + "\" " + at(x, y));
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        StringBuilder sb = new StringBuilder();
        for (FormattedCharSequence l : lines) sb.append(sb.length() == 0 ? "" : " / ").append(l.text());
        record("tooltip \"" + sb + "\" " + at(x, y));
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        StringBuilder sb = new StringBuilder();
        for (Component l : lines) sb.append(sb.length() == 0 ? "" : " / ").append(l.getString());
        record("tooltip \"" + sb + "\" " + at(x, y));
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        record("tooltip " + stack + " " + at(x, y));
    }
}
