/*
 * Plays the parts of Unity and the browser around the plug-in, both as one runnable share and as
 * helpers for MyTwitterTest. startUnity sets up the local Twitter server, a paused task executor
 * and the player activity. openedUrl gives the authorization URL the plug-in opened, approve
 * fetches that page for its redirect, and runTasks drains background and main-thread work. The
 * server and the executor are static shared state, so startUnity must run before the other
 * helpers.
 */
package jp.co.cyberagent.twitterforunity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import twitterstandin.TwitterServer;

/**
 * The start: plays Unity's part and the browser's part for one share against the Twitter stand-in.
 * mvn test -Dtest=ShareExample -Dtext="…" -Dimage=path/to/image.png
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {
    static final String CONSUMER_KEY = "consumer-key";
    /** One stand-in for the whole run, since twitter4j reads its address once. */
    static TwitterServer twitter;
    private static PausedExecutorService tasks;

    @Test
    public void share() throws IOException {
        startUnity();
        MyTwitter.share(System.getProperty("text", "Hello from Unity"), System.getProperty("image", ""));
        String url = openedUrl();
        System.out.println("Browser opened: " + url);
        Robolectric.buildActivity(MyTwitterCallBackActivity.class, approve(url)).setup();
        runTasks();
        System.out.println("Unity received: " + UnityPlayer.messages);
        System.out.println("Twitter recorded: " + twitter.tweets);
    }

    /** Unity's part: the player activity is up and the app's keys are set. */
    static UnityPlayerActivity startUnity() throws IOException {
        if (twitter == null) {
            twitter = new TwitterServer(CONSUMER_KEY);
        }
        // Each start gets a fresh paused executor. AsyncTasks queue there and only run inside
        // runTasks, so a test decides when the network work happens.
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        UnityPlayer.messages.clear();
        // This key matches the server's. Any other key gets 401 at the request-token step.
        MyTwitter.init(CONSUMER_KEY, "consumer-secret");
        // setup runs onCreate, which sets UnityPlayer.currentActivity.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Runs the plug-in's background tasks and what they post to the main thread until none is left. */
    static void runTasks() {
        int ran;
        do {
            // Finished tasks post to the main looper, and what the looper runs may start new
            // tasks. So the loop repeats until a pass runs no task.
            ran = tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (ran > 0);
    }

    /** The URL of the next activity that was started, after the pending tasks have run. */
    static String openedUrl() {
        runTasks();
        // Robolectric records started activities instead of launching them, and
        // getNextStartedActivity takes the oldest one off that queue. If none was started it gives
        // null, and this line then throws NullPointerException.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    /** The browser's part: the user approves on the authorization page, which redirects to the app. */
    static Intent approve(String url) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The redirect is not followed, so the Location header, the app's callback URL with
        // oauth_token and oauth_verifier, can become an intent.
        page.setInstanceFollowRedirects(false);
        return view(page.getHeaderField("Location"));
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
