/*
 * Drives the home-screen widget provider under Robolectric by storing a JSON snapshot in the
 * Flutter shared-preferences file, creating widget instances through the shadow AppWidgetManager
 * and reading back their views. The snapshot holds two navigation weeks starting at this week's
 * Monday, each with seven days of three hour tiles, so today always falls in the first week.
 * Broadcasts are delivered by calling onReceive directly with a widget id extra, and each widget's
 * selected date is read from the same preferences file. The tests cover drawing, the compact and
 * full layouts, placeholders for unusable snapshots, day and week navigation, deletion cleanup and
 * system-broadcast redraws.
 */
package com.obtevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OanaHomeWidgetProviderTest {
    static final LocalDate TODAY = LocalDate.now();
    /**
     * getValue runs from 1 for Monday to 7 for Sunday, so going back value - 1 days lands on
     * Monday; on a Wednesday (3) that is 2 days. TODAY_INDEX is the same offset, today's position
     * in the week.
     */
    static final LocalDate MONDAY = TODAY.minusDays(TODAY.getDayOfWeek().getValue() - 1);
    static final int TODAY_INDEX = TODAY.getDayOfWeek().getValue() - 1;

    final Context context = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    final ShadowAppWidgetManager widgets = shadowOf(manager);
    final SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);

    /** A week of 7 days from the given Monday; the day at mandratraIndex is a mandratra day. */
    static JSONArray week(LocalDate monday, int mandratraIndex) throws Exception {
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            LocalDate date = monday.plusDays(i);
            JSONArray tiles = new JSONArray();
            // Tile 0 has the sage tone and the others gold; every label carries the tile index, so
            // an assertion can tell which tile a drawn text came from.
            for (int t = 0; t < 3; t++) {
                tiles.put(new JSONObject().put("timeRange", t + "h-" + (t + 1) + "h").put("title", "T" + t)
                        .put("pillLabel", "P" + t).put("subtitle", "S" + t).put("tone", t == 0 ? "sage" : "gold"));
            }
            // Only the day at mandratraIndex is a mandratra day, so -1 makes all seven normal;
            // labels embed the ISO date, so a drawn label identifies the day shown.
            days.put(new JSONObject().put("isoDate", date.toString()).put("dayNumber", "" + date.getDayOfMonth())
                    .put("weekdayShort", "W" + i).put("volanaLabel", "Volana " + date).put("androHeaderLabel", "Andro " + date)
                    .put("badgeLabel", i == mandratraIndex ? "Fady" : "Tsara").put("daySignName", "Alahamady")
                    .put("positionLabel", "p" + i).put("role", i == mandratraIndex ? "mandratra" : "mamelona")
                    .put("isMandratra", i == mandratraIndex).put("hourTiles", tiles));
        }
        return days;
    }

    /**
     * The palette has only light colours; the second week starts seven days after the first,
     * giving navigation exactly one step forward.
     */
    static String weeksSnapshot(int mandratraIndex) throws Exception {
        return new JSONObject().put("language", "en").put("themeModeName", "light")
                .put("palette", new JSONObject().put("cardLight", "#101010").put("goldFillLight", "#00FF00"))
                .put("navigationWeeks", new JSONArray().put(week(MONDAY, mandratraIndex)).put(week(MONDAY.plusDays(7), -1)))
                .toString();
    }

    int addWidget(String snapshot) {
        // A null snapshot leaves the stored value untouched, so the widget is drawn from whatever
        // is already there.
        if (snapshot != null) prefs.edit().putString("flutter.obtevio_home_widget_snapshot_v1", snapshot).commit();
        // createWidget has the provider draw the new instance at once, so its views are ready for
        // the checks.
        return widgets.createWidget(OanaHomeWidgetProvider.class, R.layout.oana_home_widget);
    }

    String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    int visibility(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    int background(int widgetId, int viewId) {
        return ((ColorDrawable) widgets.getViewFor(widgetId).findViewById(viewId).getBackground()).getColor();
    }

    void receive(String action, int widgetId, String extra, Object value) {
        // The literal appWidgetId key is the value of AppWidgetManager.EXTRA_APPWIDGET_ID; Integer
        // and String values go to separate putExtra overloads, and null adds no extra.
        Intent intent = new Intent(context, OanaHomeWidgetProvider.class).setAction(action).putExtra("appWidgetId", widgetId);
        if (value instanceof Integer) intent.putExtra(extra, (Integer) value);
        if (value instanceof String) intent.putExtra(extra, (String) value);
        // A fresh provider instance handles each broadcast, so anything kept between broadcasts
        // has to live in the preferences.
        new OanaHomeWidgetProvider().onReceive(context, intent);
    }

    String selected(int widgetId) {
        // The selection is stored per widget under calendar_selected_date_ plus the widget id.
        return prefs.getString("calendar_selected_date_" + widgetId, null);
    }

    @Test
    public void drawsTodayFromNavigationWeeks() throws Exception {
        int id = addWidget(weeksSnapshot(-1));
        assertEquals("Volana " + TODAY, text(id, R.id.widget_month_label));
        assertEquals("Andro " + TODAY, text(id, R.id.widget_day_vintana));
        assertEquals("Today", text(id, R.id.widget_today));
        // A day card shows the position label over the sign name cut to four letters.
        assertEquals("p0\nAlah", text(id, R.id.day_v_0));
        assertEquals(Color.parseColor("#101010"), background(id, R.id.widget_root));
        // Today's card is filled with the palette's gold colour.
        assertEquals(Color.parseColor("#00FF00"), background(id, OanaHomeWidgetProvider.dayCardIds[TODAY_INDEX]));
        assertEquals(View.VISIBLE, visibility(id, R.id.normal_hours_container));
        assertEquals(View.GONE, visibility(id, R.id.mandratra_rhythm_container));
        // Hour lines join the title and a second field with a middle dot: tile 1 takes its pill
        // label, and tile 2 its subtitle.
        assertEquals("T1 · P1", text(id, R.id.hour_title_1));
        assertEquals("T2 · S2", text(id, R.id.hour_title_2));
        // The first week is shown: previous is disabled, next is enabled.
        assertFalse(widgets.getViewFor(id).findViewById(R.id.widget_previous).isEnabled());
        assertTrue(widgets.getViewFor(id).findViewById(R.id.widget_next).isEnabled());
    }

    /** The compact and the full layout last handed over for the widget, in that order. */
    RemoteViews[] layouts(int widgetId) {
        // The shadow keeps widget records in its private widgetInfos map, so the last RemoteViews
        // is read by reflection; it is a size-mapped RemoteViews whose sized entries sit in
        // mSizedRemoteViews.
        Object info = ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(widgetId);
        RemoteViews sized = ReflectionHelpers.getField(info, "lastRemoteViews");
        List<RemoteViews> layouts = ReflectionHelpers.getField(sized, "mSizedRemoteViews");
        // The compact layout is the one tied to 250x340.
        int compactIndex = ReflectionHelpers.getField(layouts.get(0), "mIdealSize").equals(new SizeF(250f, 340f)) ? 0 : 1;
        return new RemoteViews[] {layouts.get(compactIndex), layouts.get(1 - compactIndex)};
    }

    @Test
    public void compactAndFullLayoutsAreBothHandedOver() throws Exception {
        int id = addWidget(weeksSnapshot(-1));
        // apply inflates each layout into fresh views with no parent.
        View compact = layouts(id)[0].apply(context, null);
        View full = layouts(id)[1].apply(context, null);
        assertEquals(View.GONE, compact.findViewById(R.id.widget_day_subtitle).getVisibility());
        assertEquals(View.GONE, compact.findViewById(R.id.widget_status_pill).getVisibility());
        assertEquals(View.VISIBLE, full.findViewById(R.id.widget_status_pill).getVisibility());
        // The full subtitle is the short weekday label, the day of month and the ISO date, such as
        // "W2 17 · " followed by the date when today is Wednesday the 17th.
        assertEquals("W" + TODAY_INDEX + " " + TODAY.getDayOfMonth() + " · " + TODAY,
                ((TextView) full.findViewById(R.id.widget_day_subtitle)).getText().toString());
        assertEquals("Tsara", ((TextView) full.findViewById(R.id.widget_status_pill)).getText().toString());
        // The full layout applied onto the compact views shows what compact hid.
        layouts(id)[1].reapply(context, compact);
        for (int viewId : new int[] {R.id.widget_day_subtitle, R.id.widget_status_pill, R.id.widget_strip_title}) {
            assertEquals(View.VISIBLE, compact.findViewById(viewId).getVisibility());
        }
    }

    @Test
    public void redrawAfterThePlaceholderShowsTheDayStrip() throws Exception {
        // With nothing stored, the widget is first drawn as the placeholder, with the hours title
        // hidden.
        int id = addWidget(null);
        View host = widgets.getViewFor(id);
        assertEquals(View.GONE, visibility(id, R.id.widget_hours_title));
        prefs.edit().putString("flutter.obtevio_home_widget_snapshot_v1", weeksSnapshot(-1)).commit();
        // The redraw goes through the manager, which reapplies onto the existing host view rather
        // than inflating a new one.
        app.util.AppHelpers.updateAllWidgets(context);
        // The host reapplies the smallest (compact) layout onto its views; a larger host applies the full one.
        assertTrue(host == widgets.getViewFor(id));
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_hours_title));
        for (int cardId : OanaHomeWidgetProvider.dayCardIds) {
            assertEquals(View.VISIBLE, visibility(id, cardId));
        }
        // Reapplying the full layout on top also shows the strip title that the compact layout
        // leaves hidden.
        layouts(id)[1].reapply(context, host);
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_strip_title));
    }

    @Test
    public void drawsMandratraDayInDarkTheme() throws Exception {
        // One snapshot makes today the mandratra day and switches both theme and language.
        JSONObject snapshot = new JSONObject(weeksSnapshot(TODAY_INDEX)).put("themeModeName", "dark").put("language", "fr");
        int id = addWidget(snapshot.toString());
        // On a mandratra day the hour tiles give way to the rhythm container, whose badges show
        // the tiles' pill labels.
        assertEquals(View.GONE, visibility(id, R.id.normal_hours_container));
        assertEquals(View.VISIBLE, visibility(id, R.id.mandratra_rhythm_container));
        assertEquals("P2", text(id, R.id.mandratra_badge_2));
        assertEquals("Aujourd\u2019hui", text(id, R.id.widget_today));
        // The palette holds no dark colours, so the dark root colour comes from the provider
        // itself.
        assertEquals(Color.parseColor("#181512"), background(id, R.id.widget_root));
        TextView pill = widgets.getViewFor(id).findViewById(R.id.widget_status_pill);
        assertEquals(Color.parseColor("#F08C7C"), pill.getCurrentTextColor());
    }

    @Test
    public void legacyDaysNeedExactlySevenDays() throws Exception {
        // The older format is a single days array instead of navigationWeeks, and it is drawn only
        // when it has seven entries.
        JSONArray days = week(MONDAY, -1);
        int id = addWidget(new JSONObject().put("days", days).toString());
        assertEquals("Andro " + TODAY, text(id, R.id.widget_day_vintana));
        days.remove(6);
        prefs.edit().putString("flutter.obtevio_home_widget_snapshot_v1", new JSONObject().put("days", days).toString()).commit();
        // The redraw after TIME_SET sees six days and falls back to the placeholder month label.
        receive("android.intent.action.TIME_SET", id, null, null);
        assertEquals("OANA", text(id, R.id.widget_month_label));
    }

    @Test
    public void placeholderWhenSnapshotIsUnusable() throws Exception {
        String refresh = context.getString(R.string.oana_widget_refresh);
        // An expiry one millisecond in the past already counts as expired.
        JSONObject expired = new JSONObject(weeksSnapshot(-1)).put("accessValidUntilMillis", System.currentTimeMillis() - 1);
        // A week two weeks back does not contain today, so there is no day to draw.
        JSONObject otherWeek = new JSONObject().put("navigationWeeks", new JSONArray().put(week(MONDAY.minusDays(14), -1)));
        JSONObject badDate = new JSONObject(weeksSnapshot(-1));
        // An impossible calendar date in the first day's isoDate makes the whole snapshot
        // unusable.
        badDate.getJSONArray("navigationWeeks").getJSONArray(0).getJSONObject(0).put("isoDate", "2026-02-30");
        for (String snapshot : new String[] {null, "{not json", expired.toString(), otherWeek.toString(), badDate.toString()}) {
            // Clearing first means each case, including null, is judged alone with nothing left
            // from the previous one.
            prefs.edit().clear().commit();
            int id = addWidget(snapshot);
            // The snapshot text is the failure message, naming which case broke.
            assertEquals(snapshot, refresh, text(id, R.id.widget_day_vintana));
            assertEquals(View.GONE, visibility(id, R.id.day_card_0));
            // The Today button is disabled on the placeholder.
            assertFalse(widgets.getViewFor(id).findViewById(R.id.widget_today).isEnabled());
        }
        // A future expiry keeps the data.
        int id = addWidget(new JSONObject(weeksSnapshot(-1)).put("accessValidUntilMillis", System.currentTimeMillis() + 60000).toString());
        assertEquals("Andro " + TODAY, text(id, R.id.widget_day_vintana));
    }

    @Test
    public void dayCardSelectsOnlyKnownDates() throws Exception {
        int id = addWidget(weeksSnapshot(-1));
        // Monday plus 9 days is the second week's Wednesday, a date inside the snapshot, and
        // selecting it enables the previous-week button.
        String nextWeekDay = MONDAY.plusDays(9).toString();
        receive("com.obtevio.app.ACTION_SELECT_WIDGET_DAY", id, "selected_date", nextWeekDay);
        assertEquals(nextWeekDay, selected(id));
        assertEquals("Andro " + nextWeekDay, text(id, R.id.widget_day_vintana));
        assertTrue(widgets.getViewFor(id).findViewById(R.id.widget_previous).isEnabled());
        // A date outside both weeks is ignored, and the earlier selection stays.
        receive("com.obtevio.app.ACTION_SELECT_WIDGET_DAY", id, "selected_date", "1999-01-01");
        assertEquals(nextWeekDay, selected(id));
        // A widget of another provider is dropped.
        receive("com.obtevio.app.ACTION_SELECT_WIDGET_DAY", id + 100, "selected_date", nextWeekDay);
        // Nothing is stored for that id.
        assertNull(selected(id + 100));
    }

    @Test
    public void weekButtonsMoveOrClearTheSelection() throws Exception {
        int id = addWidget(weeksSnapshot(-1));
        // A delta of 1 moves the selection to the next week's Monday.
        receive("com.obtevio.app.ACTION_NAVIGATE_WIDGET_WEEK", id, "delta", 1);
        assertEquals(MONDAY.plusDays(7).toString(), selected(id));
        // Going past the last week leaves the selection unchanged.
        receive("com.obtevio.app.ACTION_NAVIGATE_WIDGET_WEEK", id, "delta", 1);
        assertEquals("no week after the last", MONDAY.plusDays(7).toString(), selected(id));
        receive("com.obtevio.app.ACTION_NAVIGATE_WIDGET_WEEK", id, "delta", -1);
        assertEquals(MONDAY.toString(), selected(id));
        // A jump of 2 from the first week would leave the snapshot, so the selection stays.
        receive("com.obtevio.app.ACTION_NAVIGATE_WIDGET_WEEK", id, "delta", 2);
        assertEquals(MONDAY.toString(), selected(id));
        // A delta of 0 clears the selection, and the widget draws today again.
        receive("com.obtevio.app.ACTION_NAVIGATE_WIDGET_WEEK", id, "delta", 0);
        assertNull(selected(id));
        assertEquals("Andro " + TODAY, text(id, R.id.widget_day_vintana));
    }

    @Test
    public void deletingAWidgetClearsItsKeys() throws Exception {
        int id = addWidget(weeksSnapshot(-1));
        // Three keys are seeded for this id and one for the next id, showing that deletion reaches
        // only the deleted ids.
        prefs.edit().putString("calendar_selected_date_" + id, TODAY.toString()).putString("day_" + id, "x")
                .putString("week_" + id, "x").putString("day_" + (id + 1), "kept").commit();
        new OanaHomeWidgetProvider().onDeleted(context, new int[] {id});
        assertFalse(prefs.contains("calendar_selected_date_" + id) || prefs.contains("day_" + id) || prefs.contains("week_" + id));
        assertEquals("kept", prefs.getString("day_" + (id + 1), null));
    }

    @Test
    public void systemBroadcastsRedrawEveryWidgetAndOptionsRedrawOne() throws Exception {
        // Both widgets are created with no snapshot stored, so both start as placeholders.
        int first = addWidget(null);
        int second = addWidget(null);
        prefs.edit().putString("flutter.obtevio_home_widget_snapshot_v1", weeksSnapshot(-1)).commit();
        Bundle options = new Bundle();
        // An options change redraws only the widget named in its extras, so the second stays a
        // placeholder.
        new OanaHomeWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        assertEquals("Andro " + TODAY, text(first, R.id.widget_day_vintana));
        assertEquals("OANA", text(second, R.id.widget_month_label));
        for (String action : new String[] {"android.intent.action.BOOT_COMPLETED", "android.intent.action.DATE_CHANGED",
                "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED", "android.intent.action.LOCALE_CHANGED"}) {
            // BOOT_COMPLETED is paired with an empty JSON object, so its redraw shows the
            // placeholder; the other actions get a full snapshot.
            prefs.edit().putString("flutter.obtevio_home_widget_snapshot_v1", action.equals("android.intent.action.BOOT_COMPLETED") ? "{}" : weeksSnapshot(-1)).commit();
            // The id -1 matches no widget, yet each of these actions redraws both widgets.
            receive(action, -1, null, null);
            String expected = action.equals("android.intent.action.BOOT_COMPLETED") ? "OANA" : "Volana " + TODAY;
            assertEquals(action, expected, text(first, R.id.widget_month_label));
            assertEquals(action, expected, text(second, R.id.widget_month_label));
        }
    }
}
