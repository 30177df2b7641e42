/*
 * Copies the watched field's text into UpdateManager.codeText after every edit, keeping the stored
 * code in step with what is typed; the other two callbacks do nothing.
 */
package com.melbetec.port;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher {

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        UpdateManager.codeText = editable.toString();
    }
}
