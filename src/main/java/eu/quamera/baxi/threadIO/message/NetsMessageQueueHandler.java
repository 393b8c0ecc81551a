package eu.quamera.baxi.threadIO.message;

import eu.quamera.baxi.log.BaxiDebug;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An unbounded blocking FIFO queue of messages. Any thread may send; one thread reads.
 */
public class NetsMessageQueueHandler {

    private final QueueType queueType;
    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();

    public NetsMessageQueueHandler(QueueType queueType) {
        this.queueType = queueType;
    }

    /**
     * Appends a message. who names the sender for the debug log.
     */
    public void send(String who, Message msg) {
        BaxiDebug.Print(who + " -> " + queueType + ": " + msg.getMsgType());
        queue.add(msg);
    }

    /**
     * Takes the oldest message, waiting up to timeoutMs for one; 0 waits until a message comes.
     *
     * @return the message, or null on timeout or when the waiting thread is interrupted
     */
    public Message receive(String who, int timeoutMs) {
        try {
            Message msg = timeoutMs == 0 ? queue.take() : queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (msg != null) {
                BaxiDebug.Print(queueType + " -> " + who + ": " + msg.getMsgType());
            }
            return msg;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
