/*
 * Holds one exercise set read by Gson, mapping left_weight to leftWeight, and prints reps with
 * weight and unit.
 */
package com.ralveza.rn;

import com.google.gson.annotations.SerializedName;

public class SetItem {
    String reps;
    String weight;
    @SerializedName("left_weight")
    String leftWeight;
    int time;
    String unit;
    boolean done;

    @Override
    public String toString() {
        return "Set: " + reps + " reps, " + weight + unit;
    }
}
