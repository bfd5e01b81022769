/*
 * Builds the main screen: a drawing surface fills the content view, and the text logger view
 * supplied by a MainWiFi object is layered on top of it. Impulse timing and power on/off requests
 * are passed straight through to the surface. The exit flag is only stored here for other code to
 * read.
 */
package com.ssm.impuls.at16swifi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.ssm.impuls.at16swifi.main.MainWiFi;
import com.ssm.impuls.at16swifi.surface.At16sWiFiSurface;
import com.ssm.impuls.at16swifi.tool.MathTool;

import java.io.File;

public class At16sWiFiMActivity extends AppCompatActivity {
    At16sWiFiSurface atSurface;
    boolean isExitApp;
    MainWiFi mainWiFi;
    At16sWiFiMActivity itsme = this;

    public static final String pathMain = File.separator + "at16swifiimpuls";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        atSurface = new At16sWiFiSurface(this);

        MathTool.set_separator();

        mainWiFi = new MainWiFi(this, -1);

        // The surface must become the content view first; addContentView then stacks the logger
        // over it at full width and its own height.
        setContentView(atSurface);
        addContentView(mainWiFi.getLogger(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public boolean isExitApp() {
        return isExitApp;
    }

    public void setExitApp(boolean isExitApp) {
        this.isExitApp = isExitApp;
    }

    public At16sWiFiSurface getSurface() {
        return atSurface;
    }

    public MainWiFi getMain() { return mainWiFi; }

    public void setImpulsOffOn(int offms, int onms) {
        atSurface.setImpulsOffOn(offms, onms);
    }
    public void setPowerOn() {
        atSurface.setPowerOn();
    }
    public void setPowerOff() {
        atSurface.setPowerOff();
    }

}
