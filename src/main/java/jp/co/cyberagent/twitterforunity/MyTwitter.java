/*
 * Posts a text, optionally with an image file, to Twitter through twitter4j for a Unity game, and
 * runs OAuth in the browser when no stored token can be applied. share keeps the text, image path
 * and listener in the one shared instance, then either posts at once through runShare or calls
 * startAuthorize, which gets a request token and opens its authorization URL. The browser comes
 * back through the callback URL to onNewIntent, which trades the verifier for an access token,
 * stores it and then posts. Each network step runs in an AsyncTask, and the result goes to the
 * listener, which the static share overloads pass on to Unity with UnitySendMessage.
 */
package jp.co.cyberagent.twitterforunity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class MyTwitter {

    public interface ShareFinishedListener {
        public void onShareFinished(boolean isSuccess);
    }

    private final static String TAG = "MyTwitter";

    /**
     * Kept between startAuthorize and _onNewIntent because the access token exchange must use the
     * same request token that produced the authorization URL.
     */
    private RequestToken mRequestToken;
    /**
     * Built again on every share call from the consumer key pair that init stored.
     */
    private Twitter mTwitter;

    // 共有するテキスト
    private String mShareText;

    // 共有する画像パス
    private String mShareImagePath;

    // 共有完了時のコールバック
    private ShareFinishedListener mShareFinishedListener;

    // コールバックとするURL
    private static final String mCallbackURL = "miratwitter://twitter";
    private Context mContext;
    private static MyTwitter mSingleton;
    private boolean isInitialized = false;

    private String consumerKey = null;
    private String consumerSecretKey = null;

    /**
     * Stores the key pair on the singleton. Nothing is checked here, so isInitialized only reports
     * that init has run, not that the keys work.
     */
    public static void init(String consumerKey, String consumerSecretKey){

        MyTwitter me = getInstance();
        me.consumerKey = consumerKey;
        me.consumerSecretKey = consumerSecretKey;

        me.isInitialized = true;
    }

    public static boolean isInitialized(){
        return getInstance().isInitialized;
    }

    /**
     * Reports the result to a fixed GameObject and method names with an empty message argument.
     */
    public static void share(String text, String imagePath) {
        getInstance().share(text, imagePath, UnityPlayer.currentActivity, new ShareFinishedListener() {
            @Override
            public void onShareFinished(boolean isSuccess) {
                String GAME_OBJECT = "TwitterCallBackListener";
                String CALL_BACK_METHOD_NAME_SUCCESS = "OnCompleteShare";
                String CALL_BACK_METHOD_NAME_FAILED = "OnFailedShare";
                if(isSuccess){
                    UnityPlayer.UnitySendMessage(GAME_OBJECT, CALL_BACK_METHOD_NAME_SUCCESS, "");
                }
                else {
                    UnityPlayer.UnitySendMessage(GAME_OBJECT, CALL_BACK_METHOD_NAME_FAILED, "");
                }
            }
        });
    }

    /**
     * Same as the two-argument share, but the caller names the GameObject and the success and
     * failure methods.
     */
    public static void share(String text, String imagePath, String gameObject, String callbackMethodSuccess, String callbackMethodFailed) {
        getInstance().share(text, imagePath, UnityPlayer.currentActivity, new ShareFinishedListener() {
            @Override
            public void onShareFinished(boolean isSuccess) {
                if(isSuccess){
                    UnityPlayer.UnitySendMessage(gameObject, callbackMethodSuccess, "");
                }
                else {
                    UnityPlayer.UnitySendMessage(gameObject, callbackMethodFailed, "");
                }
            }
        });
    }

    public static void onNewIntent(Intent intent){
        getInstance()._onNewIntent(intent);
    }

    /**
     * Every call overwrites the shared fields, so a share started while an earlier one waits for
     * browser authorization replaces that one's text, image and listener.
     */
    public void share(String text, String imagePath, Context context, ShareFinishedListener shareFinishedListener) {
        mShareText = text;
        mShareImagePath = imagePath;
        mShareFinishedListener = shareFinishedListener;
        mTwitter = TwitterUtils.getTwitterInstance(consumerKey, consumerSecretKey);
        mContext = context;
        // If no stored token can be applied, authorization runs first and the post is sent later
        // from exitOAuth.
        if (!TwitterUtils.trySetTwitterAccessToken(mTwitter, context)) {
            startAuthorize();
        } else {
            runShare();
        }
    }

    private void startAuthorize() {
        AsyncTask<Void, Void, String> urlAsyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String url = null;
                try {
                    // Saved in the field so that _onNewIntent can finish the exchange once the
                    // browser returns.
                    mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);
                    url = mRequestToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    Log.d(TAG, e.getMessage());
                    onTweetFinished(false);
                }

                return url;
            };

            @Override
            protected void onPostExecute(String url) {
                if (url != null) {
                    // Runs on the UI thread and uses the Context passed to share to open the URL
                    // with ACTION_VIEW.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    Log.d(TAG, "ツイッターの認証ページのURLが取得失敗");
                }
            }
        };

        urlAsyncTask.execute();
    }

    /**
     * Only intents whose data starts with mCallbackURL continue the flow; any other intent,
     * including null, is just logged.
     */
    private void _onNewIntent(Intent intent){
        // 認証が完了してアプリに戻ってくるとここにくる
        if (intent != null && intent.getData() != null
                && intent.getData().toString().startsWith(mCallbackURL)) {
            Log.d("unity onnewintent ok", intent.getData().toString());

            // 認証のpin
            String oauthVerifier = intent.getData()
                    .getQueryParameter("oauth_verifier");

            AsyncTask<String, Void, AccessToken> verifyCodeAsyncTask = new AsyncTask<String, Void, AccessToken>() {
                @Override
                protected AccessToken doInBackground(String... strings) {
                    AccessToken accessToken = null;
                    if (strings[0] == null) {
                        return accessToken;
                    }

                    try {
                        accessToken = mTwitter
                                .getOAuthAccessToken(mRequestToken, strings[0]);
                    } catch (TwitterException e) {
                        Log.d(TAG, e.getMessage());
                    }
                    return accessToken;
                }

                @Override
                protected void onPostExecute(AccessToken accessToken) {
                    exitOAuth(accessToken);
                }
            };

            verifyCodeAsyncTask.execute(oauthVerifier);

        } else {
            Log.d("unity onnewintent no", intent != null ? String.valueOf(intent.getData()) : "null");
        }
    }

    /**
     * With a token, it is saved through TwitterUtils and set on mTwitter so that the post that
     * follows is signed with it; without one, the listener gets false.
     */
    private void exitOAuth(AccessToken accessToken) {
        if (accessToken != null) {
            // アクセストークンを書き込む
            TwitterUtils.storeAccessToken(mContext,accessToken);
            mTwitter.setOAuthAccessToken(accessToken);

            // ツイートを行う
            runShare();

        } else {
            Log.d(TAG, "アクセストークンの取得失敗");

            onTweetFinished(false);
        }
    }

    private void runShare() {
        AsyncTask<Void, Void, Boolean> shareAsyncTask = new AsyncTask<Void, Void, Boolean>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
            // background step ends.
            Boolean isWrongAccessToken;

            @Override
            protected Boolean doInBackground(Void... voids) {
                isWrongAccessToken = false;
                try {
                    StatusUpdate status = new StatusUpdate(mShareText);
                    File f = mShareImagePath != null ? new File(mShareImagePath) : null;
                    // If no path is given or no file exists at it, only the text is posted.
                    if (f != null && f.exists()) {
                        status.media(f);
                    } else {
                        status.media(null);
                    }
                    mTwitter.updateStatus(status);
                } catch (TwitterException e) {
                    Log.d(TAG, e.getMessage());
                    // Only error code 89 clears the token and marks it wrong; any other
                    // TwitterException just reports failure.
                    if (e.getErrorCode() == 89) {
                        isWrongAccessToken = true;
                        // トークン無効
                        mTwitter.setOAuthAccessToken(null);
                    }
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isSuccessShare) {
                // Starts a new authorization instead of reporting, so the listener is called only
                // when that retry ends.
                if (isWrongAccessToken) {
                    // 無効なトークンの場合は再認証
                    startAuthorize();
                    return;
                }
                onTweetFinished(isSuccessShare);
            }
        };
        shareAsyncTask.execute();
    }

    private void onTweetFinished(boolean isSuccessShare) {
        mShareFinishedListener.onShareFinished(isSuccessShare);
    }

    /**
     * Created on first use, so the static entry points and init all work on the same instance and
     * its fields.
     */
    public static MyTwitter getInstance()
    {
        if(mSingleton == null)
            mSingleton = new MyTwitter();

        return mSingleton;
    }
}
