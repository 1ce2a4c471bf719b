/*
 * Dialog for picking a level on a six-step seek bar, showing a matching image and a high-signal
 * checkbox. The caller sets a level with setNewLevel, shows the dialog, and after dismissal reads
 * needSave and getNewLevel. The seek bar value and the image are kept in step by updateUi and
 * onProgressChanged. The checkbox writes Config.fHighSignal and saves state at once, whichever
 * button closes the dialog.
 */
package kr.co.bridarel.blecarkey;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Util;

public class LevelDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private FrameLayout levelFrameLayout = null;
    private ImageView levelImageView = null;
    private CheckBox highSignalCheckBox = null;

    private SeekBar levelSeekBar = null;
    private ImageButton saveImageButton = null;
    private ImageButton cancelImageButton = null;
    private String text;
    /**
     * Seek bar position 0 to 5; maps to the caller's scale as 2*level-1.
     */
    private int newLevel = 0;
    private boolean fNeedSave = false;
    /**
     * Only indices 0 to 5 are filled, one per seek bar position.
     */
    private int[] levelImageIds = new int[10];

    public LevelDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.level_dialog);

        levelFrameLayout = findViewById(R.id.levelFrameLayout);
        int w = levelFrameLayout.getLayoutParams().width;
        int h = levelFrameLayout.getLayoutParams().height;
        Logger.d("[LevelDialog] onCreate() w:"+w+",h:"+h);
        // Scales the frame down only when its declared width exceeds the screen, e.g. 720/900
        // gives 0.8 on both axes.
        if (Config.screenWidth < w) {
            float frameRate = Config.screenWidth / (float)w;
            levelFrameLayout.setScaleX(frameRate);
            levelFrameLayout.setScaleY(frameRate);
        }

        levelImageView = findViewById(R.id.levelImageView);
        levelSeekBar = findViewById(R.id.levelSeekBar);
        saveImageButton = findViewById(R.id.saveImageButton);
        cancelImageButton = findViewById(R.id.cancelImageButton);
        highSignalCheckBox = findViewById(R.id.highCheckBox);

        levelSeekBar.setOnSeekBarChangeListener(this);
        saveImageButton.setOnClickListener(this);
        cancelImageButton.setOnClickListener(this);

        Logger.d("[LevelDialog] onCreate() newlevel : " + newLevel);
        levelSeekBar.setMax(5);
        // Applies a level set by setNewLevel before onCreate, when updateUi found no views.
        levelSeekBar.setProgress(newLevel);
        for(int index = 0; index < 6; index++) {
            // Drawables are looked up by the names popup_level_pressed0 to popup_level_pressed5; a
            // missing one resolves to id 0.
            levelImageIds[index] = getContext().getResources().getIdentifier("popup_level_pressed"+index, "drawable", getContext().getPackageName());
        }
        levelImageView.setImageResource(levelImageIds[newLevel]);

        highSignalCheckBox.setChecked(Config.fHighSignal);
        highSignalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Config.fHighSignal = isChecked;
                Util.saveState();
            }
        });

    }

    /**
     * Maps the caller's value to a position with integer halving, e.g. 5 and 6 both give 3 and 4
     * gives 2.
     */
    public void setNewLevel(int newLevel) {
        this.newLevel = (newLevel + 1) / 2;
        Logger.d("[LevelDialog] setNewLevel() newlevel : " + this.newLevel);
        updateUi();
    }

    private void setNewLevelPrivate(int newLevel) {
        this.newLevel = newLevel;
        Logger.d("[LevelDialog] setNewLevelPrivate() newlevel : " + this.newLevel);
        updateUi();
    }

    /**
     * Inverse of setNewLevel for odd values: position 3 returns 5, and position 0 returns -1.
     */
    public int getNewLevel() {
        return 2 * newLevel - 1;
    }

    public boolean needSave() {
        return fNeedSave;
    }

    /**
     * Save and cancel both dismiss the dialog; only save sets needSave.
     */
    @Override //implementation for onclick listener
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.saveImageButton :
                fNeedSave = true;
                break;
            case R.id.cancelImageButton :
                fNeedSave = false;
                break;
        }
        dismiss();
    }

    /**
     * Views are null until onCreate, so calls made earlier only store newLevel.
     */
    private void updateUi() {
        if(levelSeekBar != null) {
            levelSeekBar.setProgress(newLevel);
        }

        if(levelImageView != null)
            levelImageView.setImageResource(levelImageIds[newLevel]);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled; the setProgress call in updateUi reports fromUser false, so
        // it does not loop back here.
        if(fromUser) {
            Logger.d("[LevelDialog] levelImageIds[progress]: " + levelImageIds[progress]);
            levelImageView.setImageResource(levelImageIds[progress]);
            setNewLevelPrivate(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
