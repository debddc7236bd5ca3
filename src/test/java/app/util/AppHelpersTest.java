package app.util;

import static app.util.AppHelpers.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.location.Address;
import android.os.*;
import android.provider.MediaStore;
import android.view.KeyEvent;
import java.util.*;
import media.*;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.*;
import securestorage.*;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    static final String STATUS = "FlutterSecureStorageBackupStatus";
    final Context context = RuntimeEnvironment.getApplication();
    final Parcel parcel = Parcel.obtain();

    static String error(ThrowingRunnable run) {
        return assertThrows(Exception.class, run).getMessage().split(" Parcel:")[0];
    }

    /** A long-form header for id, the body, then an int the reader must skip. */
    void field(int id, Runnable body) {
        parcel.writeInt(0xFFFF0000 | id);
        int sizeAt = parcel.dataPosition();
        parcel.writeInt(0);
        body.run();
        parcel.writeInt(-1);
        int end = parcel.dataPosition();
        parcel.setDataPosition(sizeAt);
        parcel.writeInt(end - sizeAt - 4);
        parcel.setDataPosition(end);
    }

    SharedPreferences prefs(String name, String... keyValues) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, 0).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
        return context.getSharedPreferences(name, 0);
    }

    @Test
    public void readsSafeParcelObject() {
        Bundle bundle = new Bundle();
        bundle.putInt("n", 1);
        field(0x4F45, () -> {
            field(1, () -> parcel.writeString("hi"));
            field(2, () -> parcel.writeBundle(bundle));
            field(3, () -> parcel.writeByteArray(new byte[] {1, 2}));
            field(4, () -> parcel.writeStringList(asList("a", "b")));
            field(5, () -> parcel.writeTypedArray(new Point[] {new Point(1, 2)}, 0));
            field(6, () -> parcel.writeTypedList(asList(new Point(3, 4))));
            field(7, () -> new Point(5, 6).writeToParcel(parcel, 0));
            field(8, () -> parcel.writeStrongBinder(new Binder()));
            field(9, () -> parcel.writeInt(9));
            for (int value : new int[] {4 << 16, 2, 4 << 16, 3, 8 << 16}) {
                parcel.writeInt(value);
            }
            parcel.writeLong(5L);
        });
        parcel.setDataPosition(0);
        int end = readObjectHeader(parcel);
        assertEquals("hi", readString(parcel.readInt(), parcel));
        assertEquals(1, readBundle(parcel.readInt(), parcel).getInt("n"));
        assertArrayEquals(new byte[] {1, 2}, createByteArray(parcel.readInt(), parcel));
        assertEquals(asList("a", "b"), createStringArrayList(parcel.readInt(), parcel));
        assertArrayEquals(new Point[] {new Point(1, 2)}, createTypedArray(parcel, parcel.readInt(), Point.CREATOR));
        assertEquals(asList(new Point(3, 4)), createTypedArrayList(parcel, parcel.readInt(), Point.CREATOR));
        assertEquals(new Point(5, 6), readParcelable(parcel, parcel.readInt(), Point.CREATOR));
        assertNotNull(readStrongBinder(parcel.readInt(), parcel));
        skipUnknownField(parcel.readInt(), parcel);
        assertTrue(readBoolean(parcel.readInt(), parcel));
        assertEquals(3, readInt(parcel.readInt(), parcel));
        assertEquals(5L, readLong(parcel.readInt(), parcel));
        assertEquals("Overread allowed size end=" + end, error(() -> enforceNoOverread(end, parcel)));
        parcel.readInt();
        enforceNoOverread(end, parcel);
    }

    @Test
    public void rejectsBadHeadersAndSizes() {
        parcel.writeInt(0x00041234);
        parcel.writeInt(0x7FFF4F45);
        parcel.setDataPosition(0);
        assertEquals(8, readSize(0x00080003, parcel));
        for (Object none : new Object[] {readString(12, parcel), readBundle(12, parcel), createByteArray(12, parcel),
                createStringArrayList(12, parcel), createTypedArray(parcel, 12, Point.CREATOR), readStrongBinder(12, parcel),
                createTypedArrayList(parcel, 12, Point.CREATOR), readParcelable(parcel, 12, Point.CREATOR)}) {
            assertNull(none);
        }
        assertEquals("Expected size 4 got 8 (0x8)", error(() -> readInt(8 << 16, parcel)));
        assertEquals("Expected size 4 got 0 (0x0)", error(() -> readBoolean(0, parcel)));
        assertEquals("Expected size 8 got 4 (0x4)", error(() -> readLong(4 << 16, parcel)));
        assertEquals("Expected object header. Got 0x41234", error(() -> readObjectHeader(parcel)));
        assertEquals("Size read is invalid start=8 end=32775", error(() -> readObjectHeader(parcel)));
    }

    @Test
    public void backsUpSecureStorageOnce() {
        SharedPreferences data = prefs("data", "svc_a", "A", "other", "O", "other_BACKUP", "o");
        SharedPreferences keys = prefs("keys", "k", "K");
        ConfigSource source = new ConfigSource(data, keys);
        createBackup(data, keys, source, new StorageOptions(false), "svc");
        assertEquals(asList("A", null, null, "K"), asList(data.getString("svc_a_BACKUP", null),
                data.getString("other_BACKUP_BACKUP", null), data.getString(STATUS, null), keys.getString("k_BACKUP", null)));
        prefs("data", STATUS, "started", "svc_gone_BACKUP", "x");
        createBackup(data, keys, source, new StorageOptions(true), "svc");
        assertEquals(asList(false, "complete"), asList(data.contains("svc_gone_BACKUP"), data.getString(STATUS, null)));
        prefs("data", "svc_b", "B");
        createBackup(data, keys, source, new StorageOptions(true), "svc");
        data.edit().remove(STATUS).commit();
        prefs("keys", STATUS, "deleted");
        createBackup(data, keys, source, new StorageOptions(true), "svc");
        assertFalse(data.contains("svc_b_BACKUP"));
        deleteBackupAndStatus(data, keys, source, "svc");
        assertEquals("[other, other_BACKUP, svc_a, svc_b] [FlutterSecureStorageBackupStatus, k]",
                new TreeSet<>(data.getAll().keySet()) + " " + new TreeSet<>(keys.getAll().keySet()));
    }

    @Test
    public void cleansUpMigratedSources() {
        SharedPreferences data = prefs("data", "svc_a", "A", "svc_b", "B", "svc_c", "C", "svc_c_BACKUP", "c");
        SharedPreferences keys = prefs("keys", "w", "W", "w_BACKUP", "w");
        SharedPreferences sourceConfig = prefs("sourceConfig", "svc_a_MIGRATED", "1", "x_MIGRATED", "1");
        ConfigSource source = new ConfigSource(sourceConfig, prefs("sourceKeys", "svc_b_MIGRATED", "1"));
        assertFalse(hasMigratedKey(source, "y"));
        cleanUpMigratedSources(data, keys, source, "svc");
        assertEquals("[svc_a, svc_b, svc_c_BACKUP] [w, w_BACKUP]", new TreeSet<>(data.getAll().keySet()) + " " + new TreeSet<>(keys.getAll().keySet()));
        deleteMigratedMarkers(source, "svc");
        assertEquals("[x_MIGRATED]", sourceConfig.getAll().keySet().toString());
        cleanUpMigratedSources(data, keys, source, "svc");
        assertEquals("[svc_b, svc_c_BACKUP] [w_BACKUP]", new TreeSet<>(data.getAll().keySet()) + " " + keys.getAll().keySet());
    }

    @Test
    public void formatsAndChecksIndexes() {
        Object broken = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException();
            }
        };
        for (int run = 0; run < 2; run++) {
            Object[] args = {1, broken, null};
            String text = run == 0 ? lenientFormat("a %s b %s", args) : lenientFormatFallback("a %s b %s", args);
            assertTrue(text, text.matches("a 1 b <app\\.util\\.AppHelpersTest\\$1@\\p{XDigit}+ threw java\\.lang\\.IllegalStateException> \\[null]"));
            assertEquals("1", args[0]);
            assertEquals("x %s", run == 0 ? lenientFormat("x %s") : lenientFormatFallback("x %s"));
        }
        checkIndex(0, 1);
        checkFromToIndex(0, 5, 5);
        assertEquals("index (-1) must not be negative", error(() -> checkIndex(-1, -1)));
        assertEquals("index (5) must be less than size (5)", error(() -> checkIndex(5, 5)));
        assertEquals("negative size: -1", error(() -> checkIndex(1, -1)));
        assertEquals("end index (1) must not be less than start index (2)", error(() -> checkFromToIndex(2, 1, 5)));
        assertEquals("start index (-1) must not be negative", error(() -> checkFromToIndex(-1, 2, 5)));
        assertEquals("end index (6) must not be greater than size (5)", error(() -> checkFromToIndex(0, 6, 5)));
        assertEquals("negative size: -2", error(() -> badPositionMessage("x", 1, -2)));
    }

    @Test
    public void convertsBytes() {
        assertArrayEquals(new byte[] {10, -1, 127}, hexToBytes("0aFF7f"));
        assertEquals("0aff7f", bytesToHex(new byte[] {10, -1, 127}));
        assertEquals("Expected a string of even length", error(() -> hexToBytes("abc")));
        assertEquals("input is not hexadecimal", error(() -> hexToBytes("0g")));
        byte[] bytes = {'a', 7, '"', '\\', '\'', 0, -1, '\n', '~'};
        assertEquals("a\\a\\\"\\\\\\'\\000\\377\\n~", escapeBytes(new com.google.crypto.tink.shaded.protobuf.h_2(bytes)));
    }

    @Test
    public void comparesDeeply() {
        assertTrue(deepEquals(new Object[] {new int[] {1}, asList(new long[] {2})}, new Object[] {new int[] {1}, asList(new long[] {2})}));
        assertTrue(deepEquals(singletonMap("k", new double[] {1}), singletonMap("k", new double[] {1})));
        assertFalse(deepEquals(singletonMap(new byte[] {1}, 1), singletonMap(new byte[] {1}, 1)));
        assertFalse(deepEquals(new float[] {1}, new float[] {1}));
        assertFalse(deepEquals(asList(1), asList(2)));
        Object[] negative = {new float[] {Float.NaN, -0f}, new double[] {-0.0}, singletonMap(new byte[] {1}, asList(-0.0, -0f))};
        Object[] positive = {new float[] {Float.NaN, 0f}, new double[] {0.0}, singletonMap(new byte[] {1}, asList(0.0, 0f))};
        assertTrue(deepEqualsWithFloats(negative, positive));
        assertEquals(deepHashCode(negative), deepHashCode(positive));
        assertFalse(deepEqualsWithFloats(singletonMap(new byte[] {1}, 1), singletonMap(new byte[] {2}, 1)));
        assertFalse(deepEqualsWithFloats(new Object[] {1.0}, new Object[] {2.0}));
        assertFalse(deepEqualsWithFloats(null, 1));
        assertTrue(floatsEqual(Float.NaN, Float.NaN) && floatsEqual(-0f, 0f) && !floatsEqual(1f, 2f));
        assertTrue(doubleEquals(Double.NaN, Double.NaN) && doubleEquals(-0.0, 0.0) && !doubleEquals(1, 2));
    }

    @Test
    public void platformHelpers() {
        assertEquals(asList(Color.RED, 1, 1), asList(parseColorOrDefault("#FF0000", 0), parseColorOrDefault(" ", 1), parseColorOrDefault("red?", 1)));
        assertEquals(asList(0, 9), asList(bitToIndex(1), bitToIndex(512)));
        assertEquals("type needs to be >= FIRST and <= LAST, type=3", error(() -> bitToIndex(3)));
        int limit = MediaStore.getPickImagesMaxLimit();
        assertEquals(asList(5, limit, limit), asList(getMaxPickImagesLimit(new picker.PickRequest(5L)),
                getMaxPickImagesLimit(new picker.PickRequest(null)), getMaxPickImagesLimit(new picker.PickRequest(limit + 1L))));
        assertEquals(asList("image/*", "video/*", null), asList(getMimeType(new ImageOnly()), getMimeType(new VideoOnly()), getMimeType(new ImageAndVideo())));
        assertThrows(errors.ParseException.class, () -> getMimeType(new VisualMediaType() {}));
        assertNull(resolvePickImagesActivity(context));
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.applicationInfo = new ApplicationInfo();
        picker.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        Shadows.shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("androidx.activity.result.contract.action.PICK_IMAGES"), picker);
        assertNotNull(resolvePickImagesActivity(context));
        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, "1 Rue Oana, Paris");
        List<Map> maps = addressesToMaps(asList(address, new Address(Locale.FRANCE)));
        assertEquals(asList("1 Rue Oana", null), asList(maps.get(0).get("street"), maps.get(1).get("street")));
        Bundle bundle = new Bundle();
        bundle.putParcelable("p", new Point(1, 2));
        assertEquals(asList(new Point(1, 2), null), asList(getParcelableCompat(bundle, "p", Point.class), getParcelableCompat(bundle, "q", Point.class)));
    }

    @Test
    public void servicesAndDispatch() throws Exception {
        keysets.NamedKey key = new keysets.NamedKey("main");
        registry.NameRegistry.INSTANCE.entries.put("main", key);
        assertSame(key, getKeyHandleByName("main").key);
        assertEquals("Name none does not exist", error(() -> getKeyHandleByName("none")));
        tasks.TaskSource done = new tasks.TaskSource();
        tasks.TaskSource failed = new tasks.TaskSource();
        setResultOrException(new com.google.android.gms.common.api.Status(0, null), "ok", done);
        setResultOrException(new com.google.android.gms.common.api.Status(8, "busy"), "ok", failed);
        assertEquals(asList("ok", null, null, "8: busy"), asList(done.task.result, done.task.exception, failed.task.result, failed.task.exception.getMessage()));
        assertSame(context, createClient(context).context);
        assertThrows(NullPointerException.class, () -> createClient(null));
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertFalse(dispatchKeyEventCompat(null, null, null, event));
        assertTrue(dispatchKeyEventCompat(sent -> sent == event, null, null, event));
        checkElementsNotNull(new Object[] {1, null}, 1);
        assertEquals("at index 1", error(() -> checkElementsNotNull(new Object[] {1, null}, 2)));
        assertEquals(asList(false, true), asList(isAtLeastAndroid16(false), isAtLeastAndroid16(true)));
    }
}
