/*
 * Runs MainActivity under Robolectric from a plain main method by handing its own class to JUnit.
 * It then walks the first screen's view tree to print the visible texts and, with native graphics,
 * draws the decor view into a PNG. main chooses the graphics mode before the run, and launch reads
 * it back to decide whether to draw.
 */
package me.solvadex.togoto;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity under Robolectric, the app's host here, as the launcher does,
 * prints the texts of the first screen and writes a PNG of it where Robolectric's native graphics
 * can draw (x86-64 Linux). Run it with `mvn test-compile exec:exec@start`; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private static final File SCREEN = new File("target/start-screen.png");

    public static void main(String[] args) {
        // Native graphics only on Linux on x86-64 (amd64 or x86_64), LEGACY elsewhere; the
        // property is set before runClasses so that the run picks it up.
        boolean nativeGraphics = System.getProperty("os.name").equals("Linux")
                && System.getProperty("os.arch").matches("amd64|x86_64");
        System.setProperty("robolectric.graphicsMode", nativeGraphics ? "NATIVE" : "LEGACY");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the launch test passed and 1 otherwise, after any failure
        // traces are printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent names the activity that the manifest marks for the
        // launcher, as a home screen would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the work that setup posted to the main looper, so the views read below are settled.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("First screen of " + launch.getComponent().flattenToShortString() + ":");
        printTexts(screen);

        if (System.getProperty("robolectric.graphicsMode").equals("NATIVE")) {
            // Sized to the laid-out decor view; PNG is lossless, so the quality of 100 has no
            // effect.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(SCREEN)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + SCREEN.getAbsolutePath());
        } else {
            System.out.println("No screen picture: Robolectric's native graphics draw only on x86-64 Linux.");
        }
    }

    private static void printTexts(View view) {
        // A view that is not shown, or has no part on screen, is skipped together with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
