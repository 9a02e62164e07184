/*
 * Plain mutable holder for one country entry, with a list of nested city entries that each carry
 * their own IP strings and tags.
 */
package com.android.shuttlevpn.free.proxy.gaming.et;

import java.util.List;

/**
 * ET country model
 */
public class ETCountry {

    public String name;
    public String origin_name;
    public List<String> tags;
    public String country_code;
    public List<ETCity> cities;

    public int index;

    /**
     * Static, so a city entry can be created without an enclosing country instance.
     */
    public static class ETCity {

        public List<String> ip;
        public String uuid;
        public String name;
        public String origin_name;
        public List<String> tags;
    }
}
