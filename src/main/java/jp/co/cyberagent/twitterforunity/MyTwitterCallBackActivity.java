/*
 * Receives the browser's return from Twitter authorization, passes the intent to
 * MyTwitter.onNewIntent to finish the token exchange, then starts UnityPlayerActivity to bring the
 * game back. onCreate and onNewIntent do the same work, so both a new and a reused instance of
 * this activity are handled.
 */
package jp.co.cyberagent.twitterforunity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class MyTwitterCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("unity mytwittercallback", "onCreate");
        MyTwitter.onNewIntent(getIntent());
        Intent mainActivity = new Intent(MyTwitterCallBackActivity.this, UnityPlayerActivity.class);
        startActivity(mainActivity);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("unity mytwittercallback", "onNewIntent");
        MyTwitter.onNewIntent(intent);
        Intent mainActivity = new Intent(MyTwitterCallBackActivity.this, UnityPlayerActivity.class);
        startActivity(mainActivity);
    }
}
