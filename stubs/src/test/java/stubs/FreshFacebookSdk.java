// Host part: on a device each App runs in a new process, so FacebookSdk.sdkInitialize (App.initFacebook) keeps that App; under Robolectric the SDK's statics outlive a test, so this clears its "initialised" flag before each test's App is made (and keeps the SDK's background work on threads of its own).
package stubs;

import com.facebook.FacebookSdk;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

public class FreshFacebookSdk implements TestEnvironmentLifecyclePlugin {

    /**
     * The SDK's background work waits for ever on the advertising-id service, which no one answers
     * here; on its own threads it leaves the app's AsyncTask threads free.
     */
    private static final Executor SDK_THREADS = Executors.newCachedThreadPool();

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(FacebookSdk.class, "sdkInitialized", false);
        FacebookSdk.setExecutor(SDK_THREADS);
    }
}
