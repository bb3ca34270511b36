package android.app.wear.sensor;

/**
 * The MCU sensor an McuSensorEvent comes from.
 */
public class McuSensor {
}
