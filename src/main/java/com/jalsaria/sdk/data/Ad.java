package com.jalsaria.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One ad's detail; user is the owner's user id, which starts a chat.
 */
public class Ad implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String content;
    private ArrayList<String> images;
    private String user;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * HTML markup.
     */
    public String getContent() {
        return content;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public String getUser() {
        return user;
    }
}
