// Stand-in for Fabric API's client command internals (a working replacement): builds the client
// command dispatcher when a world is joined and runs a typed chat command through it, showing
// errors as the chat does.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class ClientCommandInternals {
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandInternals() {
    }

    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return activeDispatcher;
    }

    public static void finalizeInit() {
        activeDispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(activeDispatcher, new net.minecraft.commands.CommandBuildContext() {
        });
    }

    public static FabricClientCommandSource createSource() {
        return new FabricClientCommandSource() {
            @Override
            public Minecraft getClient() {
                return Minecraft.getInstance();
            }

            @Override
            public LocalPlayer getPlayer() {
                return Minecraft.getInstance().player;
            }

            @Override
            public void sendFeedback(Component message) {
                // Prints to standard output in this stub; Fabric's client command source adds
                // feedback and errors to the chat.
                System.out.println(message.getString());
            }

            @Override
            public void sendError(Component message) {
                System.out.println(message.getString());
            }
        };
    }

    /**
     * Runs a command typed without its slash. A syntax error is shown with its position and the
     * text before it, as the chat shows it.
     */
    public static boolean executeCommand(String command) {
        FabricClientCommandSource source = createSource();
        try {
            activeDispatcher.execute(command, source);
            return true;
        } catch (CommandSyntaxException exception) {
            source.sendError(Component.literal(exception.getMessage()));
            return false;
        }
    }
}
