/*
 * Gathers static helpers for several unrelated jobs. Parcel fields are read through readSize,
 * which decodes each field header; the typed readers check or skip by that size, and
 * readObjectHeader with enforceNoOverread brackets a whole object. Home-screen widgets are drawn
 * by updateWidget calling buildWidgetViews, which reads a JSON snapshot from the Flutter shared
 * preferences and takes its week and day from loadWidgetWeeks. Secure-storage migration helpers
 * copy, clean and unmark preferences using a status key and the _BACKUP and _MIGRATED suffixes.
 * The rest cover deep equality and hashing, lenient formatting, index checks, hex conversion, and
 * pre-API-28 key dispatch with reflective lookups cached in static fields.
 */
package app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SizeF;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RemoteViews;
import android.widget.TextView;

import api.ApiClient;
import api.ApiFailure;
import api.ConnectionCallback;
import api.ConnectionFailureListener;

import bundlecompat.BundleApi34;

import clientoptions.ClientOptions;

import clients.DefaultClient;

import clientsettings.ClientSettings;

import com.obtevio.app.MainActivity;
import com.obtevio.app.OanaHomeWidgetProvider;
import com.obtevio.app.R;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.play_billing.b4_2;
import com.google.android.gms.internal.play_billing.c4_2;
import com.google.android.gms.internal.play_billing.q2_2;

import connection.ConnectionListener;

import core.CoreUtils;

import io.flutter.embedding.engine.FlutterEngine;

import errors.ParseException;

import extensions.ExtensionLevel;

import failures.Failures;

import gms.GmsChecks;

import io.flutter.plugins.GeneratedPluginRegistrant;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import keycompat.KeyDispatchCompat;
import keycompat.KeyEventTarget;
import keycompat.UnhandledKeyTracker;

import keysets.KeyHandle;
import keysets.NamedKey;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import media.ImageAndVideo;
import media.ImageOnly;
import media.VideoOnly;
import media.VisualMediaType;

import org.json.JSONArray;
import org.json.JSONObject;

import picker.PickRequest;

import registry.NameRegistry;

import securestorage.ConfigSource;
import securestorage.StorageOptions;

import tasks.TaskSource;

import widget.WeekSelection;

import widgetcompat.RemoteViewsApi31;

/**
 * Instances exist only through subclasses, which implement the five abstract callbacks at the end
 * and can override buildClient; every other method here is static and needs no instance.
 */
public abstract class AppHelpers {
    public static Context sharedContext;
    public static Boolean cachedFlag;
    public static Class cachedClass;
    public static Method cachedMethod;
    /**
     * Set once the reflective lookup of onMenuKeyEvent has been tried, even when it failed, so the
     * lookup runs at most once while this class is loaded; onMenuKeyEventMethod stays null after a
     * failed lookup.
     */
    public static boolean methodLookedUp;
    public static Method onMenuKeyEventMethod;
    /**
     * Same one-time guard for the reflective lookup of the dialog's key listener field;
     * onKeyListenerField stays null if that field was not found.
     */
    public static boolean fieldLookedUp;
    public static Field onKeyListenerField;

    /**
     * Treats 0.0f and -0.0f as equal and any NaN as equal to any other NaN, unlike plain ==, which
     * never matches NaN. Example: floatsEqual(NaN, NaN) is true and floatsEqual(-0.0f, 0.0f) is
     * true.
     */
    public static boolean floatsEqual(float a, float b) {
        float a2 = (a == 0.0f) ? 0.0f : a;
        float b2 = (b == 0.0f) ? 0.0f : b;
        return a2 == b2 || (Float.isNaN(a) && Float.isNaN(b));
    }

    /**
     * Looks up a registered keyset by name while holding the registry's lock, so the containsKey
     * check and the get see the same map state; an unknown name throws GeneralSecurityException
     * instead of returning null.
     */
    public static KeyHandle getKeyHandleByName(String name) throws GeneralSecurityException {
        NamedKey keyset;
        NameRegistry keysetManager = NameRegistry.INSTANCE;
        synchronized (keysetManager) {
            if (!keysetManager.entries.containsKey(name)) {
                throw new GeneralSecurityException("Name " + name + " does not exist");
            }
            keyset = (NamedKey) keysetManager.entries.get(name);
        }
        return new KeyHandle(2, keyset);
    }

    /**
     * Returns how many items the picker may return: the requested maxItems when it is below the
     * platform limit, otherwise the limit. Example with a limit of 100: maxItems 5 gives 5,
     * maxItems 500 gives 100, and null gives 100.
     */
    public static int getMaxPickImagesLimit(PickRequest input) {
        Long maxItems = input.maxItems;
        // On API 33 and above, or API 30 and above with extension level 2 or more, the MediaStore
        // limit applies; older systems get no limit, expressed as Integer.MAX_VALUE.
        int maxLimit = (Build.VERSION.SDK_INT < 33 && (Build.VERSION.SDK_INT < 30 || ExtensionLevel.current() < 2))
                ? Integer.MAX_VALUE : MediaStore.getPickImagesMaxLimit();
        if (maxItems != null && maxItems < maxLimit) {
            // toIntExact cannot overflow upward because maxItems is already below an int limit; it
            // could throw ArithmeticException only for a negative value below Integer.MIN_VALUE.
            return Math.toIntExact(maxItems);
        }
        return maxLimit;
    }

    /**
     * Returns the value for key only when it is an instance of clazz, otherwise null. API 34 and
     * above delegate to BundleApi34; older versions read untyped and filter with isInstance, so a
     * missing key or a value of another class also gives null.
     */
    public static Object getParcelableCompat(Bundle bundle, String key, Class clazz) {
        if (Build.VERSION.SDK_INT >= 34) {
            return BundleApi34.getParcelable(bundle, key, clazz);
        }
        Parcelable parcelable = bundle.getParcelable(key);
        return clazz.isInstance(parcelable) ? parcelable : null;
    }

    /**
     * Passes context to GmsChecks.checkNotNull before use, then builds a DefaultClient with
     * freshly constructed ClientOptions, so each call returns a new client.
     */
    public static DefaultClient createClient(Context context) {
        GmsChecks.checkNotNull(context);
        ClientOptions options = new ClientOptions();
        return new DefaultClient(context, options);
    }

    /**
     * Asks the package manager for an activity that handles the PICK_IMAGES action;
     * resolveActivity returns null when no installed activity matches, so callers must handle
     * null.
     */
    public static ResolveInfo resolvePickImagesActivity(Context context) {
        Intent intent = new Intent("androidx.activity.result.contract.action.PICK_IMAGES");
        return context.getPackageManager().resolveActivity(intent, 1114112);
    }

    public static String getMimeType(VisualMediaType input) {
        if (input instanceof ImageOnly) return "image/*";
        if (input instanceof VideoOnly) return "video/*";
        if (input instanceof ImageAndVideo) return null;
        throw new ParseException();
    }

