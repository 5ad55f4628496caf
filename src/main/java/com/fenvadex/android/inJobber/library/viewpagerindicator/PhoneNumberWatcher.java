/*
 * Keeps a fixed prefix at the front of a phone-number field, then lets the platform formatter
 * reformat the text after each edit.
 */
package com.fenvadex.android.inJobber.library.viewpagerindicator;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;

public class PhoneNumberWatcher extends PhoneNumberFormattingTextWatcher {

    private String firstNumber = "+";

    public PhoneNumberWatcher(String firstNumber) {
        this.firstNumber = firstNumber;
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (s.length() == 0)
            s.insert(0, firstNumber);

        // With prefix "+7", text "+" is shorter and becomes "+7 ". An emptied field only gets
        // "+7", which is not shorter, so it gets no space.
        if (s.length() < firstNumber.length()) {
            s.replace(0, s.length(), firstNumber+" ");
        }
        super.afterTextChanged(s);
    }
}
