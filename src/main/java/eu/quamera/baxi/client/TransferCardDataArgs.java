package eu.quamera.baxi.client;

/**
 * Arguments of a TransferCardData request: card track data read by the ECR itself.
 */
public class TransferCardDataArgs {
    private int trackType;
    private String trackData;

    public int getTrackType() { return trackType; }

    public String getTrackData() { return trackData; }
}
