// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
package com.starmicronics.stario10.starxpandcommand;

import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter;

import org.json.JSONArray;

public class DrawerBuilder {
    final JSONArray actions = new JSONArray();

    public DrawerBuilder actionOpen(OpenParameter parameter) {
        actions.put("actionOpen");
        return this;
    }
}
