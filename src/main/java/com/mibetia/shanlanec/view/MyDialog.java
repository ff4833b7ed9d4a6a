package com.mibetia.shanlanec.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mibetia.shanlanec.R;

/**
 * A dialog with a title and a content text. With isClick it has a confirm button, which calls the
 * DiglogClickOnListener, and a cancel button; without, only a button that closes it.
 */
public class MyDialog extends Dialog implements View.OnClickListener {

    public interface DiglogClickOnListener {
        void click();
    }

    private DiglogClickOnListener diglogClickOnListener;

    public MyDialog(Context context, String title, String content, boolean isClick) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_my);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
        Button confirm = findViewById(R.id.dialog_confirm);
        Button cancel = findViewById(R.id.dialog_cancel);
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);
        if (!isClick) {
            confirm.setVisibility(View.GONE);
            cancel.setText("Close");
        }
    }

    public void setDiglogClickOnListener(DiglogClickOnListener listener) {
        diglogClickOnListener = listener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.dialog_confirm && diglogClickOnListener != null) {
            diglogClickOnListener.click();
        }
    }
}
