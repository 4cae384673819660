/*
 * EditText for typing an IPv4 address on a phone-style keypad. An input filter rejects any
 * insertion that would not leave a prefix of a dotted address, at most four segments of one to
 * three digits, each no greater than 255. A text watcher appends the dot itself once the last
 * segment cannot grow any further. While text is being removed no dot is added, so backspacing
 * over a dot does not bring it back.
 */
package com.beldanix.coolip.activities;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class IPAddressText extends AppCompatEditText {

    public IPAddressText(Context context) {
        this(context, null);
    }

    public IPAddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);

        setFilters(new InputFilter[] { new IPAddressText.InputFilterMinMax() });

        addTextChangedListener(new TextWatcher() {
            boolean deleting = false;
            int lastCount = 0;

            @Override
            public void afterTextChanged(Editable editable) {
                if(!deleting) {
                    // split drops trailing empty strings, so for "192." the last segment is still
                    // "192". The watcher then tries a second dot, and the filter blocks it because
                    // ".." does not match.
                    String[] ss = editable.toString().split("\\.");
                    String lastSegment = ss[ss.length-1];
                    // A segment is closed once it has three digits, is a lone "0", or has two
                    // digits above 25 (e.g. "26"), since another digit would exceed 255.
                    if((lastSegment.length() == 3) || lastSegment.equalsIgnoreCase("0")
                            || (lastSegment.length() == 2 && Integer.parseInt(lastSegment) > 25)) {
                        editable.append('.');
                    }
                }
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // lastCount stays 0, so deleting becomes true exactly when an edit inserts no
                // characters, as a backspace does (count 0), and false on any typed character.
                if(lastCount < count) deleting = false; else deleting = true;
            }
        });

    }

    class InputFilterMinMax implements InputFilter {

        @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (end > start) {

                String destTxt = dest.toString();
                // Builds the text as it would read after the edit; for example, dest "19" with "2"
                // inserted at the end gives "192".
                String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                // Matches one to four segments, where the text may end right after a dot, as in
                // "10.0." while typing.
                if (!resultingTxt.matches ("^\\d{1,3}(\\" + "." + "(\\d{1,3}(\\" + "." + "(\\d{1,3}(\\" + "." + "(\\d{1,3})?)?)?)?)?)?")) {
                    // An empty replacement throws away the inserted text and keeps the field as it
                    // was.
                    return "";
                } else {
                    // A trailing dot leaves no empty part after split, so Integer.valueOf only
                    // sees digit runs; for example, "10.256" is rejected at its second part.
                    String[] splits = resultingTxt.split("\\" + ".");
                    for (int i=0; i<splits.length; i++) {
                        if (Integer.valueOf(splits[i]) > 255) {
                            return "";
                        }
                    }
                }
            }
            // Null accepts the edit as typed; deletions (end equal to start) always pass.
            return null;
        }
    }
}
