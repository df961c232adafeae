/*
 * Plain stand-in for the Facebook SDK's feed dialog (not rebuilt here): a local dialog showing the
 * post's name, caption and link. Posting sends nothing anywhere; it completes with a post id made
 * from the post. Cancelling completes with FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    WebDialog(Context context, final Bundle params, final OnCompleteListener listener) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final String post = params.getString("name") + "\n" + params.getString("caption") + "\n" + params.getString("link");
        TextView text = new TextView(context);
        text.setText(post);
        content.addView(text);
        addButton(content, "Posten", "post", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle values = new Bundle();
                values.putString("post_id", "local_" + Integer.toHexString(post.hashCode()));
                dismiss();
                listener.onComplete(values, null);
            }
        });
        addButton(content, "Abbrechen", "cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onComplete(null, new FacebookOperationCanceledException("cancelled"));
            }
        });
        setContentView(content);
    }

    private static void addButton(LinearLayout content, String text, String tag, View.OnClickListener onClick) {
        Button button = new Button(content.getContext());
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(onClick);
        content.addView(button);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * The session is ignored here, whereas the Facebook SDK's builder takes its application id
         * and access token for the feed request.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }
}
