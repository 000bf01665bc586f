/*
 * Extends the Capacitor WebView so keyboards can insert images and GIFs directly.
 * onCreateInputConnection advertises the accepted MIME types in the EditorInfo and wraps the input
 * connection so that content commits reach a listener. The listener is read when content arrives,
 * not when the connection is made, so it can be set or replaced at any time; with no listener set,
 * commits are refused.
 */
package com.quamerix.universite;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.getcapacitor.CapacitorWebView;

/**
 * WebView QUAMERIX avec support clavier :
 * - envoi de GIF/images en entrée clavier via commitContent
 * - accept MIME image/gif, image/webp, image/png, image/jpeg, image/*
 */
public class QuamerixWebView extends CapacitorWebView {
    /**
     * Keyboards read this list from the EditorInfo to decide which content they may commit.
     */
    public static final String[] ACCEPTED_MIME_TYPES = new String[]{
        "image/gif",
        "image/webp",
        "image/png",
        "image/jpeg",
        "image/*"
    };

    public interface MediaCommitListener {
        void onMediaCommitted(InputContentInfoCompat info, String resolvedMimeType);
    }

    private MediaCommitListener mediaCommitListener;

    public QuamerixWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaCommitListener(MediaCommitListener listener) {
        this.mediaCommitListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection base = super.onCreateInputConnection(outAttrs);
        if (outAttrs != null) {
            // The types are set even when the base connection is null, but no wrapper is returned
            // then, so no commits can arrive.
            EditorInfoCompat.setContentMimeTypes(outAttrs, ACCEPTED_MIME_TYPES);
        }
        if (base == null) return null;

        return InputConnectionCompat.createWrapper(base, outAttrs, new InputConnectionCompat.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 &&
                    (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                    try {
                        // On Android 7.1 and later the keyboard can ask for temporary read access
                        // to the content URI; if the request throws, the commit is refused by
                        // returning false.
                        inputContentInfo.requestPermission();
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Falls back to image/gif when the description lists no MIME types or the first
                // one is blank; only the first listed type is used.
                String mime = "image/gif";
                if (inputContentInfo.getDescription() != null && inputContentInfo.getDescription().getMimeTypeCount() > 0) {
                    String m = inputContentInfo.getDescription().getMimeType(0);
                    if (m != null && !m.trim().isEmpty()) {
                        mime = m;
                    }
                }

                if (mediaCommitListener != null) {
                    mediaCommitListener.onMediaCommitted(inputContentInfo, mime);
                    // Returning true tells the keyboard the content was accepted.
                    return true;
                }
                return false;
            }
        });
    }
}
