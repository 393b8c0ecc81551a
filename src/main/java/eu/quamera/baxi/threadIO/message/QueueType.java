package eu.quamera.baxi.threadIO.message;

/**
 * The queues of a NetsMessageQueueMap: HOST is read by HostSM, DFS_13_CONTROLLER by the BaxiEF
 * controller thread.
 */
public enum QueueType { HOST, DFS_13_CONTROLLER }
