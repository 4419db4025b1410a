/*
 * Tests that drive the client and the server in one process through Host.run console lines ("key",
 * "hud", "screen", "click x y", "tick", "type", "use", "place") and assert on the text those lines
 * print. Each test starts from fresh(), so state left by an earlier test does not leak in. data()
 * and divination() read Dev's server-side BeyonderData. at() turns a drawn label into the
 * coordinates a later click line needs. tr() resolves translation keys, so the expected strings
 * follow the language file. Tests that open a screen close it at the end; tests that change shared
 * client state put it back.
 */
package dev.dalnoren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalnoren.Host;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.beyonder.AbilityBar;
import dev.dalnoren.beyonder.BeyonderData;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.ability.FlightManager;
import dev.dalnoren.client.screen.BeyonderScreen;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.item.BeyonderPotionItem;
import dev.dalnoren.world.LotmDimensions;
import dev.dalnoren.client.screen.FarDoorScreen;
import dev.dalnoren.client.screen.RitualCauldronScreen;
import dev.dalnoren.item.PotionFormulaItem;
import dev.dalnoren.registry.ModItems;
import net.minecraft.world.item.ItemStack;
import dev.dalnoren.network.FarDoorOpenPayload;
import dev.dalnoren.network.ModNetwork;

import java.util.List;
import dev.dalnoren.network.ClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** The client jobs J119-J130, driven through the console's key, hud, screen and click lines. */
class ClientJobsTest {

    /** A fresh Dev with no screen open, casting disarmed and the bar on page 1, slot 1. */
    static ServerPlayer fresh(String... become) {
        // The host is reset and any screen closed before the become commands run, so those
        // commands are handled with no screen open.
        Host.reset();
        Minecraft.getInstance().setScreen(null);
        Host.run(become);
        // Stance is a toggle (j120 arms and then disarms it with the same key), so it is pressed
        // only when already armed.
        if (ClientEvents.isArmed()) Host.run("key stance");
        // Page and slot are zero-based: 0 here is the page 1, slot 1 of the javadoc, and one
        // next_page press makes page() return 1.
        ClientEvents.setPage(0);
        ClientEvents.select(0);
        return Host.dev();
    }

    static BeyonderData data() {
        return BeyonderManager.get(Host.dev());
    }

    /** The divination variant the server would cast with. */
    static String divination() {
        BeyonderData d = data();
        // The stored variant is passed through resolveVariant with Dev's Fool sequence, so a pick
        // the current sequence does not open is not returned as is; ScreenRulesTest keeps "ore"
        // stored after a demotion yet expects "danger".
        return AbilityRegistry.get("fool:divination", d).resolveVariant(d.variant("fool:divination"), d.sequenceIn("fool"));
    }

    static String tr(String key, Object... args) {
        // getString renders the translated text with its arguments filled in, which is the form
        // the hud and screen dumps print.
        return net.minecraft.network.chat.Component.translatable(key, args).getString();
    }

    @Test
    void j119_hudReplacesVanillaBarsForBeyonders() {
        fresh();
        // Before any /lotm set, Dev is no Beyonder, so the vanilla health layer stays and no
        // sequence text is drawn.
        String plain = Host.run("hud");
        assertTrue(plain.contains("layer minecraft:player_health: shown"), plain);
        assertFalse(plain.contains("Seq "), plain);

        Host.run("/lotm set Dev fool 9");
        String hud = Host.run("hud");
        // As a Sequence 9 Fool, health and armour give way to the mod's HUD, while food stays
        // until Sequence 4.
        assertTrue(hud.contains("layer minecraft:player_health: hidden"), hud);
        assertTrue(hud.contains("layer minecraft:armor_level: hidden"), hud);
        assertTrue(hud.contains("layer minecraft:food_level: shown"), hud);
        assertTrue(hud.contains("text \"Seer\"") && hud.contains("text \"Seq 9\""), hud);
        assertTrue(hud.contains("text \"100/100\""), hud);

        // Sequence 4 and stronger need no food: the food bar goes too.
        Host.run("/lotm set Dev fool 4");
        assertTrue(Host.run("hud").contains("layer minecraft:food_level: hidden"));
    }

