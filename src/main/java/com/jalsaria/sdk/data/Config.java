/*
 * Gson fills each field from the config reply by name. A Download missing from the reply stays
 * null, so callers check before reading it.
 */
package com.jalsaria.sdk.data;

/**
 * Remote configuration: the two download offers.
 */
public class Config {

    private Download downloadJalsaria;
    private Download downloadOther;

    public Download getDownloadJalsaria() {
        return downloadJalsaria;
    }

    public Download getDownloadOther() {
        return downloadOther;
    }

    /**
     * Fields absent from the JSON keep their defaults: null text, and enable false.
     */
    public static class Download {
        private boolean enable;
        private String title;
        private String text;
        private String url;
        private String image;

        public boolean isEnable() {
            return enable;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }

        public String getImage() {
            return image;
        }
    }
}
