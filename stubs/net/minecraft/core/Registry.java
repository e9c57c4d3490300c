// Stand-in for Minecraft's Registry: values by id, in registration order.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    /**
     * A repeated id silently overwrites here; the game's registries reject a duplicate
     * registration.
     */
    public <V extends T> V register(String id, V value) {
        byId.put(Identifier.parse(id), value);
        byValue.put(value, Identifier.parse(id));
        return value;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Set<Identifier> keySet() {
        return byId.keySet();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