    @Test
    void j120_stanceQuickCastAndPageKeys() {
        fresh("/lotm set Dev fool 9");
        Host.run("key stance");
        assertTrue(ClientEvents.isArmed());
        // The rail text carries the current page (1, one-based) and the page count from
        // AbilityBar.
        assertTrue(Host.run("hud").contains(tr("hud.lotm.rail_on", 1, AbilityBar.pages())));

        Host.run("key quick_cast");
        // Page 1, slot 1 holds spirit vision for a Sequence 9 Fool, and casting it sets its
        // toggled state.
        assertTrue(data().isToggled("fool:spirit_vision"), "V casts the selected slot");

        Host.run("key next_page");
        assertEquals(1, ClientEvents.page());
        Host.run("key stance");
        assertFalse(ClientEvents.isArmed());
    }

    @Test
    void j120_variantKeyTapCyclesAndHoldOpensTheWheel() {
        fresh("/lotm set Dev fool 8");
        // hotbarIndexOf gives a flat bar index; AbilityBar.page and AbilityBar.index split it into
        // the page and slot that the client selection uses.
        int slot = data().hotbarIndexOf("fool:divination");
        ClientEvents.setPage(AbilityBar.page(slot));
        ClientEvents.select(AbilityBar.index(slot));
        assertEquals("fool:divination", ClientEvents.slotAbility(ClientEvents.selectedSlot()).id());
        assertEquals("danger", divination());

        // A tap cycles the variant.
        Host.run("key cycle_variant");
        // A short press never reaches the hold threshold, so the wheel stays shut and the variant
        // moves one step, from danger to ore.
        assertFalse(VariantWheel.isOpen());
        assertEquals("ore", divination());

        // A hold past the threshold opens the wheel; the scroll wheel steps it, the release commits.
        Host.run("key cycle_variant down", "tick 5");
        assertTrue(VariantWheel.isOpen());
        assertTrue(Host.run("hud").contains("layer minecraft:crosshair: hidden"));
        InputEvent.MouseScrollingEvent scroll = new InputEvent.MouseScrollingEvent(0, 1, 0, 0);
        NeoForge.EVENT_BUS.post(scroll);
        // The open wheel cancels the scroll event, which shows the wheel took the step.
        assertTrue(scroll.isCanceled());
        Host.run("key cycle_variant up");
        assertFalse(VariantWheel.isOpen());
        // One scroll step from ore lands on danger, and only the release commits it to the variant
        // the server resolves.
        assertEquals("danger", divination());
    }

    @Test
    void j120_wornPocketsFlightAndOpenKeys() {
        ServerPlayer dev = fresh("/lotm set Dev fool 9");
        // With nothing worn, each artifact key reports its own slot number as empty, and the
        // pockets key reports locked; the messages come back in the run output.
        assertTrue(Host.run("key worn_artifact_1").contains(tr("message.lotm.artifact_slot_empty", 1)));
        assertTrue(Host.run("key worn_artifact_2").contains(tr("message.lotm.artifact_slot_empty", 2)));
        assertTrue(Host.run("key folded_pockets").contains(tr("message.lotm.pockets.locked")));

        // The grant is keyed "test" and runs for Integer.MAX_VALUE, so it cannot lapse during the
        // test; the revoke below uses the same key.
        FlightManager.grant(dev, "test", Integer.MAX_VALUE);
        Host.run("tick");
        Host.run("key toggle_flight");
        assertTrue(FlightManager.isFlying(dev));
        // Double-tap jump toggles it back.
        Host.run("key jump", "key jump");
        assertFalse(FlightManager.isFlying(dev));
        FlightManager.revoke(dev, "test");

        // The open key reports the screen it opened in the run output, and the client's current
        // screen is then checked to match.
        assertTrue(Host.run("key open").contains("screen: BeyonderScreen"));
        assertTrue(Minecraft.getInstance().screen instanceof BeyonderScreen);
        Minecraft.getInstance().setScreen(null);
    }

