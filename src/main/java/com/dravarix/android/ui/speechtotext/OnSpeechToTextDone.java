/*
 * Callback that receives the final text of a speech-to-text session.
 */
package com.dravarix.android.ui.speechtotext;

public interface OnSpeechToTextDone {
    void onDone(String text);
}
