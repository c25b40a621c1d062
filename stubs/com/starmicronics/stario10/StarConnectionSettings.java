// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
package com.starmicronics.stario10;

public class StarConnectionSettings {
    private final InterfaceType interfaceType;
    private final String identifier;

    public StarConnectionSettings(InterfaceType interfaceType, String identifier, boolean autoSwitchInterface) {
        this.interfaceType = interfaceType;
        this.identifier = identifier;
    }

    public InterfaceType getInterfaceType() { return interfaceType; }

    public String getIdentifier() { return identifier; }
}
