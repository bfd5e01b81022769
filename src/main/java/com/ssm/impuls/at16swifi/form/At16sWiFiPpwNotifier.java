/*
 * Shows a popup that reports initialization progress with a message, a text for the current step
 * and a progress bar. Callers show it, feed steps through send_init_msg and hide it when done.
 * Each update is posted to the affected view, so calls may come from a background thread while the
 * change runs on the UI thread.
 */
package com.ssm.impuls.at16swifi.form;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ssm.impuls.at16swifi.At16sWiFiMActivity;
import com.ssm.impuls.at16swifi.R;

public class At16sWiFiPpwNotifier {
    public static final int UPDATE_INIT = 1;


    LinearLayout view;
    PopupWindow ppw;
    TextView msg_init;
    TextView unit_init;
    ProgressBar bar_init;
    At16sWiFiMActivity parent;


    public At16sWiFiPpwNotifier(At16sWiFiMActivity parent) {
        this.parent = parent;

        view = (LinearLayout) LinearLayout.inflate(
                parent,
                R.layout.ppw_notifier, null);

        msg_init = view.findViewById(R.id._msg_init);
        msg_init.setText(parent.getResources().getString(R.string._init));

        bar_init = view.findViewById(R.id._bar_init);
        // Progress runs from 0 to 6, so a progress of 3 fills half the bar.
        bar_init.setMax(6);
        bar_init.setProgress(0);

        unit_init = view.findViewById(R.id._unit_init);

        ppw = new PopupWindow();
        ppw.setContentView(view);
        ppw.setFocusable(true);
        ppw.setWindowLayoutMode(ListPopupWindow.MATCH_PARENT,
                ListPopupWindow.WRAP_CONTENT);

        ppw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    private void update_init(final String msg, final int progress) {
        unit_init.post(new Runnable() {
            @Override
            public void run() {
                unit_init.setText(msg);
                unit_init.invalidate();
            }
        });

        // -1 leaves the progress bar unchanged
        if (progress != -1) {
            bar_init.post(new Runnable() {
                @Override
                public void run() {
                    bar_init.setProgress(progress);
                    bar_init.invalidate();
                }
            });
        }
    }

    public void show() {
        ppw.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public void hide() {
        // Resetting to "..." and 0 leaves the popup in its starting state for the next show.
        update_init("...", 0);
        ppw.dismiss();
    }

    public void send_init_msg(String msg, int progress) {
        update_init(msg, progress);
    }



}
