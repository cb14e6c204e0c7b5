/*
 * Hooks the game's KeyboardHandler at the head of keyPress and charTyped, so BrowserWindowManager
 * sees every key and typed character before the game does. When the manager returns true, the
 * callback is cancelled and the vanilla method body is skipped for that event. When it returns
 * false, the event runs on unchanged.
 */
package com.elvoria.cwd.mixin;

import com.elvoria.cwd.BrowserWindowManager;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {

    /**
     * Keys go to the browser window manager first; a consumed key never reaches the game.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void cwd$keyPress(long window, int action, KeyEvent event, CallbackInfo ci) {
        if (BrowserWindowManager.handleKeyPress(event, action)) {
            ci.cancel();
        }
    }

    /**
     * Typed characters arrive separately from key presses, so they get their own check with the
     * same cancel rule.
     */
    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void cwd$charTyped(long window, CharacterEvent event, CallbackInfo ci) {
        if (BrowserWindowManager.handleCharTyped(event)) {
            ci.cancel();
        }
    }
}
