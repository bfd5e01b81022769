package com.ssm.impuls.at16swifi.surface;

import android.view.View;
import android.widget.EditText;

import com.ssm.impuls.at16swifi.R;
import com.ssm.impuls.at16swifi.main.MainWiFi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start here: At16sWiFiMActivity in Robolectric with a phone-sized surface; what the
 * panel drew is saved as target/at16swifi-panel.png. Run: mvn -B test -Dtest=At16sWiFiStart
 * With -Dboard.port=PORT it first points the app at the board's stand-in on that loopback port
 * (Setup: IP 127.0.0.1 and the port, Save) and powers it on.
 */
@RunWith(RobolectricTestRunner.class)
public class At16sWiFiStart {
    @Test
    public void start() throws Exception {
        PanelHost host = new PanelHost();
        MainWiFi main = host.activity.getMain();
        String port = System.getProperty("board.port");
        if (port != null) {
            host.tap(At16sWiFiSurface.SETUP);
            View form = main.getSettings().getView();
            ((EditText) form.findViewById(R.id._ipserver)).setText("127.0.0.1");
            ((EditText) form.findViewById(R.id._ipport)).setText(port);
            form.findViewById(R.id._btn_save).performClick();
            host.powerOn();
            host.awaitConnected();
        }
        File png = new File("target/at16swifi-panel.png").getAbsoluteFile();
        host.savePng(png);
        System.out.println("panel saved: " + png);
        if (port != null) {
            host.powerOff();
        }
    }
}
