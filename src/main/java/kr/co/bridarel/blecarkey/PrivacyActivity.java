/*
 * Shows the privacy notice scaled by Config.frameRate. It closes only through its confirm button,
 * which records that the notice was shown, saves state and returns RESULT_OK.
 */
package kr.co.bridarel.blecarkey;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import kr.co.bridarel.blecarkey.common.Config;
import kr.co.bridarel.blecarkey.common.Util;

public class PrivacyActivity extends AppCompatActivity {

    private FrameLayout privacyFrameLayout = null;
    private Button confirmButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        privacyFrameLayout = findViewById(R.id.PrivacyFrameLayout);
        privacyFrameLayout.setScaleX(Config.frameRate);
        privacyFrameLayout.setScaleY(Config.frameRate);

        confirmButton = findViewById(R.id.ConfirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State is saved before finish so the flag is stored by the time the caller
                // handles the result.
                Config.fDidShowPrivacy = true;
                Util.saveState();
                PrivacyActivity.this.setResult(RESULT_OK);
                PrivacyActivity.this.finish();
            }
        });
    }

    /**
     * Super is not called, so the back key leaves the screen open.
     */
    @Override
    public void onBackPressed() {
        return;
    }
}
