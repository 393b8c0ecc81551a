package eu.quamera.baxi.threadIO.message;

import java.util.EnumMap;
import java.util.Map;

/**
 * One message queue per QueueType, created together so the threads of one BAXI session share
 * them.
 */
public class NetsMessageQueueMap {

    private final Map<QueueType, NetsMessageQueueHandler> handlers = new EnumMap<>(QueueType.class);

    public NetsMessageQueueMap() {
        for (QueueType type : QueueType.values()) {
            handlers.put(type, new NetsMessageQueueHandler(type));
        }
    }

    public NetsMessageQueueHandler getMessageQueueHandler(QueueType type) {
        return handlers.get(type);
    }
}
