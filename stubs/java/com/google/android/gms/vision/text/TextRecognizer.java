// Stand-in for Google Mobile Vision: a text recognizer that is built and reports itself ready.
package com.google.android.gms.vision.text;

import android.content.Context;

public final class TextRecognizer {
    private TextRecognizer() {
    }

    public boolean isOperational() {
        return true;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
