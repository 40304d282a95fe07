package com.tallerex.discounts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/**
 * Base of the app's tests: a fresh stub server for each test (the app is pointed at it), the App,
 * and waiting for the app's background work.
 */
public abstract class TestSupport {

    protected StubServer server;
    protected App app;

    @Before
    public void startStubServer() throws IOException {
        server = StubServer.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStubServer() {
        // The app's AsyncTasks end, and their results run, within the test that started them.
        waitForTasks();
        server.stop();
    }

    /**
     * Runs the main looper until the app's AsyncTasks have ended and their results have run.
     */
    public static void waitForTasks() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * MainActivity as a later start in that country finds it (no first-run dialogs), once its first
     * discounts show.
     */
    protected MainActivity startMain(String country) {
        app.selectedCountry = country;
        app.isFirstRun = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv_discounts);
        waitUntil(() -> list.getCount() > 0);
        return main;
    }

    /**
     * The last discount query the stub server received.
     */
    protected JSONObject lastQuery() {
        List<JSONObject> actions = server.received("actions");
        return actions.get(actions.size() - 1);
    }

    /**
     * The dialog showing now that holds this view, or null.
     */
    public static Dialog shownDialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null)
                return dialog;
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds (20 s at the most). AsyncTasks work on
     * background threads and post their results to the main looper.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The app's clock moves on too, so delayed work and frames (layout) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
