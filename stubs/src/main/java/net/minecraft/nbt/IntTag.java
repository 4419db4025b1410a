/*
 * Wraps one immutable int as an NBT numeric tag; valueOf always allocates, unlike vanilla, which
 * caches tags for small values.
 */
package net.minecraft.nbt;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return (long) data;
    }

    @Override
    public int getAsInt() {
        return data;
    }

    @Override
    public short getAsShort() {
        return (short) (data);
    }

    @Override
    public byte getAsByte() {
        return (byte) (data);
    }

    @Override
    public double getAsDouble() {
        return data;
    }

    @Override
    public float getAsFloat() {
        return (float) data;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntTag t && t.data == data;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(data);
    }
}
