// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
package com.starmicronics.stario10;

import android.content.Context;

import java.util.List;

public final class StarDeviceDiscoveryManagerFactory {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public StarDeviceDiscoveryManager create(List<InterfaceType> interfaceTypes, Context context) {
            return new StarDeviceDiscoveryManager(interfaceTypes, context);
        }
    }
}
