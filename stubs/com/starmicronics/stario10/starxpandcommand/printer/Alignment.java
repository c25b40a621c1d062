// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
package com.starmicronics.stario10.starxpandcommand.printer;

public enum Alignment { Left, Center, Right }
