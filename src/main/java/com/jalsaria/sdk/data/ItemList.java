package com.jalsaria.sdk.data;

import java.util.List;

/**
 * A page of list items, with the server's style string kept as text.
 */
public class ItemList {

    private String style;
    private List<Item> items;

    public String getStyle() {
        return style;
    }

    public List<Item> getItems() {
        return items;
    }
}
