/*
 * Declares what a browser display exposes: an id and removal flag, URL loading and recall,
 * position, rotation and size, pinning to a player, render, lighting, input and audio flags,
 * access, and forwarding of mouse, keyboard, focus, navigation and script calls. It holds no state
 * or logic; implementations supply all behavior.
 */
package com.elvoria.cwd.sync;

import com.elvoria.cwd.core.DisplayAccess;
import com.elvoria.cwd.core.DisplayVector;

import java.util.UUID;

public interface SyncedBrowserDisplay {

    UUID getSyncId();

    boolean isSyncRemoved();

    void discardSyncDisplay();

    String getDisplayUrl();

    void loadDisplayUrl(String url);

    void rememberDisplayUrl(String url);

    String getBrowserUrl();

    void setDisplayPosition(double x, double y, double z);

    double getDisplayX();

    double getDisplayY();

    double getDisplayZ();

    void setDisplayRotation(float yaw, float pitch);

    float getDisplayYaw();

    float getDisplayPitch();

    void setDisplaySize(double width, double height);

    double getDisplayWidth();

    double getDisplayHeight();

    boolean isPinnedToPlayer();

    UUID getPinnedPlayerId();

    DisplayVector getPinnedDisplayOffset();

    float getPinnedYawOffset();

    float getPinnedPitch();

    /**
     * All five pinning values arrive in one call, so the flag, player id, offset, yaw offset and
     * pitch change together rather than through separate setters.
     */
    void setPinnedState(boolean pinnedToPlayer, UUID pinnedPlayerId, DisplayVector pinnedDisplayOffset,
                        float pinnedYawOffset, float pinnedPitch);

    boolean shouldRenderOnTop();

    void setRenderOnTop(boolean renderOnTop);

    boolean isFullBright();

    void setFullBright(boolean fullBright);

    boolean isInputLocked();

    void setInputLocked(boolean inputLocked);

    boolean isSpatialAudio();

    void setSpatialAudio(boolean spatialAudio);

    DisplayAccess getAccess();

    void setAccess(DisplayAccess displayAccess);

    void sendMouseMove(int x, int y);

    void sendMousePress(int x, int y, int button);

    void sendMouseRelease(int x, int y, int button);

    /**
     * Pointer coordinates are integers, but the wheel amount is a double, so fractional scroll
     * steps pass through.
     */
    void sendMouseWheel(int x, int y, double amount);

    void sendKeyPress(int key, int scancode, int modifiers);

    void sendKeyRelease(int key, int scancode, int modifiers);

    void sendKeyTyped(char chr);

    void setBrowserFocus(boolean focused);

    boolean canGoBack();

    void goBack();

    boolean canGoForward();

    void goForward();

    void reload();

    /**
     * Unlike the other browser calls, this one takes a URL alongside the script text.
     */
    void executeJavaScript(String script, String url);
}
