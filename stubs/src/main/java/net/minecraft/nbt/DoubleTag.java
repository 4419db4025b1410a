package net.minecraft.nbt;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        // Truncates toward zero here (-1.5 gives -1), unlike Minecraft, which floors (-1.5 gives
        // -2).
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
        return (float) data;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "d";
    }

    private static int floorInt(double v) {
        return (int) Math.floor(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DoubleTag t && t.data == data;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(data);
    }
}
