/*
 * Launches the app once as a first run with Bluetooth on, then lists the visible views that carry
 * an id or text. It renders the main window to a PNG, with any showing alert drawn centred on top.
 * After a short real-time wait, the main looper is idled so that posted work has run before
 * anything is read. print walks the view tree depth first and writes one line for each named or
 * non-empty text view and each named image view.
 */
package kr.co.bridarel.blecarkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric as a new user's first launch with Bluetooth on, prints
 * what the main screen shows and saves it as target/main-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(true);
        host.bluetoothOn();
        MainActivity activity = host.launch();
        // The sleep lets real time pass; idle() then runs everything already due on the main
        // looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== Main screen");
        print(screen);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (alert != null && alert.isShowing()) {
            System.out.println("== Alert: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
            View dialog = alert.getWindow().getDecorView();
            // The dialog's window is drawn on the same bitmap, shifted so that its centre lands on
            // the screen's centre. A 1080 by 1920 screen and a 900 by 600 dialog shift it by 90
            // and 660.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without a positive id gets no name, so an unnamed text view that has text prints
        // as null: followed by its text.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView && (id != null || ((TextView) view).length() > 0)) {
            System.out.println(id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && id != null) {
            System.out.println(id + ": (image)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
