/*
 * Tracks which LOTM tutorials have been seen and shows them as full screens or action-bar
 * messages. init must run first: it sets the shared instance, loads completed ids from a JSON file
 * in the game directory, maps each trigger to an action and fills the definitions map. Callers
 * then poll checkTriggers with the player. It looks up the action for each trigger whose tutorial
 * id is not yet in completedTutorials and either opens a screen through showTutorial or writes an
 * action-bar message. completeTutorial, resetAll and saveProgress write the completed set back to
 * the file, which loadProgress reads on the next init.
 */
package dev.dalnoren.client;

import com.mojang.serialization.JsonOps;

import dev.dalnoren.config.LotmConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Tutorial system for LOTM mod.
 *
 * <p>Provides context-aware visual tutorials, milestone popups, and
 * progress tracking for players.
 */
public class TutorialSystem {

    // Tutorial state enum
    public enum TutorialState {
        /**
         * NONE is set by init and resetAll; the other states are set only by showTutorial through
         * TutorialType.toState.
         */
        NONE,
        BREW_FIRST,
        ABILITY_FIRST,
        DIMENSION_FIRST,
        MILESTONE
    }

    // Tutorial trigger types
    public enum TutorialTrigger {
        /**
         * Keys of the triggers map; checkTriggers looks up one of these for each of its condition
         * blocks.
         */
        CAULDRON_INTERACT,
        FIRST_BREW_COMPLETE,
        STANCE_TOGGLE,
        FIRST_ABILITY_CAST,
        KEYBIND_PRESS,
        DIMENSION_TRAVEL,
        SEQUENCE_ADVANCEMENT,
        SPIRITUALITY_MILESTONE
    }

    // Tutorial action types
    public enum TutorialAction {
        /**
         * The action mapped to a trigger picks the branch in checkTriggers: SHOW_SCREEN calls
         * showTutorial, DISPLAY_MESSAGE writes a gray action-bar line, and NONE is the value the
         * milestone blocks test before calling showMilestone.
         */
        SHOW_SCREEN,
        DISPLAY_MESSAGE,
        PLAY_SOUND,
        NONE
    }

    // Tutorial types enum
    public enum TutorialType {
        /**
         * Each constant's id equals the id of its TutorialDefinition, e.g. BREW_FIRST and
         * "brew_first", which is the string stored in completedTutorials.
         */
        BREW_FIRST("brew_first"),
        ABILITY_FIRST("ability_first"),
        DIMENSION_FIRST("dimension_first"),
        MILESTONE("milestone");

        private final String id;

        TutorialType(String id) {
            this.id = id;
        }

        // Convert to the matching TutorialState
        public TutorialState toState() {
            // The switch covers every constant and has no default, so adding a TutorialType
            // without a matching case here stops compilation.
            return switch (this) {
                case BREW_FIRST -> TutorialState.BREW_FIRST;
                case ABILITY_FIRST -> TutorialState.ABILITY_FIRST;
                case DIMENSION_FIRST -> TutorialState.DIMENSION_FIRST;
                case MILESTONE -> TutorialState.MILESTONE;
            };
        }
    }

    // Internal state
    private final Map<TutorialTrigger, TutorialAction> triggers = new HashMap<>();
    /**
     * Stays null until init runs; getCurrentState returns null on an instance that was never
     * initialised.
     */
    private TutorialState currentState;
    /**
     * Filled from disk by loadProgress, added to by showTutorial and completeTutorial, cleared by
     * resetAll. An id added by showTutorial reaches the file only at the next saveProgress call.
     */
    private final Set<String> completedTutorials = new HashSet<>();

    /**
     * Static text for one tutorial. showScreen gates showTutorial, and the screen field is null in
     * every definition built here.
     */
    private static class TutorialDefinition {
        String id;
        Component title;
        Component description;
        Screen screen;
        boolean showScreen;

