// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
package com.starmicronics.stario10.starxpandcommand;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class DocumentBuilder {
    final JSONArray actions = new JSONArray();

    public DocumentBuilder addPrinter(PrinterBuilder printer) {
        actions.put(new JSONObject(Map.of("printer", printer.actions)));
        return this;
    }

    public DocumentBuilder addDrawer(DrawerBuilder drawer) {
        actions.put(new JSONObject(Map.of("drawer", drawer.actions)));
        return this;
    }
}
