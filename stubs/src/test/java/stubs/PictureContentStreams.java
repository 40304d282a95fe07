// Host part: on Android URLConnection.getContent() of a picture is its stream (Android has no image content handlers), as NotificationHelper.showNotification reads it; the desktop JVM under Robolectric would give an ImageProducer, so this sets that content-handler factory once for every run of the app.
package stubs;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class PictureContentStreams implements TestEnvironmentLifecyclePlugin {

    static {
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error setByAnotherSandbox) {
            // the factory is the JVM's, set once; each Robolectric sandbox loads this class anew
        }
    }

    @Override
    public void onSetupApplicationState() {
    }
}
