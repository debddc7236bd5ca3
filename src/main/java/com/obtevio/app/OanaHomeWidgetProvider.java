/*
 * Home-screen widget provider with seven day cards, whose view ids sit in four lists, one per card
 * part. Drawing is left to AppHelpers.updateWidget, which runs on updates, on option changes and
 * after each handled click. A click that selects a day or moves between weeks stores an ISO date
 * in FlutterSharedPreferences under a key derived from the widget id. Boot, date, time, time-zone
 * and locale broadcasts refresh every widget. Deleting a widget removes its stored keys.
 */
package com.obtevio.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.util.AppHelpers;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import widget.WeekSelection;

public final class OanaHomeWidgetProvider extends AppWidgetProvider {
    /**
     * Each of the four arrays lists ids for card positions 0 through 6 in the same order.
     */
    public static final int[] dayCardIds = {R.id.day_card_0, R.id.day_card_1, R.id.day_card_2, R.id.day_card_3, R.id.day_card_4, R.id.day_card_5, R.id.day_card_6};
    public static final int[] dayWeekdayIds = {R.id.day_w_0, R.id.day_w_1, R.id.day_w_2, R.id.day_w_3, R.id.day_w_4, R.id.day_w_5, R.id.day_w_6};
    public static final int[] dayNumberIds = {R.id.day_n_0, R.id.day_n_1, R.id.day_n_2, R.id.day_n_3, R.id.day_n_4, R.id.day_n_5, R.id.day_n_6};
    public static final int[] dayValueIds = {R.id.day_v_0, R.id.day_v_1, R.id.day_v_2, R.id.day_v_3, R.id.day_v_4, R.id.day_v_5, R.id.day_v_6};

    @Override // android.appwidget.AppWidgetProvider
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle bundle) {
        context.getClass();
        appWidgetManager.getClass();
        bundle.getClass();
        AppHelpers.updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onDeleted(Context context, int[] appWidgetIds) {
        context.getClass();
        appWidgetIds.getClass();
        // Opens the same preferences file the click handler writes, so the selected date and the
        // other per-widget keys of each deleted id are cleared.
        SharedPreferences.Editor edit = context.getSharedPreferences("FlutterSharedPreferences", 0).edit();
        for (int appWidgetId : appWidgetIds) {
            edit.remove(AppHelpers.selectedDatePrefKey(appWidgetId)).remove("day_" + appWidgetId).remove("week_" + appWidgetId);
        }
        // apply writes all removals from the loop together, asynchronously.
        edit.apply();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.getClass();
        intent.getClass();
        super.onReceive(context, intent);
        // Any of these five broadcasts refreshes every widget and skips the click handling below.
        if (ArraysKt.asList(new String[]{"android.intent.action.BOOT_COMPLETED", "android.intent.action.DATE_CHANGED", "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED", "android.intent.action.LOCALE_CHANGED"}).contains(intent.getAction())) {
            AppHelpers.updateAllWidgets(context);
            return;
        }
        if (Intrinsics.areEqual(intent.getAction(), "com.obtevio.app.ACTION_SELECT_WIDGET_DAY") || Intrinsics.areEqual(intent.getAction(), "com.obtevio.app.ACTION_NAVIGATE_WIDGET_WEEK")) {
            int widgetId = intent.getIntExtra("appWidgetId", -1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, (Class<?>) OanaHomeWidgetProvider.class));
            appWidgetIds.getClass();
            // Only widgets of this provider are handled.
            boolean isOwnWidget = false;
            for (int appWidgetId : appWidgetIds) {
                if (appWidgetId == widgetId) {
                    isOwnWidget = true;
                    break;
                }
            }
            if (isOwnWidget) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
                // Both click kinds work from this loaded snapshot: day selection checks against
                // its weeks, and navigation offsets its weekIndex.
                WeekSelection widgetWeeks = AppHelpers.loadWidgetWeeks(context, widgetId);
                List weeks = widgetWeeks.weeks;
                if (Intrinsics.areEqual(intent.getAction(), "com.obtevio.app.ACTION_SELECT_WIDGET_DAY")) {
                    String selectedDate = intent.getStringExtra("selected_date");
                    if (selectedDate != null) {
                        weeks.getClass();
                        // Flattens all weeks into one list of day objects, so the selected date is
                        // checked against every loaded day and not just one week.
                        ArrayList days = new ArrayList();
                        Iterator weekIterator = weeks.iterator();
                        while (weekIterator.hasNext()) {
                            CollectionsKt.addAll(days, (Iterable) weekIterator.next());
                        }
                        boolean found = false;
                        if (!days.isEmpty()) {
                            Iterator dayIterator = days.iterator();
                            while (dayIterator.hasNext()) {
                                if (Intrinsics.areEqual(((JSONObject) dayIterator.next()).optString("isoDate"), selectedDate)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // A date that matches no loaded day leaves the stored selection unchanged,
                        // but the widget is still redrawn below.
                        if (found) {
                            sharedPreferences.edit().putString(AppHelpers.selectedDatePrefKey(widgetId), selectedDate).apply();
                        }
                    }
                } else {
                    int delta = intent.getIntExtra("delta", 0);
                    // Only -1, 0 and 1 pass; any other delta returns without storing anything or
                    // redrawing.
                    if (delta < -1 || delta >= 2) {
                        return;
                    }
                    if (delta == 0) {
                        // A delta of 0 clears the stored selection instead of moving to another
                        // week.
                        sharedPreferences.edit().remove(AppHelpers.selectedDatePrefKey(widgetId)).apply();
                    } else {
                        // For example, weekIndex 2 with delta -1 picks week 1; an index outside
                        // weeks gives null, and nothing is stored.
                        List week = (List) CollectionsKt.getOrNull(weeks, widgetWeeks.weekIndex + delta);
                        if (week != null) {
                            JSONObject firstDay = (JSONObject) (week.isEmpty() ? null : week.get(0));
                            // Moving to the previous or next week selects that week's first day by
                            // storing its date.
                            String firstIsoDate = firstDay != null ? firstDay.optString("isoDate") : null;
                            if (firstIsoDate != null) {
                                sharedPreferences.edit().putString(AppHelpers.selectedDatePrefKey(widgetId), firstIsoDate).apply();
                            }
                        }
                    }
                }
                // Redraws only the clicked widget, also when no preference changed.
                AppHelpers.updateWidget(context, appWidgetManager, widgetId);
            }
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.getClass();
        appWidgetManager.getClass();
        appWidgetIds.getClass();
        // Each id is redrawn separately; an empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            AppHelpers.updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
