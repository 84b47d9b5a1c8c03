package com.obrelio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Directions reply: routes, their legs and steps, and each step's encoded polyline. One
 * list of points per route, each point a map with "lat" and "lng" as text.
 */
public class DirectionsJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    for (double[] p : decodePoly(polyline)) {
                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put("lat", Double.toString(p[0]));
                        hm.put("lng", Double.toString(p[1]));
                        path.add(hm);
                    }
                }
            }
            routes.add(path);
        }
        return routes;
    }

    // Encoded polyline: each value is a zigzag-coded difference in 1e-5 degrees, sent in 5-bit
    // chunks from the lowest, each chunk plus 63 as a character and 0x20 set while more follow.
    private List<double[]> decodePoly(String encoded) {
        List<double[]> poly = new ArrayList<double[]>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int n = 0; n < 2; n++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[n] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            poly.add(new double[]{lat / 1E5, lng / 1E5});
        }
        return poly;
    }
}
