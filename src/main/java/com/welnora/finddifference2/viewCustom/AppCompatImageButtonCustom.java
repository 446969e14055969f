/*
 * An AppCompatImageButton with no behaviour of its own, declared so layouts can inflate it.
 */
package com.welnora.finddifference2.viewCustom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button of the online finish screen (its play button).
 */
public class AppCompatImageButtonCustom extends AppCompatImageButton {

    /**
     * Layout inflation calls this two-argument constructor; without it the XML tag cannot be
     * inflated.
     */
    public AppCompatImageButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
