/*
 * Event for one JSON text from the terminal, built from its source alone, so the text stays null
 * until setJsonData is called.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * A JSON text received from the terminal.
 */
public class JsonReceivedEventArgs extends EventObject {
    private String jsonData;

    public JsonReceivedEventArgs(Object source) {
        super(source);
    }

    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
}
