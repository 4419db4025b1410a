package net.neoforged.neoforge.client.event;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();

        public Item() {
        }

        /**
         * Only keeps handlers in this map; NeoForge's register hands them to the game's item
         * colors.
         */
        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) colors.put(item, itemColor);
        }

        public Map<ItemLike, ItemColor> getColors() {
            return Collections.unmodifiableMap(colors);
        }
    }
}
