// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
// Bluetooth discovery reports the devices bonded to this Android device; Lan and BluetoothLE find
// nothing here.
package com.starmicronics.stario10;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

public class StarDeviceDiscoveryManager {
    public interface Callback {
        void onPrinterFound(StarPrinter printer);
        void onDiscoveryFinished();
    }

    private final List<InterfaceType> interfaceTypes;
    private final Context context;
    private Callback callback;

    StarDeviceDiscoveryManager(List<InterfaceType> interfaceTypes, Context context) {
        this.interfaceTypes = interfaceTypes;
        this.context = context;
    }

    /** Bonded devices are known at once, so the discovery window is never waited out. */
    public void setDiscoveryTime(int milliseconds) {}

    public void setCallback(Callback callback) { this.callback = callback; }

    public void startDiscovery() {
        if (interfaceTypes.contains(InterfaceType.Bluetooth)) {
            for (BluetoothDevice device : StarPrinter.bondedDevices(context)) {
                StarPrinter printer = new StarPrinter(new StarConnectionSettings(InterfaceType.Bluetooth, device.getAddress(), false), context);
                printer.information = new StarPrinterInformation(device.getName());
                if (callback != null) callback.onPrinterFound(printer);
            }
        }
        if (callback != null) callback.onDiscoveryFinished();
    }

    /** Drops the callback, so a stopped discovery reports nothing more. */
    public void stopDiscovery() { callback = null; }
}
