/** Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 and its libraries): the members the mod calls, written from its callers. */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private final boolean secure;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;

    public PlayerInfo(GameProfile profile, boolean secure) {
        this.profile = profile;
        this.secure = secure;
    }

    public GameProfile getProfile() { return profile; }

    public boolean isSecure() { return secure; }

    /** The profile's skin (its default skin: the stand-in has no skin server). */
    public PlayerSkin getSkin() { return SkinManager.defaultSkin(profile.getId()); }

    public GameType getGameMode() { return gameMode; }

    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }

    public int getLatency() { return latency; }

    public void setLatency(int latency) { this.latency = latency; }
}
