/*
 * Runs under Robolectric against a set of static helpers. These are a reader for length-prefixed
 * parcel fields, backup and cleanup routines over two SharedPreferences stores, message formatting
 * and index checks, hex and byte escaping, deep equality over nested arrays and maps, and several
 * platform adapters. A single Parcel is written with field() and then read back in the same order
 * through next(), which pulls each header int before the matching read call consumes the body. The
 * preference helpers write with commit, so each later backup or cleanup call sees earlier writes
 * at once.
 */
package app.util;

import static app.util.AppHelpers.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import android.content.*;
import android.graphics.*;
import android.location.Address;
import android.os.*;
import android.provider.MediaStore;
import android.view.KeyEvent;
import com.google.android.gms.common.api.Status;
import java.util.*;
import media.*;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.*;
import securestorage.*;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    /**
     * Key used as the backup status marker; the tests write it into either store to steer
     * createBackup.
     */
    static final String STATUS = "FlutterSecureStorageBackupStatus";
    final Context context = RuntimeEnvironment.getApplication();
    final Parcel parcel = Parcel.obtain();

    /**
     * Keeps only the message text before " Parcel:", so messages that carry a parcel description
     * after that marker compare by their leading text.
     */
    static String error(ThrowingRunnable run) {
        return assertThrows(Exception.class, run).getMessage().split(" Parcel:")[0];
    }

    /** Long-form header, body, then an int to skip. */
    void field(int id, Runnable body) {
        // All high 16 bits set mark the long form, whose size follows in its own int; the id sits
        // in the low 16 bits, so id 1 gives 0xFFFF0001.
        parcel.writeInt(0xFFFF0000 | id);
        // A zero placeholder holds the size slot until the body's length is known.
        int sizeAt = parcel.dataPosition();
        parcel.writeInt(0);
        body.run();
        // The trailing -1 is counted in the size, so each read call must jump by the size to get
        // past it. The outer object's own trailing int is left for the test to consume before the
        // end check passes.
        parcel.writeInt(-1);
        // Back-patches the size as the bytes after the size slot up to here: end minus the slot
        // position minus its 4 bytes. For example, a lone writeInt(9) body plus the -1 gives 8.
        int end = parcel.dataPosition();
        parcel.setDataPosition(sizeAt);
        parcel.writeInt(end - sizeAt - 4);
        parcel.setDataPosition(end);
    }

    int next() {
        // Reads the next field header; its result goes straight into a read call, so each header
        // is consumed right before its body.
        return parcel.readInt();
    }

    /**
     * Each pair is committed separately; calling this again with the same name adds to the
     * existing store rather than replacing it.
     */
    SharedPreferences prefs(String name, String... keyValues) {
        SharedPreferences store = context.getSharedPreferences(name, 0);
        for (int i = 0; i < keyValues.length; i += 2) {
            store.edit().putString(keyValues[i], keyValues[i + 1]).commit();
        }
        return store;
    }

    /**
     * Concatenates each store's keys in sorted order as bracketed lists, such as "[a, b][k]", so
     * assertions compare whole key sets.
     */
    static String keys(SharedPreferences... stores) {
        String text = "";
        for (SharedPreferences store : stores) {
            text += new TreeSet<>(store.getAll().keySet());
        }
        return text;
    }

    @Test
    public void readsSafeParcelObject() {
        field(0x4F45, () -> {
            field(1, () -> parcel.writeString("hi"));
            field(2, () -> parcel.writeBundle(Bundle.EMPTY));
            field(3, () -> parcel.writeByteArray(new byte[] {1, 2}));
            field(4, () -> parcel.writeStringList(asList("a", "b")));
            field(5, () -> parcel.writeTypedArray(new Point[] {new Point(1, 2)}, 0));
            field(6, () -> parcel.writeTypedList(asList(new Point(3, 4))));
            field(7, () -> new Point(5, 6).writeToParcel(parcel, 0));
            field(8, () -> parcel.writeStrongBinder(new Binder()));
            field(9, () -> parcel.writeInt(9));
            // Raw short-form headers carry the size in the high 16 bits and the id in the low 16.
            // So 4 << 16 announces a 4-byte field and 8 << 16 an 8-byte one, for the long written
            // after it.
            for (int value : new int[] {4 << 16, 2, 4 << 16, 3, 8 << 16}) {
                parcel.writeInt(value);
            }
            parcel.writeLong(5L);
        });
        parcel.setDataPosition(0);
        // The returned end position marks where the object's body stops; the overread check at the
        // end compares against it.
        int end = readObjectHeader(parcel);
        assertEquals(asList("hi", true, "[1, 2]", asList("a", "b"), "[Point(1, 2)]", asList(new Point(3, 4)), new Point(5, 6), true),
                asList(readString(next(), parcel), readBundle(next(), parcel).isEmpty(), Arrays.toString(createByteArray(next(), parcel)),
                createStringArrayList(next(), parcel), Arrays.toString(createTypedArray(parcel, next(), Point.CREATOR)), createTypedArrayList(parcel, next(), Point.CREATOR),
                readParcelable(parcel, next(), Point.CREATOR), readStrongBinder(next(), parcel) != null));
        // Field 9 is skipped by its size, which also covers its trailing -1.
        skipUnknownField(next(), parcel);
        // The int 2 is read back as true, then 3 as an int and the 8-byte field as the long 5.
        assertEquals(asList(true, 3, 5L), asList(readBoolean(next(), parcel), readInt(next(), parcel), readLong(next(), parcel)));
        // The check fails while the outer trailing int is still unread and the position differs
        // from end; after next() reads it, the same check passes.
        assertEquals("Overread allowed size end=" + end, error(() -> enforceNoOverread(end, parcel)));
        next();
        enforceNoOverread(end, parcel);
    }

    @Test
    public void rejectsBadHeadersAndSizes() {
        // The first int is a short header of size 4 with id 0x1234; the second is a header whose
        // size field 0x7FFF runs far past the parcel.
        parcel.writeInt(0x00041234);
        parcel.writeInt(0x7FFF4F45);
        parcel.setDataPosition(0);
        // Header 12 has size 0 in its high bits, so every nullable reader returns null and the
        // position stays at 0 for the header checks below.
        assertEquals(Collections.nCopies(8, null), asList(readString(12, parcel), readBundle(12, parcel),
                createByteArray(12, parcel), createStringArrayList(12, parcel), createTypedArray(parcel, 12, Point.CREATOR),
                createTypedArrayList(parcel, 12, Point.CREATOR), readParcelable(parcel, 12, Point.CREATOR), readStrongBinder(12, parcel)));
        // 8 << 16 announces 8 bytes where an int needs exactly 4, so readInt refuses and the
        // position is left for the next read.
        assertEquals("Expected size 4 got 8 (0x8)", error(() -> readInt(8 << 16, parcel)));
        // The id 0x1234 is not the object header id, so the first header is rejected.
        assertEquals("Expected object header. Got 0x41234", error(() -> readObjectHeader(parcel)));
        // The size 0x7FFF is 32767, and counted from the body start at 8 it gives end 32775,
        // beyond the parcel's data.
        assertEquals("Size read is invalid start=8 end=32775", error(() -> readObjectHeader(parcel)));
    }

    @Test
    public void backsUpSecureStorageOnce() {
        SharedPreferences data = prefs("data", "svc_a", "A", "other", "O", "other_BACKUP", "o");
        SharedPreferences keys = prefs("keys", "k", "K");
        ConfigSource source = new ConfigSource(data, keys);
        // With StorageOptions(false), data gains a copy only for svc_a, the key under the svc
        // prefix, while keys gains k_BACKUP; other_BACKUP was seeded, and no status key is
        // written.
        createBackup(data, keys, source, new StorageOptions(false), "svc");
        assertEquals("[other, other_BACKUP, svc_a, svc_a_BACKUP][k, k_BACKUP]", keys(data, keys));
        // Seeds a started status and a prefixed backup whose original key does not exist.
        prefs("data", STATUS, "started", "svc_gone_BACKUP", "x");
        // This run drops the orphaned svc_gone_BACKUP and keeps the status key in data.
        createBackup(data, keys, source, new StorageOptions(true), "svc");
        assertEquals("[FlutterSecureStorageBackupStatus, other, other_BACKUP, svc_a, svc_a_BACKUP]", keys(data));
        // svc_b is added while data still holds the status key.
        prefs("data", "svc_b", "B");
        createBackup(data, keys, source, new StorageOptions(true), "svc");
        // The status then moves from data to the keys store, with the value deleted.
        data.edit().remove(STATUS).commit();
        prefs("keys", STATUS, "deleted");
        createBackup(data, keys, source, new StorageOptions(true), "svc");
        // Neither of the last two runs created a backup for svc_b.
        assertFalse(data.contains("svc_b_BACKUP"));
        // Afterwards data holds no prefixed backups and no status key, and k_BACKUP is gone, while
        // other_BACKUP and the keys store's status key remain.
        deleteBackupAndStatus(data, keys, source, "svc");
        assertEquals("[other, other_BACKUP, svc_a, svc_b][FlutterSecureStorageBackupStatus, k]", keys(data, keys));
    }

    @Test
    public void cleansUpMigratedSources() {
        SharedPreferences data = prefs("data", "svc_a", "A", "svc_b", "B", "svc_c", "C", "svc_c_BACKUP", "c");
        SharedPreferences keys = prefs("keys", "w", "W", "w_BACKUP", "w");
        SharedPreferences sourceConfig = prefs("sourceConfig", "svc_a_MIGRATED", "1", "x_MIGRATED", "1");
        ConfigSource source = new ConfigSource(sourceConfig, prefs("sourceKeys", "svc_b_MIGRATED", "1"));
        // With svc_a marked in the config source and svc_b in the keys source, the first cleanup
        // removes only svc_c from data, keeping its backup, and leaves keys alone.
        cleanUpMigratedSources(data, keys, source, "svc");
        assertEquals("[svc_a, svc_b, svc_c_BACKUP][w, w_BACKUP]", keys(data, keys));
        // Only markers under the prefix are deleted, so x_MIGRATED stays in the config source.
        deleteMigratedMarkers(source, "svc");
        // Without the markers, the second cleanup removes svc_a from data and w from keys.
        cleanUpMigratedSources(data, keys, source, "svc");
        assertEquals("[svc_b, svc_c_BACKUP][w_BACKUP][x_MIGRATED]", keys(data, keys, sourceConfig));
    }

    @Test
    public void formatsAndChecksIndexes() {
        Object broken = new Object() { @Override public String toString() { throw new IllegalStateException(); } };
        // Both formatters must give the same shape. An argument whose toString throws becomes its
        // class name and identity hash plus the exception type in angle brackets. Arguments left
        // over after the last %s are appended in square brackets.
        for (int run = 0; run < 2; run++) {
            Object[] args = {1, broken, null};
            String text = run == 0 ? lenientFormat("a %s b %s", args) : lenientFormatFallback("a %s b %s", args);
            assertTrue(text.matches("a 1 b <.+\\$1@\\p{XDigit}+ threw java.lang.IllegalStateException> \\[null]"));
        }
        // An end equal to the size is allowed, so (0, 5, 5) passes.
        checkIndex(0, 1);
        checkFromToIndex(0, 5, 5);
        // With both values negative, the index message is the one reported.
        assertEquals("index (-1) must not be negative", error(() -> checkIndex(-1, -1)));
        assertEquals("index (5) must be less than size (5)", error(() -> checkIndex(5, 5)));
        assertEquals("end index (1) must not be less than start index (2)", error(() -> checkFromToIndex(2, 1, 5)));
        assertEquals("start index (-1) must not be negative", error(() -> checkFromToIndex(-1, 2, 5)));
        assertEquals("end index (6) must not be greater than size (5)", error(() -> checkFromToIndex(0, 6, 5)));
        // A negative size is reported before the index is looked at.
        assertEquals("negative size: -2", error(() -> badPositionMessage("x", 1, -2)));
    }

    @Test
    public void convertsBytes() {
        // hexToBytes accepts either letter case, and bytesToHex writes lowercase.
        assertEquals("0aff7f", bytesToHex(hexToBytes("0aFF7f")));
        assertEquals("Expected a string of even length", error(() -> hexToBytes("abc")));
        assertEquals("input is not hexadecimal", error(() -> hexToBytes("0g")));
        // Expected escaping: bell, quote, apostrophe, backslash and newline get named escapes; 0
        // and -1 become three-digit octal (\000, \377); printable ASCII stays as is.
        byte[] bytes = {'a', 7, '"', '\\', '\'', 0, -1, '\n', '~'};
        assertEquals("a\\a\\\"\\\\\\'\\000\\377\\n~", escapeBytes(com.google.crypto.tink.shaded.protobuf.ByteString.copyFrom(bytes)));
    }

    /**
     * Each call builds fresh arrays, so any equality below must come from comparing contents; zero
     * is passed as 0f or -0f to cover signed zero.
     */
    static Object[] nested(float zero) {
        return new Object[] {new float[] {Float.NaN, zero}, new double[] {zero}, singletonMap(new byte[] {1}, asList((double) zero, zero)),
                new Object[] {new int[] {1}, asList(new long[] {2}), singletonMap("k", new byte[] {3})}};
    }

    @Test
    public void comparesDeeply() {
        assertTrue(deepEquals(nested(0f)[3], nested(0f)[3]));
        // Plain deepEquals fails on the float array holding NaN and on the map keyed by a fresh
        // byte array.
        assertFalse(deepEquals(nested(0f)[0], nested(0f)[0]) || deepEquals(nested(0f)[2], nested(0f)[2]));
        // The float-aware variant counts NaN equal to NaN, -0 equal to 0 and byte-array keys equal
        // by content, so the structures built from -0f and 0f match.
        assertTrue(deepEqualsWithFloats(nested(-0f), nested(0f)));
        // deepHashCode agrees with that equality, hashing -0f and 0f structures alike.
        assertEquals(deepHashCode(nested(-0f)), deepHashCode(nested(0f)));
        // Byte-array keys with different contents still make the maps unequal.
        assertFalse(deepEqualsWithFloats(singletonMap(new byte[] {1}, 1), singletonMap(new byte[] {2}, 1)));
    }

    @Test
    public void platformHelpers() {
        // An unparseable colour string falls back to the given default.
        assertEquals(asList(Color.RED, 1, false, true), asList(parseColorOrDefault("#FF0000", 0), parseColorOrDefault("red?", 1),
                isAtLeastAndroid16(false), isAtLeastAndroid16(true)));
        // Single-bit types map to their bit position, 1 to 0 and 512 to 9; 3 is rejected with the
        // range message.
        assertEquals(asList(0, 9), asList(bitToIndex(1), bitToIndex(512)));
        assertEquals("type needs to be >= FIRST and <= LAST, type=3", error(() -> bitToIndex(3)));
        int limit = MediaStore.getPickImagesMaxLimit();
        // An explicit limit of 5 is used as given; with null, the platform's own maximum applies.
        assertEquals(asList(5, limit), asList(getMaxPickImagesLimit(new picker.PickRequest(5L)), getMaxPickImagesLimit(new picker.PickRequest(null))));
        // A request allowing both images and video yields null, and an unrecognised media type
        // throws ParseException.
        assertEquals(asList("image/*", "video/*", null), asList(getMimeType(new ImageOnly()), getMimeType(new VideoOnly()), getMimeType(new ImageAndVideo())));
        assertThrows(errors.ParseException.class, () -> getMimeType(new VisualMediaType() {}));
        // No picker activity resolves in the Robolectric environment, so null comes back.
        assertNull(resolvePickImagesActivity(context));
        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, "1 Rue Oana, Paris");
        // The street is the part of the first address line before its comma; an address with no
        // lines gives null.
        List<Map> maps = addressesToMaps(asList(address, new Address(Locale.FRANCE)));
        assertEquals(asList("1 Rue Oana", null), asList(maps.get(0).get("street"), maps.get(1).get("street")));
    }

    @Test
    public void servicesAndDispatch() throws Exception {
        keysets.NamedKey key = new keysets.NamedKey("main");
        // The key is registered by writing the registry's map directly; a lookup of an absent name
        // throws with the name in the message.
        registry.NameRegistry.INSTANCE.entries.put("main", key);
        assertSame(key, getKeyHandleByName("main").key);
        assertEquals("Name none does not exist", error(() -> getKeyHandleByName("none")));
        tasks.TaskSource done = new tasks.TaskSource(), failed = new tasks.TaskSource();
        // Status code 0 completes the task with the given result; a nonzero code fails it with an
        // exception whose message joins code and message, here "8: busy".
        setResultOrException(new Status(0, null), "ok", done);
        setResultOrException(new Status(8, "busy"), "ok", failed);
        assertEquals(asList("ok", null, null, "8: busy"), asList(done.task.result, done.task.exception, failed.task.result, failed.task.exception.getMessage()));
        assertSame(context, createClient(context).context);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // With no listener the key is reported as not handled; otherwise the listener's answer is
        // returned.
        assertFalse(dispatchKeyEventCompat(null, null, null, event));
        assertTrue(dispatchKeyEventCompat(sent -> sent == event, null, null, event));
        // Only the first count elements are checked, so a null at index 1 passes with count 1 and
        // fails with count 2, naming the index.
        checkElementsNotNull(new Object[] {1, null}, 1);
        assertEquals("at index 1", error(() -> checkElementsNotNull(new Object[] {1, null}, 2)));
    }
}
