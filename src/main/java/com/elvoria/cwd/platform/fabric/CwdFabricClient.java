/*
 * Fabric client entry point for the browser displays. Class loading builds one shared sync
 * manager, the display entity type and two key mappings. onInitializeClient then wires up
 * networking, the tick hooks, the entity renderer, the client commands and the browser handlers.
 * Every /cwd command is a thin wrapper around a static BrowserWindowManager method, and that
 * method's int return becomes the command result. Grant and revoke commands run their action once
 * per selected player through executeForEachPlayer, which combines the per-player results into
 * one.
 */
package com.elvoria.cwd.platform.fabric;

import com.elvoria.cwd.BrowserWindowManager;
import com.elvoria.cwd.core.ClientPlayerArgument;
import com.elvoria.cwd.core.DisplayPermission;
import com.elvoria.cwd.core.DisplayVisibility;
import com.elvoria.cwd.entity.ClientEntitiesController;
import com.elvoria.cwd.entity.DisplayEntity;
import com.elvoria.cwd.entity.render.DisplayEntityRenderer;
import com.elvoria.cwd.net.fabric.FabricCwdClientNetworking;
import com.elvoria.cwd.net.fabric.FabricCwdNetworking;
import com.elvoria.cwd.net.fabric.FabricDisplaySyncNetwork;
import com.elvoria.cwd.net.fabric.FabricDisplaySyncPlatform;
import com.elvoria.cwd.sync.BrowserSyncManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.ToIntFunction;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Static field initializers run when the JVM first initializes this class, so the sync manager,
 * entity type and key mappings below all exist before onInitializeClient is invoked on the
 * entrypoint instance.
 */
public class CwdFabricClient implements ClientModInitializer {

    /**
     * Built once per class load with the Fabric platform and network adapters; the same instance
     * is handed out to every caller of getSync.
     */
    private static final BrowserSyncManager SYNC =
            new BrowserSyncManager(new FabricDisplaySyncPlatform(), new FabricDisplaySyncNetwork());
    /**
     * Returns the shared instance; there is no setter, so callers cannot replace it.
     */
    public static BrowserSyncManager getSync() {
        return SYNC;
    }

    /**
     * The controller must exist before DISPLAY_ENTITY_TYPE below, because that field's
     * initializer calls controller.register. Static fields initialize in source order, so moving
     * this declaration below it would hit a null controller.
     */
    public static final ClientEntitiesController controller = new ClientEntitiesController();

    /**
     * The type is registered through the controller under the id "entity" with a 1 by 1 block
     * hitbox and an eye height of 0.5, half the box height. The returned type is what the renderer
     * is bound to in onInitializeClient, so both must refer to this same field.
     */
    public static final EntityType<DisplayEntity> DISPLAY_ENTITY_TYPE = controller.register(
            "entity",
            EntityType.Builder.of(
                            DisplayEntity::new,
                            MobCategory.MISC
                    )
                    .sized(1.0F, 1.0F)
                    .eyeHeight(0.5F)
    );

    /**
     * Registered during static initialization with left Alt as its default key; players can rebind
     * it, so code should read this KeyMapping rather than check the raw Alt key.
     */
    public static final KeyMapping DISPLAY_EDITOR_KEY = KeyMappingHelper.registerKeyMapping(
            new KeyMapping(
                    "key.cwd.display_editor",
                    InputConstants.Type.KEYSYM,
                    InputConstants.KEY_LALT,
                    KeyMapping.Category.MISC
            )
    );
    /**
     * Same pattern as the editor key, with Enter as the default binding.
     */
    public static final KeyMapping DISPLAY_KEYBOARD_KEY = KeyMappingHelper.registerKeyMapping(
            new KeyMapping(
                    "key.cwd.display_keyboard",
                    InputConstants.Type.KEYSYM,
                    InputConstants.KEY_ENTER,
                    KeyMapping.Category.MISC
            )
    );

