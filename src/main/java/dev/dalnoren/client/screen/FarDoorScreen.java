/*
 * Lets the player choose a destination for the ability registered as door:travelers_door, working
 * from what the server sent in the open payload. The player enters three integer coordinates and a
 * world chosen among the offered dimensions, and up to five recent destinations can prefill both.
 * Every edit, world change and tick rebuilds a Plan through FarDoor from the player's position,
 * each dimension's coordinate scale and the player's sequence. The Open button is enabled only
 * while that plan is in reach and affordable. Confirming sends the chosen dimension and point to
 * the server and closes the screen.
 */
package dev.dalnoren.client.screen;

import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.ability.FarDoor;
import dev.dalnoren.ability.Params;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;
import dev.dalnoren.network.ClientState;
import dev.dalnoren.network.FarDoorOpenPayload;
import dev.dalnoren.network.FarDoorPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Traveler's Door: coordinates and world in, cost / precision / reach out.
 * The figures are computed with {@link FarDoor}.
 */
public class FarDoorScreen extends Screen {
    /**
     * Panel size in pixels; widget positions below are offsets inside it.
     */
    private static final int W = 280;
    private static final int H = 244;
    // Theme colours, by meaning rather than use.
    private static final int GOOD = 0x7FE0A0;
    private static final int BAD = 0xFF6060;
    private static final int SPACE = 0x9FE8FF;

    /**
     * Server-supplied dims, scales matched to dims by index, recent destinations and a cost
     * multiplier, read on every plan.
     */
    private final FarDoorOpenPayload offer;
    /**
     * The X, Y and Z boxes in that order; plan and fill index them 0 to 2.
     */
    private final List<EditBox> coords = new ArrayList<>();
    private CycleButton<String> world;
    private Button openButton;
    private int left, top;
    /**
     * Replaced in init by the door pathway's colour when that pathway is registered.
     */
    private int accent = -9744480;

