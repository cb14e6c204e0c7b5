// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension, its players and entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    public void addEntity(Entity entity) {
        if (entity instanceof AbstractClientPlayer player) {
            players.add(player);
        }
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        players.remove(entity);
        entities.remove(entity);
    }

    public List<Entity> entities() {
        return entities;
    }

    /**
     * Ticks one entity; a failure stops the game with the entity named, as a crash report would.
     */
    public <T extends Entity> void guardEntityTick(Consumer<T> tick, T entity) {
        try {
            tick.accept(entity);
        } catch (RuntimeException exception) {
            // Throws IllegalStateException here; Minecraft reports the failure as a crash report
            // in a ReportedException.
            throw new IllegalStateException("Ticking entity " + entity, exception);
        }
    }
}
