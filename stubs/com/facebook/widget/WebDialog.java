// Stand-in for the Facebook SDK (a sign-in service that can't be had here): the feed dialog logs the
// caption, description and link it was given and completes as cancelled.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(params, listener);
        }
    }

    private final Bundle params;
    private final OnCompleteListener listener;

    WebDialog(Bundle params, OnCompleteListener listener) {
        this.params = params;
        this.listener = listener;
    }

    /**
     * Shows nothing and always ends as cancelled, whereas the Facebook SDK opens the feed dialog
     * in a web view and reports the post or a cancel.
     */
    public void show() {
        Log.i("WebDialog", "feed: caption=" + params.getString("caption") + " description="
                + params.getString("description") + " link=" + params.getString("link"));
        if (listener != null) listener.onComplete(null, new FacebookOperationCanceledException());
    }
}