        public TutorialDefinition(String id, Component title, Component description, Screen screen, boolean showScreen) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.screen = screen;
            this.showScreen = showScreen;
        }
    }

    // Tutorial definitions
    private static final Map<TutorialType, TutorialDefinition> TUTORIAL_DEFINITIONS = new HashMap<>();

    /**
     * Initialize the tutorial system.
     */
    public void init() {
        // Only the first initialised object becomes the shared instance; a later init call returns
        // at once and leaves that object's state null and its maps empty.
        if (instance != null) {
            return;
        }

        // The instance is published before loading and registration, so getInstance returns it
        // even while init is still running.
        instance = this;
        currentState = TutorialState.NONE;
        // progressFile reads Minecraft.getInstance().gameDirectory, so the game client must exist
        // before init is called.
        loadProgress();

        // Register trigger handlers
        registerTrigger(TutorialTrigger.CAULDRON_INTERACT, TutorialAction.SHOW_SCREEN);
        registerTrigger(TutorialTrigger.FIRST_BREW_COMPLETE, TutorialAction.DISPLAY_MESSAGE);
        registerTrigger(TutorialTrigger.STANCE_TOGGLE, TutorialAction.SHOW_SCREEN);
        registerTrigger(TutorialTrigger.FIRST_ABILITY_CAST, TutorialAction.SHOW_SCREEN);
        registerTrigger(TutorialTrigger.KEYBIND_PRESS, TutorialAction.DISPLAY_MESSAGE);
        registerTrigger(TutorialTrigger.DIMENSION_TRAVEL, TutorialAction.SHOW_SCREEN);
        // Both milestone triggers map to NONE because the milestone blocks in checkTriggers fire
        // only when the looked-up action equals NONE.
        registerTrigger(TutorialTrigger.SEQUENCE_ADVANCEMENT, TutorialAction.NONE); // Milestone popups
        registerTrigger(TutorialTrigger.SPIRITUALITY_MILESTONE, TutorialAction.NONE); // Milestone popups

        // Initialize tutorial definitions
        initTutorialDefinitions();
    }

    /**
     * Register a tutorial trigger with its action.
     */
    private void registerTrigger(TutorialTrigger trigger, TutorialAction action) {
        triggers.put(trigger, action);
    }

    /**
     * Initialize all tutorial definitions.
     */
    private void initTutorialDefinitions() {
        // The map is static but is only filled from init, so before init runs showTutorial finds
        // no definition and returns. Each put replaces any earlier entry for the same type.
        TUTORIAL_DEFINITIONS.put(
                TutorialType.BREW_FIRST,
                new TutorialDefinition(
                        "brew_first",
                        Component.translatable("tutorial.lotm.brew.title"),
                        Component.translatable("tutorial.lotm.brew.description").withStyle(ChatFormatting.GRAY),
                        null,
                        true));

        TUTORIAL_DEFINITIONS.put(
                TutorialType.ABILITY_FIRST,
                new TutorialDefinition(
                        "ability_first",
                        Component.translatable("tutorial.lotm.ability.title"),
                        Component.translatable("tutorial.lotm.ability.description").withStyle(ChatFormatting.GRAY),
                        null,
                        true));

        TUTORIAL_DEFINITIONS.put(
                TutorialType.DIMENSION_FIRST,
                new TutorialDefinition(
                        "dimension_first",
                        Component.translatable("tutorial.lotm.dimension.title"),
                        Component.translatable("tutorial.lotm.dimension.description").withStyle(ChatFormatting.GRAY),
                        null,
                        true));

        // showScreen is false here, so showTutorial returns at its showScreen check for MILESTONE
        // before reaching the MILESTONE case of its switch.
        TUTORIAL_DEFINITIONS.put(
                TutorialType.MILESTONE,
                new TutorialDefinition(
                        "milestone",
                        Component.literal(""),
                        Component.translatable("tutorial.lotm.milestone.description")
                                .withStyle(ChatFormatting.GRAY),
                        null,
                        false));
    }

    /**
     * Check if a trigger should fire a tutorial.
     *
     * @param player The player
     */
    public void checkTriggers(Player player) {
        // With tutorials disabled in config, no trigger is looked up and nothing is shown.
        if (!LotmConfig.tutorialEnabled()) {
            return;
        }

        // Check for cauldron interaction
        if (player.isShiftKeyDown() && !completedTutorials.contains("brew_first")) {
            TutorialTrigger trigger = TutorialTrigger.CAULDRON_INTERACT;
            TutorialAction action = triggers.get(trigger);
            if (action == TutorialAction.SHOW_SCREEN) {
                showTutorial(TutorialType.BREW_FIRST);
            } else if (action == TutorialAction.DISPLAY_MESSAGE) {
                displayMessage(player, "tutorial.lotm.brew.message");
            }
        }

        // Check for first stance toggle
        if (!player.isShiftKeyDown() && !completedTutorials.contains("ability_first")) {
            TutorialTrigger trigger = TutorialTrigger.STANCE_TOGGLE;
            TutorialAction action = triggers.get(trigger);
            if (action == TutorialAction.SHOW_SCREEN) {
                showTutorial(TutorialType.ABILITY_FIRST);
            }
        }

        // Check for first ability cast
        if (!player.isShiftKeyDown() && !completedTutorials.contains("ability_first")) {
            TutorialTrigger trigger = TutorialTrigger.FIRST_ABILITY_CAST;
            TutorialAction action = triggers.get(trigger);
            if (action == TutorialAction.SHOW_SCREEN) {
                showTutorial(TutorialType.ABILITY_FIRST);
            }
        }

        // Check for dimension key press
        if (!player.isShiftKeyDown() && !completedTutorials.contains("dimension_first")) {
            TutorialTrigger trigger = TutorialTrigger.KEYBIND_PRESS;
            TutorialAction action = triggers.get(trigger);
            if (action == TutorialAction.DISPLAY_MESSAGE) {
                displayMessage(player, "tutorial.lotm.dimension.message");
            }
        }

        // Check for dimension travel
        if (!player.isShiftKeyDown() && !completedTutorials.contains("dimension_first")) {
            TutorialTrigger trigger = TutorialTrigger.DIMENSION_TRAVEL;
            TutorialAction action = triggers.get(trigger);
            if (action == TutorialAction.SHOW_SCREEN) {
                showTutorial(TutorialType.DIMENSION_FIRST);
            }
        }

        // Check for sequence level milestones
        if (!player.isShiftKeyDown() && !completedTutorials.contains("milestone_seq9")) {
            TutorialTrigger trigger = TutorialTrigger.SEQUENCE_ADVANCEMENT;
            TutorialAction action = triggers.get(trigger);
            if (action == TutorialAction.NONE) {
                showMilestone(player, "Sequence 9 achieved! You can now cast powerful abilities.");
            }
        }

        // Check for spirituality milestones
        if (!player.isShiftKeyDown() && !completedTutorials.contains("milestone_spirituality")) {
            TutorialTrigger trigger = TutorialTrigger.SPIRITUALITY_MILESTONE;
            TutorialAction action = triggers.get(trigger);
            if (action == TutorialAction.NONE) {
                showMilestone(
                        player,
                        "Your spirituality is growing! You're becoming more attuned to the mystical.");
            }
        }
    }

    /**
     * Show a tutorial screen overlay.
     *
     * @param type The tutorial type
     */
    public void showTutorial(TutorialType type) {
        // The config is checked again because showTutorial is public and may be called without
        // going through checkTriggers.
        if (!LotmConfig.tutorialEnabled())
            return;

        TutorialDefinition definition = TUTORIAL_DEFINITIONS.get(type);
        // This returns for a type with no registered definition and for MILESTONE, whose
        // showScreen is false.
        if (definition == null || !definition.showScreen)
            return;

        // The id is recorded before the screen opens, so closing it at once still prevents a
        // second showing. It is kept in memory only, since no save happens here.
        if (Minecraft.getInstance().screen == null && !completedTutorials.contains(definition.id)) {
            completedTutorials.add(definition.id);

            if (Minecraft.getInstance().screen != null)
                return;

            // Records the last tutorial shown; nothing but resetAll sets it back to NONE.
            currentState = type.toState();

            // Show tutorial screen based on type
            switch (type) {
                case BREW_FIRST -> showBrewTutorial();
                case ABILITY_FIRST -> showAbilityTutorial();
                case DIMENSION_FIRST -> showDimensionTutorial();
                case MILESTONE -> displayMessage(
                        Minecraft.getInstance().player, "tutorial.lotm.milestone.title");
            }
        }
    }

    /**
     * Show brew tutorial overlay.
     */
    private void showBrewTutorial() {
        // mc is captured by every button lambda of the anonymous screen below.
        var mc = Minecraft.getInstance();

        // Custom brew tutorial screen
        Screen screen = new Screen(Component.translatable("tutorial.lotm.brew.title")) {
            // Screen calls init when shown and again on resize with new width and height. Only the
            // close button uses them: at 480 by 270 it sits at x 310, y 240. The step buttons keep
            // fixed coordinates.
            @Override
            protected void init() {
                // Header
                addRenderableWidget(Button.builder(Component.literal("[1]"), b -> mc.setScreen(null))
                        .pos(20, 40)
                        .size(36, 18)
                        .build());

                // Step 1
                addRenderableWidget(Button.builder(
                                Component.translatable("tutorial.lotm.brew.step_1")
                                        .withStyle(ChatFormatting.GRAY),
                                b -> mc.setScreen(null))
                        .pos(20, 70)
                        .size(360, 40)
                        .build());

                // Step 2
                addRenderableWidget(Button.builder(
                                Component.translatable("tutorial.lotm.brew.step_2")
                                        .withStyle(ChatFormatting.GRAY),
                                b -> mc.setScreen(null))
                        .pos(20, 120)
                        .size(360, 40)
                        .build());

                // Step 3
                addRenderableWidget(Button.builder(
                                Component.translatable("tutorial.lotm.brew.step_3")
                                        .withStyle(ChatFormatting.GRAY),
                                b -> mc.setScreen(null))
                        .pos(20, 170)
                        .size(360, 40)
                        .build());

                // Close button
                addRenderableWidget(Button.builder(Component.literal("Close"), b -> mc.setScreen(null))
                        .pos(width - 170, height - 30)
                        .size(160, 20)
                        .build());
            }

            @Override
            public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
                // Key code 256 closes the screen and reports the key as handled. Every other key
                // goes to the default Screen handling.
                if (keyCode == 256) {
                    Minecraft.getInstance().setScreen(null);
                    return true;
                }
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
        };

        // In the showTutorial path no screen is open at this point, so this replaces nothing.
        mc.setScreen(screen);
    }

    /**
     * Show ability tutorial overlay.
     */
    private void showAbilityTutorial() {
        // Same structure as the brew screen. Every button, header included, closes the screen when
        // clicked.
        var mc = Minecraft.getInstance();

        // Custom ability tutorial screen
        Screen screen = new Screen(Component.translatable("tutorial.lotm.ability.title")) {
            @Override
            protected void init() {
                // Header
                addRenderableWidget(Button.builder(Component.literal("[R] Toggle Stance Mode"), b -> mc.setScreen(null))
                        .pos(20, 40)
                        .size(360, 25)
                        .build());

                // Stance mode description
                addRenderableWidget(Button.builder(
                                Component.translatable("tutorial.lotm.ability.stance_desc")
                                        .withStyle(ChatFormatting.GRAY),
                                b -> mc.setScreen(null))
                        .pos(20, 75)
                        .size(360, 40)
                        .build());

                // Quick cast description
                addRenderableWidget(Button.builder(
                                Component.translatable("tutorial.lotm.ability.quick_cast")
                                        .withStyle(ChatFormatting.GRAY),
                                b -> mc.setScreen(null))
                        .pos(20, 125)
                        .size(360, 40)
                        .build());

                // Close button
                addRenderableWidget(Button.builder(Component.literal("Close"), b -> mc.setScreen(null))
                        .pos(width - 170, height - 30)
                        .size(160, 20)
                        .build());
            }

            @Override
            public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
                // Key code 256 closes this screen as in the brew tutorial; other keys fall through
                // to Screen.
                if (keyCode == 256) {
                    Minecraft.getInstance().setScreen(null);
                    return true;
                }
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
        };

        // Opened only from showTutorial after it has recorded "ability_first".
        mc.setScreen(screen);
    }

    /**
     * Show dimension tutorial overlay.
     */
    private void showDimensionTutorial() {
        // Two description buttons and a close button, each of which closes the screen when
        // clicked.
        var mc = Minecraft.getInstance();

        // Custom dimension tutorial screen
        Screen screen = new Screen(Component.translatable("tutorial.lotm.dimension.title")) {
            @Override
            protected void init() {
                // Dimension key description
                addRenderableWidget(Button.builder(
                                Component.translatable("tutorial.lotm.dimension.key_desc")
                                        .withStyle(ChatFormatting.GRAY),
                                b -> mc.setScreen(null))
                        .pos(20, 40)
                        .size(360, 40)
                        .build());

                // Travel system
                addRenderableWidget(Button.builder(
                                Component.translatable("tutorial.lotm.dimension.travel_desc")
                                        .withStyle(ChatFormatting.GRAY),
                                b -> mc.setScreen(null))
                        .pos(20, 90)
                        .size(360, 40)
                        .build());

                // Close button
                addRenderableWidget(Button.builder(Component.literal("Close"), b -> mc.setScreen(null))
                        .pos(width - 170, height - 30)
                        .size(160, 20)
                        .build());
            }

            @Override
            public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
                // Key code 256 closes the screen; other keys are handled by Screen.
                if (keyCode == 256) {
                    Minecraft.getInstance().setScreen(null);
                    return true;
                }
                return super.keyPressed(keyCode, scanCode, modifiers);
            }
        };

        // Opened only after showTutorial has recorded "dimension_first".
        mc.setScreen(screen);
    }

    /**
     * Show a milestone popup (sequence advancement, spirituality milestone, etc.).
     *
     * <p>This shows an actionbar popup with the message so it does not block gameplay.
     */
    public void showMilestone(Player player, String messageKey) {
        // A null player, such as Minecraft.getInstance().player before a world is joined, shows
        // nothing.
        if (player == null)
            return;

        // Show actionbar popup for milestones
        var message = Component.translatable(messageKey).withStyle(ChatFormatting.GOLD);
        // Passing true sends the text to the action bar instead of chat; milestones use gold to
        // stand apart from the gray tutorial messages.
        player.displayClientMessage(message, true);
    }

    /**
     * Display a message in the actionbar.
     */
    public void displayMessage(Player player, String key) {
        if (player == null)
            return;

        // The key goes through Component.translatable, so callers pass language keys such as
        // "tutorial.lotm.brew.message".
        var message = Component.translatable(key).withStyle(ChatFormatting.GRAY);
        player.displayClientMessage(message, true);
    }

    /**
     * Mark a tutorial as completed for this player.
     */
    public void completeTutorial(String tutorialId) {
        // Repeated ids return here without writing the file.
        if (completedTutorials.contains(tutorialId))
            return;

        completedTutorials.add(tutorialId);
        // Each new id rewrites the whole set to disk.
        saveProgress();
    }

    /**
     * Write tutorial progress into an NBT tag, kept as JSON in the game directory so it outlives
     * the session; loadProgress reads it back.
     */
    public void saveProgress() {
        // Without a local player, for example on the title screen, nothing is written. resetAll
        // then clears only memory.
        var mc = Minecraft.getInstance();
        if (mc.player == null)
            return;

        CompoundTag nbt = new CompoundTag();
        // A fresh CompoundTag has no "lotm_tutorials" entry, so an empty compound comes back and a
        // new one is made. The result is {"lotm_tutorials":{"completed":[...]}}.
        CompoundTag tutorialsNbt = nbt.getCompound("lotm_tutorials");
        if (tutorialsNbt.isEmpty()) {
            tutorialsNbt = new CompoundTag();
        }

        ListTag stringList = new ListTag();
        // Entries follow HashSet iteration order, so the list order can differ between saves;
        // loadProgress does not depend on it.
        for (String str : completedTutorials) {
            stringList.add(StringTag.valueOf(str));
        }

        tutorialsNbt.put("completed", stringList);
        nbt.put("lotm_tutorials", tutorialsNbt);

        try {
            // The NBT tree is converted to a JSON element whose toString text overwrites the file
            // whole.
            java.nio.file.Files.writeString(progressFile(), NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, nbt).toString());
        } catch (java.io.IOException e) {
            // Unwritable: progress stays in memory for this session.
        }
    }

    /** Reads back what saveProgress wrote; a missing file means nothing is completed yet. */
    private void loadProgress() {
        try {
            // A missing file, malformed JSON or a root that is not a compound throws, and the
            // catch leaves the set as it was.
            var json = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(progressFile()));
            CompoundTag nbt = (CompoundTag) JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, json);
            // Only list entries with tag type 8 are returned, and they are added to the existing
            // set rather than replacing it.
            for (var t : nbt.getCompound("lotm_tutorials").getList("completed", 8)) completedTutorials.add(t.getAsString());
        } catch (Exception e) {
            // No file yet, or an unreadable one: start with no progress.
        }
    }

    private static java.nio.file.Path progressFile() {
        // One fixed file name in the game directory, shared by every player and world on this
        // client.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("lotm_tutorials.json");
    }

    /**
     * Check if a tutorial has been completed.
     */
    public boolean isTutorialCompleted(String tutorialId) {
        // Ids are compared as exact strings, e.g. "brew_first".
        return completedTutorials.contains(tutorialId);
    }

    /**
     * Get the current tutorial state.
     */
    public TutorialState getCurrentState() {
        return currentState;
    }

    /**
     * Reset all tutorial progress.
     */
    public void resetAll() {
        // The cleared set is saved at once when a player exists, leaving an empty "completed" list
        // in the file.
        completedTutorials.clear();
        currentState = TutorialState.NONE;
        saveProgress();
    }

    /**
     * Get singleton instance.
     */
    public static TutorialSystem getInstance() {
        // Returns null until some instance has run init.
        return instance;
    }

    /**
     * Assigned once by the first init call and never cleared.
     */
    private static TutorialSystem instance;
}
