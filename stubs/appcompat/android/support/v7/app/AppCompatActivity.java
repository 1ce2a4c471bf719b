/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7 cannot load here: its
 * lifecycle dependencies are not served). It is a plain platform Activity and adds nothing.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Accepts any theme, where AppCompatActivity throws without a Theme.AppCompat one.
 */
public class AppCompatActivity extends Activity {
}
