package widget;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The widget's weeks (each a list of 7 day objects) and the week and day shown.
 */
public final class WeekSelection {
    public final List<List<JSONObject>> weeks;
    public final int weekIndex;
    public final int dayIndex;

    public WeekSelection() {
        this(Collections.emptyList(), 0, 0);
    }

    public WeekSelection(List<List<JSONObject>> weeks, int weekIndex, int dayIndex) {
        this.weeks = weeks;
        this.weekIndex = weekIndex;
        this.dayIndex = dayIndex;
    }
}
