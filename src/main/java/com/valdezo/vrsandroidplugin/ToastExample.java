/*
 * Shows a short toast with the given text; setContext must be called first, because showMessage
 * uses the stored context.
 */
package com.valdezo.vrsandroidplugin;

import android.content.Context;
import android.widget.Toast;

public class ToastExample {

    private Context context;
    private ToastExample instance = this;

    public void setContext(Context context) {
        this.context = context;
    }

    public void showMessage(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

}
