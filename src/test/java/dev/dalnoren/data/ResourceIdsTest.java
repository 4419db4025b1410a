package dev.dalnoren.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import dev.dalnoren.Host;
import dev.dalnoren.ability.AbilityRegistry;
import dev.dalnoren.entity.BossKind;
import dev.dalnoren.world.structure.StructureDefs;
import net.minecraft.locale.Language;

/**
 * Every id and translation key the Java code names must be found in the resources the
 * mod loads, read through the mod's own registries after the start, so a missing entry fails here.
 */
class ResourceIdsTest {

    static final List<String> PATHWAYS = List.of("fool", "error", "door", "visionary", "sun", "tyrant",
            "white_tower", "hanged_man", "darkness", "death", "twilight_giant", "demoness", "red_priest", "hermit",
            "paragon", "wheel_of_fortune", "mother", "moon", "abyss", "chained", "black_emperor", "justiciar");

    /** Ids the GameTests name on purpose as unknown: a cooldown key, a refused target, a folded ability. */
    static final Set<String> NOT_ABILITIES = Set.of("fool:test", "sun:not_an_ability", "death:wraith_chill");

    /** The Java sources: ../src/main/java from mod/, src/main/java from the root, else beside the resources. */
    static Path sources() throws IOException {
        for (String p : List.of("../src/main/java", "src/main/java")) {
            if (Files.isDirectory(Paths.get(p, "dev/dalnoren"))) return Paths.get(p);
        }
        URL res = ResourceIdsTest.class.getResource("/lotm_data/pathways.json");
        Path beside = res == null ? null : Paths.get(res.getPath()).getParent().getParent().resolveSibling("java");
        if (beside != null && Files.isDirectory(beside)) return beside;
        throw new IOException("src/main/java not found");
    }

    /** Every group 1 match of the pattern across the Java sources. */
    static Set<String> named(Pattern pattern) throws IOException {
        Set<String> found = new TreeSet<>();
        try (Stream<Path> files = Files.walk(sources())) {
            for (Path f : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                Matcher m = pattern.matcher(Files.readString(f));
                while (m.find()) found.add(m.group(1));
            }
        }
        return found;
    }

    static List<String> missing(Iterable<String> ids, Predicate<String> resolves) {
        List<String> out = new ArrayList<>();
        for (String id : ids) if (!resolves.test(id)) out.add(id);
        return out;
    }

    @Test
    void everyIdTheCodeNamesResolves() throws IOException {
        Host.server();
        Set<String> abilities = named(Pattern.compile(
                "\"((?:" + String.join("|", PATHWAYS) + "|creature|boss|artifact|authority):[a-z0-9_]+)\""));
        abilities.removeAll(NOT_ABILITIES);
        assertTrue(abilities.size() > 50, "ability ids found in the sources: " + abilities.size());
        assertEquals(List.of(), missing(abilities, id -> AbilityRegistry.get(id) != null), "ability ids");

        assertEquals(List.of(), missing(List.of("giant", "faceless_warden", "siren", "specter", "treant"),
                id -> CreatureCatalog.get(id) != null), "creature ids");
        assertEquals(List.of(), missing(List.of("tideline_anchor", "ember_of_despair", "mask_of_the_gray_fog",
                "candle_of_dark_rites", "annotated_folio", "shard_of_the_wheel", "heartroot_seed", "pact_signet",
                "gavel_of_decree", "creeping_hunger", "master_key", "thorned_crown", "storm_conch",
                "quill_of_alzuhod", "magic_wishing_lamp"), id -> ArtifactCatalog.get(id) != null), "artifact ids");
        List<String> bosses = Stream.of(BossKind.values()).map(BossKind::id).toList();
        assertEquals(List.of(), missing(bosses, id -> BossMoveset.get(id) != null), "boss ids");
        // The moves of each boss cast abilities by id, so those ids must resolve as well.
        List<String> moveAbilities = new ArrayList<>();
        BossMoveset.all().values().forEach(b -> b.moves().forEach(m -> moveAbilities.addAll(m.abilities())));
        assertEquals(List.of(), missing(moveAbilities, id -> AbilityRegistry.get(id) != null), "boss move abilities");
        assertEquals(List.of(), missing(List.of("ritual_site", "gathering_house", "chapel", "spirit_nest",
                "sea_wreck", "giant_dwelling", "dead_altar", "star_ruin", "sealed_vault", "buried_hall", "abyss_pit",
                "angel_seat", "drowned_flagship", "red_summer_citadel", "fools_parlor", "gray_fog_palace",
                "fools_throne"), id -> StructureDefs.get(id) != null), "structure ids");
    }

    @Test
    void pathwaysListsTwentyTwoPathwaysOfTenSequences() {
        Host.server();
        String out = Host.run("/lotm pathways");
        Set<String> listed = new TreeSet<>();
        Matcher m = Pattern.compile("\\((\\w+)\\) — \\S.* → \\S.* · \\d+ abilities").matcher(out);
        while (m.find()) listed.add(m.group(1));
        assertEquals(new TreeSet<>(PATHWAYS), listed, out);
        for (String id : PATHWAYS) {
            for (int rank = 0; rank <= 9; rank++) {
                assertTrue(PathwayRegistry.sequence(id, rank) != null, id + " sequence " + rank);
            }
        }
        assertEquals(22, PathwayRegistry.all().size());
    }

    @Test
    void everyTranslationKeyTheCodeNamesExists() throws IOException {
        Host.server();
        // Keys in Component.translatable("...") and keys handed to helpers that translate them; a
        // literal followed by '+' only starts a built key, and keys without "lotm" are the host's.
        Set<String> keys = named(Pattern.compile("Component\\s*\\.\\s*translatable\\(\\s*\"([^\"]+)\"(?!\\s*\\+)"));
        keys.addAll(named(Pattern.compile("\"([a-zA-Z]+\\.lotm\\.[a-z0-9_.]*[a-z0-9_])\"(?!\\s*\\+)")));
        keys.removeIf(k -> !k.contains("lotm"));
        assertTrue(keys.size() > 400, "keys found in the sources: " + keys.size());
        assertEquals(List.of(), missing(keys, Language.getInstance()::has), "translation keys");
    }
}
