/*
 * Checks each data loader's private per-entry parser on good and spoiled JSON, with no whole file
 * loaded. parse() finds the parser by reflection and calls it statically. shipped() hands back a
 * deep copy of a real entry, and some tests build an entry inline instead. Each test spoils one
 * field at a time. An optional field must come back with its default value. A missing required
 * field must throw NullPointerException, and a non-numeric number or colour must throw
 * NumberFormatException.
 */
package dev.dalnoren.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dalnoren.Host;
import dev.dalnoren.ability.Ability;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.data.ArtifactCatalog;
import dev.dalnoren.data.BossMoveset;
import dev.dalnoren.data.CreatureCatalog;
import dev.dalnoren.data.Pathway;
import dev.dalnoren.data.PathwayRegistry;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each data loader on a bad entry, through the loader's own entry parser (the one its load() runs per entry).
 * StructureDefs and IngredientSources parse inline in load() from a fixed resource, so they have no entry parser to feed.
 */
class LoaderRulesTest {

    /** Runs the loader's private per-entry parser as its load() does, rethrowing what the parser throws. */
    private static Object parse(Class<?> loader, String name, Object... args) throws Throwable {
        // Methods are matched by name and argument count only, not by parameter types.
        // getDeclaredMethods returns them in no set order, so the name and count together must
        // pick out a single method.
        for (Method m : loader.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    // The null receiver means the parser must be a static method.
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // Unwrapping the reflective wrapper lets assertThrows see the parser's own
                    // NullPointerException or NumberFormatException.
                    throw e.getCause();
                }
            }
        }
        // This is reached only when no declared method has both that name and that argument count.
        throw new NoSuchMethodException(name);
    }

    /** The first entry of a shipped data file (an array, or the object's array under key), as a copy to spoil. */
    private static JsonObject shipped(String file, String key) throws Exception {
        try (var in = new InputStreamReader(LoaderRulesTest.class.getResourceAsStream("/lotm_data/" + file), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(in);
            // A null key means the file's root is the array itself, as with artifacts.json.
            // Otherwise the array sits under that key, as "pathways" does in pathways.json.
            JsonArray list = key == null ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray(key);
            // The deep copy lets a test remove or overwrite properties without touching the parsed
            // tree it came from.
            return list.get(0).getAsJsonObject().deepCopy();
        }
    }

    @Test
    void pathwayEntryNeedsItsFieldsAndAHexColour() throws Throwable {
        Host.reset();
        JsonObject fool = shipped("pathways.json", "pathways");
        // The first shipped pathway is parsed on its own. The next line compares it with the
        // registry's "fool" entry, so this relies on fool being first in the file.
        Pathway p = (Pathway) parse(PathwayRegistry.class, "parsePathway", fool);
        assertEquals(PathwayRegistry.get("fool").color(), p.color());
        // Ingredient lists are optional: a sequence without them brews from nothing.
        JsonObject bare = fool.deepCopy();
        // Only the first sequence of a copy loses its main ingredients, so the original fool stays
        // whole for the later checks.
        bare.getAsJsonArray("sequences").get(0).getAsJsonObject().remove("main_ingredient_items");
        // The rank is read from that same sequence, so the lookup below finds it however the
        // sequences are ordered.
        int rank = bare.getAsJsonArray("sequences").get(0).getAsJsonObject().get("rank").getAsInt();
        assertTrue(((Pathway) parse(PathwayRegistry.class, "parsePathway", bare)).sequence(rank).brewingMainIngredients().isEmpty());
        JsonObject noTarot = fool.deepCopy();
        noTarot.remove("tarot");
        // A missing "tarot" key makes the parser throw rather than skip the entry, so the key is
        // required.
        assertThrows(NullPointerException.class, () -> parse(PathwayRegistry.class, "parsePathway", noTarot));
        // fool is spoiled last, because no later step needs it whole.
        fool.addProperty("color", "#nothex");
        assertThrows(NumberFormatException.class, () -> parse(PathwayRegistry.class, "parsePathway", fool));
    }

    @Test
    void abilityEntrySkipsUnknownEffectsAndBadParamsButNeedsItsName() throws Throwable {
        Host.reset();
        // This inline entry has a base at sequence 7, one good stage at 5 and one stage at 3
        // naming an unknown effect. It gives no cost or cooldown.
        JsonObject ok = JsonParser.parseString("{\"id\":\"probe\",\"effect\":\"self_buff\",\"name\":\"Probe\",\"sequence\":7,"
                + "\"stages\":[{\"sequence\":5},{\"sequence\":3,\"effect\":\"no_such_effect\"}]}").getAsJsonObject();
        // The first argument becomes the id's prefix, so "probe" comes back as "t1probe:probe".
        Ability a = (Ability) parse(AbilityRegistry.class, "parse", "t1probe", ok);
        assertEquals("t1probe:probe", a.id());
        // The entry gives no cost or cooldown, so these are the parser's defaults: a cost of 10
        // and 60 ticks.
        assertEquals(10f, a.cost());
        assertEquals(60, a.cooldownTicks());
        // The stage naming an unknown effect is dropped; the base and the good stage stay.
        assertEquals(List.of(7, 5), AbilityRegistry.stages(a).stream().map(Ability::sequence).toList());
        JsonObject unknown = ok.deepCopy();
        unknown.addProperty("effect", "no_such_effect");
        // An unknown base effect yields null instead of an exception, so only that entry is
        // dropped.
        assertNull(parse(AbilityRegistry.class, "parse", "t1probe", unknown));
        JsonObject badParams = JsonParser.parseString("{\"id\":\"probe2\",\"effect\":\"aoe\",\"name\":\"P\",\"sequence\":9,"
                + "\"params\":{\"radius\":\"wide\"}}").getAsJsonObject();
        // A non-numeric radius for an aoe effect also yields null for the whole ability.
        assertNull(parse(AbilityRegistry.class, "parse", "t1probe", badParams));
        // A variant whose params its effect rejects keeps the ability, and the variant runs the base effect.
        JsonObject badVariant = JsonParser.parseString("{\"id\":\"probe3\",\"effect\":\"self_buff\",\"name\":\"P\",\"sequence\":9,"
                + "\"params\":{\"variants\":{\"wide\":{\"effect\":\"aoe\",\"radius\":\"wide\"}}}}").getAsJsonObject();
        Ability v = (Ability) parse(AbilityRegistry.class, "parse", "t1probe", badVariant);
        assertNotNull(v, "the variant's bad params do not take the ability, or its file, down");
        assertEquals(v.effect(), AbilityRegistry.variantEffect(v, "wide"));
        // ok is changed last, and a missing name throws instead of returning null.
        ok.remove("name");
        assertThrows(NullPointerException.class, () -> parse(AbilityRegistry.class, "parse", "t1probe", ok));
    }

    @Test
    void creatureEntryNeedsEveryKeyButTheOptionalOnes() throws Throwable {
        Host.reset();
        JsonObject wisp = null;
        try (var in = new InputStreamReader(LoaderRulesTest.class.getResourceAsStream("/lotm_data/creatures.json"), StandardCharsets.UTF_8)) {
            // The loop takes the first creature whose "abilities" array is not empty, so the
            // ability checks below have an entry to work on.
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) {
                if (!e.getAsJsonObject().getAsJsonArray("abilities").isEmpty()) {
                    wisp = e.getAsJsonObject();
                    break;
                }
            }
        }
        // This fails if no shipped creature has an ability.
        assertNotNull(wisp);
        // Both removed keys are optional: texture_by_dim for the whole creature and "at" for the
        // first ability.
        wisp.remove("texture_by_dim");
        wisp.getAsJsonArray("abilities").get(0).getAsJsonObject().remove("at");
        CreatureCatalog.CreatureInfo info = (CreatureCatalog.CreatureInfo) parse(CreatureCatalog.class, "parse", wisp);
        // A missing "at" defaults to 0.
        assertEquals(0f, info.abilities().get(0).at());
        assertTrue(info.textureByDimension().isEmpty());
        JsonObject noXp = wisp.deepCopy();
        noXp.remove("xp");
        // xp is required: without it the parser throws.
        assertThrows(NullPointerException.class, () -> parse(CreatureCatalog.class, "parse", noXp));
        JsonObject badCooldown = wisp.deepCopy();
        badCooldown.getAsJsonArray("abilities").get(0).getAsJsonObject().addProperty("cooldown", "soon");
        // A cooldown must be numeric, so "soon" throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> parse(CreatureCatalog.class, "parse", badCooldown));
    }

    @Test
    void artifactEntryDefaultsItsCategoryAndNeedsANumericGrade() throws Throwable {
        Host.reset();
        JsonObject lamp = shipped("artifacts.json", null);
        lamp.remove("category");
        // A missing category defaults to "handheld".
        assertEquals("handheld", ((ArtifactCatalog.ArtifactInfo) parse(ArtifactCatalog.class, "parse", lamp)).category());
        // The same entry is spoiled in turn. A word as grade fails to parse, and a grade that is
        // missing altogether throws NullPointerException.
        lamp.addProperty("grade", "high");
        assertThrows(NumberFormatException.class, () -> parse(ArtifactCatalog.class, "parse", lamp));
        lamp.remove("grade");
        assertThrows(NullPointerException.class, () -> parse(ArtifactCatalog.class, "parse", lamp));
    }

    @Test
    void bossMoveDefaultsButNeedsAbilitiesAndPhases() throws Throwable {
        Host.reset();
        // This move gives repeat 0 and leaves out cooldown, the AI flag and the cap entity.
        JsonObject move = JsonParser.parseString("{\"abilities\":[\"boss:slam\"],\"phases\":[1,2],\"repeat\":0}").getAsJsonObject();
        BossMoveset.Move m = (BossMoveset.Move) parse(BossMoveset.class, "parseMove", move);
        // Repeat is raised to at least 1, so 0 comes back as 1.
        assertEquals(1, m.repeat(), "a move always fires at least once");
        // The omitted fields come back as their defaults: a 160-tick cooldown, cast by the AI, and
        // no cap entity.
        assertEquals(160, m.cooldown());
        assertTrue(m.castByAi());
        assertNull(m.capEntity());
        move.remove("phases");
        // phases is required, and a move without it throws.
        assertThrows(NullPointerException.class, () -> parse(BossMoveset.class, "parseMove", move));
    }
}