    public FarDoorScreen(FarDoorOpenPayload offer) {
        super(Component.translatable("screen.lotm.far_door"));
        this.offer = offer;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = Math.max(4, (height - H) / 2);
        Pathway door = PathwayRegistry.get("door");
        accent = door == null ? -9744480 : door.color();

        // Coordinates survive a window resize, and default to where you stand.
        List<String> keep = coords.stream().map(EditBox::getValue).toList();
        coords.clear();
        Vec3 here = minecraft.player.position();
        double[] start = {here.x, here.y, here.z};
        for (int i = 0; i < 3; i++) {
            EditBox box = new EditBox(font, left + 22 + i * 72, top + 36, 56, 16,
                    Component.literal("XYZ".substring(i, i + 1)));
            box.setMaxLength(9);
            // Only an optional leading minus and digits pass, and nine characters always fit an
            // int, so parsing later fails only on an empty box or a lone minus.
            box.setFilter(s -> s.matches("-?\\d*"));
            box.setValue(keep.size() == 3 ? keep.get(i) : String.valueOf(Mth.floor(start[i])));
            // Set after setValue, so loading the initial value does not trigger refresh.
            box.setResponder(s -> refresh());
            coords.add(addRenderableWidget(box));
        }
        // Fills the position captured when init ran and the player's current dimension.
        addRenderableWidget(Button.builder(Component.translatable("screen.lotm.far_door.here"),
                        b -> fill(here, current()))
                .bounds(left + W - 50, top + 35, 42, 18)
                .tooltip(Tooltip.create(Component.translatable("screen.lotm.far_door.here.tip")))
                .build());

        // Keeps the chosen world across re-init; on the first init it starts at the player's
        // dimension.
        String was = world == null ? current() : world.getValue();
        // With nothing offered, the only value is the current dimension, so the button always has
        // a value; otherwise it starts at the kept world if offered, else the first offered one.
        world = addRenderableWidget(CycleButton.builder(FarDoorScreen::dimName)
                .withValues(offer.dims().isEmpty() ? List.of(current()) : offer.dims())
                .withInitialValue(offer.dims().contains(was) ? was
                        : offer.dims().isEmpty() ? current() : offer.dims().get(0))
                .create(left + 8, top + 64, W - 16, 18,
                        Component.translatable("screen.lotm.far_door.world"),
                        (b, dim) -> refresh()));

        List<FarDoorOpenPayload.Dest> recent = offer.recent();
        // At most five recent destinations are listed, 16 px apart.
        for (int i = 0; i < recent.size() && i < 5; i++) {
            FarDoorOpenPayload.Dest d = recent.get(i);
            boolean reachable = offer.dims().contains(d.dim());
            Button b = Button.builder(
                            Component.literal(dimName(d.dim()).getString() + "  ")
                                    .append(Component.literal(Mth.floor(d.x()) + ", "
                                                    + Mth.floor(d.y()) + ", " + Mth.floor(d.z()))
                                            .withColor(Ui.MUTED)),
                            x -> fill(new Vec3(d.x(), d.y(), d.z()), d.dim()))
                    .bounds(left + 8, top + 98 + i * 16, W - 16, 15)
                    .build();
            // A destination in a dimension the server didn't offer stays visible but can't be
            // clicked.
            b.active = reachable;
            if (!reachable) {
                b.setTooltip(Tooltip.create(Component.translatable("screen.lotm.far_door.unreachable")));
            }
            addRenderableWidget(b);
        }

        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(left + 8, top + H - 26, 80, 20).build());
        openButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.lotm.far_door.open"),
                        b -> confirm())
                .bounds(left + W - 128, top + H - 26, 120, 20).build());
        setInitialFocus(coords.get(0));
        // Sets the Open button's state before the first tick.
        refresh();
    }

    private String current() {
        // A dimension id string such as minecraft:overworld, compared against the offered dims.
        return minecraft.player.level().dimension().location().toString();
    }

    /**
     * Each setValue fires the box responder and so refresh; the world changes only when the target
     * dimension is offered.
     */
    private void fill(Vec3 p, String dim) {
        coords.get(0).setValue(String.valueOf(Mth.floor(p.x)));
        coords.get(1).setValue(String.valueOf(Mth.floor(p.y)));
        coords.get(2).setValue(String.valueOf(Mth.floor(p.z)));
        if (offer.dims().contains(dim)) {
            world.setValue(dim);
        }
        refresh();
    }

    /** The dimension's translated name, falling back to its capitalised path. */
    static Component dimName(String id) {
        // An unparsable id is shown as given; otherwise e.g. minecraft:the_nether looks up
        // dimension.minecraft.the_nether and falls back to 'The nether'.
        ResourceLocation loc = ResourceLocation.tryParse(id);
        if (loc == null) {
            return Component.literal(id);
        }
        String pretty = loc.getPath().replace('_', ' ');
        pretty = pretty.isEmpty() ? id : Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1);
        return Component.translatableWithFallback(
                "dimension." + loc.getNamespace() + "." + loc.getPath(), pretty);
    }

    /** Everything the door computes about one proposed destination. */
    private record Plan(Vec3 to, String dim, double distance, double reach, float cost,
                        double scatter, boolean known) {
        boolean inReach() {
            // Reach may be infinite, which puts any finite distance in reach.
            return distance <= reach;
        }
    }

    /**
     * Returns null when a box doesn't parse or the ability isn't registered; refresh then disables
     * Open and the estimate shows the bad-coordinates line.
     */
    private Plan plan() {
        Ability a = AbilityRegistry.get("door:travelers_door", ClientState.data);
        double[] v = new double[3];
        for (int i = 0; i < 3; i++) {
            try {
                // X and Z aim at the block centre while Y stays at the block floor; e.g. 10, 64,
                // -3 becomes 10.5, 64.0, -2.5.
                v[i] = Integer.parseInt(coords.get(i).getValue()) + (i == 1 ? 0.0 : 0.5);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (a == null) {
            return null;
        }
        Params far = FarDoor.params(a);
        int seq = ClientState.data.sequenceIn("door");
        String dim = world.getValue();
        Vec3 to = new Vec3(v[0], v[1], v[2]);
        double fromScale = scale(current());
        double toScale = scale(dim);
        // Distance from the player's position to the target, each paired with its own dimension's
        // coordinate scale.
        double dist = FarDoor.distance(minecraft.player.position(), fromScale, to, toScale);
        FarDoorOpenPayload.Dest dest = new FarDoorOpenPayload.Dest(dim, to.x, to.y, to.z);
        // A target near any recent destination counts as known, which sets scatter to zero below.
        boolean known = offer.recent().stream().anyMatch(r -> r.near(dest));
        // The crossing flag is set when the target world differs from the player's, and the
        // server's multiplier scales the FarDoor cost.
        float cost = (float) FarDoor.cost(far, dist, !dim.equals(current()), fromScale, toScale)
                * offer.costMult();
        return new Plan(to, dim, dist, FarDoor.range(far, seq), cost,
                known ? 0 : FarDoor.scatter(far, seq, dist), known);
    }

    private double scale(String dim) {
        // Scales are matched to dims by index. The player's own dimension, when not offered, uses
        // its real coordinate scale, as FarDoor.request does; any other unmatched one uses 1.0.
        int i = offer.dims().indexOf(dim);
        if (i >= 0 && i < offer.scales().size()) return offer.scales().get(i);
        return dim.equals(current()) ? minecraft.level.dimensionType().coordinateScale() : 1.0;
    }

    private boolean affordable(Plan p) {
        // Creative players can always afford it; otherwise current spirituality must reach the
        // cost.
        return minecraft.player.isCreative() || ClientState.data.spirituality() >= p.cost;
    }

    private void refresh() {
        if (openButton != null) {
            Plan p = plan();
            // openButton is null until init builds it, so earlier calls do nothing.
            openButton.active = p != null && p.inReach() && affordable(p);
        }
    }

    private void confirm() {
        Plan p = plan();
        // The plan is recomputed so the packet carries the current boxes and world, and nothing is
        // sent if it no longer qualifies.
        if (p == null || !p.inReach() || !affordable(p)) {
            return;
        }
        // Sends the parsed point, with X and Z already offset to block centres.
        PacketDistributor.sendToServer(new FarDoorPayload(p.dim, p.to.x, p.to.y, p.to.z));
        onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Only the frame, labels and estimate are drawn here; the widgets are drawn over them
        // afterwards.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        Ui.panel(g, left, top, W, H, accent);
        g.drawString(font, title.copy().withStyle(ChatFormatting.BOLD),
                left + 8, top + 7, Ui.GOLD, true);
        Component sub = Component.translatable("screen.lotm.far_door.subtitle");
        // Right-aligned against the panel's inner edge.
        g.drawString(font, sub, left + W - 8 - font.width(sub), top + 7, Ui.MUTED, false);
        g.fill(left + 8, top + 18, left + W - 8, top + 19, 0x30FFFFFF);

        g.drawString(font, Component.translatable("screen.lotm.far_door.coordinates"),
                left + 8, top + 24, Ui.MUTED, false);
        for (int i = 0; i < 3; i++) {
            // Each axis letter sits 10 px left of its box.
            g.drawString(font, "XYZ".substring(i, i + 1), left + 12 + i * 72, top + 40, SPACE, false);
        }
        g.drawString(font, Component.translatable("screen.lotm.far_door.recent"),
                left + 8, top + 87, Ui.MUTED, false);
        if (offer.recent().isEmpty()) {
            g.drawString(font, Component.translatable("screen.lotm.far_door.no_recent")
                    .withStyle(ChatFormatting.ITALIC), left + 12, top + 101, Ui.MUTED, false);
        }
        // The estimate occupies the 30 px band above the bottom buttons.
        drawEstimate(g, left + 8, top + H - 60, W - 16, 30);
    }

    private void drawEstimate(GuiGraphics g, int x, int y, int w, int h) {
        Ui.inset(g, x - 2, y - 4, w + 4, h + 4);
        Plan p = plan();
        if (p == null) {
            g.drawString(font, Component.translatable("screen.lotm.far_door.bad_coords"),
                    x + 2, y, BAD, false);
            return;
        }
        String reach = Double.isInfinite(p.reach) ? "\u221e" : fmt(p.reach);
        g.drawString(font, Component.translatable("screen.lotm.far_door.distance",
                        fmt(p.distance), reach),
                x + 2, y, p.inReach() ? Ui.TEXT : BAD, false);
        Component status;
        // The first failing check wins: out of reach, then unaffordable, then known, then a
        // scatter of at least 1, else precise.
        if (!p.inReach()) {
            status = Component.translatable("screen.lotm.far_door.too_far");
        } else if (!affordable(p)) {
            status = Component.translatable("screen.lotm.far_door.too_costly");
        } else if (p.known) {
            status = Component.translatable("screen.lotm.far_door.known");
        } else if (p.scatter >= 1.0) {
            status = Component.translatable("screen.lotm.far_door.scatter", fmt(p.scatter));
        } else {
            status = Component.translatable("screen.lotm.far_door.precise");
        }
        boolean ok = p.inReach() && affordable(p);
        // Known destinations that are ready use the space colour, other ready ones the good
        // colour, and blocked ones the bad colour.
        g.drawString(font, status, x + w - 2 - font.width(status), y,
                ok ? (p.known ? SPACE : GOOD) : BAD, false);
        // The cost against what you have, as a bar and the numbers.
        float have = ClientState.data.spirituality();
        // A floor of 1 avoids dividing by zero when the maximum is 0.
        float max = Math.max(1, ClientState.data.maxSpirituality());
        int by = y + 12, bw = w - 4;
        g.fill(x + 2, by, x + 2 + bw, by + 5, 0xFF0A0810);
        // Example with bw = 260, have 50 and max 100: haveW = 130; a cost of 20 gives costW = 52
        // and after = 78, so 0 to 78 is what remains and 78 to 130 is what would be spent. A cost
        // of 80 gives costW = 208 and after = 0, and 130 to 208 shows the shortfall.
        int haveW = Math.round(bw * Mth.clamp(have / max, 0, 1));
        int costW = Math.round(bw * Mth.clamp(p.cost / max, 0, 1));
        int after = Math.max(0, haveW - costW);
        g.fill(x + 2, by, x + 2 + after, by + 5, 0xFF3A9FD8);
        // The spent segment is gold when affordable and red otherwise; in creative it stays gold
        // even when the cost exceeds what the player has.
        g.fill(x + 2 + after, by, x + 2 + Math.max(after, haveW), by + 5,
                affordable(p) ? 0xFFE0B23A : 0xFFD04040);
        if (costW > haveW) {
            g.fill(x + 2 + haveW, by, x + 2 + Math.min(bw, costW), by + 5, 0x80D04040);
        }
        Component cost = Component.translatable("screen.lotm.far_door.cost",
                fmt(p.cost), fmt(have));
        g.drawString(font, cost, x + 2, by + 8, affordable(p) ? Ui.GOLD : BAD, false);
    }

    private static String fmt(double v) {
        // Rounds to the nearest whole number and groups thousands with commas in any locale; e.g.
        // 12345.6 gives 12,346.
        return String.format(Locale.ROOT, "%,d", Math.round(v));
    }

    @Override
    public void tick() {
        // Re-evaluated every tick, so changes in spirituality or position update the Open button
        // without any edit.
        refresh();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter confirms only while Open is enabled; otherwise the key goes through the normal
        // screen handling.
        if ((key == 257 || key == 335) && openButton.active) { // enter / keypad enter
            confirm();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
