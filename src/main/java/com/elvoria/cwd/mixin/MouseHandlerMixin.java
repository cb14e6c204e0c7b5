package com.elvoria.cwd.mixin;

import com.elvoria.cwd.BrowserWindowManager;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    /**
     * Clicks on a looked-at display go to the browser window manager first; a consumed click never
     * reaches the game.
     */
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void cwd$onButton(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        if (BrowserWindowManager.handleMouseButton(buttonInfo, action)) {
            ci.cancel();
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void cwd$onScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (BrowserWindowManager.handleMouseScroll(yOffset)) {
            ci.cancel();
        }
    }

    /**
     * Motion always reaches the game as well; the manager only moves its virtual cursor.
     */
    @Inject(method = "onMove", at = @At("HEAD"))
    private void cwd$onMove(long window, double x, double y, CallbackInfo ci) {
        BrowserWindowManager.handleMouseMove(x, y);
    }
}
