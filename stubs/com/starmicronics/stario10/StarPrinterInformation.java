// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
package com.starmicronics.stario10;

public class StarPrinterInformation {
    private final String model;

    StarPrinterInformation(String model) { this.model = model; }

    public String getModel() { return model; }
}
