package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.io.SocketIO;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

/**
 * Worker thread that owns the host socket. It takes DATA, control and close messages from the HOST
 * queue and sends results and host data to the DFS13 controller queue.
 */
public class HostSM extends Thread {

	public static final int MAX_SIZE_HOST_RECEIVE_BUF = 1024*10;
	public static final int APPLICATION_TIMEOUT = 60000;			//1 min timeout
	/**
	 * Static, so every HostSM shares one value; startHostSM and setTimeoutInMilliSeconds both
	 * overwrite it.
	 */
	private static int _recTimeoutInMilliSeconds;
	
	protected FileAccess fileAccessHostCtrl;
	private SocketIO _clientSocketIO;
	/**
	 * Reused for every poll, so one response holds at most MAX_SIZE_HOST_RECEIVE_BUF (10240)
	 * bytes.
	 */
	private byte[] _receivebuffer = new byte[MAX_SIZE_HOST_RECEIVE_BUF];
	private NetsMessageQueueMap _msgQueueMap;
	private boolean running = false;

	public boolean _exitThread = false;

	//Constructor
	public HostSM(NetsMessageQueueMap msgQueueMap){
		_msgQueueMap = msgQueueMap;
		_exitThread = false;
	}
	
	public static int getTimeoutInMilliSeconds() {
			return _recTimeoutInMilliSeconds;
		}

		/**
		 * Set receive application timeout time
		 * 
		 * @param recTimeoutInMilliSeconds
		 *            Timeout in milliseconds
		 */
		public static void setTimeoutInMilliSeconds(int recTimeoutInMilliSeconds) {
			HostSM._recTimeoutInMilliSeconds = recTimeoutInMilliSeconds;

		}

	public void startHostSM(int hostPort, String hostIP, int recTimeoutInMilliSeconds, FileAccess fileAccessHostCtrl){
		this.fileAccessHostCtrl = fileAccessHostCtrl;
		_recTimeoutInMilliSeconds = recTimeoutInMilliSeconds;
		_clientSocketIO = new SocketIO(hostPort, hostIP);
	}

	public void stopHostSM(){
		if(_clientSocketIO != null){
			_clientSocketIO.socketClose();
		}	
	}

	private void reportToController(ControlCommand.EnCommand command) {
		ControlCommand controlCommand = new ControlCommand(command, Message.UsrMsgType.ERROR);
		_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("HostSM.ReportToController", controlCommand);
	}

	/**
	 * Handle requested data transmission to host. Connects first if the
	 * socket is not connected. If connecting or sending fails, the failure
	 * is reported to the controller and a reconnect is attempted.
	 * This function is called when a DATA message arrives on the host queue.
	 * 
	 * @return True if send was successful, else the result of the reconnect attempt.
	 */
	private boolean handleSendToHostRequest(DataReceived dataReceived){

		boolean sendResultOK = false;
		boolean retryConnectAllowed = false;
		int sentBytes = 0;

		// Ask for socket status
		boolean isConnected = _clientSocketIO.isConnected();

		if (!isConnected) {
			// Not connected, try to connect
			isConnected = _clientSocketIO.connect();
		}

		// Depending on socket connection status, try to send data
		if (isConnected) {
			// Send data to host
			sentBytes = _clientSocketIO.send(dataReceived.getdata(), _recTimeoutInMilliSeconds);
			// A partial send counts as a failure, the same as sending nothing.
			if (sentBytes == dataReceived.getdata().length) {
				// Successfully sent data to host
				sendResultOK = true;
				retryConnectAllowed = false;
			} else {
				// Send failed, reconnect below
				retryConnectAllowed = true;
				reportToController(ControlCommand.EnCommand.HOST_SEND_FAIL);
			}

		} else {
			// Unable to connect, try again below
			retryConnectAllowed = true;
			reportToController(ControlCommand.EnCommand.HOST_CONNECT_FAILED);
		}

		if (retryConnectAllowed == true) {
			sendResultOK = _clientSocketIO.connect();
		}

		fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: "+ _recTimeoutInMilliSeconds +"\n<HostSM.HandleSendToHostRequest sentBytes=\\ " + sentBytes + "\">\n");

		return sendResultOK;
	}

	/**
	 * Waits for a response from the host.
	 * 
	 * New data received from the host is passed to the DFS13 controller.
	 * 
	 * If after timeout no data was received, HOST_NO_RESPONSE is reported
	 * to the controller.
	 */
	private void receiveHostResponse(){

		// Wait for data on socket
		int receivedBytes = _clientSocketIO.pollReceive(_receivebuffer, MAX_SIZE_HOST_RECEIVE_BUF, _recTimeoutInMilliSeconds);

		// Zero or a negative count is treated as a timeout and reported as HOST_NO_RESPONSE.
		if (receivedBytes > 0){

			// Data received from socket. Forward raw data to the controller. 
			DataReceived dataReceived = new DataReceived(Message.Type.DATA);
			// Copy exactly the received bytes, because the next poll overwrites the shared buffer.
			dataReceived.setdata(new byte[receivedBytes]);
			System.arraycopy(_receivebuffer, 0, dataReceived.getdata(), 0, receivedBytes);
			_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("HostSM.ReceiveHostResponse", dataReceived);
			fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "Time: "+ _recTimeoutInMilliSeconds +"\n<HostSM.ReceiveHostResponse receiveLengthTotal=\\\"" +  receivedBytes + "\">\n");
		}
		else {
			// Timeout, report to controller	
			reportToController(ControlCommand.EnCommand.HOST_NO_RESPONSE);
			fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_DEBUG, "<HostSM.ReceiveHostResponse receiveLengthTotal=\\\"" +  ControlCommand.EnCommand.HOST_NO_RESPONSE.getValue() + "\">\n");

		}
	}

	public void stopThread(){
		running = false;
	}
	
	/**
	 * Main loop for the HostSM thread.
	 * <p>
	 * Reads messages from the host queue and handles data, control
	 * commands and close requests until stopped.
	 * <p>
	 * This function is called from HostSM run function.
	 */

	public void doMainHostSMLoop(){

		Message msg;
		// Set here, so a stopThread call made before the thread starts is undone.
		running = true;

		while (running) {
			// Read data arrived from controller
			msg = _msgQueueMap.getMessageQueueHandler(QueueType.HOST).receive("HostSM.DoMainHostSMLoop", 0);

			// Checked only after receive returns, so setting the flag takes effect with the next
			// message or null.
			if(_exitThread)
				break;

			if(msg != null) {
				switch (msg.getMsgType()) {
				case DATA:
					DataReceived dataReceived = (DataReceived) msg;
					// Forward received data to the host
					boolean sentOK = handleSendToHostRequest(dataReceived);

					if (sentOK) {
						// Wait for host response
						receiveHostResponse();
					}
					break;

				case CONTROL_COMMAND:
					ControlCommand ctrlCmd = (ControlCommand)msg;
					if (ctrlCmd.getctrlCmd() == ControlCommand.EnCommand.HOST_DISCONNECT_REQ)
						// Received host disconnect request.
						_clientSocketIO.socketClose();
					break;

				// Closes the socket but keeps the loop running. The next DATA message connects
				// again, because a send first connects when the socket is not connected.
				case CLOSE:
					// Closing connection
					stopHostSM();
					break;
				default:
					// Any other message type is reported as fatal, and the loop keeps running.
					NetsError.getInstance().fatal("DoMainHostSMLoop unknown message.");
					break;

				}
			}
		}
	}

	@Override
	public void run() {
		this.doMainHostSMLoop();
	}
}
