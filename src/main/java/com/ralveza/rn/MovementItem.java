package com.ralveza.rn;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One movement of a WorkoutPlan: its strength sets and, for cardio, the accessories used.
 */
public class MovementItem {
    String id;
    String name;
    List<SetItem> sets;
    @SerializedName("cardio_accessories")
    List<CardioAccessory> cardioAccessories;
}
