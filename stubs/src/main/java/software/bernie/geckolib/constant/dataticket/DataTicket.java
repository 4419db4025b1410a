package software.bernie.geckolib.constant.dataticket;

/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> objectType;

    public DataTicket(String id, Class<? extends D> objectType) {
        this.id = id;
        this.objectType = objectType;
    }

    public String id() { return id; }

    public Class<? extends D> objectType() { return objectType; }

    @Override
    public String toString() { return "DataTicket{" + id + "}"; }
}
