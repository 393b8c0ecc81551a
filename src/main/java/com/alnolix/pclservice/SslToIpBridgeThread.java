/*
 * Forwards bytes from a plain TCP connection on the loopback port into the output stream of the
 * paired SSL server thread, for as long as that thread reports its socket running. A failed
 * connection attempt is retried once per second. Once connected, an end of stream, a missing SSL
 * output stream or an I/O error ends the thread. Every exit other than a retry closes this
 * bridge's streams and socket, and also the SSL thread's input stream and SSL socket.
 */
package com.alnolix.pclservice;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

class SslToIpBridgeThread extends Thread {
	/**
	 * Local port the bridge connects to; the SSL thread's port appears only in log text.
	 */
	private int m_port;
	public SslServerThread m_sslServerThread;
	public DataInputStream m_is;
	public volatile DataOutputStream m_os;

	public SslToIpBridgeThread(int port, SslServerThread sslThread) {
		m_port = port;
		m_sslServerThread = sslThread;
	}

	@Override
	public void run() {
		PclService.PclLog.d("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) START THREAD", getClass().getName(), m_sslServerThread.m_sslPort, m_port));
		Socket s = null;
		while (true) {
			// A failed connection attempt retries without closing any streams or sockets
			boolean reconnect = false;
			try {
				if (m_sslServerThread.getSocketRunning()) {
					try {
						// Only the loopback address is tried, so the bridged service must already
						// be listening on m_port on this device; a refused connection falls into
						// the catch below.
						s = new Socket(InetAddress.getByName("127.0.0.1"), m_port);
						PclService.PclLog.d("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) CONNECTED", getClass().getName(), m_sslServerThread.m_sslPort, m_port));
					} catch (IOException e) {
						PclService.PclLog.e("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) IOException: ", getClass().getName(), m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
						try {
							// The one-second pause sets the retry rate; an interrupt only cuts the
							// wait short and does not end the loop.
							sleep(1000);
						} catch (InterruptedException ie) {
						}
						reconnect = true;
						// The finally block still runs on continue, and the reconnect flag set
						// just above makes it skip all closing.
						continue;
					}
				}
				// If the SSL thread was not running at the check above, s is still null here, so
				// getInputStream throws NullPointerException and the thread exits through that
				// catch.
				m_is = new DataInputStream(s.getInputStream());
				m_os = new DataOutputStream(s.getOutputStream());
				PclService.PclLog.d("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) START BRIDGE", getClass().getName(), m_sslServerThread.m_sslPort, m_port));
				while (m_sslServerThread.getSocketRunning() && s != null) {
					// read blocks until some bytes arrive and returns as soon as any are
					// available, so a 300-byte message is forwarded with len 300 rather than
					// waiting to fill all 1024 bytes.
					byte[] buf = new byte[1024];
					int len = m_is.read(buf);
					// With a non-empty buffer, len can only fail the len > 0 test by being -1 at
					// end of stream. That case and a null SSL output stream both throw an
					// IOException so they share the error exit.
					if (m_sslServerThread.m_os != null && len > 0) {
						m_sslServerThread.m_os.write(buf, 0, len);
					} else {
						if (m_sslServerThread.m_os == null) {
							PclService.PclLog.d("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) BRIDGE EXCEPTION os == null", getClass().getName(), m_sslServerThread.m_sslPort, m_port));
						} else {
							PclService.PclLog.d("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) BRIDGE EXCEPTION len=%d", getClass().getName(), m_sslServerThread.m_sslPort, m_port, len));
						}
						throw new IOException();
					}
				}
				PclService.PclLog.d("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) STOP BRIDGE", getClass().getName(), m_sslServerThread.m_sslPort, m_port));
				// Reached only when the SSL thread stops running. The check runs between reads, so
				// a read that is blocked delays this until data arrives or the socket closes.
				break;
			} catch (IOException ioe) {
				PclService.PclLog.e("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) IOException: ", getClass().getName(), m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(ioe));
				break;
			} catch (NullPointerException npe) {
				PclService.PclLog.e("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) IOException: ", getClass().getName(), m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(npe));
				break;
			} finally {
				// Each close sits in its own try, so one failing close does not skip the ones
				// after it.
				if (!reconnect) {
					try {
						if (m_is != null) {
							m_is.close();
						}
					} catch (IOException e) {
						PclService.PclLog.e("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) IOException: ", getClass().getName(), m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
					}
					try {
						if (m_os != null) {
							m_os.close();
						}
					} catch (IOException e) {
						PclService.PclLog.e("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) Exception: ", getClass().getName(), m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
					}
					try {
						// Closing the SSL thread's input stream and socket from here ties that
						// connection's lifetime to this bridge.
						if (m_sslServerThread.m_is != null) {
							m_sslServerThread.m_is.close();
						}
						if (m_sslServerThread.m_sslSocket != null) {
							m_sslServerThread.m_sslSocket.close();
						}
					} catch (Exception e) {
						PclService.PclLog.e("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) Exception: ", getClass().getName(), m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(e));
					}
					try {
						if (s != null) {
							s.close();
						}
						PclService.PclLog.d("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) Socket closed", getClass().getName(), m_sslServerThread.m_sslPort, m_port));
					} catch (IOException ioe) {
						PclService.PclLog.e("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) Exception:", getClass().getName(), m_sslServerThread.m_sslPort, m_port) + Log.getStackTraceString(ioe));
					}
				}
			}
		}
		PclService.PclLog.d("PCLSERVICELIB_2.09.02", String.format("%s(%d<->%d) STOP THREAD", getClass().getName(), m_sslServerThread.m_sslPort, m_port));
	}
}
