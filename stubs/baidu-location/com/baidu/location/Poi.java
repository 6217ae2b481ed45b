// Stand-in for the Baidu location SDK (not served by any registry here): a point of interest near
// a fix. The stand-in has no POI service, so its fixes carry an empty POI list.
package com.baidu.location;

public class Poi {
    private final String id;
    private final String name;
    private final double rank;

    public Poi(String id, String name, double rank) {
        this.id = id;
        this.name = name;
        this.rank = rank;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getRank() {
        return rank;
    }
}