    /** The screen position of the first drawn text exactly equal to the given one, as {x, y}. */
    static int[] at(String screen, String text) {
        // Pattern.quote keeps labels with regex characters, such as "▶", literal. The two groups
        // are the signed x and y printed after the quoted text, e.g. text "3" 120,48 gives {120,
        // 48}.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("text \"" + java.util.regex.Pattern.quote(text)
                + "\" (-?\\d+),(-?\\d+)").matcher(screen);
        // find() takes only the first match, and on a miss the whole dump goes into the failure
        // message.
        assertTrue(m.find(), text + " not drawn in " + screen);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    @Test
    void j121_beyonderScreenAssignsByClickAndShowsTheCodex() {
        fresh("/lotm set Dev fool 9");
        Host.run("key open");
        // The click at 160,32 is made before the dump, so the row and slot positions are read from
        // the view that click leads to.
        String screen = Host.run("click 160 32", "screen");
        int[] row = at(screen, "Divination");
        int[] slot3 = at(screen, "3");
        // The first click picks up the Divination row. The second lands 8 pixels right of and
        // below the position reported for the label "3", and hotbarSlot(2) is that third slot,
        // counting from zero.
        Host.run("click " + row[0] + " " + row[1], "click " + (slot3[0] + 8) + " " + (slot3[1] + 8));
        assertEquals("fool:divination", data().hotbarSlot(2));

        // The codex tab position comes from the dump taken before the assignment clicks.
        int[] codexTab = at(screen, tr("screen.lotm.tab.codex"));
        String codex = Host.run("click " + codexTab[0] + " " + codexTab[1], "screen");
        assertTrue(codex.contains("Fool Pathway  ▶"), codex);
        // The rank row label is the sequence number, two spaces, then the name.
        int[] rank8 = at(codex, "8  Clown");
        codex = Host.run("click " + rank8[0] + " " + rank8[1], "screen");
        assertTrue(codex.contains("text \"Sequence 8: Clown\""), codex);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void j122_farDoorScreenSendsTheChosenDestination() {
        ServerPlayer dev = fresh("/lotm set Dev door 3");
        // The payload is sent from the server to Dev, and receiving it opens the far-door screen
        // on the client.
        ModNetwork.send(dev, new FarDoorOpenPayload(List.of("minecraft:overworld"), List.of(1.0), List.of(), 1f));
        assertTrue(Minecraft.getInstance().screen instanceof FarDoorScreen);
        // The X box has the focus and holds Dev's 0: typing 40 makes it 040.
        Host.run("type 40");
        String screen = Host.run("screen");
        String distance = tr("screen.lotm.far_door.distance", "40", "@");
        // Only the part of the distance text before the second argument is compared, because "@"
        // stands in that slot and the value drawn there is not fixed by the test.
        assertTrue(screen.contains("text \"" + distance.substring(0, distance.indexOf('@'))), screen);
        int[] open = at(screen, tr("screen.lotm.far_door.open"));
        Host.run("click " + open[0] + " " + open[1]);
        // Pressing open places a spirit door entity in the world, which the entities listing
        // reports.
        assertTrue(Host.run("entities").contains("lotm:spirit_door"), "the door opens");
    }

    @Test
    void j123_ritualCauldronScreenShowsTheFormulaGhosts() {
        ServerPlayer dev = fresh("/lotm set Dev fool 9");
        dev.getInventory().setItem(0, new ItemStack(ModItems.RITUAL_CAULDRON.get()));
        dev.getInventory().setItem(1, PotionFormulaItem.create("fool", 8));
        // Slot 0 holds the cauldron and slot 1 the Sequence 8 Fool formula; placing and then using
        // the block at 2,64,0 opens the cauldron screen.
        Host.run("place 2 64 0", "useon 2 64 0");
        assertTrue(Minecraft.getInstance().screen instanceof RitualCauldronScreen);
        // With the formula in its slot, the ingredients it asks for show as ghosts in the empty slots.
        assertTrue(Host.run("screen").contains(tr("screen.lotm.cauldron.no_formula")));
        // split(1) takes one formula out of inventory slot 1 and puts it into the menu's slot 0.
        dev.containerMenu.getSlot(0).set(dev.getInventory().getItem(1).split(1));
        String screen = Host.run("screen");
        assertTrue(screen.contains("fake-item"), screen);
        Minecraft.getInstance().setScreen(null);
        // The cauldron would stand in the way of the next one placed there.
        dev.closeContainer();
        // Closing the container before removing the block keeps the menu from pointing at a block
        // that is gone.
        dev.level().removeBlock(new net.minecraft.core.BlockPos(2, 64, 0), false);
    }

    @Test
    void j124_primerOpensOnUseAndTurnsToAPathwayPage() {
        ServerPlayer dev = fresh();
        dev.getInventory().setItem(0, new ItemStack(ModItems.MYSTICISM_PRIMER.get()));
        Host.run("use");
        // Using the primer from the first hotbar slot opens the primer screen.
        assertTrue(Minecraft.getInstance().screen instanceof dev.dalnoren.client.screen.PrimerScreen);
        int[] fool = at(Host.run("screen"), "Fool Pathway");
        // Clicking the Fool Pathway row turns to that pathway's page, which lists the title and
        // the Spirit Vision entry.
        String page = Host.run("click " + fool[0] + " " + fool[1], "screen");
        assertTrue(page.contains("text \"The Fool · Lord of Mysteries\""), page);
        assertTrue(page.contains("◆ Spirit Vision"), page);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void j125_artifactCodexListsTheCatalogByGrade() {
        ServerPlayer dev = fresh();
        dev.getInventory().setItem(0, new ItemStack(ModItems.ARTIFACT_CODEX.get()));
        Host.run("use");
        assertTrue(Minecraft.getInstance().screen instanceof dev.dalnoren.client.screen.ArtifactCodexScreen);
        // The first catalog row is the artifact with the lowest grade, ties broken by name,
        // matching the list's order.
        ArtifactCatalog.ArtifactInfo first = ArtifactCatalog.all().stream()
                .min(java.util.Comparator.comparingInt(ArtifactCatalog.ArtifactInfo::grade)
                        .thenComparing(ArtifactCatalog.ArtifactInfo::name)).orElseThrow();
        int[] row = at(Host.run("screen"), first.name());
        String page = Host.run("click " + row[0] + " " + row[1], "screen");
        // After the click, the chosen artifact's name is drawn at 165,34 as the detail page
        // heading.
        assertTrue(page.contains("text \"" + first.name() + "\" 165,34"), page);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void j126_tutorialsTriggerFromTheClientTickAndTheirProgressIsKept() throws Exception {
        fresh();
        TutorialSystem tutorials = TutorialSystem.getInstance();
        // Clearing all tutorial progress lets the first tick after fresh() trigger the
        // first-ability and Sequence 9 tutorials again.
        tutorials.resetAll();
        String out = Host.run("tick");
        assertTrue(out.contains("[action bar] Sequence 9 achieved!"), out);
        assertTrue(tutorials.isTutorialCompleted("ability_first") && tutorials.isTutorialCompleted("milestone_seq9"));
        assertTrue(Minecraft.getInstance().screen != null, "the ability tutorial opens");
        Minecraft.getInstance().setScreen(null);

        // A new session reads back what this one saved.
        java.lang.reflect.Field instance = TutorialSystem.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        new TutorialSystem().init();
        assertTrue(TutorialSystem.getInstance() != tutorials);
        assertTrue(TutorialSystem.getInstance().isTutorialCompleted("milestone_seq9"));
        // The reloaded session reports dimension_first as completed as well.
        assertTrue(TutorialSystem.getInstance().isTutorialCompleted("dimension_first"));
        // With milestone_seq9 read back as done, the next tick does not show its action bar text
        // again.
        assertFalse(Host.run("tick").contains("Sequence 9 achieved!"), "shown once");
    }

    @Test
    void j127_spiritVisionHighlightsAreDrawnAndSkiesAndItemColoursRegistered() {
        ServerPlayer dev = fresh("/lotm set Dev fool 9");
        net.minecraft.world.entity.animal.Pig pig = net.minecraft.world.entity.EntityType.PIG.create(dev.level());
        // The pig stands three blocks east of Dev, near enough for spirit vision to mark it after
        // twenty ticks.
        pig.moveTo(3.5, 64, 0.5, 0, 0);
        dev.level().addFreshEntity(pig);
        Host.run("key quick_cast", "tick 20");
        // highlightColor returns -1 when the entity has no highlight.
        int c = ClientState.highlightColor(pig.getId(), pig.level().getGameTime());
        assertTrue(c != -1, "spirit vision highlights the pig");
        java.util.List<int[]> colours = new java.util.ArrayList<>();
        // The recording consumer ignores positions, UVs and normals and keeps only the colour of
        // each vertex.
        com.mojang.blaze3d.vertex.VertexConsumer rec = new com.mojang.blaze3d.vertex.VertexConsumer() {
            public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) { return this; }
            public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) { colours.add(new int[] {r, g, b}); return this; }
            public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) { return this; }
            public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) { return this; }
            public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) { return this; }
            public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
        // The recorder is handed back for every render type, so whatever the highlight draws after
        // the pig is rendered ends up in colours.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLivingEvent.Post<>(pig, null, 0F,
                new com.mojang.blaze3d.vertex.PoseStack(), type -> rec, 15728880));
        // The channels are unpacked from c as bits 16 to 23, 8 to 15 and 0 to 7, with a tolerance
        // of one; for c = 0x123456 a vertex near 0x12, 0x34, 0x56 passes.
        assertTrue(colours.stream().anyMatch(v -> Math.abs(v[0] - ((c >> 16) & 0xFF)) <= 1
                && Math.abs(v[1] - ((c >> 8) & 0xFF)) <= 1 && Math.abs(v[2] - (c & 0xFF)) <= 1), "drawn in the highlight colour");

        var sky = net.neoforged.fml.loading.ModLoading.DIMENSION_EFFECTS.get(LotmDimensions.SPIRIT.location());
        assertTrue(sky.isFoggyAt(0, 0));
        // The fog colour's x component is compared to 0.72 within 1e-6.
        assertEquals(0.72, sky.getBrightnessDependentFogColor(net.minecraft.world.phys.Vec3.ZERO, 0F).x, 1e-6);
        ItemStack potion = BeyonderPotionItem.create("fool", 9);
        int tint = net.neoforged.fml.loading.ModLoading.ITEM_COLORS.get(ModItems.BEYONDER_POTION.get()).getColor(potion, 1);
        // The tint for layer 1 is the Sequence 9 Fool potion colour with a full alpha byte OR'd
        // in.
        assertEquals(0xFF000000 | PathwayRegistry.get("fool").sequence(9).potionColor(), tint);
    }

    @Test
    void j128_everyEntityTypeAndTheCauldronHaveRenderers() {
        fresh();
        for (var type : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE) {
            var id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
            // Only entity types in the lotm namespace are checked; the registry key's id names any
            // type that has no renderer.
            if (id.getNamespace().equals("lotm")) assertNotNull(net.neoforged.fml.loading.ModLoading.ENTITY_RENDERERS.get(type), id.toString());
        }
        assertNotNull(net.neoforged.fml.loading.ModLoading.BLOCK_ENTITY_RENDERERS.get(dev.dalnoren.registry.ModBlockEntities.RITUAL_CAULDRON.get()));
        // A VFX preview reaches the client as a payload and spawns its particles there.
        Minecraft.getInstance().particleEngine.clearParticles();
        Host.run("/lotm vfx advance");
        assertFalse(Minecraft.getInstance().particleEngine.particles().isEmpty());
    }

    @Test
    void j129_disguiseRenamesDevOnTheClientAndInTheTabList() {
        ServerPlayer dev = fresh("/lotm set Dev fool 6");
        // Casting faceless disguise sets a non-empty alias, which then shows as the client
        // player's display name and the server's tab list name.
        Host.run("/lotm cast fool:faceless_disguise");
        String alias = data().disguise();
        assertFalse(alias.isEmpty());
        assertEquals(alias, Minecraft.getInstance().player.getDisplayName().getString());
        assertEquals(alias, dev.getTabListDisplayName().getString());
        // A second cast turns the disguise off and gives the plain name back.
        Host.run("/lotm cast fool:faceless_disguise");
        assertEquals("Dev", Minecraft.getInstance().player.getDisplayName().getString());
    }

    @Test
    void j130_gearPhotoStartsFromItsMarkerFile() throws Exception {
        fresh();
        Minecraft mc = Minecraft.getInstance();
        java.nio.file.Path marker = mc.gameDirectory.toPath().resolve("lotm-gear-photo");
        // GearPhoto's static done and started flags are reached by reflection so the test can
        // re-arm the harness and see that it ran.
        java.lang.reflect.Field done = GearPhoto.class.getDeclaredField("done");
        java.lang.reflect.Field started = GearPhoto.class.getDeclaredField("started");
        done.setAccessible(true);
        started.setAccessible(true);
        try {
            // A launch with the marker: the harness waits for the title screen, then creates its world.
            done.set(null, false);
            java.nio.file.Files.writeString(marker, "");
            mc.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
            Host.run("tick");
            assertTrue(started.getBoolean(null));
            // The world the harness creates is named with the prefix lotm-gear-photo-.
            assertTrue(mc.lastCreatedLevelId.startsWith("lotm-gear-photo-"), mc.lastCreatedLevelId);
        } finally {
            java.nio.file.Files.deleteIfExists(marker);
            // done is set back to true and the marker deleted, so later ticks in other tests do
            // not start the harness again.
            done.set(null, true);
            mc.setScreen(null);
        }
    }
}
