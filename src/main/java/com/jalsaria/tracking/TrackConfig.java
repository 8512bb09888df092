package com.jalsaria.tracking;

/**
 * Names of the tracked pages and of the values sent with them.
 */
public class TrackConfig {

    public static class TrackMobile {

        public enum PV {
            SELECTCITY, SETTINGS, LISTING, VIEWAD, VIEWADPIC, LISTCHAT, LISTFRIENDS
        }

        public enum Key {
            CITY, GPS_GEO, ADID, MY_ID, SIZE
        }
    }
}
