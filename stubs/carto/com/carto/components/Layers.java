// Stand-in for the Carto Mobile SDK's Layers: the ordered layer list of a map view (last is drawn on top).
// Changes of the list, and changes reported through changed() by layers and data sources, go to the owner.
package com.carto.components;

import com.carto.layers.Layer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public class Layers {
    private static final Set<Layers> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final List<Layer> layers = new ArrayList<>();
    private final Consumer<Object> onChange;

    public Layers(Consumer<Object> onChange) {
        this.onChange = onChange;
        LIVE.add(this);
    }

    // reports a changed layer or data source to every layer list
    public static void changed(Object source) {
        List<Layers> all;
        synchronized (LIVE) {
            all = new ArrayList<>(LIVE);
        }
        for (Layers l : all) {
            l.onChange.accept(source);
        }
    }

    public synchronized int count() {
        return layers.size();
    }

    public synchronized Layer get(int index) {
        return layers.get(index);
    }

    public synchronized List<Layer> getAll() {
        return new ArrayList<>(layers);
    }

    public void add(Layer layer) {
        synchronized (this) {
            layers.add(layer);
        }
        onChange.accept(layer);
    }

    public void insert(int index, Layer layer) {
        synchronized (this) {
            layers.add(index, layer);
        }
        onChange.accept(layer);
    }

    public void set(int index, Layer layer) {
        synchronized (this) {
            layers.set(index, layer);
        }
        onChange.accept(layer);
    }

    public boolean remove(Layer layer) {
        boolean removed;
        synchronized (this) {
            removed = layers.remove(layer);
        }
        onChange.accept(layer);
        return removed;
    }

    public void clear() {
        synchronized (this) {
            layers.clear();
        }
        onChange.accept(this);
    }
}
