/*
 * Plain data holder pairing a name with an integer time value.
 */
package com.ralveza.rn;

public class CardioAccessory {
    String name;
    int time;
}
