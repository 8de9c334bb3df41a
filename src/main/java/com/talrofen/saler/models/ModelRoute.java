/*
 * Holds a route result: each route has an overview polyline's points and legs, and each leg has a
 * distance as text and as an Integer value.
 */
package com.talrofen.saler.models;

import java.util.ArrayList;
import java.util.List;

public class ModelRoute {
    public List<Route> routes;
    public String status;
    public class OverviewPolyline {
        public String points;
    }
    public class Route {
        public OverviewPolyline overview_polyline;
        public List<Leg> legs = new ArrayList<Leg>();
    }
    public class Distance{
        public String text;
        public Integer value;
    }
    public class Polyline {
        public String points;
    }
    public class Leg {
        public Distance distance;
    }

}
