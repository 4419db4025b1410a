/*
 * Tests of layout and rendering rules the client jobs rest on, reusing fresh, at and tr from
 * ClientJobsTest. assertFits reads every clipped text line from a screen dump and checks it fits
 * its clip. Other tests check the ability tooltip after a demotion, far-door distances in a world
 * of scale 8, the projectile renderer's pose order, the etch particle width and the variant key on
 * an empty slot and on a one-variant ability. The far-door test swaps the client level and puts it
 * back in a finally block.
 */
package dev.dalnoren.client;

import static dev.dalnoren.client.ClientJobsTest.at;
import static dev.dalnoren.client.ClientJobsTest.fresh;
import static dev.dalnoren.client.ClientJobsTest.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dalnoren.Host;
import dev.dalnoren.beyonder.BeyonderManager;
import dev.dalnoren.client.render.AbilityProjectileRenderer;
import dev.dalnoren.entity.AbilityProjectile;
import dev.dalnoren.network.FarDoorOpenPayload;
import dev.dalnoren.network.ModNetwork;
import dev.dalnoren.registry.ModEntities;
import dev.dalnoren.registry.ModItems;
import dev.dalnoren.vfx.VfxPayload;

import java.util.List;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.ModLoading;

import org.junit.jupiter.api.Test;

/** The client rules the jobs rest on: the screens, the projectile card and the door frame. */
class ScreenRulesTest {

    /**
     * Group 1 is the text, group 2 its x, and group 3 the clip's right edge. For text "Hi" 20,40
     * #ffffff clip[10,30-120,200], the room is 120 - 20 = 100.
     */
    private static final Pattern CLIPPED = Pattern.compile("text \"(.*)\" (-?\\d+),-?\\d+ #\\w+ clip\\[-?\\d+,-?\\d+-(-?\\d+),-?\\d+\\]");

    /** Asserts every text line drawn in a clipped pane fits between its x and the clip's right edge; returns how many. */
    private static int assertFits(String screen) {
        Matcher m = CLIPPED.matcher(screen);
        int n = 0;
        for (; m.find(); n++) {
            // The text must fit between its own x and the clip's right edge as measured by the
            // client font. The returned count lets callers confirm that any lines were checked at
            // all.
            int room = Integer.parseInt(m.group(3)) - Integer.parseInt(m.group(2));
            assertTrue(Minecraft.getInstance().font.width(m.group(1)) <= room, "\"" + m.group(1) + "\" is wider than " + room);
        }
        return n;
    }

