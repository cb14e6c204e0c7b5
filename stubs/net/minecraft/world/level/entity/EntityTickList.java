// Stand-in for Minecraft's EntityTickList: the entities to tick, safe to change while iterating.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public class EntityTickList {
    private final Set<Entity> entities = new LinkedHashSet<>();

    public void add(Entity entity) {
        entities.add(entity);
    }

    public void remove(Entity entity) {
        entities.remove(entity);
    }

    public void forEach(Consumer<Entity> action) {
        for (Entity entity : new ArrayList<>(entities)) {
            action.accept(entity);
        }
    }
}
