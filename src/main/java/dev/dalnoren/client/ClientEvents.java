package dev.dalnoren.client;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.AbilityBar;
import dev.dalnoren.client.screen.BeyonderScreen;
import dev.dalnoren.config.LotmConfig;
import dev.dalnoren.network.ActionPayload;
import dev.dalnoren.network.ClientState;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side input for the ability bar.
 *
 *  • While the variant wheel is held, the number keys retarget it instead of casting.
 *  • Casting is armed with a toggle key; while armed, the number keys cast the matching slot and the
 *    scroll wheel steps the page.
 *  • A cast swings the main hand; refusals are shown in the action bar.
 */
@EventBusSubscriber(modid = "lotm", value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {}

    /**
     * Raw toggle. Read it through isArmed(), which also requires the player to still be a
     * Beyonder.
     */
    private static boolean armed;
    /** Which page of the bar is showing; the scroll wheel steps it while armed. */
    private static int page;
    /** Index of the selected slot within the page. */
    private static int selected;

    /** Game time of the last page or arming change. */
    public static long changedAt = -10;

    /** Slot and game time of the last cast sent; the slot is -1 until one has been. */
    public static int lastCastSlot = -1;
    /**
     * Both timestamps start at -10, which is before any value now() can return, since now() gives
     * 0 or a game time.
     */
    public static long lastCastAt = -10;

    /** Abilities the local player can cast; empty for non-Beyonders. */
    public static List<Ability> castable() {
        var d = ClientState.data;
        return d.isBeyonder() ? AbilityRegistry.castable(d) : List.of();
    }

    public static boolean isArmed() {
        // armed can stay true after the player stops being a Beyonder, until the next post tick
        // clears it. This check covers that gap.
        return armed && ClientState.data.isBeyonder();
    }

    /** Current page. Stored raw, folded here, so a change in the page count cannot strand it past the end. */
    public static int page() {
        // AbilityBar.pages() must be positive, because floorMod by zero throws. With 3 pages, a
        // stored -1 folds to 2 and a stored 4 folds to 1.
        return Math.floorMod(page, AbilityBar.pages());
    }

    /** Switches page, with a page-turn sound when it actually changes. */
    public static void setPage(int p) {
        int np = Math.floorMod(p, AbilityBar.pages());
        // The comparison is made after folding, so setPage(page() + pages()) plays no sound.
        if (np != page()) {
            var mc = Minecraft.getInstance();
            // The sound needs a player, but the page is set either way.
            if (mc.player != null) mc.player.playSound(SoundEvents.BOOK_PAGE_TURN, 0.5F, 1.3F);
        }
        page = np;
        // This is stamped even when the page did not change.
        changedAt = now();
    }

    /** Index within the page. */
    public static int selected() {
        return Math.floorMod(selected, AbilityBar.slotsPerPage());
    }

    /** Bar slot of the selected index on the current page. */
    public static int selectedSlot() {
        return AbilityBar.slot(page(), selected());
    }

    /** Selects an index within the page. */
    static void select(int index) {
        // The index is folded on store, so with 9 slots per page, select(10) keeps 1.
        selected = Math.floorMod(index, AbilityBar.slotsPerPage());
    }

    private static long now() {
        var mc = Minecraft.getInstance();
        // Returns 0 when no level is loaded.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /** The castable ability bound to a slot, or {@code null} if there is none. */
    public static Ability slotAbility(int slot) {
        // An unusable slot reads as empty even if it has an id stored.
        if (!AbilityBar.usable(slot)) return null;
        String id = ClientState.data.hotbarSlot(slot);
        // An id for an ability the player can no longer cast yields null. For a non-Beyonder
        // castable() is empty, so every slot yields null.
        for (var a : castable()) if (a.id().equals(id)) return a;
        return null;
    }

    /** Binds (or clears, when {@code a} is null) a slot locally and tells the server. */
    public static void assign(int slot, Ability a) {
        // The slot is updated locally before the send, so the bar changes without a round trip.
        // Slot 5 with door:blink sends "5|door:blink".
        String id = a == null ? "" : a.id();
        ClientState.data.setHotbarSlot(slot, id);
        PacketDistributor.sendToServer(new ActionPayload(ActionPayload.SET_SLOT, slot + "|" + id));
    }

    /** Casts the selected slot, with a hint in the action bar when it cannot. */
    private static void castSelected(Minecraft mc) {
        var d = ClientState.data;
        if (!d.isBeyonder()) {
            mc.player.displayClientMessage(Component.translatable("message.lotm.not_beyonder")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        int slot = selectedSlot();
        // Bails before sending, so an empty slot never reaches the server and never updates
        // lastCastSlot or lastCastAt.
        if (slotAbility(slot) == null) {
            // The hint numbers the slot from 1, to match the number key that was pressed.
            mc.player.displayClientMessage(Component.translatable("message.lotm.empty_slot_hint",
                            selected() + 1, Keybinds.OPEN.getTranslatedKeyMessage())
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        PacketDistributor.sendToServer(new ActionPayload(ActionPayload.CAST_SLOT, Integer.toString(slot)));
        // These fields are recorded only when a cast is actually sent.
        lastCastSlot = slot;
        lastCastAt = now();
        mc.player.swing(InteractionHand.MAIN_HAND);
    }

    private static void setArmed(Minecraft mc, boolean on) {
        // Does nothing when the state is unchanged, so no sound, message or changedAt stamp is
        // repeated.
        if (armed == on) return;
        armed = on;
        changedAt = now();
        // Needs a non-null mc.player; every caller has already checked for it.
        mc.player.playSound(on ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.AMETHYST_BLOCK_STEP,
                0.6F, on ? 1.4F : 0.8F);
        // The message is given the key range, for example "1-9" with nine slots per page, and the
        // name of the toggle key.
        mc.player.displayClientMessage(Component.translatable(on ? "message.lotm.casting_on" : "message.lotm.casting_off",
                        "1-" + AbilityBar.slotsPerPage(), Keybinds.TOGGLE_CASTING.getTranslatedKeyMessage())
                .withStyle(on ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY), true);
    }

    /**
     * Reads the number keys before vanilla does: while the variant wheel is held they retarget it,
     * while casting is armed they cast the matching slot.
     */
    @SubscribeEvent
    public static void onTickPre(ClientTickEvent.Pre event) {
        var mc = Minecraft.getInstance();
        // No number keys are read while a screen is open or before a player exists.
        if (mc.player == null || mc.screen != null) return;
        var slots = mc.options.keyHotbarSlots;
        if (VariantWheel.held()) {
            // Only the first min(hotbar keys, slots per page) keys are read. With 9 keys and 6
            // slots, keys 7-9 stay with vanilla. Each click is consumed here, so vanilla's hotbar
            // handling later in the tick does not see it again.
            for (int i = 0; i < Math.min(slots.length, AbilityBar.slotsPerPage()); i++)
                while (slots[i].consumeClick()) {
                    select(i);
                    VariantWheel.retarget(selectedSlot());
                }
            // Returns even when armed, so presses made while the wheel is held never cast.
            return;
        }
        // When not armed, the number keys are left for vanilla slot switching.
        if (!isArmed()) return;
        for (int i = 0; i < Math.min(slots.length, AbilityBar.slotsPerPage()); i++)
            while (slots[i].consumeClick()) {
                select(i);
                castSelected(mc);
            }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;

        DoorClient.tick(mc);
        // Disarm when the power is gone or the player is spectating.
        if (armed && (!ClientState.data.isBeyonder() || mc.player.isSpectator())) armed = false;

        while (Keybinds.OPEN.consumeClick()) {
            checkKeybindTutorial(Keybinds.OPEN);
            mc.setScreen(new BeyonderScreen());
        }
        // Toggles casting; non-Beyonders and spectators get a refusal.
        while (Keybinds.TOGGLE_CASTING.consumeClick()) {
            checkKeybindTutorial(Keybinds.TOGGLE_CASTING);
            // Toggles on each click, so two clicks drained in one tick cancel out. The refusal
            // message is the not-Beyonder one, spectators included.
            if (ClientState.data.isBeyonder() && !mc.player.isSpectator()) setArmed(mc, !armed);
            else mc.player.displayClientMessage(Component.translatable("message.lotm.not_beyonder")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        while (Keybinds.NEXT_PAGE.consumeClick()) {
            checkKeybindTutorial(Keybinds.NEXT_PAGE);
            if (ClientState.data.isBeyonder()) setPage(page() + 1);
        }
        while (Keybinds.QUICK_CAST.consumeClick()) {
            checkKeybindTutorial(Keybinds.QUICK_CAST);
            castSelected(mc);
        }
        // Worn artifact keys; sneaking sends the alternate action. Sent whether or not he is a Beyonder.
        var worn = new KeyMapping[] { Keybinds.WORN_ARTIFACT_1, Keybinds.WORN_ARTIFACT_2 };
        // The payload carries the key index, 0 or 1. Sneaking is read at the moment each click is
        // drained.
        for (int i = 0; i < worn.length; i++)
            while (worn[i].consumeClick()) PacketDistributor.sendToServer(new ActionPayload(mc.player.isShiftKeyDown()
                    ? ActionPayload.TAKE_OFF_ARTIFACT : ActionPayload.WORN_ARTIFACT, Integer.toString(i)));
        while (Keybinds.FOLDED_POCKETS.consumeClick())
            PacketDistributor.sendToServer(new ActionPayload(ActionPayload.FOLDED_POCKETS, ""));
        // This sends the same payload as the double-tap jump in FlightClient.
        while (Keybinds.TOGGLE_FLIGHT.consumeClick())
            PacketDistributor.sendToServer(new ActionPayload(ActionPayload.TOGGLE_FLIGHT, ""));
        VariantWheel.tick(mc);

        // Tutorials: the system's own triggers first, then the checks below, which mark each
        // tutorial and milestone completed so it shows once.
        if (TutorialSystem.getInstance() == null) initTutorialSystem();
        TutorialSystem.getInstance().checkTriggers(mc.player);
        checkCauldronTutorial();
        checkDimensionTravelTutorial();
        checkAbilityCastTutorial();
        checkSequenceMilestone();
    }

    /**
     * Scrolling goes to the variant wheel first, then steps the page while armed; otherwise the hotbar
     * keeps the mouse wheel for switching slots the way it always has.
     */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        var mc = Minecraft.getInstance();
        // A scroll with no vertical delta, such as a horizontal-only one, is left to vanilla.
        if (mc.player == null || mc.screen != null || event.getScrollDeltaY() == 0) return;
        // The wheel gets the first claim on scrolling, whether or not casting is armed.
        if (VariantWheel.scroll(event.getScrollDeltaY())) {
            event.setCanceled(true);
            return;
        }
        if (!isArmed()) return;
        // Cancelled so the vanilla hotbar does not also move. signum turns any positive delta into
        // one step, so a delta of 3.0 still goes back just one page.
        event.setCanceled(true);
        // Wheel up goes back a page.
        setPage(page() - (int) Math.signum(event.getScrollDeltaY()));
    }

    /**
     * Hides vanilla health and armor, and food, when the Beyonder HUD replaces them, and the crosshair
     * while the variant wheel is open.
     */
    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        var layer = event.getName();
        // Each condition is tested on its own, so food can stay visible while health and armor are
        // replaced.
        if ((layer.equals(VanillaGuiLayers.PLAYER_HEALTH) || layer.equals(VanillaGuiLayers.ARMOR_LEVEL))
                && BeyonderHud.replacesHealth()) {
            event.setCanceled(true);
        } else if (layer.equals(VanillaGuiLayers.FOOD_LEVEL) && BeyonderHud.replacesFood()) {
            event.setCanceled(true);
        } else if (layer.equals(VanillaGuiLayers.CROSSHAIR) && VariantWheel.isOpen()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientState.reset();
        // Arming, page and selection reset for the next session. changedAt and the last-cast
        // fields are kept.
        armed = false;
        page = 0;
        selected = 0;
    }

    // ==================== TUTORIAL TRIGGERS ====================

    /**
     * Shows the first-brew tutorial once, while the player is sneaking.
     */
    private static void checkCauldronTutorial() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || !LotmConfig.tutorialEnabled()) return;
        
        var tutorial = TutorialSystem.getInstance();
        if (tutorial == null) return;
        
        // Only trigger if player is sneaking
        if (mc.player.isShiftKeyDown() && !tutorial.isTutorialCompleted("brew_first")) {
            tutorial.showTutorial(TutorialSystem.TutorialType.BREW_FIRST);
            // Marked completed as soon as it is shown, so a later call with the player still
            // sneaking does not show it again.
            tutorial.completeTutorial("brew_first");
            tutorial.saveProgress();
        }
    }

    /**
     * Shows the dimension tutorial once, while the player is outside lotm:overworld.
     */
    private static void checkDimensionTravelTutorial() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || !LotmConfig.tutorialEnabled()) return;
        
        var tutorial = TutorialSystem.getInstance();
        if (tutorial == null) return;
        
        var dimensionKey = mc.player.level().dimension();
        // This is the lotm namespace, not minecraft:overworld. The condition therefore holds in
        // vanilla's overworld too.
        var lotmDimension = net.minecraft.resources.ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lotm", "overworld"));
        
        if (!dimensionKey.equals(lotmDimension) && !tutorial.isTutorialCompleted("dimension_first")) {
            tutorial.showTutorial(TutorialSystem.TutorialType.DIMENSION_FIRST);
            tutorial.completeTutorial("dimension_first");
            tutorial.saveProgress();
        }
    }

    /**
     * Shows the first-ability tutorial once, while the player is not sneaking.
     */
    private static void checkAbilityCastTutorial() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || !LotmConfig.tutorialEnabled()) return;
        
        var tutorial = TutorialSystem.getInstance();
        if (tutorial == null) return;
        
        // Only trigger if player is NOT sneaking
        if (!mc.player.isShiftKeyDown() && !tutorial.isTutorialCompleted("ability_first")) {
            tutorial.showTutorial(TutorialSystem.TutorialType.ABILITY_FIRST);
            tutorial.completeTutorial("ability_first");
            tutorial.saveProgress();
        }
    }

    /**
     * Check if the player presses a tutorial-related keybind.
     */
    private static void checkKeybindTutorial(net.minecraft.client.KeyMapping key) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || !LotmConfig.tutorialEnabled()) return;
        
        var tutorial = TutorialSystem.getInstance();
        if (tutorial == null) return;
        
        // Trigger tutorial when player presses certain keybinds
        Keybinds.label(key);
        
        if (key.equals(Keybinds.TOGGLE_CASTING)) {
            // Show casting tutorial
            var currentState = tutorial.getCurrentState();
            // Fires only while getCurrentState() is NONE.
            if (currentState == TutorialSystem.TutorialState.NONE && !tutorial.isTutorialCompleted("ability_first")) {
                tutorial.showTutorial(TutorialSystem.TutorialType.ABILITY_FIRST);
                tutorial.completeTutorial("ability_first");
            }
        }
        
        if (key.equals(Keybinds.QUICK_CAST)) {
            var currentState = tutorial.getCurrentState();
            if (currentState == TutorialSystem.TutorialState.NONE && !tutorial.isTutorialCompleted("ability_first")) {
                tutorial.showTutorial(TutorialSystem.TutorialType.ABILITY_FIRST);
                tutorial.completeTutorial("ability_first");
            }
        }
        
        if (key.equals(Keybinds.NEXT_PAGE)) {
            var currentState = tutorial.getCurrentState();
            if (currentState == TutorialSystem.TutorialState.NONE && !tutorial.isTutorialCompleted("ability_first")) {
                tutorial.showTutorial(TutorialSystem.TutorialType.ABILITY_FIRST);
                tutorial.completeTutorial("ability_first");
            }
        }
        
        if (key.equals(Keybinds.OPEN)) {
            var currentState = tutorial.getCurrentState();
            if (currentState == TutorialSystem.TutorialState.NONE && !tutorial.isTutorialCompleted("dimension_first")) {
                tutorial.showTutorial(TutorialSystem.TutorialType.DIMENSION_FIRST);
                tutorial.completeTutorial("dimension_first");
            }
        }
        
        // Saved on every call, even when nothing changed.
        tutorial.saveProgress();
    }

    /**
     * Shows the milestone messages once each, while the player is not sneaking.
     */
    private static void checkSequenceMilestone() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || !LotmConfig.tutorialEnabled()) return;
        
        var tutorial = TutorialSystem.getInstance();
        if (tutorial == null) return;
        
        if (!mc.player.isShiftKeyDown() && !tutorial.isTutorialCompleted("milestone_seq9")) {
            tutorial.displayMessage(mc.player, "message.lotm.milestone.seq9");
            tutorial.completeTutorial("milestone_seq9");
            tutorial.saveProgress();
        }
        
        // Both milestones can fire in the same call; each is checked and saved separately.
        if (!mc.player.isShiftKeyDown() && !tutorial.isTutorialCompleted("milestone_spirituality")) {
            tutorial.displayMessage(mc.player, "message.lotm.milestone.spirituality");
            tutorial.completeTutorial("milestone_spirituality");
            tutorial.saveProgress();
        }
    }

    /**
     * Initialize the TutorialSystem instance.
     */
    private static void initTutorialSystem() {
        var tutorial = new TutorialSystem();
        tutorial.init();
    }
}
