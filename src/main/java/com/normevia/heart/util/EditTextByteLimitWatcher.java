package com.normevia.heart.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

/**
 * Trims newly inserted characters so the UTF-8 byte length stays below maxBytes, then always
 * forwards every event to the optional delegate.
 */
public class EditTextByteLimitWatcher implements TextWatcher {

    private TextWatcher delegate; // target object(option), pass event to process
    private EditText editText; // EditText that needs to be limit
    private int maxBytes; // The input's UTF-8 byte length must stay below this value

    public EditTextByteLimitWatcher(EditText limitEditText, TextWatcher delegateTextWatcher, int maxBytes) {
        editText = limitEditText;
        delegate = delegateTextWatcher;

        // A zero or negative limit is stored as 0, which turns trimming off.
        if (maxBytes <= 0) {
            maxBytes = 0;
        }

        this.maxBytes = maxBytes;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (delegate != null) {
            delegate.afterTextChanged(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

        if (delegate != null) {
            delegate.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence contentString, int start, int before,
                              int newCharsCount) {
        if (contentString != null && contentString.toString() != null
                && newCharsCount > 0) {
            try {
                if (maxBytes > 0) {
                    // When there is a limitation for the input, deal with the limitation
                    // Drop newly typed characters from the end until the byte length is below the maximum
                    int offset = newCharsCount;
                    String tempStr;
                    while (true) {
                        // Example: maxBytes 10 with "abcdefgh" typed as "xyz" at start 8. Offset 3
                        // gives 11 bytes and offset 2 gives 10 bytes, both too many. Offset 1
                        // gives 9 bytes, so "abcdefghx" is kept and the cursor goes to 9.
                        tempStr = contentString.toString()
                                .substring(0, start + offset)
                                + contentString.toString().substring(
                                start + newCharsCount);

                        if (tempStr.getBytes("utf-8").length >= maxBytes) {
                            // keep shrinking while new characters are left to drop
                            if (offset > 0) {
                                offset--;
                                if (offset > 0 && Character.isHighSurrogate(contentString.charAt(start + offset - 1))) {
                                    offset--;
                                }
                                continue;
                            }
                        }
                        break;
                    }

                    // Modify the content of the view, only when there are modifications.
                    if (!tempStr.equals(contentString.toString())) {
                        // setText runs this watcher again. When the result is under the limit, the
                        // second pass trims nothing and skips setText.
                        editText.setText(tempStr);

                        // Display of cursor, using offset parameter to display in the correct position
                        editText.setSelection(start + offset);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The delegate gets the original arguments, even when the text was trimmed.
        if (delegate != null) {
            delegate.onTextChanged(contentString, start, before, newCharsCount);
        }
    }
}
