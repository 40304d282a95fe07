// The start: does the host's part for the app under Robolectric (stub server up, App and MainActivity brought up), then prints the screen's texts and writes target/screenshot.png.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallerex.discounts.MainActivity;

import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the nested Start test through JUnit and turns its result into the exit code. Start brings
 * up StubServer, builds MainActivity under Robolectric with native graphics, and waits in settle
 * until the main looper and the AsyncTask pool have gone quiet. It then prints the visible texts
 * of the window and of each dialog still showing, and draws the decor view into a PNG.
 */
public class Launcher {

    public static void main(String[] args) {
        // JUnitCore honours the RunWith annotation, so Start runs under RobolectricTestRunner and
        // its Android classes work inside a Robolectric environment.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit status is 0 only when the test passed; each failure's trace has already gone to
        // stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {

        @Test
        public void start() throws Exception {
            StubServer server = StubServer.start();
            System.out.println("stub server: " + server.api());

            // setup() takes the activity through create, start, resume and visible, so the decor
            // view is attached and laid out before it is drawn below.
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // AsyncTask results come back through the main looper, so without this wait the texts
            // and screenshot would show the screen before loading ends.
            settle();

            System.out.println("--- screen ---");
            printTexts(activity.getWindow().getDecorView());
            // The shown dialogs can include ones already dismissed, so isShowing keeps only those
            // still on screen.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("--- dialog ---");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }

            View root = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view; a width or height of zero makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path means a missing target directory under the working directory makes
            // FileOutputStream throw.
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
            server.stop();
        }

        /**
         * Runs the main looper until the app's AsyncTasks have been done for a while (images load
         * meanwhile), 30 s at the most.
         */
        private static void settle() throws InterruptedException {
            // On Android THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so the cast holds; its
            // active count and queue show whether any task is still running or waiting.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            long end = System.currentTimeMillis() + 30000;
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                // idle runs everything already due on the main looper, such as callbacks posted by
                // finished tasks.
                shadowOf(Looper.getMainLooper()).idle();
                // Any busy poll resets quietSince. For example, if the pool was last busy at 2000
                // ms, the method returns on the first poll after 3500 ms; if work never stops, it
                // returns at 30 s without an error.
                if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                    quietSince = System.currentTimeMillis();
                else if (System.currentTimeMillis() - quietSince > 1500)
                    return;
                Thread.sleep(50);
            }
        }

        private static void printTexts(View view) {
            // isShown also checks every ancestor, so a hidden container skips its whole subtree.
            if (!view.isShown())
                return;
            // TextView is tested before ViewGroup, so buttons and other TextView subclasses print
            // their own text, and empty texts are left out.
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text.length() > 0)
                    System.out.println(text);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++)
                    printTexts(group.getChildAt(i));
            }
        }
    }
}
