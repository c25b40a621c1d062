/*
 * Receives JSON messages from the page through a JavaScript interface, performs Star printer
 * actions and answers each by calling a completion function on the page with an envelope of id,
 * ok, value and error. postMessage parses the message and either answers at once, starts printer
 * selection, or queues drawer and print work on a single-thread executor so these jobs run one at
 * a time off the UI thread. Printer selection checks runtime Bluetooth or location permissions
 * first; when any are missing it parks the request id until MainActivity forwards the permission
 * result. Discovery results are shown in a dialog and the chosen printer is saved through
 * StarPrinterService.
 */
package online.melvenix.nativeepos;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Blocking printer work runs on a background executor. Each message carries an
 * ID, and the result is sent back to the page asynchronously under that ID.
 */
final class StarBridge {
    /**
     * Differs from MainActivity's camera code so forwarded permission results can be told apart.
     */
    private static final int STAR_PERMISSION_REQUEST = 911;
    private final MainActivity activity;
    private final WebView webView;
    private final StarPrinterService service;
    /**
     * One thread, so drawer, print and discovery jobs run in arrival order; a discovery waiting
     * for its timeout delays every later job.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds one id, set while the permission dialog is open and cleared when its result arrives.
     */
    private String pendingPrinterRequestId;

    StarBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.service = new StarPrinterService(activity);
    }

    @JavascriptInterface
    public void postMessage(String payload) {
        try {
            JSONObject message = new JSONObject(payload);
            // A missing id or action throws JSONException, which the catch below turns into an
            // error reply.
            String requestId = message.getString("id");
            String action = message.getString("action");
            switch (action) {
                case "capabilities":
                    // With no saved printer the description is null, and Android's JSONObject
                    // drops the key instead of storing null.
                    complete(requestId, true, new JSONObject().put("native", true).put("printing", true).put("drawer", true).put("printer", service.selectedPrinterDescription()), null);
                    break;
                case "selectPrinter":
                    selectPrinter(requestId);
                    break;
                case "openDrawer":
                    executor.execute(() -> run(requestId, () -> { service.openDrawer(); return new JSONObject().put("success", true); }));
                    break;
                case "printWebPRNT":
                    // commands is read on the executor thread inside run, so a missing key becomes
                    // an error reply with this request's id.
                    executor.execute(() -> run(requestId, () -> { service.print(message.getString("commands")); return new JSONObject().put("success", true); }));
                    break;
                default:
                    complete(requestId, false, null, "Unknown native printer action.");
            }
        } catch (Exception exception) {
            // The id may not have been parsed, so the error reply carries an empty id.
            complete("", false, null, friendlyError(exception));
        }
    }

    private void selectPrinter(String requestId) {
        activity.runOnUiThread(() -> {
            ArrayList<String> missing = new ArrayList<>();
            // API 31 and later need both nearby-device permissions; earlier versions need fine
            // location for Bluetooth scanning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_CONNECT);
                if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_SCAN);
            } else if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!missing.isEmpty()) {
                // After the dialog, onRequestPermissionsResult calls selectPrinter again, which
                // checks the permissions once more.
                pendingPrinterRequestId = requestId;
                activity.requestPermissions(missing.toArray(new String[0]), STAR_PERMISSION_REQUEST);
                return;
            }
            executor.execute(() -> {
                try {
                    // get blocks the executor thread until discovery finishes, fails or hits the
                    // 15 second timeout.
                    List<StarPrinterService.DiscoveredPrinter> printers = service.discover().get();
                    // The dialog has to be built on the UI thread.
                    activity.runOnUiThread(() -> showPrinterChooser(requestId, printers));
                } catch (Exception exception) {
                    complete(requestId, false, null, friendlyError(exception));
                }
            });
        });
    }

    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == STAR_PERMISSION_REQUEST && pendingPrinterRequestId != null) {
            String requestId = pendingPrinterRequestId;
            pendingPrinterRequestId = null;
            // granted starts true only when there is at least one result, so an interrupted dialog
            // with an empty array counts as refused. Example: [GRANTED, DENIED] ends false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) selectPrinter(requestId);
            else complete(requestId, false, null, "Nearby-device access is needed to connect to the Star mPOP printer.");
        }
    }

    private void showPrinterChooser(String requestId, List<StarPrinterService.DiscoveredPrinter> printers) {
        // An empty discovery gives an error reply and no dialog.
        if (printers.isEmpty()) {
            complete(requestId, false, null, "No Star printer was found. Pair the mPOP in Android Bluetooth settings and try again.");
            return;
        }
        // Labels keep the list order, so the dialog index picks the matching printer below.
        String[] labels = printers.stream().map(printer -> printer.name() + " · " + printer.identifier()).toArray(String[]::new);
        new AlertDialog.Builder(activity)
                .setTitle("Choose Star printer")
                .setItems(labels, (dialog, index) -> {
                    StarPrinterService.DiscoveredPrinter printer = printers.get(index);
                    // The choice is saved before the success reply, so a print sent right after
                    // the reply finds it.
                    service.select(printer);
                    try { complete(requestId, true, new JSONObject().put("name", printer.name()).put("identifier", printer.identifier()), null); }
                    catch (Exception exception) { complete(requestId, false, null, friendlyError(exception)); }
                })
                .setNegativeButton("Cancel", (dialog, index) -> complete(requestId, false, null, "Printer selection was cancelled."))
                .setOnCancelListener(dialog -> complete(requestId, false, null, "Printer selection was cancelled."))
                .show();
    }

    private interface NativeWork { JSONObject run() throws Exception; }

    /**
     * Turns any exception from the work into ok=false with the text from friendlyError.
     */
    private void run(String requestId, NativeWork work) {
        try { complete(requestId, true, work.run(), null); }
        catch (Exception exception) { complete(requestId, false, null, friendlyError(exception)); }
    }

    /**
     * Walks to the deepest cause. Example: an ExecutionException wrapping
     * IllegalStateException("Choose a Star printer first.") yields that message; a null or blank
     * message yields the generic text.
     */
    private String friendlyError(Exception exception) {
        Throwable cause = exception;
        while (cause.getCause() != null) { cause = cause.getCause(); }
        String message = cause.getMessage();
        return message == null || message.isBlank() ? "The Star printer operation failed." : message;
    }

    /**
     * A null value becomes an empty object and a null error an empty string, so the page always
     * receives all four keys.
     */
    private void complete(String requestId, boolean success, JSONObject value, String error) {
        try {
            JSONObject envelope = new JSONObject()
                    .put("id", requestId).put("ok", success)
                    .put("value", value == null ? new JSONObject() : value)
                    .put("error", error == null ? "" : error);
            // The envelope's JSON text is a valid JS object literal. The guard skips the call when
            // the page has not defined MelvenixNativeStar.
            activity.runOnUiThread(() -> webView.evaluateJavascript("window.MelvenixNativeStar&&window.MelvenixNativeStar._complete(" + envelope + ");", null));
        } catch (Exception exception) {
            // Nothing useful can be done if the completion payload cannot be serialized.
        }
    }

    /**
     * shutdownNow interrupts the running job and drops queued ones, whose requests then get no
     * reply.
     */
    void close() {
        service.close();
        executor.shutdownNow();
    }
}
