/*
 * Keeps client-side display entities that the client creates itself, plus a helper that registers
 * entity types under the cwd namespace. addEntity puts each entity in a tick list, a lookup set
 * and the current client level, in that order. tick runs the tick list, then drops removed
 * entities from both collections. The clear methods and lookups share those two collections, so
 * any removal has to update both.
 */
package com.elvoria.cwd.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.entity.EntityTickList;

public class ClientEntitiesController {
    private final EntityTickList entityTickList = new EntityTickList();
    private final Set<DisplayEntity> displayEntities = new HashSet<>();
    /**
     * Holds the last id handed out. It only goes down, so ids stay far from the small ids the
     * server assigns.
     */
    private int lastClientEntityId = Integer.MAX_VALUE;
    public void forEach(Consumer<Entity> consumer){
        entityTickList.forEach(consumer);
    }

    public void addEntity(DisplayEntity entity){
        // With no level loaded, the entity is neither tracked nor given an id.
        if (Minecraft.getInstance().level == null)
            return;

        // Client-only entities get ids counting down from Integer.MAX_VALUE
        entity.setId(--lastClientEntityId);
        // The decrement happens before the id is set, so the first entity gets Integer.MAX_VALUE -
        // 1 and the second Integer.MAX_VALUE - 2.
        entityTickList.add(entity);
        displayEntities.add(entity);

        Minecraft.getInstance().level.addEntity(entity);
    }

    public Stream<DisplayEntity> streamDisplayEntities() {
        // Removed entities stay in the set until the next tick or clear, so they are filtered out
        // here.
        return this.displayEntities.stream()
                .filter(entity -> !entity.isRemoved());
    }

    /**
     * Returns null when no live entity has that display id.
     */
    public DisplayEntity findDisplayEntity(UUID displayId) {
        return streamDisplayEntities()
                .filter(de -> de.getDisplayId().equals(displayId))
                .findFirst()
                .orElse(null);
    }

    public void clearDisplayEntities() {
        // The loop runs over a copy because it removes from displayEntities while iterating.
        for (var entity : new HashSet<>(displayEntities)) {
            entity.discard();
            entityTickList.remove(entity);
            displayEntities.remove(entity);
        }
    }

    public void clearDisplaysOutsideCurrentLevel(){
        if (Minecraft.getInstance().level == null) {
            clearDisplayEntities();
            return;
        }

        for (var entity : new HashSet<>(displayEntities)) {
            // Compares by reference, so an entity whose level is not the exact loaded ClientLevel
            // instance is discarded.
            if (entity.level() != Minecraft.getInstance().level) {
                entity.discard();
                entityTickList.remove(entity);
                displayEntities.remove(entity);
            }
        }
    }

    public void tick(ClientLevel level) {
        // Entities are only ticked every 5 game ticks
        if (level.getGameTime() % 5 != 0)
            return;

        ProfilerFiller profilerFiller = Profiler.get();
        // Removed entities are only collected during forEach and are taken out afterwards, so the
        // tick list is not changed while it is being iterated.
        Set<Entity> entitiesToDiscard = new HashSet<>();

        entityTickList.forEach(entity -> {
            if (entity.isRemoved()) {
                entitiesToDiscard.add(entity);
            } else {
                profilerFiller.push("tick (");
                level.guardEntityTick(this::tickNonPassenger, entity);
                profilerFiller.pop();
            }
        });

        for (Entity entity : entitiesToDiscard) {
            entityTickList.remove(entity);

            if (entity instanceof DisplayEntity displayEntity) {
                displayEntities.remove(displayEntity);
            }
        }
    }

    public void tickNonPassenger(Entity entity) {
        // Stores the current position and rotation as the previous ones before tick moves the
        // entity.
        entity.setOldPosAndRot();
        ProfilerFiller profiler = Profiler.get();
        ++entity.tickCount;
        profiler.push(() -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        profiler.incrementCounter("tickNonPassenger");
        entity.tick();

        profiler.pop();
    }

    private <T extends Entity> EntityType<T> register(ResourceKey<EntityType<?>> resourceKey, EntityType.Builder<T> builder) {
        return  Registry.register(BuiltInRegistries.ENTITY_TYPE, resourceKey, builder.build(resourceKey));
    }

    private ResourceKey<EntityType<?>> entityTypeKey(String path) {
        // For example, the path "display" gives the key cwd:display.
        return ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("cwd", path));
    }

    public <T extends Entity> EntityType<T> register(String path, EntityType.Builder<T> builder) {
        return this.register(entityTypeKey(path), builder);
    }
}
