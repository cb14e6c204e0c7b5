// Stand-in for Minecraft's EntityRenderers: the registry of renderer providers by entity type.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        synchronized (PROVIDERS) {
            PROVIDERS.put(type, provider);
        }
    }

    /** Builds one renderer per registered entity type, with the given context. */
    public static Map<EntityType<?>, EntityRenderer<?, ?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();
        synchronized (PROVIDERS) {
            // A provider that throws passes its exception through as it is; the game rethrows it,
            // naming the entity type.
            PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        }
        return renderers;
    }
}
