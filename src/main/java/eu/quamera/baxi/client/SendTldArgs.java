package eu.quamera.baxi.client;

/**
 * Arguments of a SendTLD request. The type is "REQ" or "CMD" (see TLDParser.getTldTypeFromString);
 * the field is one TLD field (tag, US, 4-digit length, US, data, RS) or a bare 4-digit tag for a
 * request.
 */
public class SendTldArgs {
    private String tldType;
    private String tldField;

    public String getTldType() { return tldType; }

    public String getTldField() { return tldField; }
}
