// Stand-in for Minecraft's ClientPacketListener: the client's open play connection.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
