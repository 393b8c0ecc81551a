/*
 * Runs a TLS server on one port and relays each accepted client's bytes to a plain TCP bridge on
 * another port. The run method first calls initSslContext, which loads the PKCS12 key store,
 * checks each certificate's dates, builds m_factory and broadcasts the result. It then calls
 * createSslServerSocket, which needs m_factory to be set. The accept loop serves one client at a
 * time: it starts a SslToIpBridgeThread and copies SSL input into that bridge's m_os until the
 * client or bridge ends. The volatile m_socketRunning flag, cleared through setSocketRunning,
 * stops every loop at its next check.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnolix.pclservice.PclService.PclLog;
import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

class SslServerThread extends Thread {
	SSLServerSocket m_sslServerSocket = null;
	SSLSocket m_sslSocket = null;

	/**
	 * Volatile so that a false value written by another thread is seen by the accept, bind-retry
	 * and relay loops. The timeouts (1 s on accept, 5 s on read) make sure those loops recheck it.
	 */
	private volatile Boolean m_socketRunning = true;

	private SslObject m_sslKeyStore;
	private SslObject m_sslTrustStore;
	private boolean m_mutualAuthentication;
	private int m_tcpPort;
	Context m_context;
	int m_sslPort;

	public DataOutputStream m_os;
	public DataInputStream m_is;
	private SSLServerSocketFactory m_factory;

	/**
	 * 
	 *	Constructor
	 *
	 *@param context	Application context
	 *@param sslKeyStore	SslKeyStore object instance
	 *@param sslPort	SSL port
	 *@param tcpPort	TCP port 
	 *@param sslTrustStore	SslTrustStore object instance
	 */
	public SslServerThread(Context context, SslObject sslKeyStore, int sslPort, int tcpPort, SslObject sslTrustStore) {
		super();

		m_context = context;

		m_sslKeyStore = sslKeyStore;
		m_sslTrustStore = sslTrustStore;

		// A trust store turns on mutual authentication, which createSslServerSocket applies
		// through setNeedClientAuth so that clients must present a certificate.
		if (sslTrustStore != null) {
			m_mutualAuthentication = true;
		} else {
			m_mutualAuthentication = false;
		}

		m_factory = null;
		m_sslPort = sslPort;
		m_tcpPort = tcpPort;
	}

	public Boolean getSocketRunning() {
		return m_socketRunning;
	}

	public void setSocketRunning(Boolean socketRunning) {
		m_socketRunning = socketRunning;
	}

	/**
	 * Initialize the ssl context
	 */
	private boolean initSslContext() {
		// Any failure in the try block, including the rethrown key-store errors, is logged by the
		// outer catch and makes the method return false, which ends the thread before any socket
		// is bound.
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			FileInputStream filename = null;

			try {
				// Open the SSL key store file
				filename = new FileInputStream(m_sslKeyStore.getPath());

				// Load the key store with its password
				keyStore.load(filename, m_sslKeyStore.getPassword().toCharArray());

				// Init the key manager factory with the key store
				keyManagerFactory.init(keyStore, m_sslKeyStore.getPassword().toCharArray());

				// Check the validity of every certificate in the key store
				String strAlias;
				Enumeration<String> e = keyStore.aliases();

				// A do-while calls nextElement before any hasMoreElements check. An empty key
				// store therefore throws NoSuchElementException, which the generic catch rethrows
				// without the INVALID broadcast.
				do {
					strAlias = e.nextElement().toString();
					X509Certificate certificate = (X509Certificate) keyStore.getCertificate(strAlias);
					// Throws for a certificate outside its validity dates. An alias with no
					// certificate gives null, and the call then raises a NullPointerException.
					// Both are caught below and trigger the INVALID broadcast.
					certificate.checkValidity();
				} while (e.hasMoreElements());

				// The stream is closed here on success, and in each catch on failure, so the key
				// store file is never left open.
				filename.close();
			} catch (FileNotFoundException | KeyStoreException | CertificateNotYetValidException
					| CertificateExpiredException | NullPointerException e) {
				if (filename != null) {
					filename.close();
				}
				// Only the listed causes (missing file, key-store error, expired or not-yet-valid
				// certificate, null value) broadcast INVALID. Other failures, such as a wrong
				// password, only rethrow.
				notifyNoSSLValidation();
				throw new Exception(e);
			} catch (Exception e) {
				if (filename != null) {
					filename.close();
				}
				throw new Exception(e);
			}

			X509TrustManager[] trustManagers = null;

			// The trust store is read only when one was supplied. Otherwise trustManagers stays
			// null, and SSLContext.init then uses the platform's default trust managers.
			if (m_sslTrustStore != null) {
				filename = new FileInputStream(m_sslTrustStore.getPath());
				trustManagers = new X509TrustManager[] { new PCLTrustManager(filename) };
				filename.close();
			}

			// The factory is assigned only after a successful init. createSslServerSocket
			// dereferences it, so run must not reach that call when this method returns false.
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());
			m_factory = sslContext.getServerSocketFactory();
		} catch (Exception e) {
			PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) initSslContext Exception: ", m_sslPort) + Log.getStackTraceString(e));
			return false;
		}
		
		// Reached only when the whole try block succeeded, so VALID is broadcast once per
		// successful context setup.
		notifySSLValidation();
		return true;
	}

	/**
	 * Notify that no ssl certificate are valid
	 */
	public void notifyNoSSLValidation() {
		PclLog.w("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) notifyNoSSLValidation", m_sslPort));
		// The valid and invalid notifications share the SSL_CERTIFICATE_READ action and differ
		// only in the ssl_certificate extra.
		Intent intent = new Intent();
		intent.setAction("com.alnolix.pclservice.intent.action.SSL_CERTIFICATE_READ");
		intent.putExtra("ssl_certificate", "INVALID");
		m_context.sendBroadcast(intent);
	}

	/**
	 * Notify that a ssl certificate are valid
	 */
	public void notifySSLValidation() {
		PclLog.w("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) notifySSLValidation", m_sslPort));
		Intent intent = new Intent();
		intent.setAction("com.alnolix.pclservice.intent.action.SSL_CERTIFICATE_READ");
		intent.putExtra("ssl_certificate", "VALID");
		m_context.sendBroadcast(intent);
	}

	/**
	 * Create the ssl server socket
	 */
	private boolean createSslServerSocket() {
		// Retries once per second while the port is still in use (BindException). Any other
		// exception returns false at once. If the flag is cleared while it is retrying, the loop
		// exits and also returns false.
		while (m_socketRunning) {
			PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) CREATE sslServerSocket", m_sslPort));
			try {
				m_sslServerSocket = (SSLServerSocket) m_factory.createServerSocket();
				m_sslServerSocket.setEnabledProtocols(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" });
				m_sslServerSocket.setNeedClientAuth(m_mutualAuthentication);
				// Reuse-address is set before bind, which lets the port be rebound soon after a
				// previous socket on it was closed.
				m_sslServerSocket.setReuseAddress(true);
				// The 1000 ms timeout makes accept throw SocketTimeoutException each second, so
				// the main loop can notice m_socketRunning becoming false.
				m_sslServerSocket.setSoTimeout(1000);
				m_sslServerSocket.bind(new InetSocketAddress(m_sslPort));
				return true;
			} catch (BindException e) {
				PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) createSslServerSocket BindException: ", m_sslPort) + Log.getStackTraceString(e));
				try {
					if (m_sslServerSocket != null) {
						m_sslServerSocket.close();
					}
				} catch (IOException e1) {
					PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e1));
				}

				try {
					SslServerThread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (Exception e) {
				PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) createSslServerSocket Exception: ", m_sslPort) + Log.getStackTraceString(e));
				return false;
			}
		}

		return false;
	}

	/**
	 * Close the sslSocket instance.
	 */
	private void closeSocket() {
		try {
			if (m_sslSocket != null) {
				PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) CLOSE sslSocket", m_sslPort));
				m_sslSocket.close();
			}
		} catch (IOException e) {
			PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
		}
	}

	/**
	 * Close the os and is channels
	 */
	private void closeStreams() {
		try {
			if (m_os != null) {
				PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) CLOSE os", m_sslPort));
				m_os.close();
			}
		} catch (IOException e) {
			PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
		}

		try {
			if (m_is != null) {
				PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) CLOSE is", m_sslPort));
				m_is.close();
			}
		} catch (IOException e) {
			PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(e));
		}
	}

	/**
	 * Clean the ssl server connexion.
	 */
	private void clean() {
		// close streams and socket
		closeStreams();
		// The streams are closed before the client socket, and the listening socket is closed
		// last, so nothing is left open when the thread ends.
		closeSocket();

		try {
			if (m_sslServerSocket != null) {
				PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) CLOSE sslServerSocket", m_sslPort));
				m_sslServerSocket.close();
			}
		} catch (IOException e) {
			PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(e));
		}
	}

	@Override
	public void run() {
		PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) START THREAD", m_sslPort));

		if (!initSslContext()) {
			PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) STOP due to unrecoverable error", m_sslPort));
			return;
		}
		
		if (!createSslServerSocket()) {
			PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) STOP due to unrecoverable error", m_sslPort));
			return;
		}
		
		// Main loop
		while (m_socketRunning) {

			// wait until ssl server socket accepts a connection.
			try {
				// Blocks for at most one second because of the server socket timeout. Only one
				// client is handled at a time, since the next accept waits until the relay loop
				// below has finished.
				m_sslSocket = (SSLSocket) m_sslServerSocket.accept();
			} catch (SocketTimeoutException e) {

				// If timeout is reached, relaunch accept().
				continue;
			} catch (Exception e) {
				PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));

				break;
			}

			PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) ACCEPTED", m_sslPort));

			try {
				// set socket timeout on read operation
				m_sslSocket.setSoTimeout(5000);
				m_os = new DataOutputStream(m_sslSocket.getOutputStream());
				m_is = new DataInputStream(m_sslSocket.getInputStream());
			} catch (SSLHandshakeException e) {
				PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
				notifyNoSSLValidation();
				closeStreams();
				closeSocket();

				// Sleep 1 second
				try {
					SslServerThread.sleep(1000);
				} catch (InterruptedException e1) {
					Log.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) Exception", m_sslPort), e1);
					break;
				}

				break;
			} catch (Exception e) {
				PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
				closeStreams();
				closeSocket();

				try {
					SslServerThread.sleep(1000);
				} catch (InterruptedException e1) {
					Log.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) Exception", m_sslPort), e1);
				}

				continue;
			}

			// ssl to standard IP socket bridge
			PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) START BRIDGE on port %d", m_sslPort, m_tcpPort));
			// The bridge gets this thread as an argument. Its m_os and m_is fields are the ends
			// this loop writes to and closes.
			SslToIpBridgeThread bridgeThread = new SslToIpBridgeThread(m_tcpPort, this);
			bridgeThread.start();

			// As long as the bridge is up, read data from ssl socket and
			// forward it to standard IP socket
			while (m_socketRunning && m_sslSocket != null && bridgeThread.isAlive()) {
				int length;
				// A fresh 1024-byte buffer per read, for example a 300-byte read forwards bytes 0
				// to 299.
				byte[] msg = new byte[1024];

				try {
					// A return of -1 means the client closed its end. It is turned into an
					// exception so that it takes the same teardown path as a read error.
					if ((length = m_is.read(msg)) >= 0) {
						// Hold what was read until the bridge has opened its output, so none of it is lost
						while (bridgeThread.m_os == null && bridgeThread.isAlive()) {
							SslServerThread.sleep(10);
						}
						// Zero-length reads are skipped. If the bridge died before opening m_os,
						// the bytes that were read are dropped.
						if (bridgeThread.m_os != null && length > 0) {
							bridgeThread.m_os.write(msg, 0, length);
						}
					} else {
						PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) READ len=%d", m_sslPort, length));
						throw (new Exception());
					}

				} catch (SocketTimeoutException e) {
					continue;
				} catch (Exception e) {

					// Teardown closes the bridge's input, interrupts the bridge, and then closes
					// this side's streams and socket before leaving the relay loop.
					PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));

					// close reading buffer
					try {
						if (bridgeThread.m_is != null) {
							bridgeThread.m_is.close();
						}
					} catch (Exception e1) {
						PclLog.e("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e1));
					}

					// kill bridge server thread
					PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) INTERRUPT bridgeThread", m_sslPort));
					bridgeThread.interrupt();

					// close streams and socket
					closeStreams();
					closeSocket();

					break;
				}
			}

			// After the relay ends, the main loop returns to accept for the next client, unless
			// the flag has been cleared.
			PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) STOP BRIDGE", m_sslPort));
		}

		// close streams and server socket
		clean();

		// Logged after clean has closed the streams, the client socket and the server socket.
		PclLog.d("PCLSERVICELIB_2.09.02", getClass().getName() + String.format("(%d) STOP THREAD", m_sslPort));
	}
}
