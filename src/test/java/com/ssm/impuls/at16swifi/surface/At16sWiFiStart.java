package com.ssm.impuls.at16swifi.surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start here: At16sWiFiMActivity in Robolectric with a phone-sized surface; what the
 * panel drew is saved as target/at16swifi-panel.png. Run: mvn test -Dtest=At16sWiFiStart
 */
@RunWith(RobolectricTestRunner.class)
public class At16sWiFiStart {
    @Test
    public void start() throws Exception {
        PanelHost host = new PanelHost();
        File png = new File("target/at16swifi-panel.png").getAbsoluteFile();
        host.savePng(png);
        System.out.println("panel saved: " + png);
    }
}
