// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
// The printer is a device, so this one logs each printed job under the tag "StarPrinter".
package com.starmicronics.stario10;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Set;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Job;

public class StarPrinter {
    private final StarConnectionSettings connectionSettings;
    private final Context context;
    StarPrinterInformation information;
    private BluetoothDevice device;

    public StarPrinter(StarConnectionSettings connectionSettings, Context context) {
        this.connectionSettings = connectionSettings;
        this.context = context;
    }

    public StarConnectionSettings getConnectionSettings() { return connectionSettings; }

    public StarPrinterInformation getInformation() { return information; }

    /**
     * This stub only matches the identifier against bonded device addresses, whereas the SDK opens
     * a real connection to the printer; each Deferred here is already complete, unlike the SDK's
     * asynchronous work.
     */
    public Deferred<Unit> openAsync() {
        return run(() -> {
            for (BluetoothDevice bonded : bondedDevices(context)) {
                if (bonded.getAddress().equals(connectionSettings.getIdentifier())) device = bonded;
            }
            if (device == null) throw new IOException("Star printer " + connectionSettings.getIdentifier() + " is not reachable.");
        });
    }

    public Deferred<Unit> printAsync(String commands) {
        return run(() -> {
            if (device == null) throw new IOException("The Star printer is not open.");
            Log.i("StarPrinter", device.getAddress() + " printed " + commands);
        });
    }

    public Deferred<Unit> closeAsync() {
        return run(() -> device = null);
    }

    static Set<BluetoothDevice> bondedDevices(Context context) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        Set<BluetoothDevice> devices = manager == null || manager.getAdapter() == null ? null : manager.getAdapter().getBondedDevices();
        return devices == null ? Set.of() : devices;
    }

    private interface Work { void run() throws Exception; }

    private static Deferred<Unit> run(Work work) {
        CompletableDeferred<Unit> result = CompletableDeferredKt.CompletableDeferred((Job) null);
        try {
            work.run();
            result.complete(Unit.INSTANCE);
        } catch (Exception exception) {
            result.completeExceptionally(exception);
        }
        return result;
    }
}
