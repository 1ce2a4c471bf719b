/*
 * Stand-in for the support library's AlertDialog (appcompat-v7 cannot load here). Its Builder is
 * the platform android.app.AlertDialog.Builder, which does all the work.
 */
package android.support.v7.app;

import android.content.Context;

/**
 * Unlike appcompat, this is no Dialog, and Builder.create gives the platform dialog.
 */
public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
