/*
 * Exercises the settings screen's backup and restore buttons, first with the local zip on external
 * storage and then with a Drive client that keeps its files under the directory named by the
 * gms.drive.dir property. Each test seeds state directly: granted permissions, favourite rows
 * through HitDatabaseHelper, keys in the MyPreferences and GoogleDrive preference files, and the
 * static AppSettings flags. It then opens ActivitySetting, clicks a button and idles the main
 * looper. It checks the toast, the zip's entries, row counts, the restart dialog or the Drive
 * files. Uploads and downloads finish off the main thread, so they are awaited with
 * TestSite.waitFor.
 */
package com.obvenia.xakerd.seasonhit;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.drive.DrivePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore from the settings screen, on the device and on Drive; account change. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Account name stored in the GoogleDrive preferences; the Drive files of the tests appear
     * under a directory of the same name inside driveDir.
     */
    private static final String ACCOUNT = "user@example.com";
    /**
     * GoogleDrive preference key holding the Drive id of the uploaded backup; restore downloads
     * directly while it is set and opens the Drive picker once it is removed.
     */
    private static final String ID_KEY = "SeasonHitData.zip_driveId";

    private Application app;
    private File driveDir;
    private File zip;
    private SharedPreferences drivePrefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        driveDir = new File(app.getCacheDir(), "drive");
        // Set before any activity opens, so the Drive client's files land under driveDir, where
        // the tests look for them.
        System.setProperty("gms.drive.dir", driveDir.getPath());
        zip = new File(Environment.getExternalStorageDirectory(), "SeasonHit/DataBackup.zip");
        drivePrefs = app.getSharedPreferences("GoogleDrive", Context.MODE_PRIVATE);
        // These AppSettings fields are static and outlive a single test in the same process, so
        // every test resets them to the same starting values.
        AppSettings.isGoogleDrive = false;
        AppSettings.isDataPreferences = true;
        AppSettings.lightTheme = true;
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    private static ActivitySetting openSettings() {
        return Robolectric.buildActivity(ActivitySetting.class).setup().get();
    }

    /**
     * Idling runs what the click posted, such as toasts, dialogs and permission requests, before
     * the caller asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    private void addFavorite(String id) {
        SQLiteDatabase db = new HitDatabaseHelper(app).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("idSerial", id);
        row.put("name", "n" + id);
        db.insert("favorite", null, row);
        db.close();
    }

    private long favorites() {
        SQLiteDatabase db = new HitDatabaseHelper(app).getReadableDatabase();
        long rows = DatabaseUtils.queryNumEntries(db, "favorite");
        db.close();
        return rows;
    }

    /**
     * False for a dismissed dialog, a dialog of another class, no dialog at all, or a dialog whose
     * title is not the restart title.
     */
    private static boolean restartOffered() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && "Перезапустить программу".equals(((TextView)
                dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    /**
     * Names come back in their stored order, so an equality check on the list also checks the
     * order of the entries.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /** Deletes the zip and the copies of SeasonHit/Data, so that only Drive holds the backup. */
    private void dropLocalCopies() {
        zip.delete();
        // listFiles returns null when the Data directory is absent, so this helper expects an
        // earlier backup to have created it.
        for (File copy : new File(zip.getParentFile(), "Data").listFiles()) {
            copy.delete();
        }
    }

    /** Clicks backup with Drive on and waits for the end of the upload. */
    private static void backupToDrive(ActivitySetting settings) {
        // The toast record is cleared first, so a success toast left by an earlier upload cannot
        // end the wait at once.
        ShadowToast.reset();
        click(settings, R.id.btnBackup);
        TestSite.waitFor("the upload", () -> "Данные синхронизированы".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutPermissionsBackupAndRestoreOnlyAskForThem() {
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS};
        ActivitySetting settings = null;
        // Each button gets a freshly opened screen, so the last permission request read belongs to
        // that button alone.
        for (int button : new int[]{R.id.btnBackup, R.id.btnRestore}) {
            settings = openSettings();
            click(settings, button);
            ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
            assertEquals(7, request.requestCode);
            assertArrayEquals(asked, request.requestedPermissions);
        }
        // Neither click got past the permission request: no zip was written and no dialog was
        // shown.
        assertFalse(zip.exists());
        assertNull(ShadowDialog.getLatestDialog());

        // In grant results 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so one refusal
        // among the three gives the refusal toast, and three grants give the other toast.
        settings.onRequestPermissionsResult(7, asked, new int[]{0, -1, 0});
        assertEquals("Разрешения не выданы, функция не доступна!", ShadowToast.getTextOfLatestToast());
        settings.onRequestPermissionsResult(7, asked, new int[]{0, 0, 0});
        assertEquals("Разрешения получены, функция доступна!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localBackupZipsTheDatabaseAndThePreferences() throws Exception {
        grant();
        addFavorite("4127");
        prefs().edit().putInt("colorMode", 2).commit();
        click(openSettings(), R.id.btnBackup);
        assertEquals("Резервная копия создана", ShadowToast.getTextOfLatestToast());
        // The archive holds exactly the database file and the preferences XML, in that order.
        assertEquals(Arrays.asList("databaseHit.db", "MyPreferences.xml"), entries(zip));
    }

    @Test
    public void localRestoreBringsBackTheRowsAndThePreferencesOnlyWhenAsked() {
        grant();
        ActivitySetting settings = openSettings();
        click(settings, R.id.btnRestore);
        // With no backup written yet, restore leaves no restart dialog showing.
        assertFalse("nothing backed up, nothing offered", restartOffered());

        addFavorite("4127");
        prefs().edit().putInt("colorMode", 2).commit();
        click(settings, R.id.btnBackup);
        // The backup holds only row 4127 and colorMode 2; a second row and colorMode 4 written
        // after it show what each restore brings back.
        addFavorite("5263");
        prefs().edit().putInt("colorMode", 4).commit();

        // After one toggle of the checkbox, restore brings back the rows but keeps colorMode at 4;
        // toggling it again makes the next restore bring back colorMode 2 as well.
        click(settings, R.id.chkDataPreferences);
        click(settings, R.id.btnRestore);
        assertEquals(1, favorites());
        assertEquals("preferences kept", 4, prefs().getInt("colorMode", 0));
        assertTrue(restartOffered());
        ShadowDialog.getLatestDialog().dismiss();

        // A third row shows that the second restore again replaces the whole table, bringing the
        // count back to the single backed-up row.
        addFavorite("3056");
        click(settings, R.id.chkDataPreferences);
        click(settings, R.id.btnRestore);
        assertEquals(1, favorites());
        assertEquals("preferences restored", 2, prefs().getInt("colorMode", 0));
        assertTrue(restartOffered());
    }

    @Test
    public void driveBackupUploadsOnceThenUpdatesTheSameFile() throws Exception {
        grant();
        AppSettings.isGoogleDrive = true;
        drivePrefs.edit().putString("account", ACCOUNT).commit();
        addFavorite("4127");
        ActivitySetting settings = openSettings();

        // The first upload leaves one data file and its .properties metadata in the account
        // directory; the stored id contains the data file's name, and the bytes match the local
        // zip.
        backupToDrive(settings);
        String driveId = drivePrefs.getString(ID_KEY, "");
        // The filter separates the data file from its metadata file.
        File[] files = new File(driveDir, ACCOUNT).listFiles((dir, name) -> !name.endsWith(".properties"));
        assertEquals(1, files.length);
        assertTrue(driveId, driveId.contains(files[0].getName()));
        String metadata = new String(Files.readAllBytes(new File(files[0].getPath() + ".properties").toPath()), "UTF-8");
        assertTrue(metadata, metadata.contains("SeasonHitData.zip"));
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(files[0].toPath()));

        addFavorite("5263");
        backupToDrive(settings);
        assertEquals("the same file", driveId, drivePrefs.getString(ID_KEY, ""));
        // Still two files, the same data file and its metadata, now holding the new zip's bytes:
        // the second upload updated the file instead of adding one.
        assertEquals(2, new File(driveDir, ACCOUNT).list().length);
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(files[0].toPath()));

        // the backup deleted in Drive: the update fails and says so
        files[0].delete();
        // Both files are removed while the id stays stored, so the update has nothing to write to.
        new File(files[0].getPath() + ".properties").delete();
        ShadowToast.reset();
        click(settings, R.id.btnBackup);
        // Any toast ends the wait, because the success toast will not come here.
        TestSite.waitFor("the upload", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Не удалось синхронизировать данные", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void driveRestoreWithTheStoredIdOrThePickedFile() {
        grant();
        AppSettings.isGoogleDrive = true;
        drivePrefs.edit().putString("account", ACCOUNT).commit();
        addFavorite("4127");
        ActivitySetting settings = openSettings();
        backupToDrive(settings);
        // With the local copies gone and a second row added, one favourite and a recreated zip
        // after restore can only have come from Drive.
        dropLocalCopies();
        addFavorite("5263");

        click(settings, R.id.btnRestore);
        // The download finishes off the main thread, so the row count is polled until it falls
        // back to the single backed-up row.
        TestSite.waitFor("the download", () -> favorites() == 1);
        assertTrue(zip.exists());
        assertTrue(restartOffered());
        ShadowDialog.getLatestDialog().dismiss();

        // With the id removed, restore starts the Drive picker through an IntentSender with
        // request code 1.
        drivePrefs.edit().remove(ID_KEY).commit();
        dropLocalCopies();
        addFavorite("3056");
        click(settings, R.id.btnRestore);
        ShadowActivity.IntentSenderRequest request = shadowOf(settings).getLastIntentSenderRequest();
        assertEquals(1, request.requestCode);
        // The picker intent is taken from the pending intent that Robolectric kept, and the picker
        // activity is built from it; it lists only the backup file.
        Intent pick = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        DrivePickerActivity picker = Robolectric.buildActivity(DrivePickerActivity.class, pick).setup().get();
        assertEquals(1, picker.getListAdapter().getCount());
        assertEquals("SeasonHitData.zip", picker.getListAdapter().getItem(0));
        shadowOf(picker.getListView()).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // the answer crosses processes as a parcel
        Parcel parcel = Parcel.obtain();
        shadowOf(picker).getResultIntent().writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts from the first written byte; without it
        // createFromParcel would read past the data.
        parcel.setDataPosition(0);
        settings.onActivityResult(1, Activity.RESULT_OK, Intent.CREATOR.createFromParcel(parcel));
        TestSite.waitFor("the download", () -> favorites() == 1);
        assertTrue(restartOffered());
        // The picked file's id is stored again, so later restores download it directly.
        assertFalse("the picked file is remembered", drivePrefs.getString(ID_KEY, "").isEmpty());

        // the backup deleted in Drive: nothing is restored, and nothing breaks
        ShadowDialog.getLatestDialog().dismiss();
        // Deleting every file in the account directory leaves the stored id pointing at nothing.
        for (File file : new File(driveDir, ACCOUNT).listFiles()) {
            file.delete();
        }
        addFavorite("5263");
        click(settings, R.id.btnRestore);
        // Both favourites remain and no restart is offered: the failed lookup changed nothing on
        // the device.
        assertEquals(2, favorites());
        assertFalse(restartOffered());
    }

    @Test
    public void changeAccountStoresTheChoiceAndDropsTheDriveId() {
        grant();
        // The stored id only has to be present; the test checks that choosing an account removes
        // it.
        drivePrefs.edit().putString("account", ACCOUNT).putString(ID_KEY, "{\"resourceId\":\"x\"}").commit();
        ActivitySetting settings = openSettings();
        TextView account = settings.findViewById(R.id.textAccount);
        assertEquals("Аккаунт: " + ACCOUNT, account.getText().toString());

        click(settings, R.id.btnChangeAccount);
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        // The account chooser is started for a result with request code 123; receiveResult returns
        // a new account name to it.
        assertEquals(123, chooser.requestCode);
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@example.com"));
        assertEquals("Аккаунт: other@example.com", account.getText().toString());
        assertEquals("other@example.com", drivePrefs.getString("account", null));
        // Along with the new name and label, the stored Drive id is removed.
        assertFalse(drivePrefs.contains(ID_KEY));
    }
}
