// Stand-in for the HeyTap Health data SDK (com.heytap.databaseengine), which no registry serves:
// a kind of health data and the elements its points carry.
package com.heytap.databaseengine.apiv3.data;

import static com.heytap.databaseengine.apiv3.data.Element.*;

import java.util.Arrays;
import java.util.List;

/**
 * Fixed set of data types, each a name with its elements in a fixed-size list; the private
 * constructor allows no other types, and TYPE_SPORT_METADATA declares several of its elements
 * inline.
 */
public class DataType {
    public static final DataType TYPE_GYM_STRENGTH_TRAINING = new DataType("gym_strength_training",
            ELEMENT_TRAINING_TITLE, ELEMENT_TRAINING_CAPACITY, ELEMENT_DURATION, ELEMENT_CALORIE,
            ELEMENT_START_TIMESTAMP, ELEMENT_END_TIMESTAMP, ELEMENT_SPORT_MODE, ELEMENT_DATA_CLIENT,
            ELEMENT_MAX_HEART_RATE, ELEMENT_AVG_HEART_RATE);
    public static final DataType TYPE_HEART_RATE = new DataType("heart_rate", ELEMENT_HEART_RATE);
    public static final DataType TYPE_TRAINING_ACTION = new DataType("training_action",
            ELEMENT_TRAINING_ACTION, ELEMENT_ACTION_ROUNDS, ELEMENT_ACTION_COUNTERWEIGHT_1,
            ELEMENT_ACTION_COUNTERWEIGHT_2, ELEMENT_TIMES, ELEMENT_ACTION_COMPLETION_STATUS);
    public static final DataType TYPE_SPORT_METADATA = new DataType("sport_metadata",
            new Element("course_name", FORMAT_STRING), new Element("device_category", FORMAT_STRING),
            new Element("avg_step_frequency", FORMAT_INT), new Element("course_complete_count", FORMAT_INT),
            new Element("best_pace", FORMAT_INT), new Element("step", FORMAT_INT),
            new Element("avg_pace", FORMAT_INT), new Element("distance", FORMAT_INT),
            ELEMENT_START_TIMESTAMP, ELEMENT_END_TIMESTAMP, ELEMENT_DURATION, ELEMENT_CALORIE,
            ELEMENT_AVG_HEART_RATE, ELEMENT_SPORT_MODE);

    private final String name;
    private final List<Element> elements;

    private DataType(String name, Element... elements) {
        this.name = name;
        this.elements = Arrays.asList(elements);
    }

    public String getName() {
        return name;
    }

    public List<Element> getElements() {
        return elements;
    }
}
