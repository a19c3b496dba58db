package com.xq.fasterdialog.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.xq.fasterdialog.dialog.base.BaseDialog;

import java.util.LinkedHashMap;

/**
 * dialog 生命周期管理
 */

public class DialogManager {

    private static LinkedHashMap<Integer, BaseDialog> dialogCache = new LinkedHashMap<>();

    /**
     * Host activity that shows one dialog built by contextProvider and finishes when that dialog
     * is dismissed.
     */
    public static class DialogDelegateActivity extends AppCompatActivity {

        /**
         * Static, so it must be set before this activity starts. It is cleared when the activity
         * finishes, so each launch needs a fresh provider; a recreated activity keeps it.
         */
        private static DialogContextProvider contextProvider;

        /**
         * Shows provider's dialog from any context (an Application or Service too) in a new host activity.
         */
        public static void show(Context context, DialogContextProvider provider) {
            contextProvider = provider;
            context.startActivity(new Intent(context, DialogDelegateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BaseDialog dialog = contextProvider.createDialog(this);
            dialog.addOnDismissListener(new BaseDialog.OnDialogDismissListener() {
                @Override
                public void onDismiss2(BaseDialog dialog) {
                    // Closing the dialog also closes this host activity.
                    finish();
                }
            });
            dialog.show2();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // release
            if (isFinishing()) {
                contextProvider = null;
            }
        }

        public interface DialogContextProvider {

            BaseDialog createDialog(Context context);
        }
    }
}
