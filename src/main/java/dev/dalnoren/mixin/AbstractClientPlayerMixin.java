/*
 * Swaps a client-side player's skin for that of another listed player when the disguise look
 * synced for that player has the form "player:" followed by a UUID. It runs at the start of
 * getSkin and returns early unless a connection exists and the prefix matches. A malformed UUID is
 * ignored, and a UUID missing from the player list also falls through to the player's own skin.
 */
package dev.dalnoren.mixin;

import dev.dalnoren.network.ClientState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Makes a disguised player actually wear the disguise's skin (client render side). */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true)
    private void lotm$disguiseSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        String look = ClientState.DISGUISE_LOOKS.get(((AbstractClientPlayer) (Object) this).getUUID());
        if (look == null || !look.startsWith("player:") || Minecraft.getInstance().getConnection() == null) return;
        try {
            PlayerInfo info = Minecraft.getInstance().getConnection()
                    .getPlayerInfo(UUID.fromString(look.substring("player:".length())));
            // Setting the return value cancels the rest of getSkin.
            if (info != null) cir.setReturnValue(info.getSkin());
        } catch (IllegalArgumentException ignored) { }
    }
}
