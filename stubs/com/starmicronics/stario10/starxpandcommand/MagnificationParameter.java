// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
package com.starmicronics.stario10.starxpandcommand;

public class MagnificationParameter {
    final int width;
    final int height;

    public MagnificationParameter(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
