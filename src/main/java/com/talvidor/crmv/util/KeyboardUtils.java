/*
 * Static helpers that show, hide or toggle the soft keyboard through the view's
 * InputMethodManager; each call does nothing when that service is unavailable.
 */
package com.talvidor.crmv.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    //弹出输入法
    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested first because showSoftInput acts on the view that currently holds
            // input focus.
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    //隐藏软键盘
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is closed by window token, so any view attached to that window can
            // close it.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //通过代码的方式来隐藏和显示软键盘
    public static void toggleSoftInput(View view){
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            //第一个参数设置为0，第二个参数设置为0
            imm.toggleSoftInput(0,0);
        }
    }
}
