/*
 * Plain data holder for a workout plan read by Gson; the JSON key "datestr" fills dateStr.
 */
package com.ralveza.rn;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WorkoutPlan {
    String id;
    String title;
    long start;
    long end;
    @SerializedName("datestr")
    String dateStr;
    List<MovementItem> movement;
}
