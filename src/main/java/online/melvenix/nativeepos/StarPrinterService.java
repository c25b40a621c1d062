/*
 * Finds Star printers over Bluetooth, Bluetooth LE and LAN, stores the chosen one in private
 * shared preferences, and sends it StarXpand command documents. discover keeps one discovery
 * running at a time and returns a future that completes with results deduplicated by identifier,
 * or fails on error or timeout. print decodes WebPRNT text into ReceiptOperation items and builds
 * one document from them; openDrawer builds a drawer-only document. Both go through withPrinter,
 * which opens a fresh connection to the stored printer, runs the work and closes it, blocking the
 * calling thread throughout.
 */
package online.melvenix.nativeepos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario10.InterfaceType;
import com.starmicronics.stario10.StarConnectionSettings;
import com.starmicronics.stario10.StarDeviceDiscoveryManager;
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory;
import com.starmicronics.stario10.StarPrinter;
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder;
import com.starmicronics.stario10.starxpandcommand.DrawerBuilder;
import com.starmicronics.stario10.starxpandcommand.MagnificationParameter;
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder;
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder;
import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter;
import com.starmicronics.stario10.starxpandcommand.printer.Alignment;
import com.starmicronics.stario10.starxpandcommand.printer.CutType;
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import kotlinx.coroutines.future.FutureKt;

/**
 * Discovers and remembers a Star printer, and turns decoded WebPRNT commands
 * and drawer requests into StarXpand commands sent to it.
 */
final class StarPrinterService {
    /**
     * Holds the application context, so the service does not keep the activity.
     */
    private final Context context;
    /**
     * Keys name, identifier and interface are written by select and read by
     * selectedPrinterDescription and withPrinter.
     */
    private final SharedPreferences preferences;
    /**
     * Manager of the running discovery, or null when none runs.
     */
    private StarDeviceDiscoveryManager discoveryManager;

    record DiscoveredPrinter(String name, String identifier, InterfaceType interfaceType) {}

