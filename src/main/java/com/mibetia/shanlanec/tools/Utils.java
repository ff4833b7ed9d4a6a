package com.mibetia.shanlanec.tools;

import android.app.Activity;

import com.mibetia.shanlanec.view.MyDialog;

public class Utils {

    /**
     * Shows a MyDialog; with isClick the caller can set its confirm listener on the returned dialog.
     */
    public static MyDialog displayDialog(Activity activity, String title, String content, boolean isClick) {
        MyDialog dialog = new MyDialog(activity, title, content, isClick);
        dialog.show();
        return dialog;
    }
}
