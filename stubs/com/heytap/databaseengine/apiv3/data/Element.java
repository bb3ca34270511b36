// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// a named field of a data type with its value format (1 int, 2 string, 3 float).
package com.heytap.databaseengine.apiv3.data;

/**
 * A field of a data type: a name, which DataPoint uses as the key of its value, and a format code;
 * only the int and string codes are defined here, and the package-private constructor lets
 * DataType add elements of its own.
 */
public class Element {
    public static final int FORMAT_INT = 1;
    public static final int FORMAT_STRING = 2;
    public static final Element ELEMENT_TRAINING_TITLE = new Element("training_title", FORMAT_STRING);
    public static final Element ELEMENT_TRAINING_CAPACITY = new Element("training_capacity", FORMAT_INT);
    public static final Element ELEMENT_DURATION = new Element("duration", FORMAT_INT);
    public static final Element ELEMENT_CALORIE = new Element("calorie", FORMAT_INT);
    public static final Element ELEMENT_START_TIMESTAMP = new Element("start_timestamp", FORMAT_INT);
    public static final Element ELEMENT_END_TIMESTAMP = new Element("end_timestamp", FORMAT_INT);
    public static final Element ELEMENT_SPORT_MODE = new Element("sport_mode", FORMAT_INT);
    public static final Element ELEMENT_DATA_CLIENT = new Element("data_client", FORMAT_STRING);
    public static final Element ELEMENT_MAX_HEART_RATE = new Element("max_heart_rate", FORMAT_INT);
    public static final Element ELEMENT_AVG_HEART_RATE = new Element("avg_heart_rate", FORMAT_INT);
    public static final Element ELEMENT_HEART_RATE = new Element("heart_rate", FORMAT_INT);
    public static final Element ELEMENT_TRAINING_ACTION = new Element("training_action", FORMAT_STRING);
    public static final Element ELEMENT_ACTION_ROUNDS = new Element("action_rounds", FORMAT_STRING);
    public static final Element ELEMENT_ACTION_COUNTERWEIGHT_1 = new Element("action_counterweight_1", FORMAT_INT);
    public static final Element ELEMENT_ACTION_COUNTERWEIGHT_2 = new Element("action_counterweight_2", FORMAT_INT);
    public static final Element ELEMENT_TIMES = new Element("times", FORMAT_INT);
    public static final Element ELEMENT_ACTION_COMPLETION_STATUS = new Element("action_completion_status", FORMAT_INT);

    private final String name;
    private final int format;

    Element(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }
}
