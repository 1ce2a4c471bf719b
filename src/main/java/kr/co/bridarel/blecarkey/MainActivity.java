/*
 * Runs the main screen of a Bluetooth LE car key. It scales a fixed-size layout to the display,
 * takes the user through a privacy screen, location permission and battery-optimization exemption,
 * and then starts and binds BleOService and talks to it through Messengers. The permission chain
 * is a series of callbacks: checkPrivacyPopup, checkPermissionCoarseLocation,
 * checkPermissionIgnoringBatteryOptimizations, then createBleService. onActivityResult and
 * onRequestPermissionsResult pick the chain up again after each system screen or dialog. Button
 * presses become MSG_BLE_COMMAND messages to the service, and status messages coming back are
 * handled on HandlerFromService and redraw the buttons and level images. While the screen is
 * resumed, a 100 ms timer copies connection state and status text from Config onto the views.
 */
package kr.co.bridarel.blecarkey;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Util;

/**
 * Keeps view references and flags that belong to this instance. Shared settings and connection
 * status are read from and written to static Config fields, which the timer, the service handler
 * and the button listeners all consult.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected;
     * sendMessageToService drops commands while it is null.
     */
    private Messenger mMessengerToService = null;
    /**
     * Reply channel passed as replyTo in the register and unregister messages. Its handler is
     * created together with the activity, so replies from the service are handled on the main
     * thread.
     */
    private final Messenger mMessengerFromService = new Messenger(new HandlerFromService());
    /**
     * Set as soon as bindService is called, before the connection completes, and cleared by
     * doUnbindService, which checks it so it never unbinds a connection it did not request.
     */
    private boolean mIsBound = false;

    /**
     * Time in ms of the last permission-chain step. onResume restarts the chain only when more
     * than 3000 ms have passed, so the pause and resume caused by a permission dialog or a result
     * screen does not start a second chain.
     */
    private long CheckPermissionTime = System.currentTimeMillis();

    /**
     * Repeating UI refresh timer; runThread creates it and stopThread cancels and clears it.
     */
    private Timer mTimer = null;

    /**
     * Last RSSI reported by the service plus 100, taken from arg2 of STATUS_CMD_RSSI; it is 0
     * until the first report arrives.
     */
    private int rssiPlus100 = 0;

    /**
     * Prevents Bluetooth-off dialogs from stacking. It is set when the alert is shown and cleared
     * only by checkBlueToothEnabled once the adapter reports enabled.
     */
    boolean bluetoothEnableAlertShowed = false;

    private FrameLayout mainFrameLayout = null;

    private FrameLayout mainTopFrameLayout = null;

    private FrameLayout mainBottomFrameLayout = null;

    /**
     * Connection icon, set on every timer tick from Config.debugStatus.
     */
    private ImageView bleConnectImageView = null;

    private TextView versionTextView = null;

    private ImageView lockImageView = null;
    private ImageView carImageView = null;

    private ImageView levelGreenImageView = null;
    private ImageView levelWhiteImageView = null;

    /**
     * Command buttons that disableButton disables and re-enables together with valetButton.
     */
    private ImageButton unlockButton = null;
    private ImageButton lockButton = null;
    private ImageButton autoButton = null;
    private ImageButton trunkButton = null;
    private ImageButton aux1Button = null;
    private ImageButton aux2Button = null;

    private int messageDisplayCounter = 0;

    private TextView signalTextView = null;

    private ImageButton valetButton = null;
    private ImageButton levelButton = null;
    private ImageButton settingsButton = null;

    private TextView rssiTextView = null;
    /**
     * Shows Config.statusMessage on each timer tick; onCreate starts it empty.
     */
    private TextView pauseAutoTextView = null;

    private TextView connectedDeviceNameTextView = null;

    /**
     * Drawable ids for level_pressed0..5 and level_set0..5, filled in onCreate. getIdentifier
     * returns 0 for a drawable name that does not exist. updateUi indexes both arrays, so the
     * index it computes must stay within 0..5.
     */
    private int[] levelGreenImageIds = new int[6];
    private int[] levelWhiteImageIds = new int[6];

    private FrameLayout statusFrameLayout = null;

    /**
     * Each even FROM_CREATE code is paired with the next odd FROM_RESUME code. Callers pass base +
     * from, and the callbacks recover from as requestCode % 2; for example FROM_RESUME (1) + 70
     * gives 71, and 71 % 2 is 1.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION_FROM_CREATE = 70;
    private static final int REQUEST_ACCESS_COARSE_LOCATION_FROM_RESUME = 71;

    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_FROM_CREATE = 72;
    private static final int REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_FROM_RESUME = 73;

    private static final int REQUEST_ACCESS_BACKGROUND_LOCATION_FROM_CREATE = 74;
    private static final int REQUEST_ACCESS_BACKGROUND_LOCATION_FROM_RESUME = 75;

    private static final int REQUEST_SHOW_PRIVACY_POPUP_FROM_CREATE = 76;
    private static final int REQUEST_SHOW_PRIVACY_POPUP_FROM_RESUME = 77;

    /**
     * Request codes for startActivityForResult, kept apart from the runtime-permission codes but
     * using the same even/odd pairing.
     */
    private static final int RESULT_PRIVACY_FROM_CREATE = 86;
    private static final int RESULT_PRIVACY_FROM_RESUME = 87;

    private static final int RESULT_IGNORE_OPTIMIZATION_REQUEST_FROM_CREATE = 88;
    private static final int RESULT_IGNORE_OPTIMIZATION_REQUEST_FROM_RESUME = 89;

    /**
     * Where the permission chain started, added to a _FROM_CREATE code. Only a chain that started
     * in onCreate lets the Bluetooth-off dialog start the service.
     */
    private static final int FROM_CREATE = 0;
    private static final int FROM_RESUME = 1;


    /**
     * Set by startService. Within onResume's 3000 ms window, a rebind happens only when this is
     * true.
     */
    private boolean didCreateService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        Logger.d("MainActivity: onCreate");
        Logger.d("Build.Model: " + Build.MODEL);

        // Stores the application context rather than the activity, so the static reference does
        // not keep this activity alive.
        Config.context = getApplicationContext();

        setContentView(R.layout.activity_main);

        this.bleConnectImageView = findViewById(R.id.bleConnectImageView);
        this.versionTextView = findViewById(R.id.versionTextView);


        this.levelWhiteImageView = findViewById(R.id.levelSetImageView);
        this.levelGreenImageView = findViewById(R.id.levelImageView);

        this.unlockButton = findViewById(R.id.unlockButton);
        this.lockButton = findViewById(R.id.lockButton);
        this.autoButton = findViewById(R.id.autoButton);
        this.trunkButton = findViewById(R.id.trunkButton);
        this.aux1Button = findViewById(R.id.aux1Button);
        this.aux2Button = findViewById(R.id.aux2Button);

        this.valetButton = findViewById(R.id.valetButton);

        this.levelButton = findViewById(R.id.levelButton);
        this.settingsButton = findViewById(R.id.setButton);

        this.carImageView = findViewById(R.id.carImageView);
        this.pauseAutoTextView = findViewById(R.id.pauseAutoTextView);

        this.connectedDeviceNameTextView = findViewById(R.id.deviceNameTextView);

        // Display size in physical pixels; the width is also published as Config.screenWidth.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        Logger.d("[LevelDialog] screen:(" + screenWidth + "," + screenHeight + ")");

        Config.screenWidth = screenWidth;

        this.mainFrameLayout = findViewById(R.id.mainFrameLayout);
        this.mainTopFrameLayout = findViewById(R.id.mainTopFrameLayout);
        this.mainBottomFrameLayout = findViewById(R.id.mainBottomFrameLayout);

        // The layout must give the main frame explicit pixel width and height; these design
        // dimensions are the base for all the scaling below.
        FrameLayout.LayoutParams mainFrameLayoutParams = (FrameLayout.LayoutParams)this.mainFrameLayout.getLayoutParams();

        int mainFrameHeight = mainFrameLayoutParams.height;
        int mainFrameWidth = mainFrameLayoutParams.width;

        Logger.d("[MainActivity] frame org:(" + mainFrameWidth + "," + mainFrameHeight + ")");

        // rs and rf are the width/height ratios of the screen and of the frame. When the screen is
        // narrower in proportion (rs <= rf), width limits the fit and Config.frameRate takes the
        // width ratio; otherwise it takes the height ratio. Example: a 1080×2160 screen and a
        // 720×1280 frame give rs 0.5 and rf 0.5625, rateWidth 1.5 and rateHeight 1.6875, so
        // frameRate is 1.5.
        double rs = (double)screenWidth/(double)screenHeight;
        double rf = (double)mainFrameWidth/(double)mainFrameHeight;

        Logger.d("[MainActivity] rs,rf :(" + rs + "," + rf + ")");

        float rateHeight = (float)screenHeight/(float)mainFrameHeight;
        float rateWidth = (float)screenWidth/(float)mainFrameWidth;

        if (rs <= rf)
        {
            Config.frameRate = rateWidth;
        }
        else
        {
            Config.frameRate = rateHeight;
        }

        Logger.d("[MainActivity] rate: " + Config.frameRate);
        // The main frame is scaled by rateHeight whichever branch was taken. Its top margin is
        // minus 80 divided by that rate; with rateHeight 1.6875 this is -(int)47.4 = -47.
        mainFrameLayoutParams.topMargin = -(int)(80.0f/rateHeight);

        this.mainFrameLayout.setLayoutParams(mainFrameLayoutParams);

        this.mainFrameLayout.setScaleX(rateHeight);
        this.mainFrameLayout.setScaleY(rateHeight);

        FrameLayout.LayoutParams mainTopFrameLayoutParams = (FrameLayout.LayoutParams)this.mainTopFrameLayout.getLayoutParams();
        // Scaling about the default centre pivot grows the view by (rate - 1) × height, half above
        // and half below. Moving it down by half of that growth keeps its top edge where it was.
        // With rateWidth 1.5 and a height of 200, topMargin is 50.
        mainTopFrameLayoutParams.topMargin = (int)((rateWidth - 1.0f) * (double)mainTopFrameLayoutParams.height * 0.5);
        this.mainTopFrameLayout.setLayoutParams(mainTopFrameLayoutParams);

        this.mainTopFrameLayout.setScaleX(rateWidth);
        this.mainTopFrameLayout.setScaleY(rateWidth);


        FrameLayout.LayoutParams mainBottomFrameLayoutParams = (FrameLayout.LayoutParams)this.mainBottomFrameLayout.getLayoutParams();
        // Mirror of the top-frame correction: the bottom margin lifts the bottom frame by half its
        // growth, so its bottom edge stays in place.
        mainBottomFrameLayoutParams.bottomMargin = (int)((rateWidth - 1.0f) * (double)mainBottomFrameLayoutParams.height * 0.5);
        this.mainBottomFrameLayout.setLayoutParams(mainBottomFrameLayoutParams);

        this.mainBottomFrameLayout.setScaleX(rateWidth);
        this.mainBottomFrameLayout.setScaleY(rateWidth);

        Logger.d("[MainActivity] screen:(" + screenWidth + "," + screenHeight + ")");

        // Looks up the drawables by name at run time, six of each kind, matching the array sizes.
        for (int iCount=0; iCount<this.levelGreenImageIds.length; iCount++)
        {
            this.levelGreenImageIds[iCount] = this.getResources().getIdentifier("level_pressed" + iCount, "drawable", this.getPackageName());
            this.levelWhiteImageIds[iCount] = this.getResources().getIdentifier("level_set" + iCount, "drawable", this.getPackageName());
        }

        // Door, trunk and aux buttons use touch listeners so that press and release go to the
        // service as separate codes. Auto, level, settings and valet use click listeners, and auto
        // also has a long-click listener for valet mode.
        this.unlockButton.setOnTouchListener(onTouchListener);
        this.lockButton.setOnTouchListener(onTouchListener);
        this.trunkButton.setOnTouchListener(onTouchListener);

        this.aux1Button.setOnTouchListener(onTouchListener);
        this.aux2Button.setOnTouchListener(onTouchListener);

        this.pauseAutoTextView.setText(null);


        this.signalTextView = findViewById(R.id.signalTextView);
        this.signalTextView.setVisibility(View.GONE);

        this.autoButton.setOnClickListener(onClickListener);
        this.levelButton.setOnClickListener(onClickListener);
        this.settingsButton.setOnClickListener(onClickListener);

        Logger.d("autoButton set onLongClick listener before");
        this.autoButton.setOnLongClickListener(onLongClickListener);

        this.valetButton.setOnClickListener(onClickListener);

        // On any model except the emulator name checked here, a missing Bluetooth adapter shows an
        // alert that closes the activity and returns early, skipping restoreState and the
        // permission chain.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!Build.MODEL.equals("AOSP on IA Emulator")) {
            if (bluetoothAdapter == null) {
                Logger.d("[MainActivity] !!!!!!!!!!!!!!!! todo --- 이런 경우는 없다 만일 나오면 다시 확인할것 ....  BlueTooth not supperted");
                bluetoothNotSupportAlert();
                return;
            }
        }

        // Restores state before checkPrivacyPopup reads Config.fDidShowPrivacy.
        Util.restoreState();

        Logger.d("[MainActivity] Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        Logger.d("MainActivity: onCreate() !!!!!!!!!!!!!!!!!!!!!!!!!!!!!! isCheckPermissioning set to true ...");
        // Setting the time here puts the onResume that follows onCreate inside the 3000 ms window,
        // so that resume does not start a second chain.
        this.CheckPermissionTime = System.currentTimeMillis();

        this.checkPrivacyPopup(FROM_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // the low bit of the request code tells whether the check started from onCreate or onResume
        int fromModulus = requestCode % 2;

        Logger.d("[MainActivity] onActivityResult()  requestCode: " + requestCode);

        // Return from the battery-exemption request. The exemption is read again from PowerManager
        // instead of from resultCode, and if the app is still optimized the blocking battery alert
        // finishes the activity.
        if (requestCode == RESULT_IGNORE_OPTIMIZATION_REQUEST_FROM_CREATE || requestCode == RESULT_IGNORE_OPTIMIZATION_REQUEST_FROM_RESUME) {

            this.CheckPermissionTime = System.currentTimeMillis();

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {

                Logger.d("[MainActivity] onActivityResult()  허용 ");

                this.createBleService(fromModulus);
            }
            else {
                Logger.d("[MainActivity] onActivityResult()  거부 ");
                this.ignoreBatteryOptimizationPermissionAlert();
            }
        }
        else if (requestCode == RESULT_PRIVACY_FROM_CREATE || requestCode == RESULT_PRIVACY_FROM_RESUME){

            // Return from PrivacyActivity moves on to the location check whatever resultCode is.
            this.CheckPermissionTime = System.currentTimeMillis();

            Logger.d("[MainActivity] onActivityResult() ~~~~~~~ privacy done ");

            this.checkPermissionCoarseLocation(fromModulus);
        }
    }

    /**
     * First step of the chain. If Config.fDidShowPrivacy is set it goes straight to the location
     * check; otherwise it opens PrivacyActivity, and onActivityResult continues the chain under
     * RESULT_PRIVACY_FROM_CREATE + from.
     */
    private void checkPrivacyPopup(int from) {

        Logger.d("[MainActivity] checkPermissionState: checkPrivacyPopup " + Config.fDidShowPrivacy);

        if (Config.fDidShowPrivacy) {
            this.checkPermissionCoarseLocation(from);
        }
        else {
            Intent intent = new Intent(this.getApplicationContext(), PrivacyActivity.class);
            this.startActivityForResult(intent, from + RESULT_PRIVACY_FROM_CREATE);
        }
    }

    /**
     * Below API 29 only coarse location is checked; from API 29 the background-location grant
     * alone decides. Requests also vary by level: API 29 asks for fine plus background location
     * and API 30 or later for coarse plus background location. Both use the background-location
     * codes, whose result needs both permissions granted.
     */
    private void checkPermissionCoarseLocation(int from) {

        int permissionCheckCoarseLocationState;

        if (Build.VERSION.SDK_INT < 29) {
            permissionCheckCoarseLocationState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        else {
            permissionCheckCoarseLocationState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        Logger.d("[MainActivity] checkPermissionState: ACCESS_COARSE_LOCATION " + permissionCheckCoarseLocationState);

        // When granted, the chain continues to battery optimization; otherwise the answer to the
        // system dialog arrives in onRequestPermissionsResult.
        if (permissionCheckCoarseLocationState==PackageManager.PERMISSION_GRANTED) {

            this.checkPermissionIgnoringBatteryOptimizations(from);
        }
        else {
            if (Build.VERSION.SDK_INT < 29) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, from + REQUEST_ACCESS_COARSE_LOCATION_FROM_CREATE);
            }
            else if (Build.VERSION.SDK_INT < 30) {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }, from + REQUEST_ACCESS_BACKGROUND_LOCATION_FROM_CREATE);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }, from + REQUEST_ACCESS_BACKGROUND_LOCATION_FROM_CREATE);
            }
        }
    }

    /**
     * Below API 28 the battery step is skipped. Otherwise the chain goes to createBleService if
     * the app is already exempt from battery optimization. If it is not, the chain opens the
     * system exemption request when REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is held, and asks for
     * that permission first when it is not.
     */
    private void checkPermissionIgnoringBatteryOptimizations(int from)
    {
        if (Build.VERSION.SDK_INT < 28) {

            this.createBleService(from);
        }
        else {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            Logger.d("[MainActivity] onRequestPermissionsResult powerManager.isIgnoringBatteryOptimizations(getPackageName()): "
                    + powerManager.isIgnoringBatteryOptimizations(getPackageName()));

            if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {

                Logger.d("[MainActivity] onRequestPermissionsResult isIgnoringBatteryOptimizations(): True ");

                this.createBleService(from);
            }
            else {

                Logger.d("[MainActivity] onRequestPermissionsResult isIgnoringBatteryOptimizations(): False ");

                int permissionCheckIgnoringBatteryState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

                if (permissionCheckIgnoringBatteryState == PackageManager.PERMISSION_GRANTED) {

                    Logger.d("[MainActivity] onRequestPermissionsResult checkSelfPermission() REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: True ");

                    this.requestIgnoreBatteryOptimization(from);
                }
                else {
                    Logger.d("[MainActivity] onRequestPermissionsResult checkSelfPermission() REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: False ");

                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS}, from + REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_FROM_CREATE);
                }
            }
        }
    }

    /**
     * If more than 3000 ms have passed since the last chain step, the whole chain restarts from
     * the privacy check and ends in createBleService, which binds again. Inside the window it only
     * rebinds, and only once the service has been started. The refresh timer starts in both cases
     * and is stopped again in onPause.
     */
    @Override
    protected void onResume() {

        super.onResume();

        Logger.d("MainActivity: onResume");

        Logger.d("[MainActivity]: onResume() Now - CheckPermissionTime " + (System.currentTimeMillis() - this.CheckPermissionTime));

        if (System.currentTimeMillis() - this.CheckPermissionTime > 3000) {

            this.CheckPermissionTime = System.currentTimeMillis();

            Logger.d("MainActivity: onResume start checkPermissionCoarseLocation");
            this.checkPrivacyPopup(FROM_RESUME);
        }
        else {
            if (this.didCreateService) {
                this.doBindService();
            }

        }

        this.runThread();
    }

    /**
     * Undoes onResume: stops the refresh timer, unregisters from and unbinds the service, and
     * saves state through Util. The service is only unbound here, not stopped.
     */
    @Override
    protected void onPause()
    {

        super.onPause();

        Logger.d("MainActivity: onPause");

        this.stopThread();

        this.doUnbindService();

        Util.saveState();
    }

    @Override
    protected void onDestroy()
    {

        Logger.d("MainActivity: onDestroy");

        super.onDestroy();
    }

    /**
     * Picks up the chain after a runtime permission dialog. Every code first stamps
     * CheckPermissionTime, so the resume that follows the dialog falls inside onResume's 3000 ms
     * window.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        Logger.d("[MainActivity] onRequestPermissionsResult requestCode: " + requestCode);

        this.CheckPermissionTime = System.currentTimeMillis();

        int fromModulus = requestCode % 2;

        switch (requestCode)
        {
            case REQUEST_ACCESS_COARSE_LOCATION_FROM_CREATE :
            case REQUEST_ACCESS_COARSE_LOCATION_FROM_RESUME :

                Logger.d("[MainActivity] onRequestPermissionsResult permissions: " + (permissions.length > 0 ? permissions[0] : ""));

                // An empty grantResults, which happens when the request is interrupted, counts as
                // a denial and shows the location alert that closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    this.checkPermissionIgnoringBatteryOptimizations(fromModulus);
                }
                else {
                    this.locationPermissionAlert();
                }
                break;

            case REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_FROM_CREATE :
            case REQUEST_IGNORE_BATTERY_OPTIMIZATIONS_FROM_RESUME :

                // Holding this permission only allows the app to ask; the exemption itself is
                // requested next through the settings intent.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    Logger.d("[MainActivity] onRequestPermissionsResult checkSelfPermission() REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: 허용을 누른경우  ");

                    this.requestIgnoreBatteryOptimization(fromModulus);
                }
                else {

                    Logger.d("[MainActivity] onRequestPermissionsResult checkSelfPermission() REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: 거부을 누른경우  ");
                    this.ignoreBatteryOptimizationPermissionAlert();
                }
                break;

            case REQUEST_ACCESS_BACKGROUND_LOCATION_FROM_CREATE :
            case REQUEST_ACCESS_BACKGROUND_LOCATION_FROM_RESUME :

                // Both requested permissions must be granted. A denial leads to an alert whose
                // button opens this app's settings page instead of closing the activity.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    this.checkPermissionIgnoringBatteryOptimizations(fromModulus);
                }
                else {
                    this.backgroundLocationPermissionAlert(requestCode);
                }
                break;

            // Privacy-popup codes go straight on to the location check.
            case REQUEST_SHOW_PRIVACY_POPUP_FROM_CREATE :
            case REQUEST_SHOW_PRIVACY_POPUP_FROM_RESUME :
                this.checkPermissionCoarseLocation(fromModulus);
            break;

            default :
                break;
        }
    }

    /**
     * Opens the system dialog that asks to exempt this package, identified by a package: URI. The
     * answer is read in onActivityResult under RESULT_IGNORE_OPTIMIZATION_REQUEST_FROM_CREATE +
     * from.
     */
    private void requestIgnoreBatteryOptimization(int from) {

        Logger.d("[MainActivity] requestIgnoreBatteryOptimization()  ");

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);

        this.startActivityForResult(intent, from + RESULT_IGNORE_OPTIMIZATION_REQUEST_FROM_CREATE);
    }

    /**
     * Non-cancelable, so back and outside touches do nothing; the only exit is the confirm button,
     * which finishes the activity.
     */
    private void bluetoothNotSupportAlert()
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Bluetooth");
        alertDialogBuilder.setMessage(R.string.BlueToothNotSupported);

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.AlertButtonConfirm,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                    }
                });

        alertDialogBuilder.create().show();

    }

    /**
     * Blocking alert like the unsupported-Bluetooth one: the confirm button finishes the activity,
     * which ends the permission chain.
     */
    private void locationPermissionAlert()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.LocationServiceTitle);
        alertDialogBuilder.setMessage(R.string.YouMustAllowAccessToLocation);

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.AlertButtonConfirm,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * The button opens this app's details page in system settings, where background location can
     * be granted. The request code passed here does not match either branch of onActivityResult.
     * When the user returns, onResume restarts the chain if more than 3000 ms have passed since
     * the permission result.
     */
    private void backgroundLocationPermissionAlert(final int requestCode) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.LocationServiceTitle);
        alertDialogBuilder.setMessage(R.string.YouMustAllowBackgroundLocation);

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.AlertButtonConfirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent appDetailIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appDetailIntent.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                        MainActivity.this.startActivityForResult(appDetailIntent, requestCode);
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Shown when the battery exemption is refused. It cannot be dismissed, and confirming finishes
     * the activity.
     */
    private void ignoreBatteryOptimizationPermissionAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.BatteryTitle);
        alertDialogBuilder.setMessage(R.string.BatteryContent);

        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(R.string.AlertButtonConfirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Shows at most one Bluetooth-off alert until checkBlueToothEnabled sees the adapter on again.
     * Calls made while the flag is set do nothing, and the listener they pass is never attached.
     */
    private void bluetoothEnableAlert(DialogInterface.OnClickListener onClickListener)
    {

        if (!this.bluetoothEnableAlertShowed) {

            this.bluetoothEnableAlertShowed = true;

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle("Bluetooth");
            alertDialogBuilder.setMessage(R.string.BluetoothIsTurnedOff);

            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setPositiveButton(R.string.AlertButtonConfirm,
                    onClickListener);

            alertDialogBuilder.create().show();
        }

    }

    /**
     * Shown when Util.getReservedNo() returns 0. Unlike the blocking alerts it can be cancelled,
     * and confirming opens SettingsActivity without finishing this screen.
     */
    private void registerAlert()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Bluetooth");
        alertDialogBuilder.setMessage(R.string.NoVehiclesAreRegistered);

        alertDialogBuilder.setPositiveButton(R.string.AlertButtonConfirm,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);

                        startActivity(intent);
                    }
                });

        alertDialogBuilder.create().show();   }

    /**
     * Chooses how to start BleOService by API level: startService below 26, startForegroundService
     * on 26 and 27, and from 28 Config.__FOREGROUND_SERVICE decides. Android expects a service
     * started with startForegroundService to call startForeground shortly after it starts.
     */
    private void startService() {
        Logger.d("MainActivity: startService()");

        if (Build.VERSION.SDK_INT < 26) {

            this.startService(new Intent(this, BleOService.class));
        }
        else if (Build.VERSION.SDK_INT < 28) {

            this.startForegroundService(new Intent(this, BleOService.class));
        }
        else if (Config.__FOREGROUND_SERVICE) {

            this.startForegroundService(new Intent(this, BleOService.class));
        }
        else {
            this.startService(new Intent(this, BleOService.class));
        }

        // Marks the service as started, so that onResume calls within the 3000 ms window rebind to
        // it.
        this.didCreateService = true;
    }

    /**
     * Last step of the chain, and it does nothing on the emulator model. With Bluetooth on, it
     * starts and binds the service immediately. With Bluetooth off, the same work waits until the
     * confirm button of the Bluetooth-off alert is pressed, which first turns the adapter on.
     */
    protected void createBleService(final int from)
    {
        if (Build.MODEL.equals("AOSP on IA Emulator")) {

            return;
        }

        // onCreate returns before the chain begins when the adapter is null on any other model, so
        // getDefaultAdapter here is not null on the paths shown.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {

            Logger.d("MainActivity: createBleService() from: " + from);

            this.startService();

            this.doBindService();

            if (Util.getReservedNo() == 0) {
                Logger.d("MainActivity: createBleService() !!!!!!!!!!!!!!!!!!!!!!!!!!!!!! registerAlert ...");
                this.registerAlert();
            }

            Logger.d("MainActivity: createBleService() !!!!!!!!!!!!!!!!!!!!!!!!!!!!!! isCheckPermissioning set to flase ...");
            // Stamped after the bind, so the resume following any dialog opened here stays within
            // onResume's window.
            this.CheckPermissionTime = System.currentTimeMillis();
        }
        else
        {
            this.bluetoothEnableAlert(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.bluetoothEnable();

                    // A chain that started in onResume only binds here and skips the start.
                    if (from == FROM_CREATE) {
                        MainActivity.this.startService();
                    }

                    MainActivity.this.doBindService();

                    // CMD_SCAN_DEVICE is delayed by 1000 ms, giving the bind time to connect.
                    // sendMessageToService drops the message if mMessengerToService is still null.
                    Timer scanTimer = new Timer();
                    scanTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            scanTimer.cancel();
                            MainActivity.this.sendMessageToService(BleOService.CMD_SCAN_DEVICE, 0, null);
                        }
                    }, 1000);

                    // Same empty-registration check as on the Bluetooth-on path.
                    if (Util.getReservedNo() == 0) {

                        MainActivity.this.registerAlert();
                    }

                    Logger.d("MainActivity: createBleService() !!!!!!!!!!!!!!!!!!!!!!!!!!!!!! isCheckPermissioning set to flase ...");
                    MainActivity.this.CheckPermissionTime = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, and the connection arrives later
     * in mConnection. mIsBound is set at once, before onServiceConnected runs.
     */
    protected void doBindService()
    {

        Logger.d("MainActivity: doBindService()");

        if (Build.VERSION.SDK_INT < 26) {

            this.bindService(new Intent(this, BleOService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.bindService(new Intent(this, BleOService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        this.mIsBound = true;
    }

    protected void doUnbindService()
    {

        Logger.d("MainActivity: doUnbindService()");

        // Before unbinding, MSG_UNREGISTER_CLIENT with our reply messenger is sent so the service
        // can stop sending to this activity. It is skipped if the connection never completed.
        if (this.mIsBound) {

            if (this.mMessengerToService != null) {

                try {

                    Message msg = Message.obtain(null, BleOService.MSG_UNREGISTER_CLIENT);

                    msg.replyTo = this.mMessengerFromService;

                    this.mMessengerToService.send(msg);
                } catch (RemoteException e) {

                    e.printStackTrace();
                }
            }

            this.unbindService(this.mConnection);

            // Clearing the flag makes a second call do nothing; unbindService throws
            // IllegalArgumentException for a connection that is not bound.
            this.mIsBound = false;
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {

        // On connect, the order is: register the reply messenger (MSG_REGISTER_CLIENT), then
        // MSG_SET_VALUE carrying this connection's hash, then push the current open limit
        // (CMD_OPEN_LIMIT).
        public void onServiceConnected(ComponentName className, IBinder service) {

            mMessengerToService = new Messenger(service);

            // A RemoteException in any of the three sends skips the remaining sends and is
            // swallowed, leaving mMessengerToService set.
            try {

                Message message_register = Message.obtain(null, BleOService.MSG_REGISTER_CLIENT);

                message_register.replyTo = mMessengerFromService;

                mMessengerToService.send(message_register);

                // Inside the anonymous class, this is the ServiceConnection, so the hash sent is
                // the hash of mConnection for this activity instance.
                Message newTarget = Message.obtain(null, BleOService.MSG_SET_VALUE, this.hashCode(), 0);

                mMessengerToService.send(newTarget);

                // Goes through sendMessageToService, which now sees the messenger assigned above,
                // so the limit is not dropped.
                sendMessageToService(BleOService.CMD_OPEN_LIMIT, Config.openLimit, null);
            } catch (RemoteException e) {}
        }

        public void onServiceDisconnected(ComponentName className) {

            // Android calls this when the service's process dies, not after unbindService.
            // Commands are dropped until a new connection arrives.
            mMessengerToService = null;
        }
    };

    /**
     * Handles messages from the service on the main thread. MSG_EASY_BLE_STATUS carries a status
     * command in arg1 and a sub-code in arg2 and is passed to updateStatus; MSG_SET_VALUE and
     * MSG_SHOW_STATUS are only logged.
     */
    class HandlerFromService extends Handler {

        @Override
        public void handleMessage(Message msg)
        {
            Logger.d("[MainActivity] HandlerFromService ");
            switch (msg.what) {
                case BleOService.MSG_EASY_BLE_STATUS : {
                    updateStatus(msg.arg1, msg.arg2, msg.obj);
                }
                break;

                case BleOService.MSG_SET_VALUE : {
                    Logger.d("in Main Activity");
                }
                break;

                case BleOService.MSG_SHOW_STATUS : {
                    Logger.d("[MainActivity] statusStr:" + msg.obj);
                }
                break;

                default :

                    super.handleMessage(msg);
                    break;
            }

        }
    }

    /**
     * Starts a Timer that fires every 100 ms after a first delay of 100 ms. Its background thread
     * only posts work to the UI thread, where the views can be touched. Each call replaces mTimer
     * with a new Timer, so calls must be matched by stopThread, as onResume and onPause do.
     */
    protected void runThread()
    {
        Logger.d("MainActivity: runThread() Start ...");

        final TimerTask task = new TimerTask() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        String deviceName = "";

                        // connection state icon; the device name is shown only while connected
                        switch (Config.debugStatus) {

                            case 1 : bleConnectImageView.setImageResource(R.drawable.wifi_white_0); break;
                            case 2 : bleConnectImageView.setImageResource(R.drawable.wifi_white_1); break;
                            case 3 : bleConnectImageView.setImageResource(R.drawable.wifi_white_2); break;
                            case 4 : bleConnectImageView.setImageResource(R.drawable.wifi_white_3); break;
                            case 5 : bleConnectImageView.setImageResource(R.drawable.wifi_green); deviceName = Config.connectedDeviceName; break;
                            case 6 : bleConnectImageView.setImageResource(R.drawable.wifi_orange); break;
                            case 7 : bleConnectImageView.setImageResource(R.drawable.wifi_orange); break;

                            // Any Config.debugStatus outside 1..7, including 0, shows the black
                            // icon.
                            default : bleConnectImageView.setImageResource(R.drawable.wifi_black); break;
                        }

                        pauseAutoTextView.setVisibility(View.VISIBLE);
                        // The status text is rewritten from Config.statusMessage on every tick, so
                        // a change in Config shows within about 100 ms.
                        pauseAutoTextView.setText(Config.statusMessage);

                        // Counts ticks and stops at 10.
                        if (messageDisplayCounter++ >=10)
                            messageDisplayCounter = 10;

                        connectedDeviceNameTextView.setText(deviceName);
                    }
                });
            }

        };
        mTimer = new Timer();
        mTimer.schedule(task,100,100);
    }

    /**
     * Does nothing when no timer is running. cancel stops future ticks, but a tick already posted
     * to the UI thread can still run once.
     */
    protected void stopThread()
    {
        Logger.d("MainActivity: runThread() Stop ...");

        if (mTimer!=null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Commands travel as MSG_BLE_COMMAND with the command in arg1 and its argument in arg2. When
     * not connected, they are silently dropped.
     */
    protected void sendMessageToService(int cmd, int arg1, Object obj)
    {
        if (mMessengerToService != null)
        {
            try
            {
                // Message.obtain(handler, what, arg1, arg2, obj) puts cmd in the message's arg1
                // and the caller's arg1 in its arg2. A RemoteException means the service is gone;
                // it is only printed.
                Message msg = Message.obtain(null, BleOService.MSG_BLE_COMMAND, cmd, arg1, obj);

                mMessengerToService.send(msg);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * A long press on the auto button toggles valet mode when Config.isEasyCarConnected. It sends
     * CMD_VALET_MODE with 1 or 0, vibrates with pattern 2 when switching on and pattern 1 when
     * switching off, then redraws and saves. Returning true consumes the press, so the auto
     * button's click handler does not also run. When not connected, only an informational alert
     * appears.
     */
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            Logger.d("[MainActivity] autoButton onLongClick" + Config.fValetMode);
            if (Config.isEasyCarConnected) {
                Config.fValetMode = !Config.fValetMode;

                MainActivity.this.sendMessageToService(BleOService.CMD_VALET_MODE, (Config.fValetMode ? 1 : 0), null);

                vibrate(Config.fValetMode ? 2 : 1);

                updateUi();

                Util.saveState();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                alertDialogBuilder.setTitle("Valet Key");

                alertDialogBuilder.setMessage(R.string.ValetAfterConnecting);
                alertDialogBuilder.setPositiveButton(R.string.AlertButtonConfirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }

            return true;
        }
    };

    /**
     * Click handler for the auto, level, settings and valet buttons, dispatching on the view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch(v.getId()) {

                case R.id.lockButton :

                    MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_CLOSE, "fromMain");

                    vibrate();
                    disableButton();
                    break;

                case R.id.unlockButton :

                    MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_OPEN, "fromMain");
                    vibrate();
                    disableButton();
                    break;

                case R.id.autoButton :
                    // Auto mode cannot change while valet mode is on; the click is ignored with no
                    // vibration or feedback.
                    if (Config.fValetMode) break;

                    Logger.d("[MainActivity] autoButton onClick:" + Config.fAutoMode);

                    // Flips Config.fAutoMode and sends the new value, 1 for on and 0 for off,
                    // before vibrating and redrawing.
                    if (Config.fAutoMode) {
                        Config.fAutoMode = false;
                        MainActivity.this.sendMessageToService(BleOService.CMD_AUTO_MODE, 0, null);
                    } else {
                        Config.fAutoMode = true;
                        MainActivity.this.sendMessageToService(BleOService.CMD_AUTO_MODE, 1, null);
                    }

                    vibrate();

                    disableButton();

                    updateUi();

                    break;

                case R.id.valetButton :
                     // Same valet toggle as the long press on auto, except that it always vibrates
                     // with pattern 1.
                     if (Config.isEasyCarConnected) {

                         Config.fValetMode = !Config.fValetMode;

                         MainActivity.this.sendMessageToService(BleOService.CMD_VALET_MODE, (Config.fValetMode ? 1 : 0), null);

                         vibrate(1);

                         updateUi();

                         Util.saveState();

                     }
                     else {
                         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                         alertDialogBuilder.setTitle("Valet Key");

                         alertDialogBuilder.setMessage(R.string.ValetAfterConnecting);
                         alertDialogBuilder.setPositiveButton(R.string.AlertButtonConfirm,
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int id) {

                                     }
                                 });

                         AlertDialog alertDialog = alertDialogBuilder.create();

                         alertDialog.show();
                     }
                    break;

                case R.id.setButton :
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), SettingsActivity.class);
                    MainActivity.this.startActivity(intent);
                    break;

                case R.id.levelButton :

                    // The level picker starts at the index of the current open limit. Changes are
                    // applied only in the dismiss listener, and only when the dialog reports
                    // needSave.
                    final LevelDialog dialog = new LevelDialog(MainActivity.this);

                    dialog.setNewLevel(Util.indexFromOpenLimit(Config.openLimit));
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog_) {

                            Logger.d("[MainActivity] dialog onDismiss needSave:" + dialog.needSave() + ",level:" + dialog.getNewLevel());
                            if (dialog.needSave()) {

                                // A negative level from the dialog is clamped to index 0 before
                                // conversion. The new limit is then sent to the service, saved and
                                // drawn.
                                Config.openLimit = Util.openLimitFromIndex(Math.max(0, dialog.getNewLevel()));

                                Logger.d("[MainActivity] dialog onDismiss openLimite:" + Config.openLimit);

                                MainActivity.this.sendMessageToService(BleOService.CMD_OPEN_LIMIT, Config.openLimit, null);

                                Util.saveState();

                                updateUi();
                            }
                        }
                    });

                    dialog.show();
                    break;

                default :
                    break;
            }

        }
    };

    /**
     * Returning false leaves the event to the button's own handling, so its pressed state and
     * click behaviour still work.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();

            // each button sends a "pressed" code on touch down and a "released" code on touch up
            switch(v.getId()) {

                case R.id.unlockButton:

                    // Only ACTION_DOWN and ACTION_UP send codes; moves and other actions send
                    // nothing. Down vibrates, and up disables every command button for
                    // Config.BUTTON_DISABLE_TIME.
                    if (action == MotionEvent.ACTION_DOWN) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_UNLOCK_DOWN, null);
                        vibrate();

                    } else if (action == MotionEvent.ACTION_UP) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_UNLOCK_UP, null);
                        disableButton();
                    }

                    break;

                case R.id.lockButton:

                    if (action == MotionEvent.ACTION_DOWN) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_LOCK_DOWN, null);
                        vibrate();

                    } else if (action == MotionEvent.ACTION_UP) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_LOCK_UP, null);
                        disableButton();
                    }

                    break;

                case R.id.trunkButton:

                    if (action == MotionEvent.ACTION_DOWN) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_TRUNK_DOWN, null);
                        vibrate();

                    } else if (action == MotionEvent.ACTION_UP) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_TRUNK_UP, null);
                        disableButton();
                    }

                    break;

                case R.id.aux1Button:

                    if (action == MotionEvent.ACTION_DOWN) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_AUX1_DOWN, null);
                        vibrate();

                    } else if (action == MotionEvent.ACTION_UP) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_AUX1_UP, null);
                        disableButton();
                    }

                    break;

                case R.id.aux2Button:

                    if (action == MotionEvent.ACTION_DOWN) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_AUX2_DOWN, null);
                        vibrate();

                    } else if (action == MotionEvent.ACTION_UP) {

                        MainActivity.this.sendMessageToService(BleOService.CMD_DOOR, BleOService.STATUS_SUB_AUX2_UP, null);
                        disableButton();
                    }

                    break;
            }

            return false;
        }
    };

    /**
     * Redraws from Config and rssiPlus100. While connected, lock or unlock selection follows
     * Config.doorState, where only sOPEN selects unlock, and the green level image follows the
     * RSSI. While disconnected, lock is selected and the green level shows image 0. The white
     * level image always follows Config.openLimit.
     */
    protected void updateUi()
    {
        if (Config.isEasyCarConnected)
        {
            if (Config.doorState == BleOService.DOOR_STATE.sOPEN) {

                this.lockButton.setSelected(false);
                this.unlockButton.setSelected(true);
            }
            else {
                this.lockButton.setSelected(true);
                this.unlockButton.setSelected(false);
            }

            // The Util index is halved, rounding up, to pick one of six images: index 7 gives (7 +
            // 1) / 2 = 4 and index 10 gives 5. The index must therefore stay at or below 10 to fit
            // the arrays.
            this.levelGreenImageView.setImageResource(this.levelGreenImageIds[(Util.indexFromOpenLimit(rssiPlus100)+1)/2]);

            // signalTextView is hidden in onCreate, so this text shows only if that visibility is
            // changed.
            signalTextView.setText(rssiPlus100 + ":" + (Util.indexFromOpenLimit(rssiPlus100)+1)/2);
        }
        else
        {
            this.levelGreenImageView.setImageResource(this.levelGreenImageIds[0]);

            this.lockButton.setSelected(true);
            this.unlockButton.setSelected(false);

            signalTextView.setText("");
        }

        valetButton.setSelected(Config.fValetMode);
        autoButton.setSelected(Config.fAutoMode);

        this.levelWhiteImageView.setImageResource(this.levelWhiteImageIds[(Util.indexFromOpenLimit(Config.openLimit)+1)/2]);
    }

    /**
     * BluetoothAdapter.enable() only begins switching the adapter on and returns before it is on,
     * so checkBlueToothEnabled polls for the result.
     */
    private void bluetoothEnable()
    {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.enable();

        checkBlueToothEnabled();
    }


    /**
     * Polls once a second on the main looper until the adapter reports enabled, then lets the
     * Bluetooth-off alert be shown again. While Bluetooth stays off it keeps rescheduling itself
     * with no limit.
     */
    private void checkBlueToothEnabled()
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                {
                    bluetoothEnableAlertShowed = false;
                }
                else
                {
                    checkBlueToothEnabled();
                }
            }
        }, 1000);
    }

    /**
     * STATUS_CMD_DOOR is a status change, STATUS_CMD_RSSI carries RSSI + 100 in arg2, and
     * STATUS_CMD_BLE with STATUS_SUB_DISABLED means Bluetooth was turned off. updateUi runs at
     * the end in every case.
     */
    private void updateStatus(int arg1, int arg2, Object obj)
    {
        Logger.d("[MainActivity] updateStatus()");

        switch (arg1)
        {
            case BleOService.STATUS_CMD_DOOR :
                {
                    switch (arg2)
                    {
                        // Plain open and close reports need nothing beyond the final updateUi.
                        case BleOService.STATUS_SUB_CLOSE :
                        case BleOService.STATUS_SUB_OPEN :
                            break;

                        case BleOService.STATUS_SUB_CHANGE :
                        {
                            Logger.d("[MainActivity]  STATUS_SUB_CHANGE");

                            // A door-state change locks out the command buttons for
                            // Config.BUTTON_DISABLE_TIME.
                            this.disableButton();

                        } break;

                        case BleOService.STATUS_SUB_MCLOSE :
                        case BleOService.STATUS_SUB_MOPEN :
                        case BleOService.STATUS_SUB_TRANK :
                        case BleOService.STATUS_SUB_VALETON :
                        case BleOService.STATUS_SUB_VALETOFF :
                        case BleOService.STATUS_SUB_AUX1 :
                        case BleOService.STATUS_SUB_AUX2 :
                        case BleOService.STATUS_SUB_UNLOCK30SEC :
                        {
                            this.updateUi();
                        } break;

                        default :
                        {
                            Logger.d("[MainActivity] Unknown Status sub Command :" + arg2);
                            this.updateUi();

                        } break;
                    }
                } break;

            case BleOService.STATUS_CMD_RSSI :
                {
                    // Stored as sent; updateUi converts it through Util.indexFromOpenLimit, the
                    // same scale used for the open limit.
                    rssiPlus100 = arg2;
                    Logger.d("[MainActivity] STATUS_CMD_RSSI : rssiPlus100:" + arg2 + ":" + ((Util.indexFromOpenLimit(rssiPlus100)+1)/2) + ":" + Util.indexFromOpenLimit(rssiPlus100));
                      this.updateUi();
                } break;

            case BleOService.STATUS_CMD_BLE :
                {
                    // bluetooth is turned off
                    if (arg2 == BleOService.STATUS_SUB_DISABLED)
                    {
                        // Every disabled report offers to turn Bluetooth back on, but
                        // bluetoothEnableAlert shows only one alert until the adapter is on again.
                        this.bluetoothEnableAlert(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                MainActivity.this.bluetoothEnable();
                            }
                        });
                    }
               } break;
        }

        this.updateUi();
    }

    /**
     * Default feedback: mode 0, one short pulse.
     */
    private void vibrate() {

        vibrate(0);
    }

    /**
     * From API 26, mode 1 waits 50 ms and vibrates 300 ms, and mode 2 gives two 200 ms pulses,
     * each after a 50 ms pause. Any other mode is a 200 ms one-shot at amplitude 50 out of 255,
     * and -1 means the waveform does not repeat. Older versions vibrate for 200 ms at default
     * strength, whatever the mode.
     */
    private void vibrate(int mode) {

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            switch (mode) {
                case 1 :
                    v.vibrate(VibrationEffect.createWaveform(new long[]{50, 300}, -1));
                    break;

                case 2 :
                    v.vibrate(VibrationEffect.createWaveform(new long[]{50, 200, 50, 200}, -1));
                    break;

                default :
                    v.vibrate(VibrationEffect.createOneShot(200, 50));
                    break;
            }
        } else{

            v.vibrate(200);
        }
    }


    /**
     * Disables all seven command buttons and re-enables them after Config.BUTTON_DISABLE_TIME ms
     * on the calling thread's looper. Each call posts its own re-enable, so when calls overlap,
     * the first one to fire ends the lockout early for the later call.
     */
    private void disableButton()
    {
        unlockButton.setEnabled(false);
        lockButton.setEnabled(false);
        autoButton.setEnabled(false);
        trunkButton.setEnabled(false);
        aux1Button.setEnabled(false);
        aux2Button.setEnabled(false);
        valetButton.setEnabled(false);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                unlockButton.setEnabled(true);
                lockButton.setEnabled(true);
                autoButton.setEnabled(true);
                trunkButton.setEnabled(true);
                aux1Button.setEnabled(true);
                aux2Button.setEnabled(true);
                valetButton.setEnabled(true);
            }
        }, Config.BUTTON_DISABLE_TIME);
    }
}
