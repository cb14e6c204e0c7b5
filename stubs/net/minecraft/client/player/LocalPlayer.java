// Stand-in for Minecraft's LocalPlayer: the player this client controls; overlay messages are printed.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    public void sendOverlayMessage(Component message) {
        System.out.println(message.getString());
    }
}
