package eu.quamera.baxi.client;

/**
 * Arguments of a SendJson request: a JSON text passed to the terminal as is.
 */
public class SendJsonArgs {
    private String jsonData;

    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
}
