/*
 * Holds the editable text of a speech-to-text session together with the callback to notify when it
 * is done. The text can be replaced at any time, while the callback stays fixed from construction.
 */
package com.dravarix.android.ui.speechtotext;

public class SpeechToTextState {
    private final OnSpeechToTextDone mOnSpeechToTextDone;
    private String mText;

    public SpeechToTextState(String text, OnSpeechToTextDone onSpeechToTextDone) {

        mText = text;
        mOnSpeechToTextDone = onSpeechToTextDone;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * Package-private so that only code in this package can reach the callback.
     */
    OnSpeechToTextDone getOnSpeechToTextDone() {
        return mOnSpeechToTextDone;
    }
}
