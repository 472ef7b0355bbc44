/*
 * The app's one activity: Capacitor's bridge with the app's plugins. It is the launcher activity
 * and, through the .HomeAlias activity-alias that the device-owner policy enables, also HOME.
 */
package co.melrotra.store;

import android.os.Bundle;

import co.melrotra.store.agent.AgentService;
import co.melrotra.store.agent.AgentSettings;
import co.melrotra.store.agent.NoposAgentPlugin;
import co.melrotra.store.print.NoposPrinterPlugin;
import co.melrotra.store.push.NoposPushPlugin;
import co.melrotra.store.update.NoposUpdatePlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is built in super.onCreate.
        registerPlugin(NoposAgentPlugin.class);
        registerPlugin(NoposKioskPlugin.class);
        registerPlugin(NoposPrinterPlugin.class);
        registerPlugin(NoposPushPlugin.class);
        registerPlugin(NoposUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        KioskController.onActivityCreate(this);
        if (AgentSettings.isTillMode(this)) AgentService.startInForeground(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        KioskController.applyWindowMode(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        KioskController.onWindowFocusChanged(this, hasFocus);
    }
}
