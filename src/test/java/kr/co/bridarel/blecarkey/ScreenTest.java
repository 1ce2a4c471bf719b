/*
 * Drives the app's screens under Robolectric and checks what they leave behind: the Config
 * statics, the EasyKey shared preferences, started intents, shown alerts and the commands that
 * host.screenSent reports. Each test gets a fresh AppHost with Bluetooth on and Config.context
 * pointing at its application. State that an activity should find is written with Util.saveState
 * before the activity is built. The launch chain is driven step by step: permission replies go
 * through answer() or onRequestPermissionsResult, activity results through receiveResult, and
 * alert buttons through host.pressAlertButton. host.pump() runs between an action and the checks
 * on what it sent.
 */
package kr.co.bridarel.blecarkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.Arrays;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Const;
import kr.co.bridarel.blecarkey.common.Util;

/** What the screens do, through the app's own classes as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The three addresses differ only in the last byte, which settingsWith turns into the vehicle
     * name: substring(15) of MAC_A is BC, which gives Car BC.
     */
    private static final String MAC_A = "12:34:56:78:9A:BC";
    private static final String MAC_B = "12:34:56:78:9A:BD";
    private static final String MAC_C = "12:34:56:78:9A:BE";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost(false);
        host.bluetoothOn();
        // Points Config at this test's application. The restart test repeats this assignment after
        // AppHost.resetStatics and before it calls Util.restoreState.
        Config.context = host.app;
    }

    /** Starts MainActivity for a user who has seen the privacy notice; the chain is not answered. */
    private MainActivity startAfterPrivacy() {
        // The flag is saved before the build, so the activity starts with the notice already
        // marked as seen and reaches a permission request, which the caller then answers.
        Config.fDidShowPrivacy = true;
        Util.saveState();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.pump();
        return activity;
    }

    private static void answer(Activity activity, int result) {
        // Replies only to the most recent request and gives every permission in it the same
        // result: with two permissions asked and DENIED passed, results is {DENIED, DENIED}. The
        // activity must have asked already, or request is null and the test fails here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void launchRunsTheChainStartsTheServiceAndSendsToSettings() {
        // Nothing is registered in this test, so the chain ends at the NoVehiclesAreRegistered
        // alert, the only dialog shown, and its positive button opens SettingsActivity.
        MainActivity activity = host.launch();

        assertTrue(Config.fDidShowPrivacy);
        assertEquals(1, host.service.clientMessengers.size());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.NoVehiclesAreRegistered), AppHost.alertMessage());
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumeWithinThreeSecondsDoesNotRestartTheChain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.pump();
        // Without the saved privacy flag, the chain starts with PrivacyActivity for result.
        // Reading it here also takes it off the started queue, so the later null means that
        // nothing new was started.
        assertEquals(PrivacyActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Pause and resume run back to back with no clock advanced, so this resume is the quick
        // return that the test's name speaks of.
        controller.pause().resume();
        host.pump();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void withoutBluetoothTheAlertFinishes() {
        // Set before the build so that the activity has no Bluetooth from its first create. The
        // alert is read right after setup, with no pump.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.BlueToothNotSupported), AppHost.alertMessage());
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLocationAlertsAndFinishes() {
        MainActivity activity = startAfterPrivacy();
        // Answered by hand with request code 70 and a coarse-location denial, so this path does
        // not depend on what the activity last requested.
        activity.onRequestPermissionsResult(70, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.YouMustAllowAccessToLocation), AppHost.alertMessage());
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedBackgroundLocationLeadsToTheAppSettings() {
        MainActivity activity = startAfterPrivacy();
        // Denying everything in the latest request gives the background-location alert. Unlike the
        // coarse-location refusal, its positive button opens the app's details settings and the
        // activity stays open.
        answer(activity, PackageManager.PERMISSION_DENIED);

        assertEquals(activity.getString(R.string.YouMustAllowBackgroundLocation), AppHost.alertMessage());
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedBatteryExemptionAlertsAndFinishes() {
        MainActivity activity = startAfterPrivacy();
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // Granting everything moves the chain on to the battery exemption, which is started for
        // result. No alert is shown while that result is pending.
        ShadowActivity.IntentForResult exemption = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.intent.getAction());
        assertNull(AppHost.alertMessage());
        // RESULT_CANCELED with no data stands for the user declining the exemption.
        shadowOf(activity).receiveResult(exemption.intent, Activity.RESULT_CANCELED, null);

        assertEquals(activity.getString(R.string.BatteryContent), AppHost.alertMessage());
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // No service was started along this path, so a refused exemption ends the chain before the
        // service step.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void bluetoothOffAsksAndTurnsItOnThenStartsTheService() {
        // Bluetooth is off while the exemption and background location are already granted, so the
        // chain skips those steps and stops at the Bluetooth question.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(host.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity activity = startAfterPrivacy();

        assertEquals(activity.getString(R.string.BluetoothIsTurnedOff), AppHost.alertMessage());
        // The service waits for the answer: none is started while this alert is open.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(1, host.service.clientMessengers.size());
    }

    @Test
    public void privacyNoticeIsConfirmedOnceAndBackDoesNothing() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // Back is ignored on the notice. Only the confirm button ends it, with RESULT_OK.
        privacy.onBackPressed();
        assertFalse(privacy.isFinishing());

        privacy.findViewById(R.id.ConfirmButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        assertTrue(privacy.isFinishing());

        // Cleared again before this build. Request code 74 marks the notice that MainActivity
        // starts, and the flag already reads true right after setup, before any result comes back.
        Config.fDidShowPrivacy = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(74, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(Config.fDidShowPrivacy);
    }

    @Test
    public void valetTogglesOnlyWhileConnected() {
        // With a vehicle registered, the launch shows no dialog, so every alert read below comes
        // from the buttons.
        host.register(MAC_A, false);
        MainActivity activity = host.launch();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        activity.findViewById(R.id.valetButton).performClick();
        assertEquals(activity.getString(R.string.ValetAfterConnecting), AppHost.alertMessage());
        // A long click on the auto button while disconnected leaves valet mode off and sends
        // nothing.
        activity.findViewById(R.id.autoButton).performLongClick();
        assertFalse(Config.fValetMode);
        assertFalse(host.screenSent(BleOService.CMD_VALET_MODE, 1, null));

        // The connection is faked by setting the flag directly; no car module takes part here.
        Config.isEasyCarConnected = true;
        activity.findViewById(R.id.valetButton).performClick();
        host.pump();
        assertTrue(host.screenSent(BleOService.CMD_VALET_MODE, 1, null));
        assertTrue(activity.findViewById(R.id.valetButton).isSelected());
        // While connected, the long click on the auto button turns valet off and sends 0. The
        // preference is read with a default of true, so reading false proves that the value was
        // written.
        activity.findViewById(R.id.autoButton).performLongClick();
        host.pump();
        assertTrue(host.screenSent(BleOService.CMD_VALET_MODE, 0, null));
        assertFalse(host.app.getSharedPreferences("EasyKey", 0).getBoolean(Const.KEY_VALET_MODE, true));
    }

    private LevelDialog openLevelDialog(MainActivity activity) {
        // Assumes that the click shows a LevelDialog at once; the cast fails if the latest dialog
        // is of another kind.
        activity.findViewById(R.id.levelButton).performClick();
        return (LevelDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void levelDialogSavesOrKeepsTheOpenLimit() {
        host.register(MAC_A, false);
        MainActivity activity = host.launch();

        LevelDialog dialog = openLevelDialog(activity);
        // Progress 4 is the fifth of the steps 3, 5, 7, 10, 15, 20 that the round-trip test walks,
        // so saving gives an open limit of 15, which is both sent and stored.
        dialog.onProgressChanged((SeekBar) dialog.findViewById(R.id.levelSeekBar), 4, true);
        dialog.findViewById(R.id.saveImageButton).performClick();
        host.pump();
        assertEquals(15, Config.openLimit);
        assertTrue(host.screenSent(BleOService.CMD_OPEN_LIMIT, 15, null));
        assertEquals(15, host.app.getSharedPreferences("EasyKey", 0).getInt(Const.KEY_OPEN_LIMIT, 0));

        dialog = openLevelDialog(activity);
        // A reopened dialog starts at the saved step, 4.
        assertEquals(4, ((SeekBar) dialog.findViewById(R.id.levelSeekBar)).getProgress());
        dialog.onProgressChanged((SeekBar) dialog.findViewById(R.id.levelSeekBar), 1, true);
        ((CheckBox) dialog.findViewById(R.id.highCheckBox)).setChecked(true);
        // Cancel drops the move to step 1 and keeps 15. The high-signal box, however, is already
        // stored as true, and the check's default of false rules out a leftover value.
        dialog.findViewById(R.id.cancelImageButton).performClick();
        assertEquals(15, Config.openLimit);
        assertTrue(host.app.getSharedPreferences("EasyKey", 0).getBoolean(Const.KEY_HIGH_SIGNAL, false));
    }

    @Test
    public void openLimitConversionsRoundTripThroughTheDialogSteps() {
        // Built but not created: the activity serves only as the dialogs' context.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        int step = 0;
        for (int limit : new int[]{3, 5, 7, 10, 15, 20}) {
            LevelDialog dialog = new LevelDialog(activity);
            dialog.setNewLevel(Util.indexFromOpenLimit(limit));
            // Math.max keeps a negative level from reaching openLimitFromIndex. Each of the six
            // limits must come back unchanged.
            assertEquals(limit, Util.openLimitFromIndex(Math.max(0, dialog.getNewLevel())));
            // (level + 1) / 2 is the step shown for a level. Over the six limits in order it must
            // give 0 through 5; for example, 15 gives 4.
            assertEquals(step++, (dialog.getNewLevel() + 1) / 2);
        }
        int image = 0;
        for (int strength = 0; strength <= 100; strength++) {
            // For every strength from 0 to 100, the step never goes down and never passes 5, and
            // strength 100 ends at 5.
            int next = (Util.indexFromOpenLimit(strength) + 1) / 2;
            assertTrue(next >= image && next <= 5);
            image = next;
        }
        assertEquals(5, image);
    }

    private SettingsActivity settingsWith(String... macs) {
        for (String mac : macs) {
            // Each module is named from its last two hex digits, so MAC_B is saved as Car BD. The
            // state is saved before the settings screen is built.
            Util.addModule(mac, "Car " + mac.substring(15));
        }
        Util.saveState();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        host.pump();
        return settings;
    }

    @Test
    public void checkingOneVehicleUnchecksTheOthers() {
        // Slot 3 starts unchecked, so the expected array depends only on slots 1 and 2.
        Config.reservedChecked[2] = false;
        SettingsActivity settings = settingsWith(MAC_A, MAC_B);
        ((CheckBox) settings.findViewById(R.id.register1CheckBox)).setChecked(false);

        ((CheckBox) settings.findViewById(R.id.register1CheckBox)).setChecked(true);
        host.pump();
        assertArrayEquals(new boolean[]{true, false, false}, Config.reservedChecked);
        // Checking the first vehicle clears the second and sends that vehicle a disconnect.
        assertTrue(host.screenSent(BleOService.CMD_DISCONNECT, 0, MAC_B));
    }

    @Test
    public void deleteMovesLaterVehiclesUpAndSends116OnlyForAGoneMac() {
        // MAC_B fills two slots, so deleting one copy still leaves that address registered.
        SettingsActivity settings = settingsWith(MAC_A, MAC_B, MAC_B);

        // Delete asks first. The positive button removes slot 1 and moves the later slots up,
        // which leaves two vehicles and hides the third row.
        settings.findViewById(R.id.register1Button).performClick();
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MAC_B, Util.getModuleMacaddress(0));
        assertEquals(2, Util.getReservedNo());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.register3TextView).getVisibility());
        assertTrue(host.screenSent(BleOService.CMD_AUTH_DEL, 0, MAC_A));

        // This delete removes one copy of MAC_B. The other copy is still registered, so no
        // CMD_AUTH_DEL goes to MAC_B.
        settings.findViewById(R.id.register1Button).performClick();
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Util.getReservedNo());
        assertFalse(host.screenSent(BleOService.CMD_AUTH_DEL, 0, MAC_B));
    }

    @Test
    public void addingAVehicleNeedsLocationOnAndAFreeSlot() {
        // With GPS off, the add button alerts, and the alert's positive button opens the location
        // settings.
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SettingsActivity settings = settingsWith();
        settings.findViewById(R.id.addButton).performClick();
        assertNotNull(AppHost.alertMessage());
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        // All three slots are filled, so adding again only alerts and no registration is sent.
        settings = settingsWith(MAC_A, MAC_B, MAC_C);
        settings.findViewById(R.id.addButton).performClick();
        assertEquals(settings.getString(R.string.OnlyTwoVehicleCanBeRegistered), AppHost.alertMessage());
        assertFalse(host.screenSent(BleOService.CMD_AUTH_REG, 0, null));
    }

    @Test
    public void settingsSoundSwitchVersionPrivacyLinkAndExit() throws ReflectiveOperationException {
        SettingsActivity settings = settingsWith();
        // mSoundPool is private to the service, so reflection reaches it, and the sound pool's
        // shadow can then tell which sounds played.
        Field soundPool = BleOService.class.getDeclaredField("mSoundPool");
        soundPool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) soundPool.get(host.service));
        host.service.updateDoorState(BleOService.DOOR_STATE.sOPEN);
        assertTrue(sounds.wasResourcePlayed(R.raw.alarm));

        Button effect = settings.findViewById(R.id.effectButton);
        effect.performClick();
        assertFalse(Config.fSoundEffect);
        assertFalse(effect.isSelected());
        assertFalse(host.app.getSharedPreferences("EasyKey", 0).getBoolean(Const.KEY_EFFECT, true));
        // Cleared so that the next check sees only what the closed door plays with effects off.
        sounds.clearPlayed();
        host.service.updateDoorState(BleOService.DOOR_STATE.sCLOSE);
        assertFalse(sounds.wasResourcePlayed(R.raw.alarm));

        assertEquals("Version: 0.0.54", ((TextView) settings.findViewById(R.id.versionTextView)).getText().toString());
        settings.findViewById(R.id.PrivacyButton).performClick();
        // The privacy button opens a view intent; its target is not checked here.
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        settings.findViewById(R.id.exitButton).performClick();
        // Exit asks first: the process is killed only after the positive button is pressed.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        host.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void passwordDialogTakesFourDigits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        PasswdDialog dialog = new PasswdDialog(activity);
        dialog.show();
        // Three digits leave confirm disabled and the fourth enables it. The string keeps the
        // press order, so it reads 1274.
        int[] digits = {R.id.no1Button, R.id.no2Button, R.id.no7Button};
        for (int digit : digits) {
            dialog.findViewById(digit).performClick();
        }
        Button confirm = dialog.findViewById(R.id.confirmButton);
        assertFalse(confirm.isEnabled());
        dialog.findViewById(R.id.no4Button).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        dialog.stopTimer();

        assertTrue(dialog.needSave);
        assertEquals("1274", dialog.getPasswdString());
    }

    @Test
    public void stateSurvivesARestartAndTheDeviceIdIsMadeOnce() {
        // Restoring with nothing saved creates a device id of at least 8 characters.
        Util.restoreState();
        String deviceId = Config.deviceId;
        assertTrue(deviceId.length() >= 8);
        Util.addModule(MAC_A, "Mine");
        Config.fAutoMode = false;
        Config.fValetMode = true;
        Config.openLimit = 20;
        Config.passwdStr = "1234";
        Config.doorState = BleOService.DOOR_STATE.sOPEN;
        Config.fSoundEffect = false;
        Config.fHighSignal = true;
        Config.fDidShowPrivacy = true;
        Util.saveState();

        // After the save, the statics are reset through AppHost and the context is set again
        // before restoring, so each value below must come from storage.
        AppHost.resetStatics();
        Config.context = host.app;
        Util.restoreState();
        // The same id after the restart shows that it was stored the first time, not made again.
        assertEquals(deviceId, Config.deviceId);
        assertEquals("Mine", Util.getNameWithMac(MAC_A));
        assertFalse(Config.fAutoMode);
        assertTrue(Config.fValetMode);
        assertEquals(20, Config.openLimit);
        assertEquals("1234", Config.passwdStr);
        assertEquals(BleOService.DOOR_STATE.sOPEN, Config.doorState);
        assertFalse(Config.fSoundEffect);
        assertTrue(Config.fHighSignal);
        assertTrue(Config.fDidShowPrivacy);
    }

    @Test
    public void missingValuesKeepTheDefaults() {
        // Nothing was saved, so each value checked here comes from its default.
        Util.restoreState();
        assertEquals(Const.DEFAULT_OPEN_LIMIT, Config.openLimit);
        assertTrue(Config.fAutoMode);
        assertEquals(0, Util.getReservedNo());
    }

    @Test
    public void crc16IsTheCcittFalseCheckValue() {
        // 0x29B1 is the standard check value for the ASCII string 123456789 under CRC-16 with
        // polynomial 0x1021, initial value 0xFFFF, no reflection and no final XOR.
        assertEquals(0x29B1, Util.getCrc16("123456789"));
    }
}
