/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ShapedRecipePattern {
    /** The data form: a key of one-character symbols and rows of those symbols, blank for an empty cell. */
    private record Data(Map<String, Ingredient> key, List<String> pattern) {
    }

    private static final MapCodec<Data> DATA_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(Data::key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(Data::pattern)
    ).apply(i, Data::new));

    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = DATA_CODEC.flatXmap(
            ShapedRecipePattern::unpack,
            p -> p.data.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Cannot encode unpacked recipe")));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipePattern> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBuf b = buf;
                ByteBufCodecs.VAR_INT.encode(b, p.width);
                ByteBufCodecs.VAR_INT.encode(b, p.height);
                for (Ingredient ing : p.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ing);
            },
            buf -> {
                ByteBuf b = buf;
                int w = ByteBufCodecs.VAR_INT.decode(b);
                int h = ByteBufCodecs.VAR_INT.decode(b);
                List<Ingredient> ings = new ArrayList<>(w * h);
                for (int i = 0; i < w * h; i++) ings.add(Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
                return new ShapedRecipePattern(w, h, ings, Optional.empty());
            });

    private final int width;
    private final int height;
    private final List<Ingredient> ingredients;
    private final Optional<Data> data;
    private final int ingredientCount;

    private ShapedRecipePattern(int width, int height, List<Ingredient> ingredients, Optional<Data> data) {
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.data = data;
        int n = 0;
        for (Ingredient ing : ingredients) {
            if (!ing.isEmpty()) n++;
        }
        this.ingredientCount = n;
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> pattern) {
        Map<String, Ingredient> k = new HashMap<>();
        key.forEach((c, ing) -> k.put(String.valueOf(c), ing));
        return unpack(new Data(k, pattern)).getOrThrow();
    }

    /**
     * The game's pattern also allows at most three rows and three columns and rejects key symbols
     * that the pattern never uses. This stub checks neither, so larger grids and unused keys pass
     * here.
     */
    private static DataResult<ShapedRecipePattern> unpack(Data data) {
        List<String> rows = data.pattern();
        if (rows.isEmpty()) return DataResult.error(() -> "Invalid pattern: empty");
        int w = rows.get(0).length();
        for (String row : rows) {
            if (row.length() != w) return DataResult.error(() -> "Invalid pattern: each row must be the same width");
        }
        /* Blank edge rows and columns are cut away, since the crafting grid is trimmed the same way before matching. */
        int top = rows.size(), bottom = -1, left = w, right = -1;
        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < w; x++) {
                if (rows.get(y).charAt(x) == ' ') continue;
                top = Math.min(top, y);
                bottom = y;
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
        }
        List<String> filled = new ArrayList<>();
        for (int y = top; y <= bottom; y++) filled.add(rows.get(y).substring(left, right + 1));
        rows = filled;
        w = right - left + 1;
        for (String symbol : data.key().keySet()) {
            if (symbol.length() != 1) return DataResult.error(() -> "Invalid key entry: '" + symbol + "' is not one character");
            if (symbol.equals(" ")) return DataResult.error(() -> "Invalid key entry: ' ' is reserved");
        }
        List<Ingredient> ings = new ArrayList<>(w * rows.size());
        for (String row : rows) {
            for (int x = 0; x < w; x++) {
                String symbol = String.valueOf(row.charAt(x));
                if (symbol.equals(" ")) {
                    ings.add(Ingredient.EMPTY);
                    continue;
                }
                Ingredient ing = data.key().get(symbol);
                if (ing == null) return DataResult.error(() -> "Pattern references symbol '" + symbol + "' but it is not in the key");
                ings.add(ing);
            }
        }
        return DataResult.success(new ShapedRecipePattern(w, rows.size(), ings, Optional.of(data)));
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    /** The grid must be exactly this pattern's size and filled cell for cell, as drawn or mirrored. */
    public boolean matches(CraftingInput input) {
        if (input.ingredientCount() != ingredientCount) return false;
        if (input.width() == width && input.height() == height) {
            return matches(input, false) || matches(input, true);
        }
        return false;
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ing = mirrored ? ingredients.get(width - 1 - x + y * width) : ingredients.get(x + y * width);
                ItemStack stack = input.getItem(x, y);
                if (!ing.test(stack)) return false;
            }
        }
        return true;
    }
}
