package eu.quamera.baxi.client;

/**
 * Arguments of a TransferCardData request: card track data read by the ECR itself.
 */
public class TransferCardDataArgs {
    private int trackType;
    private String trackData;

    public int getTrackType() { return trackType; }
    public void setTrackType(int trackType) { this.trackType = trackType; }

    public String getTrackData() { return trackData; }
    public void setTrackData(String trackData) { this.trackData = trackData; }
}
