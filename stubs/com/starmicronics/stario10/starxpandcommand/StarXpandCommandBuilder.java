// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
// The builders record each call in order; getCommands() returns them as JSON text.
package com.starmicronics.stario10.starxpandcommand;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class StarXpandCommandBuilder {
    private final JSONArray documents = new JSONArray();

    public StarXpandCommandBuilder addDocument(DocumentBuilder document) {
        documents.put(document.actions);
        return this;
    }

    public String getCommands() { return new JSONObject(Map.of("documents", documents)).toString(); }
}
