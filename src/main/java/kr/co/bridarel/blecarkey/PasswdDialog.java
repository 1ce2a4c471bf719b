/*
 * Dialog for entering a four-digit code with seven number buttons, with a blinking cursor in the
 * next empty slot. Each press copies the button's label into the current slot and advances; after
 * the fourth, confirm is enabled and the cursor stops. A Timer ticks every 100 ms and updates the
 * cursor on the UI thread, so the context passed in must be an Activity and the owner calls
 * stopTimer to end it. After dismissal the caller reads needSave and getPasswdString.
 */
package kr.co.bridarel.blecarkey;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.bridarel.blecarkey.common.Config;

public class PasswdDialog extends Dialog {
    private FrameLayout passwdFrameLayout = null;
    private Timer mTimer;
    private Context mContext;
    /**
     * Index of the slot to fill next; reaching 4 means entry is complete, and no path here clears
     * a filled slot.
     */
    private int blinkIndex =0;
    private TextView[] passwdTextViews = new TextView[4];
    private Button[] noButtons = new Button[7];
    private Button cancelButton = null;
    private Button confirmButton = null;

    private final int[] passwdTextViewIds = {R.id.pass1TextView, R.id.pass2TextView, R.id.pass3TextView, R.id.pass4TextView};
    private final int[] noButtonIds = {R.id.no1Button, R.id.no2Button, R.id.no3Button, R.id.no4Button, R.id.no5Button, R.id.no6Button, R.id.no7Button};

    /**
     * Counts timer ticks from 0 to 9: the first five show an underscore and the rest a blank,
     * giving a one-second blink cycle.
     */
    private int blinkCounter = 0;

    /**
     * True only when the dialog was closed with confirm.
     */
    public boolean needSave = false;

    public PasswdDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.passwd_dialog);

        passwdFrameLayout = findViewById(R.id.passwdFrameLayout);
        int w = passwdFrameLayout.getLayoutParams().width;
        int h = passwdFrameLayout.getLayoutParams().height;
        Logger.d("[LevelDialog] onCreate() w:"+w+",h:"+h);
        // Same rule as LevelDialog: shrink to fit when the declared width exceeds the screen.
        if (Config.screenWidth < w) {
            float frameRate = Config.screenWidth / (float)w;
            passwdFrameLayout.setScaleX(frameRate);
            passwdFrameLayout.setScaleY(frameRate);
        }

        final int size = passwdTextViewIds.length;
        for(int i = 0; i < size; i++) {
            passwdTextViews[i] = findViewById(passwdTextViewIds[i]);
        }

        for(int i = 0; i < noButtonIds.length; i++) {
            noButtons[i] = findViewById(noButtonIds[i]);
            noButtons[i].setOnClickListener(noButtonListener);
        }
        cancelButton = findViewById(R.id.cancelButton);
        confirmButton = findViewById(R.id.confirmButton);

        // Enabled by the number listener once all four slots hold a digit.
        confirmButton.setEnabled(false);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = false;
                PasswdDialog.this.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                PasswdDialog.this.dismiss();
            }
        });

        runTimer();
    }

    /**
     * Concatenates all four slots, so if read before entry is complete it also contains the cursor
     * or blank text.
     */
    public String getPasswdString() {
        String str = "";
        for(int i = 0; i < passwdTextViews.length; i++) {
            str += passwdTextViews[i].getText().toString();
        }
        return str;
    }

    View.OnClickListener noButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(blinkIndex >= passwdTextViews.length) {
                return;
            }


            String no = ((Button)v).getText().toString();
            passwdTextViews[blinkIndex].setText(no);
            blinkIndex++;
            // Restarting the blink count makes the next slot show the underscore on the next tick.
            blinkCounter = 0;

            if(blinkIndex >= passwdTextViews.length) {
                confirmButton.setEnabled(true);
            }
        }
    };

    private void runTimer() {
        final TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once all slots are filled the timer keeps running but changes nothing.
                        if(blinkIndex >= passwdTextViews.length) {

                            return;
                        }

                        if (blinkCounter < 5) {
                            passwdTextViews[blinkIndex].setText("_");
                        } else {
                            passwdTextViews[blinkIndex].setText(" ");
                        }
                        blinkCounter++;

                        if (blinkCounter >= 10) {
                            blinkCounter = 0;
                        }
                    }
                });
            }
        };

        mTimer = new Timer();
        // First tick after 100 ms, then every 100 ms.
        mTimer.schedule(mTimerTask, 100, 100);
    }

    /**
     * The dialog never cancels its own timer, so the owner must call this, for example after
     * dismissal; a second call does nothing because of the null check.
     */
    public void stopTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