    @Test
    void bookPagesWrapAtTheWidthTheyDraw() {
        ServerPlayer dev = fresh();
        dev.getInventory().setItem(0, new ItemStack(ModItems.MYSTICISM_PRIMER.get()));
        Host.run("use");
        String list = Host.run("screen");
        int lines = 0;
        for (String pathway : List.of("Fool Pathway", "Door Pathway", "Sun Pathway", "Death Pathway", "Hermit Pathway")) {
            Matcher row = Pattern.compile("text \"" + pathway + "\" (\\d+),(\\d+)").matcher(list);
            // A pathway the list does not draw is skipped. Each one that is drawn is clicked and
            // its page checked.
            if (!row.find()) continue;
            lines += assertFits(Host.run("click " + row.group(1) + " " + row.group(2), "screen"));
        }
        // Because skipped pathways add nothing, the total over 10 shows that pages were actually
        // opened and measured.
        assertTrue(lines > 10, "pages were drawn");
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void beyonderCodexWrapsAtTheWidthItDraws() {
        fresh("/lotm set Dev fool 9");
        Host.run("key open");
        int[] codexTab = at(Host.run("screen"), tr("screen.lotm.tab.codex"));
        String codex = Host.run("click " + codexTab[0] + " " + codexTab[1], "screen");
        int lines = assertFits(codex);
        // The codex front page and three rank pages are each measured, and their counts are
        // summed.
        for (String rank : List.of("8  Clown", "7  Magician", "5  Marionettist")) {
            int[] row = at(codex, rank);
            lines += assertFits(Host.run("click " + row[0] + " " + row[1], "screen"));
        }
        assertTrue(lines > 20, "codex pages were drawn");
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void abilityTooltipNamesOnlyAVariantTheSequenceOpens() {
        ServerPlayer dev = fresh("/lotm set Dev fool 8");
        // Variant 1 of divination is "ore", the pick one tap reaches from "danger" at Sequence 8.
        BeyonderManager.setVariant(dev, "fool:divination", 1);
        // The demotion takes Dev down to a sequence where divination opens only "danger", and a
        // tick follows it.
        Host.run("/lotm demote Dev", "tick");
        assertEquals("ore", BeyonderManager.get(dev).variant("fool:divination"), "the stored pick outlives the demotion");
        Host.run("key open");
        String screen = Host.run("click 160 32", "screen");
        int[] row = at(screen, "Divination");
        // The first click picks the row up, the second lets it go; the tooltip then shows under the mouse.
        String tip = Host.run("click " + row[0] + " " + row[1], "click " + row[0] + " " + row[1], "screen");
        // The tooltip is expected to name "danger", the variant the lower sequence resolves to,
        // rather than the stored "ore", along with the cycle key's label.
        String danger = tr("screen.lotm.variant_current", "danger", Keybinds.label(Keybinds.CYCLE_VARIANT));
        assertTrue(tip.contains(danger), tip);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void farDoorPricesTheCurrentWorldAtItsRealScale() {
        fresh("/lotm set Dev door 3");
        Host.dev().teleportTo(100.3, 64, 0.5);
        Host.run("tick");
        // The client stands in a world of coordinate scale 8 that the door does not offer.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel here = mc.level;
        // The sixth argument, 8.0, is the dimension's coordinate scale, which the far door uses to
        // convert Dev's position.
        DimensionType eight = new DimensionType(OptionalLong.empty(), true, false, false, true, 8.0, true, false, -64, 384, 384, 0F);
        // The new client level reuses the connection, level data, dimension key and registries of
        // the old one, and only its dimension type changes; the finally block puts the old level
        // back.
        mc.level = new ClientLevel(here.getConnection(), (WritableLevelData) here.getLevelData(), here.dimension(),
                here.registryAccess(), Holder.direct(eight));
        try {
            ModNetwork.send(Host.dev(), new FarDoorOpenPayload(List.of("lotm:spirit_world"), List.of(1.0), List.of(), 1f));
            // The boxes start at Dev's block: x 100.3 at scale 8 is x 802.4 in the spirit world, 702 blocks from 100.5.
            String screen = mc.screen.getClass().getSimpleName().equals("FarDoorScreen") ? Host.run("screen") : "";
            String distance = tr("screen.lotm.far_door.distance", "702", "@");
            assertTrue(screen.contains("text \"" + distance.substring(0, distance.indexOf('@'))), screen);
        } finally {
            mc.setScreen(null);
            mc.level = here;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void projectileCardIsLiftedBeforeGeckoLibScales() throws Exception {
        fresh();
        AbilityProjectile card = ModEntities.ABILITY_PROJECTILE.get().create(Host.server().overworld());
        java.lang.reflect.Field size = AbilityProjectile.class.getDeclaredField("SIZE");
        size.setAccessible(true);
        // SIZE is the synced scale accessor, reached by reflection and set to 2.5 before
        // rendering.
        card.getEntityData().set((net.minecraft.network.syncher.EntityDataAccessor<Float>) size.get(null), 2.5F);
        AbilityProjectileRenderer renderer = (AbilityProjectileRenderer) ModLoading.ENTITY_RENDERERS.get(ModEntities.ABILITY_PROJECTILE.get());
        PoseStack pose = new PoseStack();
        renderer.preRender(pose, card, null, null, null, false, 0F, 15, 0, -1);
        // The lift is half the box's height in world units, whatever the scale.
        assertEquals(card.getBbHeight() * 0.5, pose.last().pose().m31(), 1e-4);
        assertEquals(2.5F, pose.last().pose().m11(), 1e-4);
    }

    @Test
    void doorEtchWithoutASideIsOneBlockWide() {
        fresh();
        Minecraft mc = Minecraft.getInstance();
        mc.particleEngine.clearParticles();
        Vec3 base = new Vec3(3.5, 64, 3.5);
        // ETCH is sent with an empty side string and a zero direction vector, so no door side is
        // given.
        ModNetwork.send(Host.dev(), new VfxPayload(VfxPayload.ETCH, "", -1, base, Vec3.ZERO, 1F, 0x9FE8FF, 0));
        double widest = 0;
        // The widest particle is measured as the largest x distance from the base point.
        for (Particle p : mc.particleEngine.particles()) widest = Math.max(widest, Math.abs(p.getX() - base.x));
        assertEquals(0.5, widest, 0.05, "the corner twinkles sit half a block either side");
    }

    @Test
    void variantKeyTapOnAnEmptySlotHintsAndOneVariantNeverOpensTheWheel() {
        fresh("/lotm set Dev fool 9");
        // Slot index 4 is empty for a Sequence 9 Fool, and the hint names it as slot 5, counting
        // from one, together with the open key.
        ClientEvents.select(4);
        assertTrue(Host.run("key cycle_variant").contains(tr("message.lotm.empty_slot_hint", 5, Keybinds.OPEN.getTranslatedKeyMessage())));

        // At Sequence 9 divination has one open variant: a long hold never opens the wheel.
        int slot = BeyonderManager.get(Host.dev()).hotbarIndexOf("fool:divination");
        ClientEvents.select(slot);
        // Six ticks is one more than the hold that opened the wheel in ClientJobsTest, yet with
        // one variant open the wheel still stays shut.
        Host.run("key cycle_variant down", "tick 6");
        assertFalse(VariantWheel.isOpen());
        Host.run("key cycle_variant up");
        // Releasing the key clears the held state as well.
        assertFalse(VariantWheel.held());
    }
}
