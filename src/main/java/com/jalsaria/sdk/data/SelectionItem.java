/*
 * Abstract node in a tree of selectable items. Each node wraps a value, a link to its parent node
 * and its depth. Subclasses supply the children, from a local or a network source, plus a title,
 * an icon and a flag marking the last level.
 */
package com.jalsaria.sdk.data;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public abstract class SelectionItem<T> {
    protected T item;
    protected SelectionItem<T> parent;
    protected int level = 0;

    public SelectionItem(T item, SelectionItem<T> parent, int level) {
        this.item = item;
        this.parent = parent;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public T getItem() {
        return item;
    }

    public SelectionItem<T> getParent() {
        return parent;
    }

    public abstract List<? extends SelectionItem<T>> getNextLevel(Context context);
    public abstract List<? extends SelectionItem<T>> getNextLevelFromNetwork(Context context);
    public abstract String getItemTitle();
    public abstract Bitmap getItemIcon();
    public abstract boolean isLastLevel();
}
