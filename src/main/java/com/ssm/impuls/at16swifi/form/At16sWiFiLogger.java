/*
 * Builds a full-screen popup that lists either the packet exchange with the device or a snapshot
 * of the packets waiting to be sent to it. Both views share one ListView and its header labels.
 * logger_show_exchange and logger_show_queue_out each relabel the header, set the visibility of
 * the l03 row and attach a freshly built ArrayAdapter. The exchange and queue buttons switch
 * between the two views using the parent's current data, and logger_show opens the popup on the
 * exchange view.
 */
package com.ssm.impuls.at16swifi.form;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ssm.impuls.at16swifi.R;
import com.ssm.impuls.at16swifi.item.At16sWiFiLoggerItem;
import com.ssm.impuls.at16swifi.main.MainWiFi;
import com.ssm.impuls.at16swifi.tool.TimeTool;

import java.util.ArrayList;

public class At16sWiFiLogger {
    MainWiFi parent;
    LinearLayout view;
    PopupWindow ppw_view;
    ListView loglist;
    TextView log_android;
    TextView atmega;
    ArrayAdapter<At16sWiFiLoggerItem> adapter;
    ArrayAdapter<String> adapter_queue;
    ImageButton queue_out;
    ImageButton exchange;
    ImageButton close;
    TextView delta_time;
    LinearLayout l03;


    public At16sWiFiLogger(MainWiFi parent) {
        this.parent = parent;

        // The layout is inflated with the parent's getParent() result as context, and the same
        // context is used to inflate each list row.
        view = (LinearLayout) LinearLayout.inflate(this.parent.getParent(), R.layout.task_logger, null);

        log_android = view.findViewById(R.id._log_android);
        atmega = view.findViewById(R.id._log_atmega);
        loglist = view.findViewById(R.id._log_list);

        delta_time = view.findViewById(R.id._delta_time);

        exchange = view.findViewById(R.id._log_exchange);
        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (At16sWiFiLogger.this.parent.getLoggerList() != null) {
                    logger_show_exchange(At16sWiFiLogger.this.parent.getLoggerList());
                }
            }
        });

        queue_out = view.findViewById(R.id._log_queue_out);
        queue_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (At16sWiFiLogger.this.parent.getQueue_out() != null) {
                    // The queue is copied into a new ArrayList, so the adapter lists a fixed
                    // snapshot rather than a collection the parent may still change.
                    logger_show_queue_out(new ArrayList<String>(At16sWiFiLogger.this.parent.getQueue_out()));
                }
            }
        });


        close = view.findViewById(R.id._log_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ppw_view.dismiss();
            }
        });

        l03 = view.findViewById(R.id._l03);


        ppw_view = new PopupWindow();
        // Focusable, so the popup takes key input and touches while it is shown.
        ppw_view.setFocusable(true);
        ppw_view.setContentView(view);
        ppw_view.setWindowLayoutMode(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public void logger_show_queue_out(final ArrayList<String> list) {
        log_android.setText("queue to atmega");
        // INVISIBLE rather than GONE keeps the space of the l03 row, so the layout doesn't shift
        // between the two views.
        l03.setVisibility(View.INVISIBLE);

        if (adapter_queue != null) {
            adapter_queue.clear();
        }

        if (list != null && list.size() > 0) {
            // The old adapter is detached before a new one is built over the new list.
            if (adapter_queue != null) {
                loglist.clearFocus();
                loglist.setAdapter(null);
                adapter_queue = null;
            }
            // For a queue of 3 packets this reads "3 pcs. thwrite: " plus the parent's
            // isTwriteNull() result.
            atmega.setText(list.size() + " pcs. thwrite: " + parent.isTwriteNull());

            // Создаем адаптер по списку пакетов
            adapter_queue = new ArrayAdapter<String>(
                    parent.getParent(), R.layout.task_log_item, list) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row is reused; a row is inflated only when the ListView has none
                    // to hand back.
                    if (convertView == null)
                        convertView = LinearLayout.inflate(
                                At16sWiFiLogger.this.parent.getParent(),
                                R.layout.task_log_item, null);

                    TextView android_packet = convertView.findViewById(R.id.android_packet);
                    android_packet.setText(list.get(position));

                    TextView android_time = convertView.findViewById(R.id.android_time);
                    // Queue entries are plain strings, so only the packet column is shown and the
                    // time and atmega columns are hidden.
                    android_time.setVisibility(View.GONE);

                    convertView.findViewById(R.id.atmega_packet).setVisibility(View.GONE);
                    convertView.findViewById(R.id.atmega_time).setVisibility(View.GONE);

                    return convertView;
                }
            };
        }

        // With a null or empty list no new adapter is made, so the list gets the emptied previous
        // adapter, or none if there was none.
        loglist.setAdapter(adapter_queue);
    }

    public void logger_show_exchange(final ArrayList<At16sWiFiLoggerItem> list) {
        atmega.setText("atmega");
        log_android.setText("android");
        l03.setVisibility(View.VISIBLE);

        if (adapter != null) {
            adapter.clear();
        }

        if (list != null && list.size() > 0) {
            if (adapter != null) {
                loglist.clearFocus();
                loglist.setAdapter(null);
                adapter = null;
            }

            delta_time.setText(parent.getStatDeltaTime());
            delta_time.invalidate();

            // Создаем адаптер по списку пакетов
            adapter = new ArrayAdapter<At16sWiFiLoggerItem>(
                    parent.getParent(), R.layout.task_log_item, list) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    if (convertView == null)
                        convertView = LinearLayout.inflate(
                                At16sWiFiLogger.this.parent.getParent(),
                                R.layout.task_log_item, null);

                    TextView android_packet = convertView.findViewById(R.id.android_packet);
                    TextView atmega_packet = convertView.findViewById(R.id.atmega_packet);
                    TextView android_time = convertView.findViewById(R.id.android_time);
                    TextView atmega_time = convertView.findViewById(R.id.atmega_time);

                    // Each entry fills either the android or the atmega column and blanks the
                    // other. The blanking matters because a recycled row still holds the text of
                    // the entry it showed before.
                    if (list.get(position).isAndroid()) {
                        android_packet.setText(list.get(position).getPacket());
                        android_time.setText(TimeTool.getTimeOnlyWithMilliseconds(list.get(position).getTime()));

                        // The two sides get distinct colors so android and atmega entries can be
                        // told apart.
                        android_packet.setTextColor(Color.rgb(0x00, 0xAA, 0xA0));
                        android_time.setTextColor(Color.rgb(0x00, 0xAA, 0xA0));

                        atmega_packet.setText("");
                        atmega_time.setText("");
                    } else {
                        android_packet.setText("");
                        android_time.setText("");

                        atmega_packet.setText(list.get(position).getPacket());
                        atmega_time.setText(TimeTool.getTimeOnlyWithMilliseconds(list.get(position).getTime()));

                        atmega_packet.setTextColor(Color.rgb(0xA0, 0xA0, 0xFF));
                        atmega_time.setTextColor(Color.rgb(0xA0, 0xA0, 0xFF));
                    }

                    return convertView;
                }
            };
        }

        loglist.setAdapter(adapter);
    }

    public void logger_show() {
        // A popup already on screen is left as it is; otherwise the exchange view is rebuilt from
        // the current log before the popup is centered.
        if (!ppw_view.isShowing()) {
            logger_show_exchange(parent.getLoggerList());
            ppw_view.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }
}