    StarPrinterService(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences("melvenix-star-printer", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no printer was chosen; a stored identifier without a name returns the
     * identifier.
     */
    String selectedPrinterDescription() {
        String identifier = preferences.getString("identifier", null);
        return identifier == null ? null : preferences.getString("name", identifier);
    }

    CompletableFuture<List<DiscoveredPrinter>> discover() {
        CompletableFuture<List<DiscoveredPrinter>> result = new CompletableFuture<>();
        // Filled by the callback and handed to the future when discovery finishes.
        List<DiscoveredPrinter> printers = new ArrayList<>();
        try {
            // Stops an earlier discovery before a new manager replaces it.
            if (discoveryManager != null) discoveryManager.stopDiscovery();
            StarDeviceDiscoveryManager manager = StarDeviceDiscoveryManagerFactory.Companion.create(
                    List.of(InterfaceType.Bluetooth, InterfaceType.BluetoothLE, InterfaceType.Lan), context);
            discoveryManager = manager;
            discoveryManager.setDiscoveryTime(10_000);
            discoveryManager.setCallback(new StarDeviceDiscoveryManager.Callback() {
                @Override public void onPrinterFound(StarPrinter printer) {
                    String identifier = printer.getConnectionSettings().getIdentifier();
                    // A printer reported again under the same identifier is skipped, so the first
                    // report's name and interface are kept.
                    if (printers.stream().noneMatch(existing -> existing.identifier().equals(identifier))) {
                        String name = printer.getInformation() == null ? "Star printer" : String.valueOf(printer.getInformation().getModel());
                        printers.add(new DiscoveredPrinter(name, identifier, printer.getConnectionSettings().getInterfaceType()));
                    }
                }
                // Clearing the manager here means close() does not try to stop a discovery that
                // has already finished. A stopped earlier manager leaves a later one in place.
                @Override public void onDiscoveryFinished() { if (discoveryManager == manager) discoveryManager = null; result.complete(printers); }
            });
            discoveryManager.startDiscovery();
        } catch (Exception exception) { discoveryManager = null; result.completeExceptionally(exception); }
        // The timer fires on the main thread 15 seconds after start even when discovery already
        // finished; whichever completion comes first wins, and completing a done future has no
        // effect.
        new Handler(Looper.getMainLooper()).postDelayed(() -> result.completeExceptionally(new TimeoutException("Star printer discovery timed out.")), 15_000L);
        return result;
    }

    void select(DiscoveredPrinter printer) {
        // The interface is stored by enum name so withPrinter can read it back with valueOf.
        preferences.edit().putString("name", printer.name()).putString("identifier", printer.identifier()).putString("interface", printer.interfaceType().name()).apply();
    }

    void print(String webPrntCommands) throws Exception {
        // get blocks until the printer has taken the job, so this must run off the UI thread.
        List<ReceiptOperation> operations = new WebPrntDecoder().decode(webPrntCommands);
        withPrinter(printer -> FutureKt.asCompletableFuture(printer.printAsync(makeCommand(operations))).get());
    }

    void openDrawer() throws Exception {
        StarXpandCommandBuilder commands = new StarXpandCommandBuilder();
        // A document holding only a drawer action, with no printer block.
        commands.addDocument(new DocumentBuilder().addDrawer(new DrawerBuilder().actionOpen(new OpenParameter())));
        withPrinter(printer -> FutureKt.asCompletableFuture(printer.printAsync(commands.getCommands())).get());
    }

    /**
     * Example: [ALIGNMENT "center", TEXT, DRAWER, CUT] gives centred text then a partial cut in
     * the printer block, and the drawer opens after the whole block.
     */
    private String makeCommand(List<ReceiptOperation> operations) {
        PrinterBuilder printer = new PrinterBuilder();
        boolean openDrawer = false;
        for (ReceiptOperation operation : operations) {
            // Any alignment value other than center or right falls back to Left.
            if (operation.kind == ReceiptOperation.Kind.ALIGNMENT) printer.styleAlignment("center".equals(operation.value) ? Alignment.Center : "right".equals(operation.value) ? Alignment.Right : Alignment.Left);
            else if (operation.kind == ReceiptOperation.Kind.TEXT) printer.add(new PrinterBuilder().styleBold(operation.bold).styleMagnification(new MagnificationParameter(operation.width, operation.height)).actionPrintText(operation.value, new TextParameter()));
            else if (operation.kind == ReceiptOperation.Kind.CUT) printer.actionCut(CutType.Partial);
            else if (operation.kind == ReceiptOperation.Kind.DRAWER) openDrawer = true;
        }
        DocumentBuilder document = new DocumentBuilder().addPrinter(printer);
        // The drawer is added once after the printer block, however many DRAWER operations there
        // were and wherever they appeared.
        if (openDrawer) document.addDrawer(new DrawerBuilder().actionOpen(new OpenParameter()));
        return new StarXpandCommandBuilder().addDocument(document).getCommands();
    }

    private interface PrinterWork { void run(StarPrinter printer) throws Exception; }

    private void withPrinter(PrinterWork work) throws Exception {
        String identifier = preferences.getString("identifier", null);
        // Nothing is sent until select has stored a printer.
        if (identifier == null) throw new IllegalStateException("Choose a Star printer first.");
        InterfaceType type;
        // A missing or unrecognised interface name falls back to Bluetooth.
        try { type = InterfaceType.valueOf(preferences.getString("interface", InterfaceType.Bluetooth.name())); }
        catch (Exception ignored) { type = InterfaceType.Bluetooth; }
        StarPrinter printer = new StarPrinter(new StarConnectionSettings(type, identifier, false), context);
        try {
            // If opening fails, the finally block still tries to close the connection.
            FutureKt.asCompletableFuture(printer.openAsync()).get();
            work.run(printer);
        } finally {
            // Close errors are swallowed so an exception from opening or from the work is the one
            // thrown.
            try { FutureKt.asCompletableFuture(printer.closeAsync()).get(); } catch (Exception ignored) {}
        }
    }

    void close() {
        // Stops a running discovery; the field is cleared even if stopping throws.
        if (discoveryManager != null) {
            try { discoveryManager.stopDiscovery(); } catch (Exception ignored) {}
            discoveryManager = null;
        }
    }
}