    /**
     * Called once by Fabric on client startup; all hooks registered here last for the rest of the
     * session.
     */
    @Override
    public void onInitializeClient() {
        // Payload registration runs before the client receiver is registered, so the receiver is
        // set up after the payloads exist.
        FabricCwdNetworking.registerPayloads();
        FabricCwdClientNetworking.registerClientReceiver();
        // START_LEVEL_TICK passes the ClientLevel being ticked and fires only while a level is
        // loaded, so the controller does not tick on menus.
        ClientTickEvents.START_LEVEL_TICK.register(controller::tick);
        // END_CLIENT_TICK fires on every client tick, even with no world loaded; the client
        // argument is ignored because clientTick is static and takes none.
        ClientTickEvents.END_CLIENT_TICK.register(client -> BrowserWindowManager.clientTick());
        // Binds the renderer factory to the type declared above; entities of that type need a
        // registered renderer to be drawn.
        EntityRenderers.register(DISPLAY_ENTITY_TYPE, DisplayEntityRenderer::new);
        // This only adds a listener. The command tree is built later, when Fabric fires the
        // registration event.
        registerCommands();
        // Runs last, after networking, ticking, rendering and commands are set up.
        BrowserWindowManager.registerBrowserHandlers();
    }

    /**
     * Public and static, but each call adds another listener to the registration event, so it is
     * meant to be called once, from onInitializeClient.
     */
    public static void registerCommands() {
        // The listener receives the dispatcher and registry access; registry access goes unused
        // because every argument here is a plain string, a bounded double or the player selector.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(
                    ClientCommands.literal("cwd")
                            .then(ClientCommands.literal("create")
                                    .executes(ctx -> BrowserWindowManager.create("https://google.com", 2.0, 1.125))
                                    .then(ClientCommands.literal("private")
                                            .executes(ctx -> BrowserWindowManager.create("https://google.com", 2.0, 1.125, DisplayVisibility.PRIVATE))
                                            .then(ClientCommands.argument("url", StringArgumentType.string())
                                                    .executes(ctx -> BrowserWindowManager.create(
                                                            StringArgumentType.getString(ctx, "url"),
                                                            2.0,
                                                            1.125,
                                                            DisplayVisibility.PRIVATE
                                                    ))
                                                    .then(ClientCommands.argument("width", DoubleArgumentType.doubleArg(0.25, 16.0))
                                                            .then(ClientCommands.argument("height", DoubleArgumentType.doubleArg(0.25, 16.0))
                                                                    .executes(ctx -> BrowserWindowManager.create(
                                                                            StringArgumentType.getString(ctx, "url"),
                                                                            DoubleArgumentType.getDouble(ctx, "width"),
                                                                            DoubleArgumentType.getDouble(ctx, "height"),
                                                                            DisplayVisibility.PRIVATE
                                                                    ))))))
                                    .then(ClientCommands.literal("public")
                                            .executes(ctx -> BrowserWindowManager.create("https://google.com", 2.0, 1.125, DisplayVisibility.PUBLIC))
                                            .then(ClientCommands.argument("url", StringArgumentType.string())
                                                    .executes(ctx -> BrowserWindowManager.create(
                                                            StringArgumentType.getString(ctx, "url"),
                                                            2.0,
                                                            1.125,
                                                            DisplayVisibility.PUBLIC
                                                    ))
                                                    .then(ClientCommands.argument("width", DoubleArgumentType.doubleArg(0.25, 16.0))
                                                            .then(ClientCommands.argument("height", DoubleArgumentType.doubleArg(0.25, 16.0))
                                                                    .executes(ctx -> BrowserWindowManager.create(
                                                                            StringArgumentType.getString(ctx, "url"),
                                                                            DoubleArgumentType.getDouble(ctx, "width"),
                                                                            DoubleArgumentType.getDouble(ctx, "height"),
                                                                            DisplayVisibility.PUBLIC
                                                                    ))))))
                                    .then(ClientCommands.argument("url", StringArgumentType.string())
                                            .executes(ctx -> BrowserWindowManager.create(
                                                    StringArgumentType.getString(ctx, "url"),
                                                    2.0,
                                                    1.125
                                            ))
                                            .then(ClientCommands.argument("width", DoubleArgumentType.doubleArg(0.25, 16.0))
                                                    .then(ClientCommands.argument("height", DoubleArgumentType.doubleArg(0.25, 16.0))
                                                            .executes(ctx -> BrowserWindowManager.create(
                                                                    StringArgumentType.getString(ctx, "url"),
                                                                    DoubleArgumentType.getDouble(ctx, "width"),
                                                                    DoubleArgumentType.getDouble(ctx, "height")
                                                            ))))))
                            .then(ClientCommands.literal("move")
                                    .executes(ctx -> BrowserWindowManager.moveTarget()))
                            .then(ClientCommands.literal("size")
                                    .then(ClientCommands.argument("width", DoubleArgumentType.doubleArg(0.25, 16.0))
                                            .then(ClientCommands.argument("height", DoubleArgumentType.doubleArg(0.25, 16.0))
                                                    .executes(ctx -> BrowserWindowManager.resizeTarget(
                                                            DoubleArgumentType.getDouble(ctx, "width"),
                                                            DoubleArgumentType.getDouble(ctx, "height")
                                                    )))))
                            .then(ClientCommands.literal("url")
                                    .then(ClientCommands.argument("url", StringArgumentType.greedyString())
                                            .executes(ctx -> BrowserWindowManager.setTargetUrl(
                                                    StringArgumentType.getString(ctx, "url")
                                            ))))
                            .then(ClientCommands.literal("remove")
                                    .executes(ctx -> BrowserWindowManager.removeTarget()))
                            .then(ClientCommands.literal("rotate")
                                    .then(ClientCommands.argument("yaw", DoubleArgumentType.doubleArg(-360.0, 360.0))
                                            .executes(ctx -> BrowserWindowManager.rotateTarget(
                                                    DoubleArgumentType.getDouble(ctx, "yaw"),
                                                    null
                                            ))
                                            .then(ClientCommands.argument("pitch", DoubleArgumentType.doubleArg(-80.0, 80.0))
                                                    .executes(ctx -> BrowserWindowManager.rotateTarget(
                                                            DoubleArgumentType.getDouble(ctx, "yaw"),
                                                            DoubleArgumentType.getDouble(ctx, "pitch")
                                                    )))))
                            .then(ClientCommands.literal("pin")
                                    .executes(ctx -> BrowserWindowManager.pinTarget()))
                            .then(ClientCommands.literal("unpin")
                                    .executes(ctx -> BrowserWindowManager.unpinTarget()))
                            .then(ClientCommands.literal("access")
                                    .then(ClientCommands.literal("private")
                                            .executes(ctx -> BrowserWindowManager.setTargetVisibility(DisplayVisibility.PRIVATE)))
                                    .then(ClientCommands.literal("public")
                                            .executes(ctx -> BrowserWindowManager.setTargetVisibility(DisplayVisibility.PUBLIC)))
                                    .then(ClientCommands.literal("grant")
                                            .then(ClientCommands.argument("player", ClientPlayerArgument.players())
                                                    .then(ClientCommands.literal("all")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.grantTarget(player.getUUID(), null))))
                                                    .then(ClientCommands.literal("view")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.grantTarget(player.getUUID(), DisplayPermission.VIEW))))
                                                    .then(ClientCommands.literal("input")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.grantTarget(player.getUUID(), DisplayPermission.INPUT))))
                                                    .then(ClientCommands.literal("move")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.grantTarget(player.getUUID(), DisplayPermission.MOVE))))
                                                    .then(ClientCommands.literal("content")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.grantTarget(player.getUUID(), DisplayPermission.CONTENT))))))
                                    .then(ClientCommands.literal("revoke")
                                            .then(ClientCommands.argument("player", ClientPlayerArgument.players())
                                                    .then(ClientCommands.literal("all")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.revokeTarget(player.getUUID(), null))))
                                                    .then(ClientCommands.literal("view")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.revokeTarget(player.getUUID(), DisplayPermission.VIEW))))
                                                    .then(ClientCommands.literal("input")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.revokeTarget(player.getUUID(), DisplayPermission.INPUT))))
                                                    .then(ClientCommands.literal("move")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.revokeTarget(player.getUUID(), DisplayPermission.MOVE))))
                                                    .then(ClientCommands.literal("content")
                                                            .executes(ctx -> executeForEachPlayer(ctx, player -> BrowserWindowManager.revokeTarget(player.getUUID(), DisplayPermission.CONTENT))))))));
        });
    }

    /**
     * Runs action for every player matched by the "player" argument and returns 1 only if every
     * call returned 1, otherwise 0. A failure does not stop the loop, so the rest of the players
     * are still processed. For example, per-player results 1, 0, 1 produce a final result of 0.
     */
    private static int executeForEachPlayer(CommandContext<FabricClientCommandSource> context, ToIntFunction<AbstractClientPlayer> action) {
        // Starts at 1, so a selector that matches nobody returns 1 without running the action.
        int result = 1;
        // The argument name "player" must match the name used in the grant and revoke branches of
        // the command tree, or the lookup cannot find it.
        for (AbstractClientPlayer player : ClientPlayerArgument.getPlayers(context, "player")) {
            // Any result other than 1 counts as a failure, including values above 1.
            if (action.applyAsInt(player) != 1) result = 0;
        }
        // The combined value becomes the command's result for Brigadier.
        return result;
    }
}
