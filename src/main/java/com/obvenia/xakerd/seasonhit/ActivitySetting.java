/*
 * Shows the app's settings screen and runs backup and restore of its data, either locally or
 * through Google Drive. initViews reads the "MyPreferences" store into radio buttons and
 * checkboxes and routes every click to onClick. onClick saves each change through saveIntSetting
 * or saveBoolSetting, which persist it and copy it into static AppSettings fields. A Drive restore
 * passes through ensureAccount or an account picker, saveAccount, buildDriveClient and a
 * DriveFileHelper, then a connect whose onConnected either opens the Drive file picker or
 * downloads a file. All of these steps share one progress dialog, which the ending paths hide and
 * onDestroy releases.
 */
package com.obvenia.xakerd.seasonhit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.obvenia.xakerd.seasonhit.utils.BackupUtils;
import com.obvenia.xakerd.seasonhit.utils.DriveFileHelper;
import com.obvenia.xakerd.seasonhit.utils.PermissionHelper;

public class ActivitySetting extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each of the three tabs has four mode buttons, matching the values 0 update, 1 favorite, 2
     * history and 3 nothing used by selectTabOne, selectTabTwo and selectTabThree.
     */
    private RadioButton tabOneUpdate, tabTwoUpdate, tabThreeUpdate;
    private RadioButton tabOneFavorite, tabTwoFavorite, tabThreeFavorite;
    private RadioButton tabOneHistory, tabTwoHistory, tabThreeHistory;
    private RadioButton tabOneNothing, tabTwoNothing, tabThreeNothing;
    /**
     * Each checkbox maps to one boolean key: onClick reads its checked state and passes it to
     * saveBoolSetting.
     */
    private CheckBox autoUpdateCheck, horizontalListCheck, defaultPlayerCheck;
    private CheckBox autoNextCheck, googleDriveCheck, newUpCheck;
    /**
     * Its children are enabled only while the light theme is chosen; setColorOptionsEnabled
     * toggles them all at once.
     */
    private RadioGroup colorGroup;
    private CheckBox oldIconCheck, dataPreferencesCheck, fastAccessCheck;
    private CheckBox buffCheck;
    /**
     * Shared by backup, restore, the account chooser and the Drive callbacks. Cancelling it
     * finishes the activity. onDestroy sets it to null, which the Drive callbacks check before
     * using it.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on every buildDriveClient call. The DriveFileHelper built next receives whichever
     * client is current at that moment.
     */
    private GoogleApiClient apiClient;
    /**
     * Created anew by the backup button, the restore button and saveAccount. onConnected and the
     * code 1 result in onActivityResult both use the latest instance.
     */
    private DriveFileHelper driveFileHelper;
    private AdView adView;
    /**
     * True when the helper has no stored drive id. onConnected then opens the Drive file picker
     * instead of downloading directly.
     */
    private boolean needsDriveRestore = false;
    /**
     * Store that initViews reads and that saveIntSetting and saveBoolSetting write.
     */
    SharedPreferences settingsPrefs;
    /**
     * Records whether the account picker was opened for a restore (true) or only to change the
     * account (false). onActivityResult passes it to saveAccount as isDrive.
     */
    private boolean pendingDriveDownload = false;
    // Set once the restart notice has been shown, so the toast is
    // displayed only once even if several settings change.
    boolean restartNoticeShown = false;

    /**
     * antiPirateView stands in the banner's place, sized to the banner, while ads are enabled and
     * no ad has loaded yet.
     */
    private TextView antiPirateView, accountText;
    /**
     * A value of -1 means no mode is chosen yet, so the first selectTabOne or selectTabTwo call
     * re-enables nothing on the other tab.
     */
    private int tabOneSelected = -1;
    private int tabTwoSelected = -1;
    /**
     * Holds the chosen account under "account" and the drive id entry that saveAccount removes
     * when the account changes.
     */
    private SharedPreferences drivePrefs;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme has to be applied before setContentView so the layout inflates with it.
        if (AppSettings.lightTheme)
            setTheme(AppSettings.themeResId);
        setContentView(R.layout.activity_setting);

        // Opened before initViews, which reads every setting from it.
        settingsPrefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle("Настройки");
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ActivitySetting.this.onBackPressed();
            }
        });
        // The placeholder stays hidden when ads are disabled. Otherwise it stays visible until
        // onAdLoaded swaps it for the real banner.
        this.antiPirateView = (TextView) findViewById(R.id.antiPirate);
        if (AppSettings.adsDisabled) {
            this.antiPirateView.setVisibility(View.GONE);
        } else {
            this.antiPirateView.setVisibility(View.VISIBLE);
        }

        // The cast assumes the placeholder sits in a LinearLayout. Giving it the banner's size
        // keeps the layout from shifting when the ad replaces it.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.antiPirateView.getLayoutParams();
        layoutParams.width = AppSettings.bannerWidth;
        layoutParams.height = AppSettings.bannerHeight;
        this.antiPirateView.setLayoutParams(layoutParams);

        drivePrefs = getSharedPreferences("GoogleDrive", Context.MODE_PRIVATE);
        // Built here so that every later step can show or hide the same instance. A user cancel
        // closes the whole screen, not just the running operation.
        progressDialog = new ProgressDialog(this, R.style.MyThemeProgress);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                ActivitySetting.this.finish();
            }
        });
        // The ad is requested only when ads are enabled, but the listener is attached either way.
        this.adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (!AppSettings.adsDisabled) {
            this.adView.loadAd(adRequest);
        }

        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The swap happens only while the ad view is GONE. If it is already visible, a
                // later load changes nothing.
                if (ActivitySetting.this.adView != null && ActivitySetting.this.adView.getVisibility() == View.GONE) {
                    ActivitySetting.this.adView.setVisibility(View.VISIBLE);
                    ActivitySetting.this.antiPirateView.setVisibility(View.GONE);
                }
            }
        });
        Log.i("ActivitySetting->", "pre createSettings()");
        // Runs last because it needs drivePrefs for the account label and antiPirateView for its
        // background, both set above.
        initViews();
        Log.i("ActivitySetting->", "post createSettings()");
    }

    /**
     * Launches the system account picker limited to "com.google" accounts with request code 123.
     * The stored flag travels to saveAccount when the result arrives.
     */
    private void requestAccountPicker(boolean download) {
        pendingDriveDownload = download;
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, 123);
    }

    /**
     * Returns true only when a stored account exists and a fresh client was built for it. The
     * caller must then create the DriveFileHelper and start the client. Every false path either
     * does nothing (a client at work), hides the progress dialog (no account to offer) or hands the
     * restore to the account picker or chooser, which finish it through saveAccount(..., true).
     */
    private boolean ensureAccount() {
        // The method stops here only when the current client reports being both connected and
        // connecting. In every other case a stored account leads to a new client below.
        if (apiClient != null && apiClient.isConnected() && apiClient.isConnecting()) {
            return false;
        }
        // Null when no account has been saved. saveAccount is the only place in this class that
        // writes this key.
        final String account = drivePrefs.getString("account", null);
        if (account == null) {
            // Accounts are offered only when this check yields PERMISSION_GRANTED. Otherwise the
            // method hides the progress dialog, returns false and starts nothing.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // On API 26+ the system account picker is used; the result
                // comes back through onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requestAccountPicker(true);
                    return false;
                }
                // Below API 26 the Google accounts are listed directly. An empty list hides the
                // progress dialog and returns false without showing a chooser.
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccountsByType("com.google");
                if (accounts.length == 0) {
                    Log.i("Account", "No Accounts");
                    progressDialog.hide();
                    return false;
                }
                // Builds a list of plain names for the chooser. Passing isDrive as true means a
                // tap resumes the restore through saveAccount.
                String[] accountNames = new String[accounts.length];
                for (int i = 0; i < accountNames.length; i++) {
                    accountNames[i] = accounts[i].name;
                }
                showAccountChooser(accountNames, true);
            } else {
                progressDialog.hide();
            }
            return false;
        }
        // The client is only built here, not connected. The restore branch of onClick creates the
        // helper and then calls connect.
        buildDriveClient(account);
        return true;
    }

    /**
     * Builds a client for the Drive API with file scope, bound to the given account name. Its
     * callbacks carry the restore forward once the connection is up.
     */
    private void buildDriveClient(String account) {
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .setAccountName(account)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                        // These are the two restore paths. With no stored id, the user picks a zip
                        // file in the Drive picker, whose result returns as request code 1. With a
                        // stored id, the helper downloads that file directly.
                        if (needsDriveRestore) {
                            IntentSender sender = Drive.DriveApi.newOpenFileActivityBuilder()
                                    .setMimeType(new String[]{"application/zip"})
                                    .build(ActivitySetting.this.apiClient);
                            try {
                                // The picker's answer arrives in onActivityResult with code 1.
                                // That branch saves the drive id and starts the download.
                                ActivitySetting.this.startIntentSenderForResult(sender, 1, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                // If the picker cannot be launched, the restore ends here with the
                                // dialog hidden.
                                ActivitySetting.this.progressDialog.hide();
                            }
                        } else {
                            // driveFileHelper must already exist at this point. Both callers
                            // create it before calling connect.
                            driveFileHelper.queryAndDownload();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.i("GoogleApi", "GoogleApiClient connection suspended");
                        // onDestroy has dropped the dialog when the screen closed during the connection
                        if (ActivitySetting.this.progressDialog == null) return;
                        ActivitySetting.this.progressDialog.hide();
                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // The screen closed during the connection (onDestroy dropped the dialog): nothing
                // is left to show the failure on
                if (ActivitySetting.this.progressDialog == null) return;
                ActivitySetting.this.progressDialog.hide();
                Log.i("GoogleApi", "GoogleApiClient connection failed: " + result.toString());
                // Without a resolution, the Play services error dialog is shown. With one, the
                // resolution activity starts with code 3. onActivityResult has no branch for code
                // 3, so its result only reaches the final else, which hides the dialog.
                if (!result.hasResolution()) {
                    GoogleApiAvailability.getInstance().getErrorDialog(ActivitySetting.this, result.getErrorCode(), 0).show();
                    return;
                } else {
                    try {
                        result.startResolutionForResult(ActivitySetting.this, 3);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e("GoogleApi", "Exception while starting resolution activity", e);
                    }
                }
            }
        }).build();
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so it ends only through the cancel
     * button or a pick. The -1 means no name starts out selected.
     */
    private void showAccountChooser(final String[] accountNames, final boolean isDrive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выберите учетную запись")
                .setCancelable(false)
                .setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
                    // Cancelling abandons the operation and hides the progress dialog shown for
                    // it.
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressDialog.hide();
                        dialogInterface.cancel();
                    }
                })
                .setSingleChoiceItems(accountNames, -1, new DialogInterface.OnClickListener() {
                    // The tapped name is saved first and the dialog closed afterwards. With
                    // isDrive true, this immediately builds a client and connects.
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveAccount(accountNames[i], isDrive);
                        dialogInterface.cancel();
                    }
                });
        builder.create();
        builder.show();
        System.out.println("Alert show");
    }

    /**
     * The account is written before anything else so that a later ensureAccount call finds it and
     * builds a client directly.
     */
    private void saveAccount(String account, boolean isDrive) {
        drivePrefs.edit().putString("account", account).apply();
        if (isDrive) {
            buildDriveClient(account);
            // The helper must be built after buildDriveClient so it receives the new client and
            // not a previous one. The same order is used in the restore button branch.
            driveFileHelper = new DriveFileHelper(this, progressDialog, "SeasonHitData.zip", "application/zip", apiClient);
            // This flag has to be set before connect, because onConnected reads it to choose
            // between the file picker and a direct download.
            needsDriveRestore = TextUtils.isEmpty(this.driveFileHelper.getStoredDriveId());
            // Connecting comes last, once the client, the helper and the flag are all in place for
            // onConnected.
            apiClient.connect();
        } else {
            // Changing the account only removes the stored drive id entry and updates the label,
            // without connecting.
            drivePrefs.edit().remove("SeasonHitData.zip_driveId").apply();
            accountText.setText(String.format("Аккаунт: %s", account));
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reacts only to request code 7 with exactly three results. Every one must be
        // PERMISSION_GRANTED for the success toast. Any other length shows no toast at all.
        if (requestCode == 7 && grantResults.length == 3) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Разрешения получены, функция доступна!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Разрешения не выданы, функция не доступна!", Toast.LENGTH_SHORT).show();
            }
        }
        // Every result is also handed to the superclass, including the ones this method ignores.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initViews() {
        final Button backupButton = (Button) findViewById(R.id.btnBackup);
        final Button restoreButton = (Button) findViewById(R.id.btnRestore);
        final Button clearHistoryButton = (Button) findViewById(R.id.btnClearHistory);
        final Button changeAccountButton = (Button) findViewById(R.id.btnChangeAccount);
        accountText = (TextView) findViewById(R.id.textAccount);
        // The label shows a placeholder text when no account has been saved.
        accountText.setText(String.format("Аккаунт: %s", drivePrefs.getString("account", "не выбран")));

        // These ten rows all receive the same rounded background, light or dark to match the
        // theme.
        final int[] layoutIds = {R.id.layoutListSerial, R.id.layoutTheme, R.id.layout3, R.id.layout4, R.id.layout5,
                R.id.layoutBackup, R.id.layout7, R.id.layoutZoomMode, R.id.layoutColor, R.id.layoutClear};

        changeAccountButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        clearHistoryButton.setOnClickListener(this);

        if (AppSettings.lightTheme) {
            for (int layoutId : layoutIds) {
                setRowBackground(layoutId, R.drawable.rounded_background_light);
            }
            antiPirateView.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_background_light));
        } else {
            for (int layoutId : layoutIds) {
                setRowBackground(layoutId, R.drawable.rounded_background);
            }
            antiPirateView.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_background));
        }

        final RadioButton radioSmart = (RadioButton) findViewById(R.id.radioSmart);
        final RadioButton radioUniversal = (RadioButton) findViewById(R.id.radioUniversal);
        final RadioButton radioDark = (RadioButton) findViewById(R.id.radioDark);
        final RadioButton radioLight = (RadioButton) findViewById(R.id.radioLight);
        final RadioButton radioOrange = (RadioButton) findViewById(R.id.radioOrange);
        final RadioButton radioIndigo = (RadioButton) findViewById(R.id.radioIndigo);
        final RadioButton radioGray = (RadioButton) findViewById(R.id.radioGray);
        final RadioButton radioBlue = (RadioButton) findViewById(R.id.radioBlue);
        final RadioButton radioBlack = (RadioButton) findViewById(R.id.radioBlack);

        colorGroup = (RadioGroup) findViewById(R.id.radio_group_color);

        final RadioButton radioSubTrue = (RadioButton) findViewById(R.id.radioSubTrue);
        final RadioButton radioSubFalse = (RadioButton) findViewById(R.id.radioSubFalse);
        final RadioButton radioInside = (RadioButton) findViewById(R.id.radioInside);
        final RadioButton radioOutside = (RadioButton) findViewById(R.id.radioOutside);
        final RadioButton radioMxplayerPro = (RadioButton) findViewById(R.id.radioMxplayerPro);
        final RadioButton radioMxplayerFree = (RadioButton) findViewById(R.id.radioMxplayerFree);
        final RadioButton radioWindowShow = (RadioButton) findViewById(R.id.radioWindowShow);
        final RadioButton radioWindowContinue = (RadioButton) findViewById(R.id.radioWindowContinue);
        final RadioButton radioWindowAgain = (RadioButton) findViewById(R.id.radioWindowAgain);
        final RadioButton radioZoom0 = (RadioButton) findViewById(R.id.radioZoom0);
        final RadioButton radioZoom1 = (RadioButton) findViewById(R.id.radioZoom1);
        final RadioButton radioZoom2 = (RadioButton) findViewById(R.id.radioZoom2);
        final RadioButton radioZoom3 = (RadioButton) findViewById(R.id.radioZoom3);

        tabOneUpdate = (RadioButton) findViewById(R.id.tab_one_update);
        tabOneFavorite = (RadioButton) findViewById(R.id.tab_one_favorite);
        tabOneHistory = (RadioButton) findViewById(R.id.tab_one_history);
        tabOneNothing = (RadioButton) findViewById(R.id.tab_one_nothing);

        tabTwoUpdate = (RadioButton) findViewById(R.id.tab_two_update);
        tabTwoFavorite = (RadioButton) findViewById(R.id.tab_two_favorite);
        tabTwoHistory = (RadioButton) findViewById(R.id.tab_two_history);
        tabTwoNothing = (RadioButton) findViewById(R.id.tab_two_nothing);

        tabThreeUpdate = (RadioButton) findViewById(R.id.tab_three_update);
        tabThreeFavorite = (RadioButton) findViewById(R.id.tab_three_favorite);
        tabThreeHistory = (RadioButton) findViewById(R.id.tab_three_history);
        tabThreeNothing = (RadioButton) findViewById(R.id.tab_three_nothing);

        autoUpdateCheck = (CheckBox) findViewById(R.id.chkAutoUpdate);
        horizontalListCheck = (CheckBox) findViewById(R.id.chkHorizontalListSerials);
        defaultPlayerCheck = (CheckBox) findViewById(R.id.chkDefault);
        autoNextCheck = (CheckBox) findViewById(R.id.chkAutoNext);
        newUpCheck = (CheckBox) findViewById(R.id.chkNewUp);
        googleDriveCheck = (CheckBox) findViewById(R.id.chkGoogleDrive);
        oldIconCheck = (CheckBox) findViewById(R.id.chkOldIcon);
        dataPreferencesCheck = (CheckBox) findViewById(R.id.chkDataPreferences);
        fastAccessCheck = (CheckBox) findViewById(R.id.chkFastAccess);
        buffCheck = (CheckBox) findViewById(R.id.chkBuff);

        // Only the non-default value checks a button here. When isUniversalMode is true, its
        // default, this method leaves both buttons untouched.
        if (!settingsPrefs.getBoolean("isUniversalMode", true))
            radioSmart.setChecked(true);

        // isLight defaults to true. When it is false, radioDark is not checked here and only the
        // color options are disabled.
        if (settingsPrefs.getBoolean("isLight", true))
            radioLight.setChecked(true);
        else {
            setColorOptionsEnabled(false);
        }

        if (!settingsPrefs.getBoolean("subtitles", true))
            radioSubFalse.setChecked(true);

        // Only mode 1 changes enabled states here, with the same result as the default branch of
        // saveIntSetting: autoNext off, default player on. Modes 0, 2 and 3 leave both checkboxes
        // as they are. A stored value outside 0 to 3 checks nothing.
        switch (settingsPrefs.getInt("playerMode", 0)) {
            case 0:
                radioInside.setChecked(true);
                break;
            case 1:
                radioOutside.setChecked(true);
                autoNextCheck.setEnabled(false);
                defaultPlayerCheck.setEnabled(true);
                break;
            case 2:
                radioMxplayerPro.setChecked(true);
                break;
            case 3:
                radioMxplayerFree.setChecked(true);
                break;
        }

        // Values 0 to 4 map to the five color buttons in the same order that onClick saves them.
        switch (settingsPrefs.getInt("colorMode", 0)) {
            case 0:
                radioOrange.setChecked(true);
                break;
            case 1:
                radioIndigo.setChecked(true);
                break;
            case 2:
                radioGray.setChecked(true);
                break;
            case 3:
                radioBlue.setChecked(true);
                break;
            case 4:
                radioBlack.setChecked(true);
                break;
        }
        // Tab one is set before tab two so that each call can disable its choice on the other tab.
        // With the defaults 0, 1 and 3, this checks update, favorite and nothing, and disables
        // tabTwoUpdate and tabOneFavorite.
        selectTabOne(settingsPrefs.getInt("tabOneMode", 0));
        selectTabTwo(settingsPrefs.getInt("tabTwoMode", 1));
        selectTabThree(settingsPrefs.getInt("tabThreeMode", 3));

        // Values 0 to 2 map to the same three buttons that onClick saves for windowShow.
        switch (settingsPrefs.getInt("windowShow", 0)) {
            case 0:
                radioWindowShow.setChecked(true);
                break;
            case 1:
                radioWindowContinue.setChecked(true);
                break;
            case 2:
                radioWindowAgain.setChecked(true);
                break;
        }

        // Value 0 has no case here, so radioZoom0 is never checked by this method.
        switch (settingsPrefs.getInt("zoomModeTv", 0)) {
            case 1:
                radioZoom1.setChecked(true);
                break;
            case 2:
                radioZoom2.setChecked(true);
                break;
            case 3:
                radioZoom3.setChecked(true);
                break;
        }

        // Each default matches the one a fresh install would see, for example autoUpdate true and
        // defaultPlayer false.
        autoUpdateCheck.setChecked(settingsPrefs.getBoolean("autoUpdate", true));
        horizontalListCheck.setChecked(settingsPrefs.getBoolean("horizontalListSerials", true));
        defaultPlayerCheck.setChecked(settingsPrefs.getBoolean("defaultPlayer", false));
        autoNextCheck.setChecked(settingsPrefs.getBoolean("autoNext", true));
        newUpCheck.setChecked(settingsPrefs.getBoolean("newUp", false));
        googleDriveCheck.setChecked(settingsPrefs.getBoolean("isGoogleDrive", true));
        oldIconCheck.setChecked(settingsPrefs.getBoolean("isOldIcon", false));
        dataPreferencesCheck.setChecked(settingsPrefs.getBoolean("isDataPreferences", true));
        fastAccessCheck.setChecked(settingsPrefs.getBoolean("isFastAccess", true));
        buffCheck.setChecked(settingsPrefs.getBoolean("isBuffShow", true));

        // Listeners are attached after the initial setChecked calls. Since these are click
        // listeners, setChecked alone never triggers a save.
        radioSmart.setOnClickListener(this);
        radioUniversal.setOnClickListener(this);
        radioDark.setOnClickListener(this);
        radioLight.setOnClickListener(this);
        radioOrange.setOnClickListener(this);
        radioIndigo.setOnClickListener(this);
        radioGray.setOnClickListener(this);
        radioBlue.setOnClickListener(this);
        radioBlack.setOnClickListener(this);
        radioInside.setOnClickListener(this);
        radioOutside.setOnClickListener(this);
        radioMxplayerPro.setOnClickListener(this);
        radioMxplayerFree.setOnClickListener(this);
        radioSubTrue.setOnClickListener(this);
        radioSubFalse.setOnClickListener(this);
        radioWindowShow.setOnClickListener(this);
        radioWindowContinue.setOnClickListener(this);
        radioWindowAgain.setOnClickListener(this);
        radioZoom0.setOnClickListener(this);
        radioZoom1.setOnClickListener(this);
        radioZoom2.setOnClickListener(this);
        radioZoom3.setOnClickListener(this);

        tabOneUpdate.setOnClickListener(this);
        tabOneFavorite.setOnClickListener(this);
        tabOneHistory.setOnClickListener(this);
        tabOneNothing.setOnClickListener(this);

        tabTwoUpdate.setOnClickListener(this);
        tabTwoFavorite.setOnClickListener(this);
        tabTwoHistory.setOnClickListener(this);
        tabTwoNothing.setOnClickListener(this);

        tabThreeUpdate.setOnClickListener(this);
        tabThreeFavorite.setOnClickListener(this);
        tabThreeHistory.setOnClickListener(this);
        tabThreeNothing.setOnClickListener(this);

        autoUpdateCheck.setOnClickListener(this);
        horizontalListCheck.setOnClickListener(this);
        autoNextCheck.setOnClickListener(this);
        defaultPlayerCheck.setOnClickListener(this);
        newUpCheck.setOnClickListener(this);
        googleDriveCheck.setOnClickListener(this);
        oldIconCheck.setOnClickListener(this);
        dataPreferencesCheck.setOnClickListener(this);
        fastAccessCheck.setOnClickListener(this);
        buffCheck.setOnClickListener(this);
    }

    /**
     * The cast assumes each id in layoutIds belongs to a LinearLayout.
     */
    private void setRowBackground(int layoutId, int drawableId) {
        ((LinearLayout) findViewById(layoutId)).setBackground(
                ContextCompat.getDrawable(this, drawableId));
    }

    // Tab one and tab two may not show the same content: the mode chosen
    // for one tab is disabled on the other.
    private void selectTabOne(int selected) {
        // First the mode tab one held before is re-enabled on tab two. For example, switching tab
        // one from 0 to 2 re-enables tabTwoUpdate, then checks tabOneHistory and disables
        // tabTwoHistory.
        switch (tabOneSelected) {
            case 0:
                tabTwoUpdate.setEnabled(true);
                break;
            case 1:
                tabTwoFavorite.setEnabled(true);
                break;
            case 2:
                tabTwoHistory.setEnabled(true);
                break;
            case 3:
                tabTwoNothing.setEnabled(true);
                break;
        }

        // The new choice is stored before the UI changes, so the next call knows which tab two
        // button to re-enable.
        tabOneSelected = selected;
        switch (selected) {
            case 0:
                tabOneUpdate.setChecked(true);
                tabTwoUpdate.setEnabled(false);
                break;
            case 1:
                tabOneFavorite.setChecked(true);
                tabTwoFavorite.setEnabled(false);
                break;
            case 2:
                tabOneHistory.setChecked(true);
                tabTwoHistory.setEnabled(false);
                break;
            case 3:
                tabOneNothing.setChecked(true);
                tabTwoNothing.setEnabled(false);
                break;
        }
    }

    /**
     * Each child of the color group gets the same enabled state, whatever kind of view it is.
     */
    private void setColorOptionsEnabled(boolean enabled) {
        for (int i = 0; i < colorGroup.getChildCount(); i++) {
            colorGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Mirrors selectTabOne with the tabs swapped. It first re-enables the previous tab two mode on
     * tab one, then disables the new one there.
     */
    private void selectTabTwo(int selected) {
        switch (tabTwoSelected) {
            case 0:
                tabOneUpdate.setEnabled(true);
                break;
            case 1:
                tabOneFavorite.setEnabled(true);
                break;
            case 2:
                tabOneHistory.setEnabled(true);
                break;
            case 3:
                tabOneNothing.setEnabled(true);
                break;
        }

        tabTwoSelected = selected;
        switch (selected) {
            case 0:
                tabTwoUpdate.setChecked(true);
                tabOneUpdate.setEnabled(false);
                break;
            case 1:
                tabTwoFavorite.setChecked(true);
                tabOneFavorite.setEnabled(false);
                break;
            case 2:
                tabTwoHistory.setChecked(true);
                tabOneHistory.setEnabled(false);
                break;
            case 3:
                tabTwoNothing.setChecked(true);
                tabOneNothing.setEnabled(false);
                break;
        }
    }

    /**
     * Tab three has no cross-tab rule, so only its own button is checked.
     */
    private void selectTabThree(int selected) {
        switch (selected) {
            case 0:
                tabThreeUpdate.setChecked(true);
                break;
            case 1:
                tabThreeFavorite.setChecked(true);
                break;
            case 2:
                tabThreeHistory.setChecked(true);
                break;
            case 3:
                tabThreeNothing.setChecked(true);
                break;
        }
    }

    /**
     * The value is written with apply, which writes asynchronously, and is then copied into
     * AppSettings so it takes effect without reopening the store.
     */
    private void saveIntSetting(String key, int value) {
        SharedPreferences.Editor editor = settingsPrefs.edit();

        editor.putInt(key, value);
        editor.apply();

        switch (key) {
            case "playerMode":
                AppSettings.playerType = value;
                // Modes 0, 2 and 3 enable autoNext and disable the default player choice. Any
                // other value, which from onClick can only be 1, does the opposite.
                switch (value) {
                    case 0:
                    case 2:
                    case 3:
                        autoNextCheck.setEnabled(true);
                        defaultPlayerCheck.setEnabled(false);
                        break;
                    default:
                        autoNextCheck.setEnabled(false);
                        defaultPlayerCheck.setEnabled(true);
                        break;
                }
                break;
            case "zoomModeTv":
                AppSettings.scaleMode = value;
                break;
            case "windowShow":
                AppSettings.resumeMode = value;
                break;
            case "tabOneMode":
            case "tabTwoMode":
            case "tabThreeMode":
            // Tab and color changes only take effect after a restart, so they trigger the notice
            // instead of updating a live field.
            case "colorMode":
                showRestartNotice();
                break;
        }
    }

    /**
     * Persists the boolean first, then copies it into the matching AppSettings field. Keys with no
     * case are saved but change no live field.
     */
    private void saveBoolSetting(String key, boolean value) {
        SharedPreferences.Editor editor = settingsPrefs.edit();

        editor.putBoolean(key, value);
        editor.apply();

        switch (key) {
            case "autoUpdate":
                AppSettings.autoUpdate = value;
                break;
            case "horizontalListSerials":
                AppSettings.horizontalSeasons = value;
                break;
            case "defaultPlayer":
                AppSettings.directPlay = value;
                break;
            case "autoNext":
                AppSettings.playAll = value;
                break;
            case "newUp":
                AppSettings.loadAllUpdates = value;
                break;
            case "isGoogleDrive":
                AppSettings.isGoogleDrive = value;
                break;
            case "subtitles":
                AppSettings.subtitlesEnabled = value;
                break;
            case "isOldIcon":
                // The value is inverted: checking the old-icon box sets useNewIcons to false.
                AppSettings.useNewIcons = !value;
                break;
            case "isDataPreferences":
                AppSettings.isDataPreferences = value;
                break;
            case "isFastAccess":
                AppSettings.startOnFavorite = value;
                break;
            case "isBuffShow":
                AppSettings.showBuffering = value;
                break;
            // Layout mode and theme, like tabs and color, need a restart and only trigger the
            // notice.
            case "isUniversalMode":
            case "isLight":
                showRestartNotice();
                break;
        }
    }

    private void showRestartNotice() {
        // The flag lives on this activity instance, so reopening the screen lets the notice appear
        // again.
        if (!restartNoticeShown) {
            Toast.makeText(ActivitySetting.this, "Перезапустите приложение", Toast.LENGTH_SHORT).show();
            restartNoticeShown = true;
        }
    }

    /**
     * Dispatches on the clicked view's id. Setting clicks pass through the two save methods, and
     * the four buttons start backup, restore, account change or history clearing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBackup:
                Log.i("ActivitySetting->", "btnBackup clicked");
                PermissionHelper permHelper = new PermissionHelper(this);
                if (permHelper.hasStoragePermissions()) {
                    Log.i("ActivitySetting->", "permission granted");
                    // The local backup of the database and preferences files runs first, whether
                    // or not Drive is enabled.
                    progressDialog.show();
                    new BackupUtils(this).backupData("//databases//databaseHit.db",
                            "//shared_prefs//MyPreferences.xml");
                    // With Drive enabled, the helper is built without a client. The break skips
                    // the hide and toast below, so the local success message appears only when
                    // Drive is off.
                    if (AppSettings.isGoogleDrive) {
                        driveFileHelper = new DriveFileHelper(this, progressDialog, "SeasonHitData.zip", "application/zip");
                        if (driveFileHelper.isAccountSelected())
                            driveFileHelper.connectAndSync("/SeasonHit/DataBackup.zip");
                        break;
                    }
                    progressDialog.hide();
                    Toast.makeText(this, "Резервная копия создана", Toast.LENGTH_SHORT).show();
                } else {
                    // Without storage permission nothing is backed up; the helper only asks for
                    // the permission.
                    permHelper.requestPermissions();
                }
                break;
            case R.id.chkBuff:
                // Each checkbox case reads the state after the click has already toggled it, so
                // the saved value is the new one.
                saveBoolSetting("isBuffShow", buffCheck.isChecked());
                break;
            case R.id.chkAutoNext:
                saveBoolSetting("autoNext", autoNextCheck.isChecked());
                break;
            case R.id.chkAutoUpdate:
                saveBoolSetting("autoUpdate", autoUpdateCheck.isChecked());
                break;
            case R.id.chkDataPreferences:
                saveBoolSetting("isDataPreferences", dataPreferencesCheck.isChecked());
                break;
            case R.id.chkDefault:
                saveBoolSetting("defaultPlayer", defaultPlayerCheck.isChecked());
                break;
            case R.id.chkFastAccess:
                saveBoolSetting("isFastAccess", fastAccessCheck.isChecked());
                break;
            case R.id.chkGoogleDrive:
                saveBoolSetting("isGoogleDrive", googleDriveCheck.isChecked());
                break;
            case R.id.chkHorizontalListSerials:
                saveBoolSetting("horizontalListSerials", horizontalListCheck.isChecked());
                break;
            case R.id.chkNewUp:
                saveBoolSetting("newUp", newUpCheck.isChecked());
                break;
            case R.id.chkOldIcon:
                saveBoolSetting("isOldIcon", oldIconCheck.isChecked());
                break;
            case R.id.radioBlack:
                // Color values follow the order orange 0, indigo 1, gray 2, blue 3, black 4, the
                // same order initViews uses.
                saveIntSetting("colorMode", 4);
                break;
            case R.id.radioBlue:
                saveIntSetting("colorMode", 3);
                break;
            case R.id.radioDark:
                // Choosing dark disables the color options and choosing light enables them again,
                // matching what initViews does at startup.
                saveBoolSetting("isLight", false);
                setColorOptionsEnabled(false);
                break;
            case R.id.radioGray:
                saveIntSetting("colorMode", 2);
                break;
            case R.id.radioIndigo:
                saveIntSetting("colorMode", 1);
                break;
            case R.id.radioInside:
                // Player modes: inside 0, outside 1, and the two remaining player buttons 2 and 3.
                // saveIntSetting also updates the autoNext and default player checkboxes.
                saveIntSetting("playerMode", 0);
                break;
            case R.id.radioLight:
                saveBoolSetting("isLight", true);
                setColorOptionsEnabled(true);
                break;
            case R.id.radioMxplayerFree:
                saveIntSetting("playerMode", 3);
                break;
            case R.id.radioMxplayerPro:
                saveIntSetting("playerMode", 2);
                break;
            case R.id.radioOrange:
                saveIntSetting("colorMode", 0);
                break;
            case R.id.radioOutside:
                saveIntSetting("playerMode", 1);
                break;
            case R.id.radioSmart:
                saveBoolSetting("isUniversalMode", false);
                break;
            case R.id.radioSubFalse:
                saveBoolSetting("subtitles", false);
                break;
            case R.id.radioSubTrue:
                saveBoolSetting("subtitles", true);
                break;
            case R.id.radioUniversal:
                saveBoolSetting("isUniversalMode", true);
                break;
            case R.id.radioWindowAgain:
                saveIntSetting("windowShow", 2);
                break;
            case R.id.radioWindowContinue:
                saveIntSetting("windowShow", 1);
                break;
            case R.id.radioWindowShow:
                saveIntSetting("windowShow", 0);
                break;
            case R.id.radioZoom0:
                saveIntSetting("zoomModeTv", 0);
                break;
            case R.id.radioZoom1:
                saveIntSetting("zoomModeTv", 1);
                break;
            case R.id.radioZoom2:
                saveIntSetting("zoomModeTv", 2);
                break;
            case R.id.radioZoom3:
                saveIntSetting("zoomModeTv", 3);
                break;
            case R.id.tab_one_favorite:
                // Each tab click saves the mode and then updates the buttons. For tabs one and two
                // this includes the cross-tab disabling.
                saveIntSetting("tabOneMode", 1);
                selectTabOne(1);
                break;
            case R.id.tab_one_history:
                saveIntSetting("tabOneMode", 2);
                selectTabOne(2);
                break;
            case R.id.tab_one_nothing:
                saveIntSetting("tabOneMode", 3);
                selectTabOne(3);
                break;
            case R.id.tab_one_update:
                saveIntSetting("tabOneMode", 0);
                selectTabOne(0);
                break;
            case R.id.tab_three_favorite:
                saveIntSetting("tabThreeMode", 1);
                selectTabThree(1);
                break;
            case R.id.tab_three_history:
                saveIntSetting("tabThreeMode", 2);
                selectTabThree(2);
                break;
            case R.id.tab_three_nothing:
                saveIntSetting("tabThreeMode", 3);
                selectTabThree(3);
                break;
            case R.id.tab_three_update:
                saveIntSetting("tabThreeMode", 0);
                selectTabThree(0);
                break;
            case R.id.tab_two_favorite:
                saveIntSetting("tabTwoMode", 1);
                selectTabTwo(1);
                break;
            case R.id.tab_two_history:
                saveIntSetting("tabTwoMode", 2);
                selectTabTwo(2);
                break;
            case R.id.tab_two_nothing:
                saveIntSetting("tabTwoMode", 3);
                selectTabTwo(3);
                break;
            case R.id.tab_two_update:
                saveIntSetting("tabTwoMode", 0);
                selectTabTwo(0);
                break;
            case R.id.btnRestore:
                PermissionHelper permHelper2 = new PermissionHelper(this);
                if (permHelper2.hasStoragePermissions()) {
                    Log.i("ActivitySetting->", "permission granted");
                    // The dialog is shown before the choice between Drive and local restore, and
                    // each path hides it when it ends.
                    progressDialog.show();
                    if (AppSettings.isGoogleDrive) {
                        // When ensureAccount returns false, the restore is either abandoned with
                        // the dialog hidden or continued later by the picker or chooser through
                        // saveAccount.
                        if (ensureAccount()) {
                            driveFileHelper = new DriveFileHelper(this, progressDialog, "SeasonHitData.zip",
                                    "application/zip", apiClient);
                            // This uses the same order as saveAccount: flag first, then connect,
                            // so onConnected sees the right path.
                            needsDriveRestore = TextUtils.isEmpty(driveFileHelper.getStoredDriveId());
                            apiClient.connect();
                        }
                    } else {
                        // isDataPreferences is passed to the local restore. Only a successful
                        // restore offers the restart dialog, and the progress dialog is hidden
                        // either way.
                        if (new BackupUtils(this).restoreData(AppSettings.isDataPreferences)) {
                            showRestartDialog();
                        }
                        progressDialog.hide();
                    }
                } else {
                    Log.i("ActivitySetting->", "permission denied");
                    permHelper2.requestPermissions();
                }
                break;
            case R.id.btnChangeAccount:
                // Without the accounts permission nothing happens. With it, both the picker and
                // the chooser get false, so picking an account only stores it and updates the
                // label.
                if (ContextCompat.checkSelfPermission(ActivitySetting.this, android.Manifest.permission.GET_ACCOUNTS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        requestAccountPicker(false);
                        break;
                    }
                    AccountManager accountManager = AccountManager.get(this);
                    Account[] accounts = accountManager.getAccountsByType("com.google");
                    // An empty account list only logs a message and shows no dialog.
                    if (accounts.length == 0) {
                        Log.i("Account", "No Accounts");
                    } else {
                        String[] accountNames = new String[accounts.length];
                        for (int i = 0; i < accountNames.length; i++) {
                            accountNames[i] = accounts[i].name;
                        }
                        showAccountChooser(accountNames, false);
                    }
                }
                break;
            case R.id.btnClearHistory:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Удалить историю?");
                // The delete runs only if the user confirms; the negative button simply closes the
                // dialog.
                builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null where clause deletes every row of the history table.
                        // AppSettings.historyChanged makes the history tabs reload when they are shown again.
                        SQLiteDatabase sdb = new HitDatabaseHelper(ActivitySetting.this).getReadableDatabase();
                        sdb.delete("history", null, null);
                        sdb.close();
                        AppSettings.historyChanged = true;
                        Toast.makeText(ActivitySetting.this, "История удалена", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("Нет", null);
                builder.show();
                break;
        }
    }

    /**
     * Offered after a successful local restore so that restored settings can take effect.
     */
    private void showRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Перезапустить программу");
        builder.setMessage("Некоторые настройки вступят в силу после перезапуска");

        builder.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The restart works by scheduling MainActivity 100 ms ahead through AlarmManager
                // and then ending the process. FLAG_CANCEL_CURRENT replaces any pending intent
                // left from an earlier request with code 123456.
                final Intent intent = new Intent(ActivitySetting.this, MainActivity.class);
                final PendingIntent pendingIntent = PendingIntent.getActivity(ActivitySetting.this, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                ((AlarmManager) ActivitySetting.this.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100L, pendingIntent);
                // Ending the process drops all static AppSettings values, so the relaunched app
                // reads them again from the restored data.
                System.exit(0);
            }
        });
        builder.setNegativeButton("Позже", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Returns true whenever an active network exists, without checking that it actually reaches
     * the internet.
     */
    private boolean isNetworkAvailable() {
        return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    /**
     * Code 123 is the account picker and code 1 is the Drive file picker.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful pick passes the chosen name to saveAccount, along with the flag set when
        // the picker was opened.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            saveAccount(accountName, pendingDriveDownload);
        }
        // Any other outcome, including a successful code 123 handled just above or a cancelled
        // picker, reaches the final else and hides the progress dialog.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            DriveId driveId = data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
            if (isNetworkAvailable()) {
                Log.i("ActivitySetting->", "onActivityResult restore");
                // The id is saved in the helper before the download, so that later restores can
                // skip the file picker.
                driveFileHelper.saveDriveId(driveId);
                driveFileHelper.queryAndDownload();

                // Set right after queryAndDownload() returns. With no network the flag stays unchanged,
                // a toast is shown and the progress dialog hidden.
                AppSettings.dataRestored = true;
            } else {
                Toast.makeText(getApplicationContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show();
                progressDialog.hide();
            }
        } else {
            progressDialog.hide();
        }
    }

    public void onResume() {
        super.onResume();
        if (adView != null) {
            // Ad loading is resumed and paused together with the activity.
            adView.resume();
        }
    }

    public void onPause() {
        if (adView != null) {
            // The ad pauses before super.onPause, which is the reverse of the order in onResume.
            adView.pause();
        }
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        if (adView != null) {
            // The ad is destroyed first. The progress dialog is dismissed and set to null so that
            // late Drive callbacks find null and return without touching it.
            adView.destroy();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }
}
