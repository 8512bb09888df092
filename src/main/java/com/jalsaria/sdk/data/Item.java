package com.jalsaria.sdk.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One entry of a list. dataSourceUrl is what a tap loads (a list or an ad); filterUrl gives the
 * list's filters and defaults its preset filter values.
 */
public class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> titles;
    private List<String> images;
    private List<Tag> tags;
    private String dataSourceUrl;
    private String filterUrl;
    private Map<String, FilterData.SelectData> defaults;

    public List<String> getTitles() {
        return titles;
    }

    public List<String> getImages() {
        return images;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public String getDataSourceUrl() {
        return dataSourceUrl;
    }

    public String getFilterUrl() {
        return filterUrl;
    }

    public Map<String, FilterData.SelectData> getDefaults() {
        return defaults;
    }

    /**
     * Colours are numbers in text, such as "0xFF4CAF50".
     */
    public static class Tag implements Serializable {

        private static final long serialVersionUID = 1L;

        private String text;
        private String color;
        private String bgColor;

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        public String getBgColor() {
            return bgColor;
        }
    }
}
