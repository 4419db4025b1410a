/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> toString;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, T initial,
                Function<T, Component> toString, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.toString = toString;
        this.onValueChange = onValueChange;
        this.value = initial;
        this.index = Math.max(0, values.indexOf(initial));
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> toString) {
        return new Builder<>(toString);
    }

    private void updateMessage() {
        setMessage(Component.literal(name.getString() + ": " + toString.apply(value).getString()));
    }

    public T getValue() { return value; }

    public void setValue(T value) {
        this.value = value;
        int i = values.indexOf(value);
        if (i >= 0) index = i;
        updateMessage();
    }

    public void cycleValue(int delta) {
        if (values.isEmpty()) return;
        index = Math.floorMod(index + delta, values.size());
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // A click always steps forward here, while the game steps backward when Shift is held.
        cycleValue(1);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY > 0) cycleValue(-1);
        else if (scrollY < 0) cycleValue(1);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A flat fill stands in for the game's button sprite, and an inactive button keeps the
        // normal fill colour.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isHovered ? 0xFF8080A0 : 0xFF505060);
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2,
                getY() + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toString;
        private List<T> values = new ArrayList<>();
        private T initial;

        public Builder(Function<T, Component> toString) {
            this.toString = toString;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public Builder<T> withInitialValue(T value) {
            this.initial = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (b, v) -> {});
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            T start = initial != null ? initial : values.isEmpty() ? null : values.get(0);
            return new CycleButton<>(x, y, width, height, name, values, start, toString, onValueChange);
        }
    }
}
