/*
 * Robolectric tests of StarBridge, the JS interface to which the page posts JSON messages carrying
 * an id and an action; each answer arrives as a script calling window.MelvenixNativeStar._complete
 * with an envelope of id, ok and a value or an error. Setup stores the bridge into MainActivity's
 * private starBridge field by reflection, so the activity's permission results and destroy reach
 * it. Work runs on the bridge's private executor and then on the main looper, so settle() must run
 * before an answer is read. Printers come from the shadow Bluetooth adapter's bonded devices, and
 * printed jobs are read back from the log tag StarPrinter.
 */
package online.melvenix.nativeepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StarBridgeTest {
    /**
     * Both must be requested together in this order under code 911; the request check compares
     * them as ordered lists.
     */
    private static final String[] NEARBY = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    /**
     * Used both as the bonded device's address and as the identifier the bridge must report and
     * print with.
     */
    private static final String MPOP = "00:11:62:0A:0B:0C";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private StarBridge bridge;

    /** Creates and registers the bridge exactly as MainActivity does when ENABLE_STAR_PRINTING is on. */
    @Before
    public void createBridgeAsMainActivityDoes() throws Exception {
        controller = MainActivityTest.launch();
        activity = controller.get();
        webView = MainActivityTest.webView(activity);
        bridge = new StarBridge(activity, webView);
        Field starBridge = MainActivity.class.getDeclaredField("starBridge");
        starBridge.setAccessible(true);
        // With the bridge in starBridge, the activity can route permission result 911 and
        // onDestroy to it.
        starBridge.set(activity, bridge);
        // post() fetches the bridge back from the shadow under this name, so it must match the
        // name used there.
        webView.addJavascriptInterface(bridge, "MelvenixAndroidStar");
    }

    private static String message(String id, String action) throws Exception {
        // Builds the page's message shape; print requests add a commands field on top of it.
        return new JSONObject().put("id", id).put("action", action).toString();
    }

    /** Posts as the page does and returns the envelope passed to window.MelvenixNativeStar._complete. */
    private JSONObject post(String payload) throws Exception {
        ((StarBridge) shadowOf(webView).getJavascriptInterface("MelvenixAndroidStar")).postMessage(payload);
        return answer();
    }

    private ExecutorService executor() throws Exception {
        Field executor = StarBridge.class.getDeclaredField("executor");
        // The executor is private to StarBridge; settle() and the destroy check both need it.
        executor.setAccessible(true);
        return (ExecutorService) executor.get(bridge);
    }

    /** Waits for the bridge's executor, then runs what it handed to the UI thread. */
    private void settle() throws Exception {
        // Waiting on an empty task waits out every job queued before it, as long as the executor
        // runs one task at a time in order.
        executor().submit(() -> {}).get();
        // Jobs hand their results to the UI thread, so the main looper must be idled to run them
        // and evaluate the answer script.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject answer() throws Exception {
        settle();
        // Only the last evaluated script is visible, so each answer must be read before the next
        // message is posted.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String call = "window.MelvenixNativeStar&&window.MelvenixNativeStar._complete(";
        assertTrue(script, script.startsWith(call) && script.endsWith(");"));
        // Drops the call prefix and the closing ");", leaving the JSON envelope passed to
        // _complete.
        return new JSONObject(script.substring(call.length(), script.length() - 2));
    }

    private static void assertFailed(String id, String error, JSONObject envelope) throws Exception {
        assertEquals(id, envelope.getString("id"));
        assertFalse(envelope.getBoolean("ok"));
        assertEquals(error, envelope.getString("error"));
    }

    private static void bond(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("mPOP");
        // Each call replaces the whole bonded set with this one device, whose name is what the
        // bridge reports as the printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
    }

    private AlertDialog chooser(String id) throws Exception {
        // The dialog appears only once permissions are held and a bonded device exists; otherwise
        // the latest dialog is whatever was shown before.
        bridge.postMessage(message(id, "selectPrinter"));
        settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choosePrinter() throws Exception {
        // Granting first skips the permission round trip, so the chooser appears at once.
        shadowOf(activity.getApplication()).grantPermissions(NEARBY);
        bond(MPOP);
        // Picks the only bonded printer; the answer to "choose" is left unread and is replaced by
        // the next post.
        shadowOf(chooser("choose")).clickOnItem(0);
    }

    private String printedJob() {
        List<ShadowLog.LogItem> jobs = ShadowLog.getLogsForTag("StarPrinter");
        // The most recent job; with nothing logged, get(-1) throws.
        return jobs.get(jobs.size() - 1).msg;
    }

    @Test
    public void reportsCapabilitiesWithTheChosenPrinter() throws Exception {
        JSONObject value = post(message("c1", "capabilities")).getJSONObject("value");
        // Before any choice, native, printing and drawer are reported and printer is absent.
        assertTrue(value.getBoolean("native") && value.getBoolean("printing") && value.getBoolean("drawer"));
        assertFalse(value.has("printer"));
        choosePrinter();
        assertEquals("mPOP", post(message("c2", "capabilities")).getJSONObject("value").getString("printer"));
    }

    @Test
    public void asksForNearbyDevicesThenListsBondedPrintersAndRemembersTheChoice() throws Exception {
        bond(MPOP);
        // With nothing granted, selectPrinter must first ask for both permissions under code 911
        // instead of answering.
        bridge.postMessage(message("s1", "selectPrinter"));
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(911, asked.requestCode);
        assertEquals(List.of(NEARBY), List.of(asked.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(NEARBY);
        // The shadow grant comes before the result is delivered, so the bridge's own permission
        // check also passes.
        activity.onRequestPermissionsResult(911, NEARBY, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.getListView().isShown());
        // Each row shows the device name, a middle dot and the address.
        assertEquals("mPOP · " + MPOP, dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        // The click answers the still-pending s1 message, with the name and the address as
        // identifier.
        JSONObject chosen = answer();
        assertTrue(chosen.getBoolean("ok"));
        assertEquals("mPOP", chosen.getJSONObject("value").getString("name"));
        assertEquals(MPOP, chosen.getJSONObject("value").getString("identifier"));
        assertEquals("mPOP", post(message("c1", "capabilities")).getJSONObject("value").getString("printer"));
    }

    @Test
    public void failsSelectionWhenRefusedCancelledOrNothingIsFound() throws Exception {
        bridge.postMessage(message("s1", "selectPrinter"));
        // One refusal among the two is enough to fail with the nearby-device message.
        activity.onRequestPermissionsResult(911, NEARBY, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFailed("s1", "Nearby-device access is needed to connect to the Star mPOP printer.", answer());

        shadowOf(activity.getApplication()).grantPermissions(NEARBY);
        // With permissions held but no bonded device, the request fails at once.
        assertFailed("s2", "No Star printer was found. Pair the mPOP in Android Bluetooth settings and try again.",
                post(message("s2", "selectPrinter")));
        bond(MPOP);
        // The negative button answers s3 with a cancellation error.
        chooser("s3").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFailed("s3", "Printer selection was cancelled.", answer());
    }

    @Test
    public void printsAWebPrntReceiptOnTheChosenPrinter() throws Exception {
        choosePrinter();
        // In Java source \\x0a is the four characters \x0a, a WebPRNT escape that the decoder
        // turns into a newline.
        String receipt = "<root><alignment position=\"center\"/>"
                + "<text emphasis=\"true\" width=\"2\" height=\"2\">Melvenix Cafe\\x0a</text>"
                + "<alignment position=\"left\"/><text>Flat white  3.20\\x0aTotal  3.20\\x0a</text>"
                + "<cutpaper feed=\"true\" type=\"partial\"/><peripheral channel=\"1\" on=\"200\" off=\"200\"/></root>";
        JSONObject printed = post(new JSONObject(message("p1", "printWebPRNT")).put("commands", receipt).toString());
        assertTrue(printed.getBoolean("ok"));
        // The mapping traced: each alignment becomes styleAlignment, each text an add group of
        // bold, magnification width x height (1x1 when absent) and the text, cutpaper becomes
        // actionCut Partial, and peripheral a drawer section after the printer section.
        assertEquals(MPOP + " printed {\"documents\":[[{\"printer\":["
                + "{\"styleAlignment\":\"Center\"},"
                + "{\"add\":[{\"styleBold\":true},{\"styleMagnification\":\"2x2\"},{\"actionPrintText\":\"Melvenix Cafe\\n\"}]},"
                + "{\"styleAlignment\":\"Left\"},"
                + "{\"add\":[{\"styleBold\":false},{\"styleMagnification\":\"1x1\"},{\"actionPrintText\":\"Flat white  3.20\\nTotal  3.20\\n\"}]},"
                + "{\"actionCut\":\"Partial\"}]},{\"drawer\":[\"actionOpen\"]}]]}", printedJob());
    }

    @Test
    public void failsPrintRequestsUnderTheirOwnId() throws Exception {
        choosePrinter();
        // A message without commands fails with org.json's missing-key message, still under its
        // own id.
        assertFailed("p1", "No value for commands", post(message("p1", "printWebPRNT")));
        // Text that does not start with "<" is refused before any XML parsing.
        assertFailed("p2", "The print job is not a WebPRNT request.",
                post(new JSONObject(message("p2", "printWebPRNT")).put("commands", "Total 3.20").toString()));
        // An unclosed element fails inside the XML parser, so only ok is checked, not the parser's
        // wording.
        assertFalse(post(new JSONObject(message("p3", "printWebPRNT")).put("commands", "<text>Total").toString()).getBoolean("ok"));
        // None of the three failures reached the printer.
        assertTrue(ShadowLog.getLogsForTag("StarPrinter").isEmpty());
    }

    @Test
    public void opensTheDrawerOnlyOnAChosenPrinter() throws Exception {
        // Without a chosen printer, openDrawer fails instead of printing.
        assertFailed("d1", "Choose a Star printer first.", post(message("d1", "openDrawer")));
        choosePrinter();
        assertTrue(post(message("d2", "openDrawer")).getBoolean("ok"));
        // A drawer-only job is a document holding just the drawer section.
        assertEquals(MPOP + " printed {\"documents\":[[{\"drawer\":[\"actionOpen\"]}]]}", printedJob());
    }

    @Test
    public void rejectsUnknownActionsAndMessagesThatAreNotJson() throws Exception {
        // An unknown action is still answered under its own id.
        assertFailed("x1", "Unknown native printer action.", post(message("x1", "feedPaper")));
        // A payload that is not JSON has no readable id, so it is answered with an empty id and a
        // non-empty error.
        JSONObject envelope = post("print please");
        assertEquals("", envelope.getString("id"));
        assertFalse(envelope.getBoolean("ok") || envelope.getString("error").isEmpty());
    }

    @Test
    public void stopsPrinterJobsWhenTheActivityIsDestroyed() throws Exception {
        controller.pause().stop().destroy();
        // The destroyed activity must shut the bridge's executor down, so no printer job runs
        // after it.
        assertTrue(executor().isShutdown());
    }
}
