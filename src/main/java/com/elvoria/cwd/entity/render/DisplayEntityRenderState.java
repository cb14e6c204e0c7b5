/*
 * Holds the per-frame snapshot of one display that the renderer fills from the entity: its page
 * texture, rotation, size and control layout in world units, and the flags that pick render types,
 * colours and labels.
 */
package com.elvoria.cwd.entity.render;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

public class DisplayEntityRenderState extends EntityRenderState {
    public Identifier texture;
    public float yaw;
    public float pitch;
    public float width;
    public float height;
    public float controlMargin;

    public float toolbarHeight;
    public float toolbarGap;

    public boolean controlsVisible;
    public boolean targeted;

    public boolean pinned;
    public boolean renderOnTop;
    public boolean fullBright;
    public boolean inputLocked;

    public boolean spatialAudio;
}
