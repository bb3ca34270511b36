package android.app.wear.sensor;

/**
 * The configuration an MCU sensor reported an McuSensorEvent under.
 */
public class McuSensorConfig {
}
