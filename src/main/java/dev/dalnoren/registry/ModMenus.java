/*
 * Registers the ritual cauldron menu type in the "lotm" namespace. IMenuTypeExtension.create lets
 * the client-side constructor read an extra data buffer that the server writes when it opens the
 * menu, so RitualCauldronMenu::new must accept that buffer.
 */
package dev.dalnoren.registry;

import dev.dalnoren.menu.RitualCauldronMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "lotm");

    public static final DeferredHolder<MenuType<?>, MenuType<RitualCauldronMenu>> RITUAL_CAULDRON =
        MENUS.register("ritual_cauldron",
            () -> IMenuTypeExtension.create(RitualCauldronMenu::new));

    private ModMenus() {}
}
