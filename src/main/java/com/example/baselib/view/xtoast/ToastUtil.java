/*
 * Short toasts at the bottom of the screen.
 */
package com.example.baselib.view.xtoast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showPositionBottom(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
