/*
 * Keeps one OAuth access token per app in a private SharedPreferences file and builds twitter4j
 * clients around it. storeAccessToken writes the token and its secret together, and
 * trySetTwitterAccessToken reads the pair back onto a client made by getTwitterInstance. A client
 * therefore only starts out signed in after storeAccessToken has run at least once for this app.
 */
package jp.co.cyberagent.twitterforunity;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Builds Twitter clients and keeps the user's access token in the app's SharedPreferences.
 */
public class TwitterUtils {

    private static final String PREF_NAME = "twitter_access_token";
    private static final String TOKEN = "token";
    private static final String TOKEN_SECRET = "token_secret";

    /**
     * A new client with twitter4j's own settings and the given consumer keys.
     */
    public static Twitter getTwitterInstance(String consumerKey, String consumerSecretKey) {
        // Each call builds a new client from twitter4j's configuration, so it has no access token
        // until one is set on it.
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecretKey);
        return twitter;
    }

    /**
     * Overwrites any earlier pair. apply() writes to disk in the background, but later reads
     * through SharedPreferences in the same process already see the new values.
     */
    public static void storeAccessToken(Context context, AccessToken accessToken) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(TOKEN, accessToken.getToken())
                .putString(TOKEN_SECRET, accessToken.getTokenSecret())
                .apply();
    }

    /**
     * Applies the stored access token to the client; false, with nothing applied, when none is stored.
     */
    public static boolean trySetTwitterAccessToken(Twitter twitter, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN, null);
        String tokenSecret = preferences.getString(TOKEN_SECRET, null);
        // Both parts are needed, so a half-present pair counts as no token and the client is left
        // untouched.
        if (token == null || tokenSecret == null) {
            return false;
        }
        twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
        return true;
    }
}
