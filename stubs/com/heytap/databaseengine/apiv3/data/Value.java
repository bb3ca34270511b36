// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// the value of one element of a point; reading it in the wrong format throws.
package com.heytap.databaseengine.apiv3.data;

public class Value {
    private final Object value;

    Value(Object value) {
        this.value = value;
    }

    public boolean isSet() {
        return value != null;
    }

    public int asInt() {
        if (!(value instanceof Integer)) {
            throw new IllegalStateException("value is not an int: " + value);
        }
        return (Integer) value;
    }

    public String asString() {
        if (!(value instanceof String)) {
            throw new IllegalStateException("value is not a string: " + value);
        }
        return (String) value;
    }

    public float asFloat() {
        if (!(value instanceof Number)) {
            throw new IllegalStateException("value is not a number: " + value);
        }
        return ((Number) value).floatValue();
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
