/*
 * Robolectric tests that drive the plug-in's share flow end to end against the local server that
 * ShareExample starts. Each test starts the Unity activity afresh and calls MyTwitter. It then
 * plays the browser with openedUrl and approve, or with a hand-made intent, and runs background
 * work with runTasks. Last, it checks the tweets the server recorded and the messages Unity
 * received. The server and its tweet list live for the whole run, so the list is cleared before
 * every test.
 */
package jp.co.cyberagent.twitterforunity;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static jp.co.cyberagent.twitterforunity.ShareExample.approve;
import static jp.co.cyberagent.twitterforunity.ShareExample.openedUrl;
import static jp.co.cyberagent.twitterforunity.ShareExample.runTasks;
import static jp.co.cyberagent.twitterforunity.ShareExample.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.dalrenex.mira.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class MyTwitterTest {
    private UnityPlayerActivity unity;
    private List<String> tweets;

    @Before
    public void startUnity() throws Exception {
        unity = ShareExample.startUnity();
        tweets = ShareExample.twitter.tweets;
        tweets.clear();
    }

    @Test
    public void firstShareSignsInThroughBrowserAndLaterShareUsesStoredToken() throws Exception {
        assertTrue(MyTwitter.isInitialized());
        File image = File.createTempFile("shot", ".png");
        image.deleteOnExit();
        // Three bytes, so the server records this tweet as "[image 3 bytes]".
        Files.write(image.toPath(), new byte[] {1, 2, 3});

        MyTwitter.share("first", image.getPath());
        // The callback activity gets the redirect from the authorization page, which stands for
        // the user approving.
        Robolectric.buildActivity(MyTwitterCallBackActivity.class, approve(openedUrl())).setup();
        runTasks();
        // After a sign-in through the browser, the plug-in is expected to bring the Unity activity
        // back.
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(unity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // This share needs no sign-in because the token from the first share is stored. No
        // activity starts, and a missing file gives a tweet without media. The five-argument form
        // names the Unity receiver, so success goes to Receiver/Done.
        MyTwitter.share("later", image.getPath() + ".missing", "Receiver", "Done", "Failed");
        runTasks();
        assertNull(shadowOf(unity.getApplication()).getNextStartedActivity());
        assertEquals(asList("first [image 3 bytes]", "later [no image]"), tweets);
        // The first share used the default receiver, TwitterCallBackListener, with
        // OnCompleteShare.
        assertEquals(asList("TwitterCallBackListener/OnCompleteShare/", "Receiver/Done/"), UnityPlayer.messages);
    }

    @Test
    public void refusedTokenSignsInAgainAndReusedCallbackActivityIgnoresOtherIntents() throws Exception {
        // The server never issued this token, so it answers the update with 401 and error code 89.
        // The test expects the sign-in page to be opened again.
        TwitterUtils.storeAccessToken(unity, new AccessToken("expired", "secret"));
        MyTwitter.share("again", null);
        String url = openedUrl();

        ActivityController<MyTwitterCallBackActivity> callback =
                Robolectric.buildActivity(MyTwitterCallBackActivity.class, view("miratwitter://elsewhere")).setup();
        runTasks();
        assertTrue(tweets.isEmpty());
        assertTrue(UnityPlayer.messages.isEmpty());

        // The same activity then gets the real redirect through newIntent, and that must finish
        // the pending share.
        callback.newIntent(approve(url));
        runTasks();
        assertEquals(singletonList("again [no image]"), tweets);
        assertEquals(singletonList("TwitterCallBackListener/OnCompleteShare/"), UnityPlayer.messages);
    }

    @Test
    public void refusalsEndInFailure() {
        MyTwitter.share("denied", "");
        openedUrl();
        // A redirect that carries denied instead of a verifier must end in OnFailedShare.
        Robolectric.buildActivity(MyTwitterCallBackActivity.class, view("miratwitter://twitter?denied=1")).setup();
        runTasks();
        assertEquals(singletonList("TwitterCallBackListener/OnFailedShare/"), UnityPlayer.messages);

        // The server rejects this consumer key at the request-token step, so the listener gets
        // false and nothing is posted.
        MyTwitter.init("unknown-key", "secret");
        List<Boolean> results = new ArrayList<>();
        MyTwitter.getInstance().share("unknown", "", unity, results::add);
        runTasks();
        assertEquals(singletonList(false), results);
        assertTrue(tweets.isEmpty());
    }

    @Test
    public void manifestDeclaresPermissionAndCallback() throws Exception {
        PackageManager packages = unity.getPackageManager();
        // The merged manifest must declare the C2D_MESSAGE permission at signature level.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                packages.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).protectionLevel);
        Intent browser = view("miratwitter://twitter?oauth_verifier=x").addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MyTwitterCallBackActivity.class.getName(), packages.resolveActivity(browser, 0).activityInfo.name);
    }
}
