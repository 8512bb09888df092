/*
 * Holds one city as Gson decodes it from the city list. It is Serializable so it can go through
 * Java serialization, such as IOUtil's file store.
 */
package com.jalsaria.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A city, or a province whose sub-cities are listed in cities.
 */
public class City implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String englishName;
    /**
     * Null for a plain city. A province lists its sub-cities here, each a City that may nest
     * again.
     */
    private ArrayList<City> cities;

    /**
     * A city built here has no sub-cities, so getCities returns null.
     */
    public City(String id, String name, String englishName) {
        this.id = id;
        this.name = name;
        this.englishName = englishName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEnglishName() {
        return englishName;
    }

    public ArrayList<City> getCities() {
        return cities;
    }
}
