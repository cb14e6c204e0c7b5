// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command, and where its
// feedback goes (the chat, printed here).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    Minecraft getClient();

    LocalPlayer getPlayer();

    void sendFeedback(Component message);

    void sendError(Component message);
}
