/*
 * Wraps one immutable float as an NBT numeric tag; unlike vanilla, valueOf(0f) allocates a new tag
 * rather than returning a shared zero.
 */
package net.minecraft.nbt;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return (long) data;
    }

    @Override
    public int getAsInt() {
        return floorInt(data);
    }

    @Override
    public short getAsShort() {
        return (short) (floorInt(data));
    }

    @Override
    public byte getAsByte() {
        return (byte) (floorInt(data));
    }

    @Override
    public double getAsDouble() {
        return data;
    }

    @Override
    public float getAsFloat() {
        return data;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "f";
    }

    private static int floorInt(double v) {
        return (int) Math.floor(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FloatTag t && t.data == data;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(data);
    }
}
