// Stand-in for Minecraft's ProfilerFiller: named sections and counters.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
    void push(String name);

    void push(Supplier<String> name);

    void pop();

    void incrementCounter(String name);
}
