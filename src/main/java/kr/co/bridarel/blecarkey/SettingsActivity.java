/*
 * Presents the settings screen of a BLE vehicle key app and drives registration through a bound
 * BleOService. onResume binds the service and refreshes the UI, and onServiceConnected hands
 * mMessengerFromService to the service as the reply channel. Button handlers send commands through
 * sendMessageToService while a progressDialogShow dialog waits. Replies reach updateStatus through
 * HandlerFromService, and a timer in progressDialogShow feeds a failure result into the same path.
 * Registered vehicles live in shared Config arrays and Util helpers: updateUi copies them into
 * per-slot views, and the listeners change them and persist them with Util.saveState.
 */
package kr.co.bridarel.blecarkey;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Util;

public class SettingsActivity extends AppCompatActivity {
    private TextView privacyTextButton;
    private FrameLayout setFrameLayout = null;
    private TextView passwdCurrentTextView = null;
    private TextView passwdContentsTextView = null;
    private Button passwdButton = null;
    private CheckBox effectCheckBox = null;
    private Button effectButton = null;

    private TextView versionTextView = null;
    private TextView registerStateTextView = null;

    /**
     * Slot views are indexed from 0 to Config.NO_OF_RESERVE-1. onCreate reads
     * registerTextViewIds[i] and the other two id arrays for every such index, so each id array
     * must hold at least NO_OF_RESERVE entries.
     */
    private TextView[] registerTextViews = new TextView[Config.NO_OF_RESERVE];
    private int[] registerTextViewIds = {R.id.register1TextView, R.id.register2TextView, R.id.register3TextView};
    private Button[] registerDeleteButtons = new Button[Config.NO_OF_RESERVE];
    private int[] registerDeleteButtonIds = {R.id.register1Button, R.id.register2Button, R.id.register3Button};
    private CheckBox[] registerCheckBoxes = new CheckBox[Config.NO_OF_RESERVE];
    private int[] registerCheckBoxesIds = {R.id.register1CheckBox, R.id.register2CheckBox, R.id.register3CheckBox};
    private Button addButton = null;

    /**
     * Holds the pending progress dialog, and non-null means a command is still waiting for its
     * result. dissmissProgressDialog clears it, and the timeout Runnable compares against it to
     * tell whether its own dialog is still the current one.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set right after bindService and cleared in doUnbindService, so the repeated onResume/onPause
     * pairs bind and unbind once each.
     */
    private boolean mIsBound = false;
    private Messenger mMessengerToService = null;
    /**
     * Built once with the activity, so the same messenger object goes out in both
     * MSG_REGISTER_CLIENT and MSG_UNREGISTER_CLIENT. Its Handler takes the looper of the thread
     * that constructs the activity.
     */
    private final Messenger mMessengerFromService = new Messenger(new HandlerFromService());

    private String passwdStr = null;
    private Button exitButton = null;
    private Button privacyButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setFrameLayout               = findViewById(R.id.setFrameLayout);
        // Scales the whole settings frame by the shared Config.frameRate on both axes.
        setFrameLayout.setScaleX(Config.frameRate);
        setFrameLayout.setScaleY(Config.frameRate);