    /**
     * Scans configSource.configPrefs and returns true at the first key ending in _MIGRATED that
     * contains serviceName anywhere, so a service name that is a substring of another also matches
     * that other's markers. configSource.keyPrefs is not consulted.
     */
    public static boolean hasMigratedKey(ConfigSource configSource, String serviceName) {
        SharedPreferences prefs = (SharedPreferences) configSource.configPrefs;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("_MIGRATED") && key.contains(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a single-bit flag from 1 up to 512 into its bit position 0 to 9, for example 64
     * gives 6. Zero, values with several bits set such as 3, and anything above 512 go to
     * Exceptions.throwIllegalArgument with the value in the message.
     */
    public static int bitToIndex(int type) {
        switch (type) {
            case 1:   return 0;
            case 2:   return 1;
            case 4:   return 2;
            case 8:   return 3;
            case 16:  return 4;
            case 32:  return 5;
            case 64:  return 6;
            case 128: return 7;
            case 256: return 8;
            case 512: return 9;
            default:
                Exceptions.throwIllegalArgument("type needs to be >= FIRST and <= LAST, type=" + type);
                return 0;
        }
    }

    /**
     * As a signed byte, -65 is 0xBF, so the test is false only for 0x80 through 0xBF, the UTF-8
     * continuation bytes, and true for ASCII and for bytes 0xC0 and up.
     */
    public static boolean isAsciiOrLeadByte(byte b) {
        return b > -65;
    }

    public static void walkParentViews(InputConnection inputConnection, EditorInfo editorInfo, TextView textView) {
        if (inputConnection == null || editorInfo.hintText != null) return;

        ViewParent parent = textView.getParent();
        while (parent instanceof View) {
            parent = parent.getParent();
        }
    }

    /**
     * A null or blank string gives defaultColor without parsing; a string Color.parseColor
     * rejects, such as #GG0000, is caught and also gives defaultColor, while #FF0000 parses
     * normally.
     */
    public static int parseColorOrDefault(String hex, int defaultColor) {
        if (hex == null || StringsKt.isBlank(hex)) return defaultColor;
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /**
     * The field header must declare exactly 4 bytes, otherwise ParseException is thrown before
     * anything is read; any non-zero int reads as true.
     */
    public static boolean readBoolean(int param, Parcel parcel) {
        enforceExpectedSize(parcel, param, 4);
        return parcel.readInt() != 0;
    }

    /**
     * Shared pattern of the variable-length readers: size comes from the header, possibly
     * consuming an extra int, start is taken after that, size 0 means the field is null and
     * nothing more is read, and afterwards the position is forced to start + size so the next
     * field begins where the header says, whatever the platform reader consumed.
     */
    public static IBinder readStrongBinder(int param, Parcel parcel) {
        int size = readSize(param, parcel);
        int start = parcel.dataPosition();
        if (size == 0) return null;
        IBinder value = parcel.readStrongBinder();
        parcel.setDataPosition(start + size);
        return value;
    }

    /**
     * Requires a declared size of 4, so a field declared as 8 bytes throws with the message
     * Expected size 4 got 8 (0x8) instead of being read halfway.
     */
    public static int readInt(int param, Parcel parcel) {
        enforceExpectedSize(parcel, param, 4);
        return parcel.readInt();
    }

    /**
     * Requires a declared size of 8; a 4-byte field throws with the message Expected size 8 got 4
     * (0x4).
     */
    public static long readLong(int param, Parcel parcel) {
        enforceExpectedSize(parcel, param, 8);
        return parcel.readLong();
    }

    /**
     * Builds the week list and the selected position for one widget from the stored JSON snapshot.
     * Any exception, an expired access time, or today's date not appearing in the weeks yields an
     * empty WeekSelection.
     */
    public static WeekSelection loadWidgetWeeks(Context context, int appWidgetId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
            // A missing snapshot becomes an empty JSON object, which parses but has no weeks, so
            // it reaches the empty selection through the normal path rather than through the
            // catch.
            String json = prefs.getString("flutter.obtevio_home_widget_snapshot_v1", "{}");
            if (json == null) json = "{}";
            JSONObject snapshot = new JSONObject(json);

            // Check access validity
            if (snapshot.has("accessValidUntilMillis") && !snapshot.isNull("accessValidUntilMillis")) {
                // An absent or JSON-null accessValidUntilMillis means no expiry; only a present
                // value is compared with the clock.
                long validUntil = snapshot.optLong("accessValidUntilMillis");
                // Expiry is inclusive: a validUntil equal to the current time already counts as
                // expired.
                if (validUntil <= System.currentTimeMillis()) {
                    return new WeekSelection();
                }
            }

            // Load navigation weeks
            List<List<JSONObject>> navigationWeeks;
            // navigationWeeks takes priority; the flat days array is read only when
            // navigationWeeks is absent, not when it is present but empty.
            JSONArray navigationWeeksArray = snapshot.optJSONArray("navigationWeeks");
            if (navigationWeeksArray != null) {
                navigationWeeks = new ArrayList<>();
                for (int i = 0; i < navigationWeeksArray.length(); i++) {
                    JSONArray weekArray = navigationWeeksArray.optJSONArray(i);
                    if (weekArray != null) {
                        List<JSONObject> week = new ArrayList<>();
                        for (int j = 0; j < weekArray.length(); j++) {
                            JSONObject dayObj = weekArray.optJSONObject(j);
                            // Entries that are not JSON objects are dropped before counting, so
                            // seven objects plus a stray number still make a seven-day week.
                            if (dayObj != null) week.add(dayObj);
                        }
                        // A week is kept only with exactly seven day objects that each have a
                        // valid isoDate; a failing week is dropped, so later weeks move down one
                        // index.
                        if (week.size() == 7 && !week.isEmpty()) {
                            if (week.stream().anyMatch(d -> !CoreUtils.isIsoDate(d.optString("isoDate")))) {
                                week = null;
                            }
                        } else {
                            week = null;
                        }
                        if (week != null) navigationWeeks.add(week);
                    }
                }
            } else {
                JSONArray daysArray = snapshot.optJSONArray("days");
                List<JSONObject> singleWeek;
                if (daysArray == null) {
                    singleWeek = (List) EmptyList.INSTANCE;
                } else {
                    singleWeek = new ArrayList<>();
                    for (int i = 0; i < daysArray.length(); i++) {
                        JSONObject dayObj = daysArray.optJSONObject(i);
                        if (dayObj != null) singleWeek.add(dayObj);
                    }
                }
                // The flat days array becomes a single week only when it holds exactly seven
                // objects; unlike navigationWeeks, its isoDate values are not validated here.
                navigationWeeks = singleWeek.size() == 7
                        ? CollectionsKt.listOf(singleWeek)
                        : (List) EmptyList.INSTANCE;
            }

            // Try to select today's date
            String todayIso = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // Flattening lets one position map back to a week and a day: every kept week has seven
            // entries, so index / 7 is the week and index % 7 the day.
            List<String> allIsoDates = new ArrayList<>();
            for (List<JSONObject> week : navigationWeeks) {
                for (JSONObject day : week) {
                    allIsoDates.add(day.optString("isoDate"));
                }
            }

            // Nothing is selected unless today's date is present in the loaded weeks, even when a
            // saved selection would still be found, so a snapshot that no longer covers today
            // yields the empty selection.
            if (CoreUtils.isIsoDate(todayIso) && allIsoDates.contains(todayIso)) {
                // A saved per-widget date wins over today; if that date is no longer in the list,
                // indexOf gives -1 and today's position is used instead.
                String selectedIso = prefs.getString(selectedDatePrefKey(appWidgetId), null);
                String effectiveIso = selectedIso != null ? selectedIso : todayIso;
                int targetIndex = allIsoDates.indexOf(effectiveIso);
                if (targetIndex < 0) targetIndex = allIsoDates.indexOf(todayIso);
                // Example: with two weeks loaded and the chosen date at flat index 10, the
                // selection is week 1, day 3.
                return new WeekSelection(
                        navigationWeeks,
                        targetIndex / 7,
                        targetIndex % 7
                );
            }

            return new WeekSelection();
        } catch (Exception e) {
            // A JSON error or any other exception gives the same empty selection as the expired or
            // out-of-range cases.
            return new WeekSelection();
        }
    }

    /**
     * Decodes a field header: when the upper 16 bits are not all ones they hold the size directly,
     * so 0x00080003 gives 8; when they are all ones, as in 0xFFFF0003, the size is the next int in
     * the parcel and this call consumes it. Callers that record dataPosition must do so after this
     * call.
     */
    public static int readSize(int param, Parcel parcel) {
        return (param & 0xFFFF0000) != -65536
                ? (param >> 16) & 0xFFFF
                : parcel.readInt();
    }

    /**
     * Finds and calls the static registerWith(FlutterEngine) through reflection; a missing method
     * or an exception inside it is logged with the engine and the cause instead of propagating,
     * and the engine continues without those registrations.
     */
    public static void registerGeneratedPlugins(FlutterEngine engine) {
        try {
            Class<?> clazz = GeneratedPluginRegistrant.class;
            Method method = clazz.getDeclaredMethod("registerWith", FlutterEngine.class);
            method.invoke(null, engine);
        } catch (Exception e) {
            Log.e("GeneratedPluginsRegister", "Tried to automatically register plugins with FlutterEngine (" + engine + ") but could not find or invoke the GeneratedPluginRegistrant.");
            Log.e("GeneratedPluginsRegister", "Received exception while registering", e);
        }
    }

    /**
     * Per-widget preference key for the chosen day, for example widget 42 gives
     * calendar_selected_date_42; loadWidgetWeeks reads it from the FlutterSharedPreferences file.
     */
    public static String selectedDatePrefKey(int appWidgetId) {
        return "calendar_selected_date_" + appWidgetId;
    }

    /**
     * A successful Status sets result on the task source; any other Status is converted by
     * GmsChecks.toException and set as the failure on taskCompletionSource.task.
     */
    public static void setResultOrException(Status status, Object result, TaskSource taskCompletionSource) {
        if (status.isSuccess()) {
            taskCompletionSource.setResult(result);
        } else {
            ApiFailure exception = GmsChecks.toException(status);
            taskCompletionSource.task.setException(exception);
        }
    }

    /**
     * Advances past a field whose content is not needed, using the same size header as the
     * readers; when the header carries the extended size, that size int is consumed first and the
     * skip starts after it.
     */
    public static void skipUnknownField(int param, Parcel parcel) {
        int size = readSize(param, parcel);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /**
     * Converts each Address into a map with fixed keys, keeping list order; fields the Address
     * lacks are stored as null values rather than left out.
     */
    public static ArrayList addressesToMaps(List addresses) {
        ArrayList result = new ArrayList(addresses.size());

        for (Object obj : addresses) {
            Address address = (Address) obj;
            HashMap map = new HashMap();

            String line = address.getAddressLine(0);
            String street = null;
            if (line != null && !line.isEmpty()) {
                StringTokenizer tokenizer = new StringTokenizer(line, ",", false);
                if (tokenizer.hasMoreTokens()) {
                    street = tokenizer.nextToken();
                }
            }

            map.put("name", address.getFeatureName());
            map.put("street", street);
            map.put("isoCountryCode", address.getCountryCode());
            map.put("country", address.getCountryName());
            map.put("thoroughfare", address.getThoroughfare());
            map.put("subThoroughfare", address.getSubThoroughfare());
            map.put("postalCode", address.getPostalCode());
            map.put("administrativeArea", address.getAdminArea());
            map.put("subAdministrativeArea", address.getSubAdminArea());
            map.put("locality", address.getLocality());
            map.put("subLocality", address.getSubLocality());

            result.add(map);
        }

        return result;
    }

    /**
     * Redraws each placed instance of the widget provider; with no instances the method returns
     * without calling updateWidget.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] widgetIds = manager.getAppWidgetIds(
                new ComponentName(context, OanaHomeWidgetProvider.class)
        );
        widgetIds.getClass();
        if (widgetIds.length == 0) return;

        for (int widgetId : widgetIds) {
            updateWidget(context, manager, widgetId);
        }
    }

    /**
     * Chooses between the compact and full layouts for one widget. The full height grows with the
     * font scale but never drops below 420: fontScale 1.3 gives 546 and fontScale 0.85 gives 420.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        float fullHeight = Math.max(fontScale, 1.0f) * 420.0f;

        // From API 31 both layouts are built and passed together as one size map to
        // RemoteViewsApi31.fromSizeMap: 250x340 for compact and 250 by fullHeight for full, with
        // the LinkedHashMap keeping the compact entry first.
        if (Build.VERSION.SDK_INT >= 31) {
            Pair[] sizeViews = {
                    new Pair(
                            new SizeF(250f, 340f),
                            buildWidgetViews(context, appWidgetId, true)
                    ),
                    new Pair(
                            new SizeF(250f, fullHeight),
                            buildWidgetViews(context, appWidgetId, false)
                    )
            };
            int capacity = MapsKt.mapCapacity(sizeViews.length);
            LinkedHashMap map = new LinkedHashMap(capacity);
            for (Pair sv : sizeViews) {
                map.put(sv.getFirst(), sv.getSecond());
            }
            appWidgetManager.updateAppWidget(
                    appWidgetId,
                    RemoteViewsApi31.fromSizeMap(map)
            );
            return;
        }

        // Older versions draw a single layout: compact when the reported minimum height is below
        // fullHeight, with 250 assumed when the option is missing, so at font scale 1 a 300-high
        // widget is compact and a 420-high one is full.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        boolean showCompact = options.getInt("appWidgetMinHeight", 250) < fullHeight;

        appWidgetManager.updateAppWidget(
                appWidgetId,
                buildWidgetViews(context, appWidgetId, showCompact)
        );
    }

    /**
     * Starts reading an object: reads its header int, takes the object length through readSize,
     * and returns the end position that enforceNoOverread checks once the object's fields are
     * read.
     */
    public static int readObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int length = readSize(header, parcel);
        int start = parcel.dataPosition();
        // Only the low 16 bits of the header are compared with the fixed object marker; a mismatch
        // throws with the whole header in hex.
        if ((char) header != '\u4f45') {
            String hex = Integer.toHexString(header);
            throw new ParseException("Expected object header. Got 0x".concat(hex), parcel);
        }
        int end = length + start;
        // end < start catches a negative or overflowing length, and end > dataSize catches a
        // length running past the parcel; start 100, length 50 and dataSize 120 give end 150 and
        // throw.
        if (end < start || end > parcel.dataSize()) {
            throw new ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    /**
     * Substitutes arguments for %s markers in order and never fails on a count mismatch: extra
     * markers stay in the text and surplus arguments are appended in square brackets. Example:
     * template %s (%s) with index, 5, 9 gives index (5) [9]. The args array is overwritten with
     * the string forms.
     */
    public static String lenientFormat(String template, Object... args) {
        // Convert all args to strings first
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            String text;
            if (arg == null) {
                text = "null";
            } else {
                // A toString that throws is replaced by class name, identity hash and exception
                // class and logged as a warning, so building an error message cannot itself fail
                // on a bad argument.
                try {
                    text = arg.toString();
                } catch (Exception e) {
                    String className = arg.getClass().getName();
                    String hashcode = Integer.toHexString(System.identityHashCode(arg));
                    String errorMsg = className + "@" + hashcode;
                    String logMsg = "Exception during lenientFormat for " + errorMsg;
                    Logger logger = Logger.getLogger("com.google.common.base.Strings");
                    logger.logp(
                            Level.WARNING,
                            "com.google.common.base.Strings",
                            "lenientToString",
                            logMsg,
                            e
                    );
                    String exName = e.getClass().getName();
                    text = "<" + errorMsg + " threw " + exName + ">";
                }
            }
            args[i] = text;
        }

        int currentIndex = 0;
        // Presizes for the template plus about 16 characters per argument; the builder still grows
        // when the strings are longer.
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int argIndex = 0;
        while (argIndex < args.length) {
            int placeholderIndex = template.indexOf("%s", currentIndex);
            if (placeholderIndex == -1) {
                break;
            }
            builder.append(template, currentIndex, placeholderIndex).append(args[argIndex++]);
            // Skips the two characters of %s so the next search starts after this marker, not on
            // it.
            currentIndex = placeholderIndex + 2;
        }
        builder.append(template, currentIndex, template.length());

        // Example of the surplus path: argIndex 1 with arguments a, b, c appends [b, c] after the
        // template text.
        if (argIndex < args.length) {
            builder.append(" [");
            builder.append(args[argIndex]);

            for (int i = argIndex + 1; i < args.length; i++) {
                builder.append(", ").append(args[i]);
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Throws ParseException when the declared field size differs from the fixed width the caller
     * expects; the message shows the actual size in decimal and hex.
     */
    public static void enforceExpectedSize(Parcel parcel, int f, int expectedSize) {
        int actualSize = readSize(f, parcel);
        if (actualSize != expectedSize) {
            String hexSize = Integer.toHexString(actualSize);
            String message = "Expected size " + expectedSize + " got " + actualSize + " (0x" + hexSize + ")";
            throw new ParseException(message, parcel);
        }
    }

    /**
     * Copies current encrypted values and wrapped keys to _BACKUP entries before a migration,
     * guarded by a status string read from configSource.configPrefs or, if absent there, from
     * configSource.keyPrefs. complete or deleted skips the work; started means an earlier run
     * stopped midway, so its partial copies are removed before copying again.
     */
    public static void createBackup(
            SharedPreferences configBackupPrefs,
            SharedPreferences keyBackupPrefs,
            ConfigSource configSource,
            StorageOptions config,
            String serviceName
    ) {
        SharedPreferences configPrefs = (SharedPreferences) configSource.configPrefs;
        String status = configPrefs.getString("FlutterSecureStorageBackupStatus", null);
        if (status == null) {
            SharedPreferences keyPrefs = (SharedPreferences) configSource.keyPrefs;
            status = keyPrefs.getString("FlutterSecureStorageBackupStatus", null);
        }
        if ("complete".equals(status) || "deleted".equals(status)) {
            Log.d("MigrationBackup", "Backup already exists (status: " + status + "), skipping");
        } else {
            if ("started".equals(status)) {
                Log.w("MigrationBackup", "Found incomplete backup (status: started), deleting and restarting");
                deleteBackupEntries(configBackupPrefs, keyBackupPrefs, serviceName);
            }
            Log.i("MigrationBackup", "Starting backup creation (rename operation)...");
            // Writing started before copying and complete only after both commits succeed means a
            // failure in between leaves started for the next call to clean up. With
            // trackBackupStatus false no status is written, so each call copies again.
            if (config.trackBackupStatus) {
                SharedPreferences.Editor editor = configPrefs.edit();
                editor.putString("FlutterSecureStorageBackupStatus", "started");
                editor.commit();
            }
            int dataCount = 0;
            SharedPreferences.Editor backupEditor = configBackupPrefs.edit();
            // Copies within the same preferences: each String value whose key contains serviceName
            // gets a twin under key_BACKUP. Keys already ending in _BACKUP are skipped so backups
            // are not backed up again, and non-String values are not copied. The loop reads a
            // getAll snapshot while edits wait in the editor until commit.
            for (Map.Entry<String, ?> entry : configBackupPrefs.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String && key.contains(serviceName) && !key.endsWith("_BACKUP")) {
                    backupEditor.putString(key + "_BACKUP", (String) value);
                    dataCount++;
                }
            }
            // If the data copy does not commit, the key copy is not attempted and a tracked status
            // stays at started.
            if (!backupEditor.commit()) {
                Failures.reportFailure("Failed to copy encrypted data to backup");
            } else {
                int keyCount = 0;
                SharedPreferences.Editor keyBackupEditor = keyBackupPrefs.edit();
                for (Map.Entry<String, ?> entry : keyBackupPrefs.getAll().entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Unlike the data pass, every String in the key preferences is copied
                    // regardless of serviceName.
                    if (value instanceof String && !key.endsWith("_BACKUP")) {
                        keyBackupEditor.putString(key + "_BACKUP", (String) value);
                        keyCount++;
                    }
                }
                if (!keyBackupEditor.commit()) {
                    Failures.reportFailure("Failed to copy wrapped keys to backup");
                } else {
                    if (config.trackBackupStatus) {
                        SharedPreferences.Editor editor = configPrefs.edit();
                        editor.putString("FlutterSecureStorageBackupStatus", "complete");
                        editor.commit();
                    }
                    // dataCount and keyCount are the values queued for copy before commit, not
                    // entries read back afterwards.
                    Log.i("MigrationBackup", "Backup complete: " + dataCount + " data items, " + keyCount + " wrapped keys, 0 ESP items - originals preserved until migration succeeds");
                }
            }
        }
    }

    /**
     * Same size-bounded read as readStrongBinder, for a Bundle; a zero size gives null.
     */
    public static Bundle readBundle(int param, Parcel parcel) {
        int size = readSize(param, parcel);
        int start = parcel.dataPosition();
        if (size == 0) return null;
        Bundle bundle = parcel.readBundle();
        parcel.setDataPosition(start + size);
        return bundle;
    }

    /**
     * Checks only the first end slots and reports the first null found, for example a null at
     * index 2 gives at index 2; if no null comes first, an end larger than the array length ends
     * in ArrayIndexOutOfBoundsException.
     */
    public static void checkElementsNotNull(Object[] references, int end) {
        for (int i = 0; i < end; i++) {
            if (references[i] == null) {
                Exceptions.throwNullPointer("at index " + i);
                break;
            }
        }
    }

    /**
     * Size-bounded byte array read; a zero field size gives null rather than an empty array.
     */
    public static byte[] createByteArray(int param, Parcel parcel) {
        int size = readSize(param, parcel);
        int start = parcel.dataPosition();
        if (size == 0) return null;
        byte[] bytes = parcel.createByteArray();
        parcel.setDataPosition(start + size);
        return bytes;
    }

    /**
     * Gives the same text as lenientFormat for the same template and arguments, including the
     * bracketed surplus and the replacement for a failing toString, and likewise overwrites args;
     * only the loop is written differently.
     */
    public static String lenientFormatFallback(String template, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            String str;

            if (arg == null) {
                str = "null";
            } else {
                try {
                    str = arg.toString();
                } catch (Exception e) {
                    String className = arg.getClass().getName();
                    String hashStr = Integer.toHexString(System.identityHashCode(arg));
                    String debugString = className + "@" + hashStr;

                    Logger logger = Logger.getLogger("com.google.common.base.Strings");
                    logger.logp(
                            Level.WARNING,
                            "com.google.common.base.Strings",
                            "lenientToString",
                            "Exception during lenientFormat for " + debugString,
                            e
                    );
                    String exName = e.getClass().getName();
                    str = "<" + debugString + " threw " + exName + ">";
                }
            }

            args[i] = str;
        }

        StringBuilder builder = new StringBuilder(template.length() + args.length * 16);
        int argIndex = 0;
        int currentIndex = 0;
        int placeholderIndex;
        while (argIndex < args.length && (placeholderIndex = template.indexOf("%s", currentIndex)) != -1) {
            builder.append(template, currentIndex, placeholderIndex);
            builder.append(args[argIndex++]);
            currentIndex = placeholderIndex + 2;
        }
        builder.append(template, currentIndex, template.length());

        if (argIndex < args.length) {
            builder.append(" [");
            builder.append(args[argIndex++]);

            for (; argIndex < args.length; argIndex++) {
                builder.append(", ");
                builder.append(args[argIndex]);
            }
            builder.append(']');
        }

        return builder.toString();
    }

    /**
     * Decodes the field with the given creator inside the size bound; when the creator reads fewer
     * than size bytes, the seek to start + size skips the remainder.
     */
    public static Parcelable readParcelable(Parcel parcel, int f, Parcelable.Creator creator) {
        int size = readSize(f, parcel);
        int start = parcel.dataPosition();
        if (size == 0) return null;
        Parcelable parcelable = (Parcelable) creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return parcelable;
    }

    /**
     * Passes for 0 <= index < size. A negative index is reported first, even if size is also
     * negative; a non-negative index with a negative size goes to Exceptions.throwNegativeSize;
     * otherwise checkIndex(5, 5) reports index (5) must be less than size (5).
     */
    public static void checkIndex(int index, int size) {
        if (index >= 0 && index < size) return;

        String message;
        if (index >= 0) {
            if (size >= 0) {
                message = lenientFormat("%s (%s) must be less than size (%s)", "index", index, size);
            } else {
                Exceptions.throwNegativeSize(size);
                return;
            }
        } else {
            message = lenientFormat("%s (%s) must not be negative", "index", index);
        }
        throw new IndexOutOfBoundsException(message);
    }

    /**
     * Size-bounded string read; a zero size gives null.
     */
    public static String readString(int param, Parcel parcel) {
        int size = readSize(param, parcel);
        int start = parcel.dataPosition();
        if (size == 0) return null;
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    /**
     * Size-bounded read of a string list; a zero size gives null.
     */
    public static ArrayList createStringArrayList(int param, Parcel parcel) {
        int size = readSize(param, parcel);
        int start = parcel.dataPosition();
        if (size == 0) return null;
        ArrayList list = parcel.createStringArrayList();
        parcel.setDataPosition(start + size);
        return list;
    }

    /**
     * Size-bounded read of a typed array through the given creator; a zero size gives null.
     */
    public static Object[] createTypedArray(Parcel parcel, int f, Parcelable.Creator creator) {
        int size = readSize(f, parcel);
        int start = parcel.dataPosition();
        if (size == 0) return null;
        Object[] array = parcel.createTypedArray(creator);
        parcel.setDataPosition(start + size);
        return array;
    }

    /**
     * Accepts 0 <= fromIndex <= toIndex <= size. Messages are chosen in order: a start outside
     * 0..size blames the start, then an end outside 0..size blames the end, else the end precedes
     * the start; (3, 1, 5) gives end index (1) must not be less than start index (3).
     */
    public static void checkFromToIndex(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex < fromIndex || toIndex > size) {
            String message;
            if (fromIndex >= 0 && fromIndex <= size) {
                if (toIndex >= 0 && toIndex <= size) {
                    message = lenientFormat("end index (%s) must not be less than start index (%s)", toIndex, fromIndex);
                } else {
                    message = badPositionMessage("end index", toIndex, size);
                }
            } else {
                message = badPositionMessage("start index", fromIndex, size);
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    /**
     * Size-bounded read of a typed list through the given creator; a zero size gives null.
     */
    public static ArrayList createTypedArrayList(Parcel parcel, int f, Parcelable.Creator creator) {
        int size = readSize(f, parcel);
        int start = parcel.dataPosition();
        if (size == 0) return null;
        ArrayList list = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(start + size);
        return list;
    }

    /**
     * Builds one widget's RemoteViews from two sources: colors, labels and language come straight
     * from the snapshot JSON, while the week list and selected day come from loadWidgetWeeks.
     * Content is drawn only when the selected week has seven days and the day index is 0 to 6;
     * otherwise, or if anything throws, a placeholder with a refresh message is shown. Click
     * intents are attached in both cases.
     */
    public static RemoteViews buildWidgetViews(Context context, int appWidgetId, boolean compact) {
        Integer todayButtonId = R.id.widget_today;
        Integer previousButtonId = R.id.widget_previous;
        Integer nextButtonId = R.id.widget_next;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.oana_home_widget);
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        // The snapshot is read here separately from loadWidgetWeeks; a missing key gives null and
        // skips the content path.
        String json = prefs.getString("flutter.obtevio_home_widget_snapshot_v1", null);

        // The system night mode is the starting point; themeModeName dark or light in the snapshot
        // overrides it, and any other value, including the default system, keeps it.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;

        WeekSelection info = loadWidgetWeeks(context, appWidgetId);
        int selectedWeekIndex = info.weekIndex;
        int targetIndex = info.dayIndex;
        List navigationWeeks = info.weeks;
        ArrayList selectedWeekDates = new ArrayList();
        boolean hasData = false;
        boolean rendered = false;
        // Defaults used when the snapshot is missing, blank or fails to parse: fr reaches the
        // default, French branches of the label switches below, and the fallback deep link serves
        // the open button.
        String language = "fr";
        String deepLinkUri = "oana://anio";

        if (json != null && !StringsKt.isBlank(json)) {
            try {
                JSONObject snapshot = new JSONObject(json);
                language = snapshot.optString("language", "fr");
                String themeMode = snapshot.optString("themeModeName", "system");
                isDark = Intrinsics.areEqual(themeMode, "dark") ? true : (Intrinsics.areEqual(themeMode, "light") ? false : isDark);
                JSONObject palette = snapshot.optJSONObject("palette");

                // Each palette color picks its Dark or Light key for the current mode; a missing
                // key makes optString return an empty string, which parseColorOrDefault treats as
                // blank, so the built-in color beside it is used. A missing palette object does
                // the same.
                int surface = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "cardDark" : "cardLight") : null,
                        isDark ? Color.parseColor("#181512") : Color.parseColor("#FFFFFF")
                );
                int text = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "textDark" : "textLight") : null,
                        isDark ? Color.parseColor("#FFF8ED") : Color.parseColor("#181512")
                );
                // muted has no palette key and always uses the built-in dark or light value.
                int muted = isDark ? Color.parseColor("#B5AA9A") : Color.parseColor("#6B645B");
                int gold = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "goldDark" : "goldLight") : null,
                        Color.parseColor("#C49845")
                );
                int neutralFill = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "neutralFillDark" : "neutralFillLight") : null,
                        isDark ? Color.parseColor("#24201C") : Color.parseColor("#F4F1EA")
                );
                int sageFill = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "sageFillDark" : "sageFillLight") : null,
                        isDark ? Color.parseColor("#283322") : Color.parseColor("#EBF2E0")
                );
                int sageBadge = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "sageBadgeDark" : "sageBadgeLight") : null,
                        isDark ? Color.parseColor("#6C8C59") : Color.parseColor("#526447")
                );
                int goldFill = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "goldFillDark" : "goldFillLight") : null,
                        isDark ? Color.parseColor("#2E2206") : Color.parseColor("#FFF6E5")
                );
                int goldBadge = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "goldBadgeDark" : "goldBadgeLight") : null,
                        isDark ? Color.parseColor("#C49845") : Color.parseColor("#B88932")
                );
                int coralFill = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "coralFillDark" : "coralFillLight") : null,
                        isDark ? Color.parseColor("#36201E") : Color.parseColor("#FDECE8")
                );
                int coralBadge = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString(isDark ? "coralDark" : "coralLight") : null,
                        isDark ? Color.parseColor("#F08C7C") : Color.parseColor("#E07A68")
                );
                // The action button colors use single keys with no dark or light variant.
                int navButton = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString("actionButtonBackground") : null,
                        Color.parseColor("#D4A24A")
                );
                int navIcon = AppHelpers.parseColorOrDefault(
                        palette != null ? palette.optString("actionButtonForeground") : null,
                        Color.parseColor("#000000")
                );

                views.setInt(R.id.widget_root, "setBackgroundColor", surface);
                views.setTextColor(R.id.widget_month_label, gold);
                views.setTextColor(R.id.widget_day_vintana, text);
                views.setTextColor(R.id.widget_day_subtitle, muted);
                views.setTextColor(R.id.widget_strip_title, muted);
                views.setTextColor(R.id.widget_hours_title, muted);
                views.setInt(R.id.widget_open_oana_button, "setBackgroundColor", navButton);
                views.setTextColor(R.id.widget_open_oana_text, navIcon);

                // These six icons are tinted with RemoteViewsApi31.setImageTint on API 31 and
                // above and with a color filter on older versions; icons outside this list keep
                // their layout colors.
                Pair[] iconTintPairs = new Pair[6];
                iconTintPairs[0] = new Pair(previousButtonId, gold);
                iconTintPairs[1] = new Pair(nextButtonId, gold);
                iconTintPairs[2] = new Pair(R.id.hour_time_0_icon, sageBadge);
                iconTintPairs[3] = new Pair(R.id.mandratra_time_0_icon, sageBadge);
                iconTintPairs[4] = new Pair(R.id.hour_time_2_icon, goldBadge);
                iconTintPairs[5] = new Pair(R.id.mandratra_time_2_icon, goldBadge);

                for (Pair pair : ArraysKt.asList(iconTintPairs)) {
                    int id = ((Number) pair.getFirst()).intValue();
                    int color = ((Number) pair.getSecond()).intValue();
                    if (Build.VERSION.SDK_INT >= 31) {
                        RemoteViewsApi31.setImageTint(views, id, ColorStateList.valueOf(color));
                    } else {
                        views.setInt(id, "setColorFilter", color);
                    }
                }

                views.setTextViewText(R.id.widget_strip_title, snapshot.optString("sevenDaysSectionTitle", "7 andro · 7 jours"));
                views.setTextViewText(R.id.widget_open_oana_text, snapshot.optString("openAppButtonLabel", "Ouvrir dans OANA"));

                // hasData depends only on the week list and is set before the seven-day check; it
                // later decides whether the navigation buttons can be enabled.
                hasData = !navigationWeeks.isEmpty();
                // getOrNull turns an out-of-range week index into null instead of throwing, which
                // then fails the check below.
                List selectedWeek = (List) CollectionsKt.getOrNull(navigationWeeks, selectedWeekIndex);

                JSONArray days = selectedWeek != null ? new JSONArray(selectedWeek) : null;
                // Content is drawn only for a seven-day week and a day index from 0 to 6; anything
                // else leaves rendered false.
                if (days != null && days.length() == 7 && targetIndex >= 0 && targetIndex < 7) {
                    // The selected week's dates feed the day-card click intents below; they are
                    // collected only on this path, so placeholder day cards carry no date.
                    ArrayList weekIsoDates = new ArrayList(CollectionsKt.collectionSizeOrDefault(selectedWeek, 10));
                    Iterator weekIterator = selectedWeek.iterator();
                    while (weekIterator.hasNext()) {
                        JSONObject day = (JSONObject) weekIterator.next();
                        weekIsoDates.add(day.optString("isoDate"));
                    }
                    selectedWeekDates.addAll(weekIsoDates);
                    JSONObject selectedDay = days.getJSONObject(targetIndex);
                    // Each label falls back to a built-in text when the day object lacks it.
                    deepLinkUri = selectedDay.optString("deepLinkUri", "oana://anio");
                    String volanaLabel = selectedDay.optString("volanaLabel", "Volana · Alahamady");
                    String androHeaderLabel = selectedDay.optString("androHeaderLabel", "Andro · Vava Alahamady");
                    String weekdayShort = selectedDay.optString("weekdayShort", "");
                    String dayNumber = selectedDay.optString("dayNumber", "");
                    String isoDate = selectedDay.optString("isoDate", "");
                    String badgeLabel = selectedDay.optString("badgeLabel", "Andro tsara");
                    String role = selectedDay.optString("role", "");
                    boolean isMandratra = selectedDay.optBoolean("isMandratra", false);

                    views.setTextViewText(R.id.widget_month_label, volanaLabel);
                    views.setTextViewText(R.id.widget_day_vintana, androHeaderLabel);
                    views.setTextViewText(R.id.widget_day_subtitle, weekdayShort + " " + dayNumber + " · " + isoDate);
                    // A blank badge label falls back to the same default text as a missing one.
                    views.setTextViewText(R.id.widget_status_pill, StringsKt.isBlank(badgeLabel) ? "Andro tsara" : badgeLabel);

                    // The pill is colored by role: mandratra uses coral, manarina gold, and every
                    // other role, including an empty one, sage.
                    if (Intrinsics.areEqual(role, "mandratra")) {
                        views.setInt(R.id.widget_status_pill, "setBackgroundColor", coralFill);
                        views.setTextColor(R.id.widget_status_pill, coralBadge);
                    } else if (Intrinsics.areEqual(role, "manarina")) {
                        views.setInt(R.id.widget_status_pill, "setBackgroundColor", goldFill);
                        views.setTextColor(R.id.widget_status_pill, goldBadge);
                    } else {
                        views.setInt(R.id.widget_status_pill, "setBackgroundColor", sageFill);
                        views.setTextColor(R.id.widget_status_pill, sageBadge);
                    }

                    // The min keeps the loop at seven iterations at most.
                    int dayCount = Math.min(days.length(), 7);
                    for (int i = 0; i < dayCount; i++) {
                        JSONObject day = days.getJSONObject(i);
                        boolean isSelected = i == targetIndex;
                        String dayRole = day.optString("role", "");
                        String daySign = day.optString("daySignName", "");
                        // Sign names longer than four characters keep only their first four; the
                        // caption is the position label, a line break, then that short name.
                        if (daySign.length() > 4) {
                            daySign = daySign.substring(0, 4);
                        }
                        String position = day.optString("positionLabel", "");
                        String dayCaption = position + "\n" + daySign;

                        // Position i in the week lines up with the i-th entry of each provider id
                        // array for the card, weekday, number and value views.
                        int cardId = OanaHomeWidgetProvider.dayCardIds[i];
                        // Only the selected card gets the gold fill and gold weekday text; the
                        // others use the neutral fill and muted text.
                        int selectedCardBg = isSelected ? goldFill : neutralFill;
                        views.setInt(cardId, "setBackgroundColor", selectedCardBg);
                        views.setTextViewText(OanaHomeWidgetProvider.dayWeekdayIds[i], day.optString("weekdayShort", ""));
                        views.setTextColor(OanaHomeWidgetProvider.dayWeekdayIds[i], isSelected ? goldBadge : muted);
                        views.setTextViewText(OanaHomeWidgetProvider.dayNumberIds[i], day.optString("dayNumber", ""));
                        views.setTextColor(OanaHomeWidgetProvider.dayNumberIds[i], text);
                        views.setTextViewText(OanaHomeWidgetProvider.dayValueIds[i], dayCaption);

                        // The value color follows role like the pill, except that mamelona is sage
                        // and any other role keeps the main text color.
                        int dayTextColor = text;
                        if (dayRole.equals("mandratra")) {
                            dayTextColor = coralBadge;
                        } else if (dayRole.equals("manarina")) {
                            dayTextColor = goldBadge;
                        } else if (dayRole.equals("mamelona")) {
                            dayTextColor = sageBadge;
                        }
                        views.setTextColor(OanaHomeWidgetProvider.dayValueIds[i], dayTextColor);
                    }

                    views.setTextViewText(R.id.widget_hours_title, selectedDay.optString("hoursSectionTitle", "Ora tsara · Heures fastes"));
                    JSONArray hourTiles = selectedDay.optJSONArray("hourTiles");

                    // A mandratra day shows the three-column rhythm container and hides the normal
                    // hour tiles; visibility 8 is View.GONE and 0 is View.VISIBLE.
                    if (isMandratra) {
                        views.setViewVisibility(R.id.normal_hours_container, 8);
                        views.setViewVisibility(R.id.mandratra_rhythm_container, 0);

                        int[] mandratraCols = {R.id.mandratra_col_0, R.id.mandratra_col_1, R.id.mandratra_col_2};
                        int[] mandratraTime = {R.id.mandratra_time_0, R.id.mandratra_time_1, R.id.mandratra_time_2};
                        int[] mandratraTitle = {R.id.mandratra_title_0, R.id.mandratra_title_1, R.id.mandratra_title_2};
                        int[] mandratraBadge = {R.id.mandratra_badge_0, R.id.mandratra_badge_1, R.id.mandratra_badge_2};
                        int[] mandratraSub = {R.id.mandratra_sub_0, R.id.mandratra_sub_1, R.id.mandratra_sub_2};

                        for (int i = 0; i < 3; i++) {
                            // A missing tile leaves its column's texts as they are, though its
                            // background is still reset to the neutral fill.
                            JSONObject tile = hourTiles != null ? hourTiles.optJSONObject(i) : null;
                            views.setInt(mandratraCols[i], "setBackgroundColor", neutralFill);
                            if (tile != null) {
                                String tone = tile.optString("tone", "neutral");
                                views.setTextViewText(mandratraTime[i], tile.optString("timeRange", ""));
                                views.setTextColor(mandratraTime[i], text);
                                views.setTextViewText(mandratraTitle[i], tile.optString("title", ""));
                                views.setTextColor(mandratraTitle[i], text);
                                views.setTextViewText(mandratraBadge[i], tile.optString("pillLabel", ""));

                                int badgeTextColor = muted;
                                if (tone != null) {
                                    // Each hash case is confirmed with equals, so only the exact
                                    // tones gold, sage and coral change the badge color; any other
                                    // tone, including the default neutral, keeps muted.
                                    switch (tone.hashCode()) {
                                        case 3178592:
                                            if (tone.equals("gold")) badgeTextColor = goldBadge;
                                            break;
                                        case 3522476:
                                            if (tone.equals("sage")) badgeTextColor = sageBadge;
                                            break;
                                        case 94848049:
                                            if (tone.equals("coral")) badgeTextColor = coralBadge;
                                            break;
                                    }
                                }
                                views.setTextColor(mandratraBadge[i], badgeTextColor);
                                views.setTextViewText(mandratraSub[i], tile.optString("subtitle", ""));
                                views.setTextColor(mandratraSub[i], muted);
                            }
                        }
                    } else {
                        views.setViewVisibility(R.id.normal_hours_container, 0);
                        views.setViewVisibility(R.id.mandratra_rhythm_container, 8);

                        // The normal layout fills up to three tiles with fixed fills in order:
                        // sage, gold and neutral.
                        JSONObject firstTile = hourTiles != null ? hourTiles.optJSONObject(0) : null;
                        JSONObject secondTile = hourTiles != null ? hourTiles.optJSONObject(1) : null;
                        JSONObject thirdTile = hourTiles != null ? hourTiles.optJSONObject(2) : null;

                        views.setInt(R.id.hour_tile_0, "setBackgroundColor", sageFill);
                        if (firstTile != null) {
                            views.setTextViewText(R.id.hour_time_0, firstTile.optString("timeRange", ""));
                            views.setTextColor(R.id.hour_time_0, text);
                            // The title line joins title and pillLabel with a middle dot; absent
                            // parts become empty strings, so a tile with neither shows only the
                            // dot and its spaces.
                            views.setTextViewText(R.id.hour_title_0, firstTile.optString("title", "") + " · " + firstTile.optString("pillLabel", ""));
                            views.setTextColor(R.id.hour_title_0, sageBadge);
                            views.setTextViewText(R.id.hour_sub_0, firstTile.optString("subtitle", ""));
                            views.setTextColor(R.id.hour_sub_0, muted);
                        }

                        views.setInt(R.id.hour_tile_1, "setBackgroundColor", goldFill);
                        if (secondTile != null) {
                            views.setTextViewText(R.id.hour_time_1, secondTile.optString("timeRange", ""));
                            views.setTextColor(R.id.hour_time_1, text);
                            views.setTextViewText(R.id.hour_title_1, secondTile.optString("title", "") + " · " + secondTile.optString("pillLabel", ""));
                            views.setTextColor(R.id.hour_title_1, goldBadge);
                            views.setTextViewText(R.id.hour_sub_1, secondTile.optString("subtitle", ""));
                            views.setTextColor(R.id.hour_sub_1, muted);
                        }

                        views.setInt(R.id.hour_tile_2, "setBackgroundColor", neutralFill);
                        if (thirdTile != null) {
                            views.setTextViewText(R.id.hour_time_2, thirdTile.optString("timeRange", ""));
                            views.setTextColor(R.id.hour_time_2, text);
                            // The third tile puts subtitle into the title line and pillLabel into
                            // the sub line, the reverse of the first two tiles.
                            views.setTextViewText(R.id.hour_title_2, thirdTile.optString("title", "") + " · " + thirdTile.optString("subtitle", ""));
                            views.setTextColor(R.id.hour_title_2, text);
                            views.setTextViewText(R.id.hour_sub_2, thirdTile.optString("pillLabel", ""));
                            views.setTextColor(R.id.hour_sub_2, goldBadge);
                        }
                    }
                    // rendered is set only after every view call above has succeeded; an exception
                    // midway leaves it false, so the placeholder branch below replaces the main
                    // labels and hides the rest.
                    rendered = true;
                }
            } catch (Exception e) {
                // Fall back to the placeholder views below
            }
        }

        // The placeholder hides the seven day cards by index, which relies on the provider's card
        // id array holding at least seven ids.
        if (!rendered) {
            views.setTextViewText(R.id.widget_month_label, "OANA");
            views.setTextViewText(R.id.widget_day_vintana, context.getString(R.string.oana_widget_refresh));
            views.setTextViewText(R.id.widget_day_subtitle, "");
            views.setViewVisibility(R.id.widget_status_pill, 8);
            views.setViewVisibility(R.id.widget_strip_title, 8);
            int[] cardIds = OanaHomeWidgetProvider.dayCardIds;
            for (int i = 0; i < 7; i++) {
                views.setViewVisibility(cardIds[i], 8);
            }
        } else {
            // Host views keep what an earlier placeholder or compact layout hid, so show them again.
            views.setViewVisibility(R.id.widget_day_subtitle, 0);
            views.setViewVisibility(R.id.widget_status_pill, 0);
            views.setViewVisibility(R.id.widget_strip_title, 0);
            views.setViewVisibility(R.id.widget_hours_title, 0);
            for (int i = 0; i < 7; i++) {
                views.setViewVisibility(OanaHomeWidgetProvider.dayCardIds[i], 0);
            }
        }

        // Without content the hours title and both hours containers are hidden, whichever of them
        // the layout would otherwise show.
        if (!rendered) {
            views.setViewVisibility(R.id.widget_hours_title, 8);
            views.setViewVisibility(R.id.normal_hours_container, 8);
            views.setViewVisibility(R.id.mandratra_rhythm_container, 8);
        }

        // Compact mode keeps the month label and main line but drops the subtitle, pill and strip
        // title, sets padding to 8dp and the main text to 14sp. The dp value is converted with the
        // display density, so density 2.75 gives 22 px.
        if (compact && rendered) {
            views.setViewVisibility(R.id.widget_month_label, 0);
            views.setViewVisibility(R.id.widget_day_subtitle, 8);
            views.setViewVisibility(R.id.widget_status_pill, 8);
            views.setViewVisibility(R.id.widget_strip_title, 8);
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            views.setViewPadding(R.id.widget_root, padding, padding, padding, padding);
            views.setTextViewTextSize(R.id.widget_day_vintana, TypedValue.COMPLEX_UNIT_SP, 14.0f);
        }

        // Set up day card click handlers
        for (int i = 0; i < 7; i++) {
            // Each day card broadcasts its date to the provider; the request code appWidgetId * 20
            // + i and the per-widget, per-date data URI keep each PendingIntent distinct, so
            // FLAG_UPDATE_CURRENT does not replace another card's extras.
            Intent dayIntent = new Intent(context, OanaHomeWidgetProvider.class);
            dayIntent.setAction("com.obtevio.app.ACTION_SELECT_WIDGET_DAY");
            dayIntent.putExtra("selected_date", (String) CollectionsKt.getOrNull(selectedWeekDates, i));
            String selectedDate = (String) CollectionsKt.getOrNull(selectedWeekDates, i);
            // Without a rendered week the date is null, so the extra is null and the URI ends in
            // none.
            if (selectedDate == null) selectedDate = "none";
            dayIntent.setData(Uri.parse("oana-widget://calendar/" + appWidgetId + "/date/" + selectedDate));
            dayIntent.putExtra("appWidgetId", appWidgetId);
            PendingIntent dayPendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId * 20 + i, dayIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(OanaHomeWidgetProvider.dayCardIds[i], dayPendingIntent);
        }

        // Set up open button
        Intent openIntent = new Intent(
                "android.intent.action.VIEW",
                Uri.parse(deepLinkUri),
                context,
                MainActivity.class
        );
        openIntent.setFlags(872415232);
        // Request codes inside one widget's block of 20: days 0 to 6, navigation 9 to 11, open
        // button 19. Widget 5 thus uses 100 to 106, 109 to 111 and 119, and widget 6 starts at
        // 120, so blocks never overlap.
        int openRequestCode = appWidgetId * 20 + 19;
        views.setOnClickPendingIntent(
                R.id.widget_open_oana_button,
                PendingIntent.getActivity(
                        context, openRequestCode, openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                )
        );

        // Set content descriptions
        String previousDesc;
        // Only mg and en have their own strings; any other language, including the default fr,
        // uses the French text. The two switches below follow the same rule.
        switch (language) {
            case "mg": previousDesc = "Herinandro teo aloha"; break;
            case "en": previousDesc = "Previous week"; break;
            default: previousDesc = "Semaine précédente";
        }
        views.setContentDescription(R.id.widget_previous, previousDesc);

        String nextDesc;
        switch (language) {
            case "mg": nextDesc = "Herinandro manaraka"; break;
            case "en": nextDesc = "Next week"; break;
            default: nextDesc = "Semaine suivante";
        }
        views.setContentDescription(R.id.widget_next, nextDesc);

        // Set today button text
        String todayText;
        switch (language) {
            case "mg": todayText = "Anio"; break;
            case "en": todayText = "Today"; break;
            default: todayText = "Aujourd\u2019hui";
        }
        views.setTextViewText(R.id.widget_today, todayText);

        // Each navigation button pairs a view id with a week delta: -1 for previous, 0 for today,
        // 1 for next.
        Pair[] buttonStates = new Pair[3];
        buttonStates[0] = new Pair(previousButtonId, -1);
        buttonStates[1] = new Pair(todayButtonId, 0);
        buttonStates[2] = new Pair(nextButtonId, 1);

        for (Pair pair : ArraysKt.asList(buttonStates)) {
            int viewId = ((Number) pair.getFirst()).intValue();
            int delta = ((Number) pair.getSecond()).intValue();
            boolean enabled;

            // Buttons are enabled only when content rendered and weeks exist; previous and next
            // also need the target week to exist, so with three weeks and week 2 selected, next
            // targets 3 and is disabled. Disabled buttons are drawn at 35% opacity but still
            // receive a click intent.
            if (rendered && hasData) {
                if (delta != 0) {
                    int navigatedWeekIndex = selectedWeekIndex + delta;
                    enabled = navigatedWeekIndex >= 0 && navigatedWeekIndex < navigationWeeks.size();
                } else {
                    enabled = true;
                }
            } else {
                enabled = false;
            }

            views.setBoolean(viewId, "setEnabled", enabled);
            views.setFloat(viewId, "setAlpha", enabled ? 1.0f : 0.35f);

            // The broadcast carries the delta and the widget id; request code appWidgetId * 20 +
            // 10 + delta keeps the three buttons apart.
            Intent weekIntent = new Intent(context, OanaHomeWidgetProvider.class);
            weekIntent.setAction("com.obtevio.app.ACTION_NAVIGATE_WIDGET_WEEK");
            weekIntent.putExtra("delta", delta);
            weekIntent.putExtra("appWidgetId", appWidgetId);
            views.setOnClickPendingIntent(
                    viewId,
                    PendingIntent.getBroadcast(
                            context,
                            appWidgetId * 20 + 10 + delta,
                            weekIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    )
            );
        }

        return views;
    }

    /**
     * Builds the message for a position outside 0..size: a negative index is reported first, then
     * a negative size goes to Exceptions.throwNegativeSize, else the too-large message, so (end
     * index, 7, 5) gives end index (7) must not be greater than size (5).
     */
    public static String badPositionMessage(String desc, int index, int size) {
        if (index < 0) {
            return lenientFormat("%s (%s) must not be negative", desc, index);
        } else if (size < 0) {
            Exceptions.throwNegativeSize(size);
            return null;
        } else {
            return lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size);
        }
    }

    /**
     * Decodes pairs of hex digits, high digit first; upper and lower case both work because
     * Character.digit accepts either, so 0aFF gives bytes 10 and -1. An odd length or a non-hex
     * character goes to Exceptions.throwIllegalArgument; an empty string gives an empty array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            Exceptions.throwIllegalArgument("Expected a string of even length");
            return null;
        }
        int byteLength = hex.length() / 2;
        byte[] bytes = new byte[byteLength];
        for (int i = 0; i < byteLength; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high == -1 || low == -1) {
                Exceptions.throwIllegalArgument("input is not hexadecimal");
                return null;
            }
            // high * 16 + low ranges from 0 to 255; the byte cast wraps 128 to 255 into -128 to
            // -1.
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }

    /**
     * Same test as isAsciiOrLeadByte: false only for 0x80 to 0xBF, which are -128 to -65 as signed
     * bytes.
     */
    public static boolean isNonContinuationByte(byte b) {
        return b > -65;
    }

    /**
     * Compares byte, int, long and double arrays with Arrays.equals, object arrays and lists
     * element by element with recursion, and maps by size plus each key of a being present in b
     * with a deep-equal value. Everything else, including float arrays and mixed kinds such as a
     * List against an Object[], goes to Intrinsics.areEqual. Arrays.equals on doubles matches NaN
     * with NaN but not 0.0 with -0.0.
     */
    public static boolean deepEquals(Object a, Object b) {
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        } else if (a instanceof int[] && b instanceof int[]) {
            return Arrays.equals((int[]) a, (int[]) b);
        } else if (a instanceof long[] && b instanceof long[]) {
            return Arrays.equals((long[]) a, (long[]) b);
        } else if (a instanceof double[] && b instanceof double[]) {
            return Arrays.equals((double[]) a, (double[]) b);
        } else if (a instanceof Object[] && b instanceof Object[]) {
            Object[] arrA = (Object[]) a;
            if (arrA.length != ((Object[]) b).length) return false;
            // For an empty array the range 0..-1 is empty, so the loop is skipped and two empty
            // arrays compare equal.
            IntRange indices = new IntRange(0, arrA.length - 1);
            if (!((Object) indices instanceof Collection) || !((Collection) (Object) indices).isEmpty()) {
                IntIterator iter = indices.iterator();
                while (iter.hasNext()) {
                    int idx = iter.nextInt();
                    if (!deepEquals(arrA[idx], ((Object[]) b)[idx])) return false;
                }
            }
            return true;
        } else if (a instanceof List && b instanceof List) {
            List listA = (List) a;
            if (listA.size() != ((List) b).size()) return false;
            IntRange indices = new IntRange(0, listA.size() - 1);
            if (!((Object) indices instanceof Collection) || !((Collection) (Object) indices).isEmpty()) {
                IntIterator iter = indices.iterator();
                while (iter.hasNext()) {
                    int idx = iter.nextInt();
                    if (!deepEquals(listA.get(idx), ((List) b).get(idx))) return false;
                }
            }
            return true;
        } else if (a instanceof Map && b instanceof Map) {
            Map mapA = (Map) a;
            if (mapA.size() != ((Map) b).size()) return false;
            Iterator iter = mapA.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // containsKey is checked separately because get returns null for a missing key,
                // which would otherwise match a key mapped to null in a.
                if (!((Map) b).containsKey(entry.getKey())
                        || !deepEquals(entry.getValue(), ((Map) b).get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }

        // Fallback to equals
        return Intrinsics.areEqual(a, b);
    }

    /**
     * Like deepEquals, but doubles and floats, boxed or in arrays, compare through doubleEquals
     * and floatsEqual, so 0.0 matches -0.0 and NaN matches NaN, consistent with deepHashCode.
     * Identity and null are settled first: two nulls are equal and null never equals a non-null
     * value.
     */
    public static boolean deepEqualsWithFloats(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;

        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        } else if (a instanceof int[] && b instanceof int[]) {
            return Arrays.equals((int[]) a, (int[]) b);
        } else if (a instanceof long[] && b instanceof long[]) {
            return Arrays.equals((long[]) a, (long[]) b);
        } else if (a instanceof double[] && b instanceof double[]) {
            double[] dA = (double[]) a;
            // Double arrays are compared element by element with doubleEquals instead of
            // Arrays.equals, so 0.0 and -0.0 match here.
            if (dA.length != ((double[]) b).length) return false;
            for (int i = 0; i < dA.length; i++) {
                if (!doubleEquals(dA[i], ((double[]) b)[i])) return false;
            }
            return true;
        } else if (a instanceof float[] && b instanceof float[]) {
            float[] arrA = (float[]) a;
            if (arrA.length != ((float[]) b).length) return false;
            for (int i = 0; i < arrA.length; i++) {
                if (!floatsEqual(arrA[i], ((float[]) b)[i])) return false;
            }
            return true;
        } else if (a instanceof Object[] && b instanceof Object[]) {
            Object[] arrA = (Object[]) a;
            if (arrA.length != ((Object[]) b).length) return false;
            for (int i = 0; i < arrA.length; i++) {
                if (!deepEqualsWithFloats(arrA[i], ((Object[]) b)[i])) return false;
            }
            return true;
        } else if (a instanceof List && b instanceof List) {
            if (((List) a).size() != ((List) b).size()) return false;
            Iterator iterA = ((List) a).iterator();
            Iterator iterB = ((List) b).iterator();
            // Lists are walked with iterators rather than get, so each list is traversed once from
            // the front.
            while (iterA.hasNext() && iterB.hasNext()) {
                if (!deepEqualsWithFloats(iterA.next(), iterB.next())) return false;
            }
            return true;
        } else if (a instanceof Map && b instanceof Map) {
            if (((Map) a).size() != ((Map) b).size()) return false;
            Iterator entriesA = ((Map) a).entrySet().iterator();
            while (entriesA.hasNext()) {
                Map.Entry entryA = (Map.Entry) entriesA.next();
                boolean keyFound = false;
                // Keys are matched by deep equality rather than by b's own lookup, so array keys
                // with equal contents match; b is scanned once for each entry of a.
                Iterator entriesB = ((Map) b).entrySet().iterator();
                while (entriesB.hasNext()) {
                    Map.Entry entryB = (Map.Entry) entriesB.next();
                    if (deepEqualsWithFloats(entryA.getKey(), entryB.getKey())) {
                        // The first entry with an equal key decides
                        if (!deepEqualsWithFloats(entryA.getValue(), entryB.getValue())) return false;
                        keyFound = true;
                        break;
                    }
                }
                if (!keyFound) return false;
            }
            return true;
        } else if (a instanceof Double && b instanceof Double) {
            return doubleEquals(((Double) a).doubleValue(), ((Double) b).doubleValue());
        } else if (a instanceof Float && b instanceof Float) {
            return floatsEqual(((Float) a).floatValue(), ((Float) b).floatValue());
        }

        return a.equals(b);
    }

    /**
     * Hashes consistently with deepEqualsWithFloats: arrays, lists and maps by content, floating
     * values after turning -0.0 into 0.0 so both zeros hash alike. doubleToLongBits and
     * floatToIntBits map every NaN to one bit pattern, so NaNs hash alike too. null hashes to 0.
     */
    public static int deepHashCode(Object obj) {
        if (obj == null) return 0;
        if (obj instanceof byte[]) {
            return Arrays.hashCode((byte[]) obj);
        } else if (obj instanceof int[]) {
            return Arrays.hashCode((int[]) obj);
        } else if (obj instanceof long[]) {
            return Arrays.hashCode((long[]) obj);
        } else if (obj instanceof double[]) {
            int result = 1;
            double[] arr = (double[]) obj;
            for (double item : arr) {
                double val = (item == 0.0) ? 0.0 : item;
                long bits = Double.doubleToLongBits(val);
                // The high and low 32 bits of each double are XORed, then folded in with the 31
                // multiplier starting from 1.
                result = result * 31 + (int) (bits ^ (bits >>> 32));
            }
            return result;
        } else if (obj instanceof float[]) {
            int result = 1;
            float[] arr = (float[]) obj;
            for (float item : arr) {
                // Example: float[] {-0.0f} becomes 0.0f with bits 0, giving 1 * 31 + 0 = 31, the
                // same as {0.0f}.
                float val = (item == 0.0f) ? 0.0f : item;
                result = result * 31 + Float.floatToIntBits(val);
            }
            return result;
        } else if (obj instanceof Object[]) {
            int result = 1;
            Object[] arr = (Object[]) obj;
            for (Object item : arr) {
                result = result * 31 + deepHashCode(item);
            }
            return result;
        } else if (obj instanceof List) {
            int result = 1;
            Iterator iter = ((List) obj).iterator();
            while (iter.hasNext()) {
                result = result * 31 + deepHashCode(iter.next());
            }
            return result;
        } else if (obj instanceof Map) {
            // Map entries are summed, so the result does not depend on iteration order; each entry
            // adds key hash * 31 XOR value hash.
            int result = 0;
            Iterator iter = ((Map) obj).entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                result += (deepHashCode(entry.getKey()) * 31) ^ deepHashCode(entry.getValue());
            }
            return result;
        } else if (obj instanceof Double) {
            double val = ((Double) obj).doubleValue();
            val = (val == 0.0) ? 0.0 : val;
            long bits = Double.doubleToLongBits(val);
            return (int) (bits ^ (bits >>> 32));
        } else if (obj instanceof Float) {
            float val = ((Float) obj).floatValue();
            val = (val == 0.0f) ? 0.0f : val;
            return Float.floatToIntBits(val);
        } else {
            return obj.hashCode();
        }
    }

    /**
     * Removes the backup copies, then the status key from configSource.configPrefs, so the next
     * createBackup starts over unless configSource.keyPrefs still holds a status, which
     * createBackup reads when the config preferences have none.
     */
    public static void deleteBackupAndStatus(
            SharedPreferences configBackupPrefs,
            SharedPreferences keyBackupPrefs,
            ConfigSource configSource,
            String serviceName
    ) {
        deleteBackupEntries(configBackupPrefs, keyBackupPrefs, serviceName);
        SharedPreferences configPrefs = (SharedPreferences) configSource.configPrefs;
        SharedPreferences.Editor editor = configPrefs.edit();
        editor.remove("FlutterSecureStorageBackupStatus");
        editor.commit();
        Log.d("MigrationBackup", "Backup deleted and status key removed");
    }

    /**
     * Removes _BACKUP entries: in configBackupPrefs only those whose key contains serviceName, in
     * keyBackupPrefs every one. Both editors are committed even when nothing was removed; the log
     * line appears only when something was.
     */
    public static void deleteBackupEntries(
            SharedPreferences configBackupPrefs,
            SharedPreferences keyBackupPrefs,
            String serviceName
    ) {
        int dataDeleted = 0;
        SharedPreferences.Editor backupEditor = configBackupPrefs.edit();
        for (Map.Entry<String, ?> entry : configBackupPrefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("_BACKUP") && key.contains(serviceName)) {
                backupEditor.remove(key);
                dataDeleted++;
            }
        }
        backupEditor.commit();

        int keyDeleted = 0;
        SharedPreferences.Editor keyBackupEditor = keyBackupPrefs.edit();
        for (Map.Entry<String, ?> entry : keyBackupPrefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("_BACKUP")) {
                keyBackupEditor.remove(key);
                keyDeleted++;
            }
        }
        keyBackupEditor.commit();

        if (dataDeleted > 0 || keyDeleted > 0) {
            Log.d("MigrationBackup", "Deleted " + dataDeleted + " data _BACKUP entries, " + keyDeleted + " key _BACKUP entries, 0 ESP _BACKUP entries");
        }
    }

    /**
     * Uses the same suffix and substring test as hasMigratedKey, so once this commit succeeds
     * hasMigratedKey returns false for the same serviceName.
     */
    public static void deleteMigratedMarkers(ConfigSource configSource, String serviceName) {
        SharedPreferences configPrefs = (SharedPreferences) configSource.configPrefs;
        int deletedCount = 0;
        SharedPreferences.Editor editor = configPrefs.edit();

        for (Map.Entry<String, ?> entry : configPrefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (key.endsWith("_MIGRATED") && key.contains(serviceName)) {
                editor.remove(key);
                deletedCount++;
            }
        }
        editor.commit();

        if (deletedCount > 0) {
            Log.d("MigrationBackup", "Deleted " + deletedCount + " _MIGRATED marker entries from configSource");
        }
    }

    /**
     * Deletes original entries after migration. Data entries whose key contains serviceName are
     * removed unless key_MIGRATED exists in either configSource preferences; _BACKUP entries are
     * kept. The data pass commits before the key pass starts.
     */
    public static void cleanUpMigratedSources(
            SharedPreferences configPrefs,
            SharedPreferences keyPrefs,
            ConfigSource configSource,
            String serviceName
    ) {
        int dataDeleted = 0;
        int alreadyMigratedCount = 0;
        SharedPreferences.Editor dataEditor = configPrefs.edit();

        for (Map.Entry<String, ?> entry : configPrefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.endsWith("_BACKUP") && key.contains(serviceName)) {
                String migratedKey = key + "_MIGRATED";
                SharedPreferences configSourcePrefs = (SharedPreferences) configSource.configPrefs;
                SharedPreferences keySourcePrefs = (SharedPreferences) configSource.keyPrefs;
                // Example: for key svc_token, a marker svc_token_MIGRATED in either configSource
                // preferences keeps the original and counts it as already migrated.
                boolean isAlreadyMigrated = configSourcePrefs.contains(migratedKey) || keySourcePrefs.contains(migratedKey);
                if (isAlreadyMigrated) {
                    Log.d("MigrationBackup", "Preserving already-migrated key in dataSource: " + key);
                    alreadyMigratedCount++;
                } else {
                    dataEditor.remove(key);
                    dataDeleted++;
                }
            }
        }
        dataEditor.commit();

        // The key pass depends only on configSource.configPrefs through hasMigratedKey; a marker
        // present only in configSource.keyPrefs does not stop it.
        boolean hasMigratedKey = hasMigratedKey(configSource, serviceName);

        int keysDeleted = 0;
        if (!hasMigratedKey) {
            SharedPreferences.Editor keysEditor = keyPrefs.edit();
            for (Map.Entry<String, ?> entry : keyPrefs.getAll().entrySet()) {
                String key = entry.getKey();
                // Every non-backup key in keyPrefs is removed, not only those containing
                // serviceName.
                if (!key.endsWith("_BACKUP")) {
                    keysEditor.remove(key);
                    keysDeleted++;
                }
            }
            keysEditor.commit();
        } else {
            Log.d("MigrationBackup", "Preserving keyStorage originals (new wrapped AES key) — already-migrated keys exist");
        }

        Log.d("MigrationBackup", "Deleted " + dataDeleted + " original data entries (preserved " + alreadyMigratedCount + " already-migrated), " + keysDeleted + " original key entries");
    }

    /**
     * Before API 28, routes an unhandled key event to a view that earlier captured the same key
     * code, using a tracker stored as a tag on the view; on API 28 and above it returns false at
     * once.
     */
    public static boolean preDispatchUnhandledKey(View view, KeyEvent event) {
        WeakHashMap viewMap = KeyDispatchCompat.viewMap;
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList trackedViews = UnhandledKeyTracker.trackedViews;
            UnhandledKeyTracker tracker = (UnhandledKeyTracker) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference reference = null;
            if (tracker == null) {
                // The tracker is created lazily and stored on the view, so its captured keys and
                // last event persist across calls for that view.
                tracker = new UnhandledKeyTracker();
                tracker.viewsWithListeners = null;
                tracker.capturedKeys = null;
                tracker.lastEvent = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, tracker);
            }
            Reference lastEvent = tracker.lastEvent;
            // Each event is only handled once
            if (lastEvent == null || lastEvent.get() != event) {
                // The event is held through a WeakReference, so remembering it does not keep it
                // reachable.
                tracker.lastEvent = new WeakReference<>(event);
                if (tracker.capturedKeys == null) {
                    tracker.capturedKeys = new SparseArray<>();
                }
                SparseArray capturedKeys = tracker.capturedKeys;
                // ACTION_UP consumes the captured entry for this key code, so a later event with
                // the same code no longer routes to that view.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    int indexOfKey = capturedKeys.indexOfKey(event.getKeyCode());
                    if (indexOfKey >= 0) {
                        reference = (WeakReference) capturedKeys.valueAt(indexOfKey);
                        capturedKeys.removeAt(indexOfKey);
                    }
                }
                if (reference == null) {
                    // When ACTION_UP found no entry, or for any other action, the captured entry
                    // is only read and stays in place.
                    reference = (WeakReference) capturedKeys.get(event.getKeyCode());
                }
                if (reference != null) {
                    View target = (View) reference.get();
                    // A target that was collected or is detached from its window receives nothing,
                    // yet the method still returns true for the captured key.
                    if (target != null && target.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) target.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int last = listeners.size() - 1;
                            if (last >= 0) {
                                Exceptions.throwClassCast();
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a key event through a window. API 28 and above hand it straight to
     * window.superDispatchKeyEvent; older versions perform the steps for an Activity or a Dialog
     * callback here, with unhandled-key listeners running before the callback's own key methods. A
     * null window returns false.
     */
    public static boolean dispatchKeyEventCompat(KeyEventTarget window, View decorView, Window.Callback callback, KeyEvent event) {
        if (window == null) return false;
        if (Build.VERSION.SDK_INT >= 28) {
            return window.superDispatchKeyEvent(event);
        }

        // Activity order: onUserInteraction, the menu key to the action bar, the window's views,
        // unhandled-key listeners on the decor view, and finally KeyEvent.dispatch to the
        // activity's own key callbacks.
        if (callback instanceof Activity) {
            Activity activity = (Activity) callback;
            activity.onUserInteraction();
            Window activityWindow = activity.getWindow();
            if (activityWindow.hasFeature(Window.FEATURE_ACTION_BAR)) {
                ActionBar actionBar = activity.getActionBar();
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && actionBar != null) {
                    boolean handled = false;

                    // The method is looked up on the first action bar's class and reused for later
                    // action bars; a failed lookup is not retried.
                    if (!AppHelpers.methodLookedUp) {
                        try {
                            AppHelpers.onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                        } catch (NoSuchMethodException e) {
                            // Method not found
                        }
                        AppHelpers.methodLookedUp = true;
                    }

                    if (AppHelpers.onMenuKeyEventMethod != null) {
                        try {
                            Object result = AppHelpers.onMenuKeyEventMethod.invoke(actionBar, event);
                            if (result != null) {
                                // A null result or a failed invocation counts as not handled, so
                                // the event continues to the window.
                                handled = (Boolean) result;
                            }
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            // Invocation failed
                        }
                    }

                    if (handled) return true;
                }
            }
            if (activityWindow.superDispatchKeyEvent(event)) return true;
            View activityDecor = activityWindow.getDecorView();
            if (KeyDispatchCompat.dispatchUnhandledKey(activityDecor, event)) return true;
            // A null decor view passes a null dispatcher state instead of skipping this last step.
            return event.dispatch(activity,
                    activityDecor != null ? activityDecor.getKeyDispatcherState() : null, activity);
        }

        // Dialog order: the dialog's OnKeyListener, read from its mOnKeyListener field through
        // reflection, then the window, then unhandled-key listeners, then KeyEvent.dispatch to the
        // dialog.
        if (callback instanceof Dialog) {
            Dialog dialog = (Dialog) callback;

            // Same once-only lookup as for the menu method; a missing field leaves
            // onKeyListenerField null and the listener step is skipped.
            if (!AppHelpers.fieldLookedUp) {
                try {
                    AppHelpers.onKeyListenerField = Dialog.class.getDeclaredField("mOnKeyListener");
                    AppHelpers.onKeyListenerField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    // Field not found
                }
                AppHelpers.fieldLookedUp = true;
            }

            DialogInterface.OnKeyListener listener = null;
            if (AppHelpers.onKeyListenerField != null) {
                try {
                    listener = (DialogInterface.OnKeyListener) AppHelpers.onKeyListenerField.get(dialog);
                } catch (IllegalAccessException e) {
                    // Access failed
                }
            }

            // A listener returning true consumes the event before the dialog's window sees it.
            if (listener != null && listener.onKey(dialog, event.getKeyCode(), event)) {
                return true;
            }

            Window dialogWindow = dialog.getWindow();
            if (dialogWindow.superDispatchKeyEvent(event)) return true;
            View dialogDecor = dialogWindow.getDecorView();
            if (KeyDispatchCompat.dispatchUnhandledKey(dialogDecor, event)) return true;
            return event.dispatch(dialog,
                    dialogDecor != null ? dialogDecor.getKeyDispatcherState() : null, dialog);
        }

        // For any other callback the decor view's unhandled-key listeners come before the window,
        // the reverse of the activity and dialog paths; a null decorView goes straight to the
        // window.
        return decorView != null && KeyDispatchCompat.dispatchUnhandledKey(decorView, event) || window.superDispatchKeyEvent(event);
    }

    /**
     * Double counterpart of floatsEqual: 0.0 equals -0.0 and NaN equals NaN; deepEqualsWithFloats
     * uses it for boxed doubles and double arrays.
     */
    public static boolean doubleEquals(double a, double b) {
        double a2 = (a == 0.0) ? 0.0 : a;
        double b2 = (b == 0.0) ? 0.0 : b;
        return a2 == b2 || (Double.isNaN(a) && Double.isNaN(b));
    }

    /**
     * True on API 36 or above, or whenever isPreview is true regardless of SDK_INT.
     */
    public static boolean isAtLeastAndroid16(boolean isPreview) {
        return Build.VERSION.SDK_INT >= 36 || isPreview;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; masking with 0xFF turns a
     * negative byte such as -1 into 255, which gives ff. hexToBytes reverses this.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int i = b & 0xFF;
            char highNibble = "0123456789abcdef".charAt(i / 16);
            char lowNibble = "0123456789abcdef".charAt(i % 16);
            builder.append(highNibble);
            builder.append(lowNibble);
        }
        return builder.toString();
    }

    /**
     * Throws unless the position equals end exactly, so reading fewer bytes than the object
     * declared fails as well as reading more.
     */
    public static void enforceNoOverread(int end, Parcel parcel) {
        int current = parcel.dataPosition();
        if (current != end) {
            String endStr = String.valueOf(end);
            throw new ParseException("Overread allowed size end=" + endStr, parcel);
        }
    }

    /**
     * Renders bytes as text with C-style escapes: named escapes for bell, backspace, tab, newline,
     * vertical tab, form feed, carriage return, both quotes and backslash, printable ASCII as is,
     * and any other byte as a backslash and three octal digits.
     */
    public static String escapeBytes(com.google.crypto.tink.shaded.protobuf.ByteString byteString) {
        StringBuilder builder = new StringBuilder(byteString.size());
        for (int i = 0; i < byteString.size(); i++) {
            byte b = byteString.byteAt(i);
            switch (b) {
                case 7:  builder.append("\\a"); break;
                case 8:  builder.append("\\b"); break;
                case 9:  builder.append("\\t"); break;
                case 10: builder.append("\\n"); break;
                case 11: builder.append("\\v"); break;
                case 12: builder.append("\\f"); break;
                case 13: builder.append("\\r"); break;
                case 34: builder.append("\\\""); break;
                case 39: builder.append("\\'"); break;
                case 92: builder.append("\\\\"); break;
                default:
                    if (b < 32 || b > 126) {
                        builder.append('\\');
                        // b is a signed byte widened to int, so the masks keep the octal digits of
                        // its low 8 bits: 0 gives \000, 127 gives \177 and -1 gives \377.
                        builder.append((char) ((b >>> 6 & 3) + 48));
                        builder.append((char) ((b >>> 3 & 7) + 48));
                        builder.append((char) ((b & 7) + 48));
                    } else {
                        builder.append((char) b);
                    }
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Forwards to buildClient, casting both callbacks to ConnectionListener; a callback of another
     * type throws ClassCastException here. The base buildClient always throws
     * UnsupportedOperationException, so this returns a client only in a subclass that overrides
     * it.
     */
    public ApiClient newClient(Context context, Looper looper, ClientSettings clientSettings,
                               Object apiKey, ConnectionCallback connectionCallbacks,
                               ConnectionFailureListener connectionFailedListener) {
        return buildClient(context, looper, clientSettings, apiKey,
                (ConnectionListener) connectionCallbacks, (ConnectionListener) connectionFailedListener);
    }

    public ApiClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                                 Object apiKey, ConnectionListener connectionCallbacks, ConnectionListener connectionFailedListener) {
        throw new UnsupportedOperationException("buildClient must be implemented");
    }

    /**
     * No code in this file calls these abstract callbacks; subclasses supply them.
     */
    public abstract void onAuthResult(b4_2 params, b4_2 result);

    public abstract void onTimeout(b4_2 params, Thread thread);

    public abstract boolean onValidate(c4_2 result, q2_2 oldLine, q2_2 newLine);

    public abstract boolean onCompare(c4_2 result, Object node, Object oldValue);

    public abstract boolean onSwap(c4_2 result, b4_2 node, b4_2 comparator);
}
