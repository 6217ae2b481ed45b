// Stand-in for the Baidu search SDK (not served by any registry here): one step of a route line,
// entered at a point and described by an instruction.
package com.baidu.mapapi.search.core;

public class RouteStep {
    private final RouteNode entrance;
    private final String instructions;

    public RouteStep(RouteNode entrance, String instructions) {
        this.entrance = entrance;
        this.instructions = instructions;
    }

    public RouteNode getEntrance() {
        return entrance;
    }

    public String getInstructions() {
        return instructions;
    }
}