        passwdCurrentTextView = findViewById(R.id.currentTextView);
        passwdContentsTextView      = findViewById(R.id.passwdTextView);
        passwdButton                = findViewById(R.id.passwdButton);
        passwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command goes out with argument 0. The dialog's title is RemoconRegistration,
                // so if no result arrives within 15000 ms the timer routes the timeout to the
                // remote control failure alert.
                sendMessageToService(BleOService.CMD_VALET_REGISTER, 0, null);
                progressDialogShow(getString(R.string.RemoconRegistration), getString(R.string.RemoconIsBeingRegistered), 15000);
            }
        });

        passwdCurrentTextView.setText(R.string.RemoconRegistration);

        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
                alertDialog.setTitle(R.string.VehicleRegistration);
                // When every slot is used, only the capacity message is set and no positive button
                // is added. The dialog then has no action and is simply dismissed.
                if(Util.getReservedNo()>= Config.NO_OF_RESERVE){
                    alertDialog.setMessage(R.string.OnlyTwoVehicleCanBeRegistered);
                }
                else{
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // With the GPS provider off, the confirm button opens the system location
                    // settings and no registration command is sent. The user must press the add
                    // button again after returning.
                    if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        alertDialog.setMessage("위치 정보 사용이 꺼져 있습니다.위치 정보 사용을 켜야 차량등록이 가능합니다.");
                        alertDialog.setPositiveButton(R.string.AlertButtonConfirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                    }
                    else {
                        alertDialog.setMessage(R.string.PressTheButtonOfThePhoneKey);
                        alertDialog.setPositiveButton(R.string.AlertButtonConfirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts the module search with CMD_SUB_START. The 25000 ms
                                // timeout later sends CMD_SUB_STOP if no result closes the dialog
                                // first.
                                sendMessageToService(BleOService.CMD_AUTH_REG, BleOService.CMD_SUB_START, null);
                                progressDialogShow(getString(R.string.VehicleRegistration), getString(R.string.LookingForModuleToBeRegistered), 25000);
                            }
                        });
                    }
                }

                alertDialog.create().show();
            }
        });

        privacyButton = findViewById(R.id.PrivacyButton);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page in whichever app handles ACTION_VIEW for that
                // address.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vehicle-app.example/policy/privacy"));
                startActivity(intent);
            }
        });

        registerStateTextView  = findViewById(R.id.registerStateTextView);

        // All slots share one delete listener and one checkbox listener. Those listeners tell the
        // slots apart by the view's tag, not by which array entry holds the view.
        for(int i=0;i<Config.NO_OF_RESERVE;i++){
            registerTextViews[i]    = findViewById(registerTextViewIds[i]);
            registerDeleteButtons[i]    = findViewById(registerDeleteButtonIds[i]);
            registerDeleteButtons[i].setOnClickListener(deleteAction);

            registerCheckBoxes[i]   = findViewById(registerCheckBoxesIds[i]);
            registerCheckBoxes[i].setOnCheckedChangeListener(checkedChangeListener);
        }

        effectButton = findViewById(R.id.effectButton);
        // The button's selected state mirrors Config.fSoundEffect, which each click flips and
        // saves at once instead of waiting for onPause.
        effectButton.setSelected(Config.fSoundEffect);
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.fSoundEffect = !Config.fSoundEffect;
                effectButton.setSelected(Config.fSoundEffect);
                Util.saveState();
            }
        });

        versionTextView     = findViewById(R.id.versionTextView);
        // Stays empty if the package lookup throws, so the version view then shows nothing.
        String version = "";
        PackageManager packageManager = getPackageManager();
        if(packageManager != null){
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                version = "Version: " + packageInfo.versionName;
            } catch(PackageManager.NameNotFoundException e) {}
        }

        versionTextView.setText(version);

        exitButton = findViewById(R.id.exitButton);
        exitButton.setVisibility(View.VISIBLE);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        SettingsActivity.this);

                alertDialog.setTitle(getString(R.string.ExitButton));
                alertDialog.setMessage(R.string.ExitMessage);
                alertDialog.setPositiveButton(getString(R.string.AlertButtonConfirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Ends this app's process at once, so onPause and its unbind and
                                // save steps do not run.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });

                alertDialog.setNegativeButton(getString(R.string.AlertButtonCancel), null);

                alertDialog.create().show();

            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog and schedules a timeout that simulates a failure
     * result for the command named by title. Either a real result from updateStatus or this
     * timeout closes the dialog, whichever comes first.
     */
    private void progressDialogShow(final String title, String message, int timeout){
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // A local copy of the dialog this call created, so the Runnable can later check whether
        // progressDialog still refers to it or has been replaced.
        final ProgressDialog finalProgressDialog = progressDialog;
        // The Handler is bound to the calling thread's looper. The Runnable is never removed, so
        // it always fires, and the guard below decides whether it still has work to do.
        Handler progressTimerHandler = new Handler();
        progressTimerHandler.postDelayed(new Runnable() {//timer
            @Override
            public void run() {
                //time out~~~~
                Logger.d("[SettingsActivity]: progressDialogShow time out ...  title: "+title);
                // Example: a vehicle result arrives after 8 s and dissmissProgressDialog sets the
                // field to null, so at 25 s the Runnable returns here. If a newer dialog has been
                // opened meanwhile, equals fails and the newer dialog keeps its own timer.
                if(progressDialog == null || !finalProgressDialog.equals(progressDialog))
                    return;

                // The title string alone selects which failure status is injected. A title
                // matching none of the three registration strings only logs.
                if(title.equals(getString(R.string.PasswordRegistration))){
                    Logger.d("[SettingsActivity]: progressDialogShow time out ...  run update status passwd");
                    updateStatus(BleOService.STATUS_CMD_PASS_REG, BleOService.STATUS_PASS_REG_NG, null);
                }
                else if(title.equals(getString(R.string.VehicleRegistration))){
                    Logger.d("[SettingsActivity]: progressDialogShow time out ...  run update status vihicle");
                    // Timing out a vehicle search reports "no new device" through the normal
                    // result path. It also sends CMD_AUTH_REG again, this time with CMD_SUB_STOP.
                    updateStatus(BleOService.STATUS_CMD_AUTH_REG, BleOService.STATUS_AUTH_REG_NG, null);
                    sendMessageToService(BleOService.CMD_AUTH_REG, BleOService.CMD_SUB_STOP, null);
                }
                else if(title.equals(getString(R.string.RemoconRegistration))){
                    Logger.d("[SettingsActivity]: progressDialogShow time out ...  run update status remocon");
                    updateStatus(BleOService.STATUS_CMD_REMOCON_REG, BleOService.STATUS_REMOCON_REG_NG, null);
                }
                else {
                    Logger.d("[SettingsActivity]: progressDialogShow time out ...  unknown title");
                }
            }
        }, timeout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("[SettingsActivity]: onResume");
        // Binding first lets the service reply to commands sent later. updateUi reads only Config
        // and Util state, so it does not wait for the connection.
        doBindService();
        updateUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("[SettingsActivity] onPause");
        // Unregisters the reply messenger and unbinds, so no status messages are delivered while
        // the activity is paused.
        doUnbindService();

        Util.saveState();
    }

    /**
     * Recomputes the screen from Config.isEasyCarConnected, Util.getReservedNo and the
     * Config.reserved arrays without consulting the service.
     */
    private void updateUi(){
        if(Config.isEasyCarConnected){
            passwdContentsTextView.setText(R.string.CanRegisterRemocon);
            passwdButton.setEnabled(true);
        }
        else{
            passwdContentsTextView.setText(R.string.PleaseBeRegistrationAfterConnecting);
            passwdButton.setEnabled(false);
        }

        // Example: with 2 reserved modules the state text reads "2" followed by the registered
        // string. Slots 0 and 1 show name, delete button and checkbox, and later slots are hidden.
        int reservedNo = Util.getReservedNo();
        if(reservedNo == 0){
            registerStateTextView.setText(R.string.VehicleRegistrationThereIsNoRegistered);
        }
        else{
            String strMacList = reservedNo + " " + getString(R.string.VehicleIsRegistered);
            registerStateTextView.setText(strMacList);
        }

        for(int i=0;i<Config.NO_OF_RESERVE;i++){
            if(i < reservedNo){
                registerTextViews[i].setVisibility(View.VISIBLE);
                registerDeleteButtons[i].setVisibility(View.VISIBLE);
                registerTextViews[i].setText(Config.reservedName[i]);

                registerCheckBoxes[i].setVisibility(View.VISIBLE);
                // setChecked calls checkedChangeListener whenever the box's state actually
                // changes. Bringing a box in line with Config.reservedChecked can therefore run
                // that listener, which saves state and, on unchecking, sends CMD_DISCONNECT.
                registerCheckBoxes[i].setChecked(Config.reservedChecked[i]);
            }
            else{
                registerTextViews[i].setVisibility(View.INVISIBLE);
                registerDeleteButtons[i].setVisibility(View.INVISIBLE);
                registerCheckBoxes[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void doBindService(){
        // Both branches bind with the same explicit intent and BIND_AUTO_CREATE, so the SDK check
        // does not change behavior.
        if (Build.VERSION.SDK_INT < 26) {
            bindService(new Intent( this, BleOService.class ), mConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            bindService(new Intent(this, BleOService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        mIsBound = true;
    }

    /**
     * Before unbinding, this sends MSG_UNREGISTER_CLIENT with our reply messenger, if the service
     * is still connected. The mIsBound guard stops a second unbind call.
     */
    protected void doUnbindService(){
        if (mIsBound) {
            if (mMessengerToService != null) {
                try {
                    Message msg = Message.obtain(null, BleOService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessengerFromService;
                    mMessengerToService.send(msg);
                } catch (RemoteException e) { e.printStackTrace();
                }
            }
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * On connect, MSG_REGISTER_CLIENT hands the service our reply messenger. MSG_SET_VALUE then
     * passes this connection object's hashCode in arg1.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the service's binder. From here on sendMessageToService actually delivers
            // commands.
            mMessengerToService = new Messenger( service );
            try {
                Message msg = Message.obtain(null, BleOService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessengerFromService;
                mMessengerToService.send(msg);

                msg = Message.obtain(null, BleOService.MSG_SET_VALUE, hashCode(), 0);
                mMessengerToService.send(msg);
            } catch (RemoteException e) { }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the messenger makes later commands be dropped until the next connection.
            // mIsBound stays true, so onPause still unbinds.
            mMessengerToService = null;
        }
    };

    /**
     * Every command travels as MSG_BLE_COMMAND, with the command code in arg1 and its argument in arg2.
     * While not connected, the command is silently dropped.
     */
    protected void sendMessageToService(int what, int arg1, Object obj){
        if (mMessengerToService != null) {
            try {
                Message msg = Message.obtain(null, BleOService.MSG_BLE_COMMAND, what, arg1, obj );
                mMessengerToService.send(msg);
            } catch (RemoteException e) { e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the looper captured when mMessengerFromService was built. updateStatus can therefore
     * touch views directly from here.
     */
    class HandlerFromService extends Handler {
        public void handleMessage(Message msg) {
            // Unknown message codes fall through to the base Handler.
            switch (msg.what ) {
                // MSG_EASY_BLE_STATUS carries a status update: arg1 is the command code, arg2 the result (0
                // success, 1 failure) and obj the optional data.
                case BleOService.MSG_SET_VALUE:  //from me~~~
                    Logger.d("in Settings Activity");
                    break;
                case BleOService.MSG_EASY_BLE_STATUS:
                    updateStatus(msg.arg1, msg.arg2, msg.obj);
                    break;
                case BleOService.MSG_SHOW_STATUS:
                    Logger.d("[Settings] statusStr:" + msg.obj);
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Returns true only when a progress dialog was pending. updateStatus uses this to show a
     * result alert once per command, so a late reply after a timeout, or a duplicate reply, shows
     * nothing.
     */
    private boolean dissmissProgressDialog(){
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
            return true;
        }
        return false;
    }

    /**
     * Handles results from both the service and the progress timer. The three registration
     * commands show an alert only if dissmissProgressDialog reports a pending dialog. The connect
     * status only refreshes the UI.
     */
    private void updateStatus(int command, int result, Object data) {
        Logger.d("[SettingsActivity] updateStatus command:" + command);

        switch(command){
            case BleOService.STATUS_CMD_AUTH_REG: // vehicle registration result
                if(dissmissProgressDialog()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                    alertDialog.setTitle(getString(R.string.VehicleRegistration));
                    // A result value other than the two handled ones still shows an alert that
                    // carries only the title.
                    switch (result) {
                        case BleOService.STATUS_AUTH_REG_OK:
                            // On success, data is cast to String as the module's MAC address.
                            final String macStr = (String) data;
                            final EditText editText = new EditText(this);
                            editText.setSingleLine(true);
                            alertDialog.setView(editText);
                            alertDialog.setMessage(R.string.PleaseEnterTheVehicleNickname);
                            alertDialog.setCancelable(false);


                            // Every existing slot's checked flag is cleared before the new module
                            // is added.
                            for (int i = 0; i < Config.NO_OF_RESERVE; i++) {
                                Config.reservedChecked[i] = false;
                            }
                            // The module is stored and saved under the default vehicle name before
                            // the nickname dialog is answered. The confirm button below only
                            // renames it.
                            Util.addModule(macStr, getString(R.string.Vehicle));

                            Util.saveState();

                            alertDialog.setPositiveButton(getString(R.string.AlertButtonConfirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String nickName = editText.getText().toString();
                                            Logger.d("[Settings] nickName: " + nickName + ",mac:" + macStr);
                                            // An empty entry keeps the default vehicle name, so
                                            // the stored name is never blank.
                                            if(nickName.length() == 0)
                                                nickName = getString(R.string.Vehicle);

                                            // Looks up the module by the MAC captured above, not
                                            // by slot index.
                                            Util.updateModule(macStr, nickName);

                                            Util.saveState();
                                            updateUi();
                                        }
                                    });

                            break;
                        case BleOService.STATUS_AUTH_REG_NG:
                            alertDialog.setMessage(R.string.NoNewDeviceFound);
                            alertDialog.setPositiveButton(getString(R.string.AlertButtonConfirm),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            break;
                    }
                    alertDialog.create().show();
                }
                break;

            case BleOService.STATUS_CMD_PASS_REG: // password registration result
                // Like the other registration results, the alert appears only when the progress
                // dialog was still pending.
                if(dissmissProgressDialog()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialog.setTitle(getString(R.string.PasswordRegistration));
                    switch (result) {
                        case BleOService.STATUS_PASS_REG_OK:
                            // This stores the activity's passwdStr field as the confirmed
                            // password, only on success and only once the field holds one.
                            if (passwdStr != null) {
                                Config.passwdStr = passwdStr;
                            }
                            Util.saveState();
                            updateUi();
                            alertDialog.setMessage(R.string.PasswordIsSuccessfullyRegistered);
                            alertDialog.setPositiveButton(getString(R.string.AlertButtonConfirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            break;
                        case BleOService.STATUS_PASS_REG_NG:
                            alertDialog.setMessage(R.string.FailedToRegisterPassword);
                            alertDialog.setPositiveButton(getString(R.string.AlertButtonConfirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            break;
                    }
                    alertDialog.create().show();
                }
                break;

            case BleOService.STATUS_CMD_REMOCON_REG: // remote control registration result
                if(dissmissProgressDialog()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
                    alertDialog.setTitle(getString(R.string.RemoconRegistration));
                    switch (result) {
                        case BleOService.STATUS_REMOCON_REG_OK:
                            // Refreshes the slots and connection text before the success alert is
                            // shown.
                            updateUi();

                            alertDialog.setMessage(R.string.RemoconIsSuccessfullyRegistered);
                            alertDialog.setPositiveButton(getString(R.string.AlertButtonConfirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            break;
                        case BleOService.STATUS_REMOCON_REG_NG:
                            alertDialog.setMessage(R.string.FailedToRegisterRemocon);
                            alertDialog.setPositiveButton(getString(R.string.AlertButtonConfirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            break;
                    }
                    alertDialog.create().show();
                }
                break;

            // Refreshes the UI only when the password button's enabled state disagrees with the
            // reported state. updateUi itself decides from Config.isEasyCarConnected, not from
            // result.
            case BleOService.STATUS_CMD_CONNECT: // connection state changed
                Logger.d("[SettingsActivity] connect command sub:" + result);

                // Example: a connected report while the button is disabled triggers updateUi. A
                // second connected report finds the button enabled and does nothing.
                if(result == BleOService.STATUS_SUB_CONNECTED){
                    if(!passwdButton.isEnabled() ) {
                        updateUi();
                    }
                }
                else {
                    if(passwdButton.isEnabled()) {
                        updateUi();
                    }
                }
                break;
            default:
                break;
        }
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener(){
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag must be a decimal string counting slots from 1, so "1" maps to index 0. A
            // non-numeric tag makes parseInt throw.
            String countStr = (String)buttonView.getTag();
            int i = Integer.parseInt(countStr) - 1;

            Logger.d("[SettingsActivity]: OnCheckedChangeListener() i: "+ i + ", isChecked:" + isChecked);
            // Unchecking a slot that has a stored MAC sends CMD_DISCONNECT with that MAC to
            // the service.
            if(!isChecked){
                // The MAC comes from Util for the slot index. An empty or null MAC sends nothing,
                // but the flag below is still stored.
                String macStr = Util.getModuleMacaddress(i);
                if(macStr!=null && macStr.length() > 0) {
                    sendMessageToService(BleOService.CMD_DISCONNECT, 0, macStr);
                }
            }
            else {
                // only one vehicle can be checked at a time
                for(int j=0;j<Config.NO_OF_RESERVE;j++){
                    if(i!=j){
                        if(Config.reservedChecked[j]){
                            // setChecked(false) calls this listener again for slot j. That nested
                            // call sends CMD_DISCONNECT for j and stores false for it, before this call
                            // stores true for i.
                            registerCheckBoxes[j].setChecked(false);
                        }
                    }
                }
            }

            // Written after the loop, so the checked slot's true is stored last and persisted
            // together with the nested false values.
            Config.reservedChecked[i] = isChecked;
            Util.saveState();
        }
    };

    private View.OnClickListener deleteAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String countStr = (String)v.getTag();
            // Same 1-based tag convention as the checkbox listener, and final so the confirm
            // callback can use it.
            final int i = Integer.parseInt(countStr) - 1;

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                    SettingsActivity.this);

            alertDialog.setTitle(getString(R.string.DeleteRegistration));
            alertDialog.setMessage(R.string.AreYouSureYouWantToDelete);
            alertDialog.setPositiveButton(getString(R.string.AlertButtonConfirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Read before deleteModule, so the removed entry's MAC is still
                            // available for the duplicate check below.
                            String macstr = Util.getModuleMacaddress(i);
                            Util.deleteModule(i);

                            if (macstr != null && macstr.length() > 0) {
                                // CMD_AUTH_DEL is sent only when no remaining slot still holds the
                                // same MAC. This keeps the module on the service side while
                                // another entry uses it.
                                if(!Util.checkModuleWithMac(macstr)){
                                    sendMessageToService(BleOService.CMD_AUTH_DEL, 0, macstr);
                                }
                            }
                            // Redraws the slots from the updated module list whether or not a
                            // command was sent.
                            updateUi();
                        }
                    });

            alertDialog.setNegativeButton(getString(R.string.AlertButtonCancel), null);
            alertDialog.create().show();
        }
    };

}
