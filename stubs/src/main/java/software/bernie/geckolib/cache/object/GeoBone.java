/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
    private boolean hidden;

    public GeoBone(@Nullable GeoBone parent, String name) {
        this.parent = parent;
        this.name = name;
        if (parent != null) parent.children.add(this);
    }

    public String getName() { return name; }

    @Nullable
    public GeoBone getParent() { return parent; }

    public List<GeoBone> getChildBones() { return children; }

    public float getRotX() { return rotX; }

    public float getRotY() { return rotY; }

    public float getRotZ() { return rotZ; }

    public void setRotX(float v) { rotX = v; }

    public void setRotY(float v) { rotY = v; }

    public void setRotZ(float v) { rotZ = v; }

    public float getPosX() { return posX; }

    public float getPosY() { return posY; }

    public float getPosZ() { return posZ; }

    public void setPosX(float v) { posX = v; }

    public void setPosY(float v) { posY = v; }

    public void setPosZ(float v) { posZ = v; }

    public float getScaleX() { return scaleX; }

    public float getScaleY() { return scaleY; }

    public float getScaleZ() { return scaleZ; }

    public void setScaleX(float v) { scaleX = v; }

    public void setScaleY(float v) { scaleY = v; }

    public void setScaleZ(float v) { scaleZ = v; }

    public boolean isHidden() { return hidden; }

    /**
     * Hiding here affects only this bone, while GeckoLib's setHidden also hides every child bone.
     */
    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
