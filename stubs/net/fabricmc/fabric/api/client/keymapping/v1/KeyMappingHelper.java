// Stand-in for Fabric API's KeyMappingHelper: registers a mod's key mapping with the game.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : REGISTERED) {
            if (existing.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
            }
        }
        REGISTERED.add(mapping);
        return mapping;
    }
}
