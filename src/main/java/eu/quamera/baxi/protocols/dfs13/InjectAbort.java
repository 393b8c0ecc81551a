package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

/**
 * InjectAbort implements a thread allowing injection of an artificial
 * admin cancel event.
 *
 */
public class InjectAbort implements Runnable {

	/**
	 * Delay between delayedAdminCancel and the cancel reaching the controller.
	 */
	private static final int DELAY_BEFORE_ADMIN_CANCEL_IN_MS = 1000;
	private NetsMessageQueueMap _msgQueueMap;
	private Thread _fireAbortThread;

	public InjectAbort(NetsMessageQueueMap msgQueueMap) {
		_msgQueueMap = msgQueueMap;
	}

	/**
	 * Synchronized on this instance, so cancels started from one instance are sent one at a time,
	 * each after its own full delay.
	 */
	private synchronized void fireDelayedAdminCancelLoop() {
		try {
			Thread.sleep(DELAY_BEFORE_ADMIN_CANCEL_IN_MS);
		} catch (InterruptedException ie) {
			// An interrupt cuts the delay short, but the cancel is still sent.
			BaxiDebug.Print("Thread interrupted in fireDelayedAdminCancelLoop in InjectAbort!");
		}
		// Send the message to the controller (as GUI would do when canceling a payment)
		_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("InjectAbort.FireDelayedAdminCancelLoop", createAdminAbortGuiCommandMessage());
	}

	/**
	 * Create an artificial admin cancel event message simulating a GUI Admin
	 * Cancel with hardcoded admin code 12594.
	 * 
	 * @return GuiCommand message
	 */
	public GuiCommand createAdminAbortGuiCommandMessage() {
		GuiCommand guiCmd = new GuiCommand(GuiCommand.enCommand.GUICMD_INJECTED_ADMIN_CANCEL);
		guiCmd.setOperID("0000");
		guiCmd.setAdminCode(12594);
		return guiCmd;
	}

	/**
	 * delayedAdminCancel starts a thread sending an admin cancel event after a 
	 * delay. This event is simulating a GUI admin cancel. This is used when an 
	 * artificial admin cancel should be simulated.
	 */
	public void delayedAdminCancel()
	{
		// Each call starts a new thread and replaces the stored reference; earlier threads still
		// fire.
		_fireAbortThread = new Thread(this);
		_fireAbortThread.start();
	}

	@Override
	public void run() {
		fireDelayedAdminCancelLoop();
	}

}
