/*
 * Holds one sensor reading: four sample arrays sized once by a constructor, plus a mutable sensor,
 * config, accuracy and timestamp; toString renders every field in one line.
 */
package android.app.wear.sensor;

import java.util.Arrays;

public class McuSensorEvent {
    public int accuracy;
    /**
     * The array references are final, so the lengths are fixed at construction, but the elements
     * can still be written.
     */
    public final double[] doubleValues;
    public final int[] intValues;
    public final long[] longValues;
    public McuSensor sensor;
    public McuSensorConfig sensorConfig;
    public long timestamp;
    public final float[] values;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("McuSensorEvent{values=");
        sb.append(Arrays.toString(this.values));
        sb.append(", doubleValues=");
        sb.append(Arrays.toString(this.doubleValues));
        sb.append(", intValues=");
        sb.append(Arrays.toString(this.intValues));
        sb.append(", longValues=");
        sb.append(Arrays.toString(this.longValues));
        sb.append(", sensor=");
        sb.append(this.sensor);
        sb.append(", sensorConfig=");
        sb.append(this.sensorConfig);
        sb.append(", accuracy=");
        sb.append(this.accuracy);
        sb.append(", timestamp=");
        sb.append(this.timestamp);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Only the float array gets a length; the other three are zero-length rather than null, so
     * toString prints [] for them.
     */
    McuSensorEvent(int valuesSize) {
        this.values = new float[valuesSize];
        this.doubleValues = new double[0];
        this.intValues = new int[0];
        this.longValues = new long[0];
    }

    /**
     * Any negative size throws NegativeArraySizeException before the event exists.
     */
    McuSensorEvent(int valuesSize, int doubleValuesSize, int intValuesSize, int longValuesSize) {
        this.values = new float[valuesSize];
        this.doubleValues = new double[doubleValuesSize];
        this.intValues = new int[intValuesSize];
        this.longValues = new long[longValuesSize];
    }
}
