package eu.quamera.baxi.log;

/**
 * Log levels, least to most detailed. A line is written when its level's value is at most the
 * TraceLevel property (0 writes nothing, 4 everything).
 */
public enum enTraceLevel {
    LOG_ERROR(1),
    LOG_WARNING(2),
    LOG_INFO(3),
    LOG_DEBUG(4);

    private final int value;

    enTraceLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
