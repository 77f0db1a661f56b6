package com.lanrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lanrevex.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The host's part for every test: storage granted and emptied, media known to the player. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static Path storage;
    protected Application app;
    /** The file of each row in the legacy media store, by row id less one. */
    protected final List<String> mediaRows = new ArrayList<>();

    @Before
    public void setUpHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        // players keep a device's state rules: a call in a wrong state errors, and one on a released player throws
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // one storage folder for the whole run, as on a device (FileProvider keeps its root), emptied for each test
        if (storage == null) storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        Constants.FILE_DIR = storage + "/Ringtones2018/";
        Constants.FILE_TEMP_DIR = storage + "/Ringtones2018/.temp/";
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).filter(file -> !file.equals(storage)).forEach(file -> file.toFile().delete());
        }
    }

    /** Runs the main looper until the condition holds, as the device would while background work ends. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 300 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            done = condition.getAsBoolean();
        }
        assertTrue(what, done);
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A media store that refuses the row leaves the sheet shut and says so. Else the tap opens the set-as sheet, and
     * its entries are tapped without and with the user's grant to modify system settings: the first asks for the
     * grant, the others make the file each default and close the sheet. Later taps open and close it, adding no row.
     */
    protected void setAsFromTheSheet(Activity activity, Runnable setAsTap) throws InterruptedException {
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        useLegacyMediaStore(false);
        setAsTap.run();
        assertEquals("Unable to set this audio", ShadowToast.getTextOfLatestToast());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());

        useLegacyMediaStore(true);
        setAsTap.run();
        waitFor("the sheet opens", () -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);

        allowWriteSettings(false);
        activity.findViewById(R.id.setAsRingtone).performClick();
        assertEquals("This app needs permission to use this feature. You can grant them in app Click on App Icon > Check Allow modifying system settings.",
                latestDialogMessage());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        allowWriteSettings(true);
        activity.findViewById(R.id.setAsRingtone).performClick();
        activity.findViewById(R.id.setAsNotification).performClick();
        activity.findViewById(R.id.setAsAlarm).performClick();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertTrue(String.valueOf(ringtone), String.valueOf(ringtone).startsWith("content://media/"));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        waitFor("the sheet closes", () -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);

        setAsTap.run();
        waitFor("the sheet opens", () -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        setAsTap.run();
        waitFor("a second tap closes it", () -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
        assertEquals(1, mediaRows.size());
    }

    /** The user's "modify system settings" grant, as Settings.System.canWrite reads it. */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store of a device with legacy storage (the app targets 28), which takes rows with _data, or, full, none. */
    private void useLegacyMediaStore(boolean accepting) {
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return "audio/mp3"; }

            @Override public Uri insert(Uri uri, ContentValues values) {
                if (!accepting) return null;
                mediaRows.add(values.getAsString(MediaStore.MediaColumns.DATA));
                return ContentUris.withAppendedId(uri, mediaRows.size());
            }

            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
                MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
                if (mediaRows.contains(args[0])) rows.addRow(new Object[] {mediaRows.indexOf(args[0]) + 1});
                return rows;
            }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        });
    }

    /** Leaves the screen while its request waits for an error answer, which must show nothing once it is gone. */
    protected static void leaveWhileAnErrorIsOnItsWay(Class<? extends Activity> screen, Intent intent) throws Exception {
        MockWebServer slow = new MockWebServer();
        slow.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(1, TimeUnit.SECONDS));
        slow.start();
        Constants.BASE_URL = slow.url("/").toString();
        Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialogMessage());
        slow.shutdown();
    }

    /** A real AAC audio file of the given length, made by ffmpeg. */
    protected static File makeAudio(File file, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac", file.getPath()).inheritIO().start();
        assertTrue("ffmpeg made " + file, ffmpeg.waitFor() == 0);
        return file;
    }
}
