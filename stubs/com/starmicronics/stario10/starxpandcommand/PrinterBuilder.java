// Stand-in for Star Micronics' StarIO10 SDK, which no registry reachable here serves: only the
// members this app calls.
package com.starmicronics.stario10.starxpandcommand;

import com.starmicronics.stario10.starxpandcommand.printer.Alignment;
import com.starmicronics.stario10.starxpandcommand.printer.CutType;
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class PrinterBuilder {
    final JSONArray actions = new JSONArray();

    private PrinterBuilder record(String action, Object value) {
        actions.put(new JSONObject(Map.of(action, value)));
        return this;
    }

    public PrinterBuilder add(PrinterBuilder printer) { return record("add", printer.actions); }

    public PrinterBuilder styleAlignment(Alignment alignment) { return record("styleAlignment", alignment.name()); }

    public PrinterBuilder styleBold(boolean bold) { return record("styleBold", bold); }

    public PrinterBuilder styleMagnification(MagnificationParameter parameter) {
        return record("styleMagnification", parameter.width + "x" + parameter.height);
    }

    /**
     * The TextParameter is ignored in this stub, while the SDK applies it to the printed text.
     */
    public PrinterBuilder actionPrintText(String text, TextParameter parameter) { return record("actionPrintText", text); }

    public PrinterBuilder actionCut(CutType type) { return record("actionCut", type.name()); }
}
