package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.AbstractCossIOService;
import com.lanvovel.nf2sl.coss.IConfigurationRequestHandler;
import com.lanvovel.nf2sl.coss.ICossInputService;
import com.lanvovel.nf2sl.coss.IPceRequestHandler;
import com.lanvovel.nf2sl.coss.io.AsyncInputStream;
import com.lanvovel.nf2sl.coss.io.AsyncOutputStream;
import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.ICossMessageDeserializer;
import com.lanvovel.nf2sl.coss.io.ICossMessageSerializer;
import com.lanvovel.nf2sl.coss.io.Packet;
import com.lanvovel.nf2sl.service.exception.LockTimeoutException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.impl.LicenseService;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Required;

/**
 * COSS state and log input service. It listens for connection from PCE and handles PCE requests.
 *
 */
public class CossInputService extends AbstractCossIOService implements ICossInputService, DisposableBean {

	/**
	 * Log for accept and connection events; stop timeouts are reported here as errors.
	 */
	private static final Log log = LogFactory.getLog(CossInputService.class);

	/**
	 * Default listening port. setPort keeps it when given an invalid number.
	 */
	private int port = 20047;
	private IConfigurationRequestHandler configRequestHandler;
	private IPceRequestHandler stateRequestHandler;

	/**
	 * started controls whether accept is re-armed. After a successful start, only the accept
	 * handler sets the channel to null, and stop() waits for that.
	 */
	private volatile boolean started = false;
	private volatile AsynchronousServerSocketChannel serverSocketChannel;

	/**
	 * stop() waits on this monitor and the accept handler notifies on it. It is separate from the
	 * object lock that stop() holds, so the handler can signal without that lock.
	 */
	private final Object ctrlMonitor = new Object();

	public CossInputService() {}

	@Override
	public void setPort(int port) {
		if (InetAddressUtils.isValidPort(port))
			this.port = port;
		else
			log.warn("Wrong Input port number, use default: " + this.port);
	}

	@Required
	public void setConfigRequestHandler(IConfigurationRequestHandler configRequestHandler) {
		this.configRequestHandler = configRequestHandler;
	}

	@Required
	public void setStateRequestHandler(IPceRequestHandler stateRequestHandler) {
		this.stateRequestHandler = stateRequestHandler;
	}

	@Override
	public synchronized boolean isStarted() {
		// Reports false as soon as stop() begins, even while the channel is still closing.
		return started && serverSocketChannel != null;
	}

	/**
	 * Opens and binds the channel, then arms the first accept. Returns null because connections
	 * are served on the channel's completion-handler threads, not on a thread of its own.
	 */
	@Override
	public synchronized Thread start() {
		if (started)
			throw new NfiException("CossInputService is already started");

		try {
			serverSocketChannel = AsynchronousServerSocketChannel.open();
			serverSocketChannel.bind(new InetSocketAddress(port));
			serverSocketChannel.accept(null, new AcceptHandler());
			started = true;
			log.info("CossInputService is started on " + serverSocketChannel.getLocalAddress());
		} catch (Throwable t) {
			log.error("Can not start CossInputService listening on port: " + port, t);
			started = false;
			IOUtils.closeQuietly(serverSocketChannel);
			serverSocketChannel = null;
			throw new NfiException("CossInputService can not be started", t);
		}

		return null;
	}

	/**
	 * Closing the channel makes the pending accept fail. The handler then sees started false,
	 * clears the channel and notifies. stop() waits at most 10 × 5 s = 50 s for that and gives up
	 * early on interrupt.
	 */
	@Override
	public synchronized void stop() {
		// First disable the acceptor
		started = false;

		if (serverSocketChannel != null) {
			try {
				serverSocketChannel.close();
			} catch (IOException e) {
				log.warn("Server socket channel can't be closed", e);
			}

			synchronized (ctrlMonitor) {

				for (int i = 0; i < 10 && serverSocketChannel != null; i++) {

					try {
						ctrlMonitor.wait(5000);
					} catch (InterruptedException e) {
						log.warn("Stop CossInputService thread interrupted", e);
						break;
					}
				}
			}

			if (serverSocketChannel == null)
				log.info("CossInputService is stopped successfully");
			else
				log.error("CossInputService stop timeout");
		} else {
			log.warn("CossInputService is already stopped");
		}
	}

	@Override
	public void destroy() throws Exception {
		stop();
	}

	private class AcceptHandler implements CompletionHandler<AsynchronousSocketChannel, Void> {

		/*
		 * Invoked when an operation has completed.
		 *
		 * @param client the accepted connection
		 *
		 * @param attachment the object attached to the I/O operation when it was initiated
		 */
		@Override
		public void completed(AsynchronousSocketChannel client, Void attachment) {

			if (log.isDebugEnabled()) {

				try {
					log.debug("Accept connection from " + client.getRemoteAddress().toString());
				} catch (Exception e) {
					log.warn("Get remote address failed: " + e);
				}
			}

			// Accept is re-armed before serving because the connection runs on this handler thread
			// until the peer closes. Otherwise no other PCE could connect in the meantime.
			if (started) {
				serverSocketChannel.accept(null, this);
				new PceConnection(client).run();
			} else {
				IOUtils.closeQuietly(client);
				stop();
			}
		}

		/*
		 * Invoked when an operation fails.
		 *
		 * @param exc the exception to indicate why the I/O operation failed
		 *
		 * @param attachment the object attached to the I/O operation when it was initiated
		 */
		@Override
		public void failed(Throwable exc, Void attachment) {

			log.warn("Connection from PCE isn't accepted", exc);

			// A failed accept is retried while running. After stop() has closed the channel, the
			// failure ends the accept loop.
			if (started) {
				serverSocketChannel.accept(null, this);
			} else {
				stop();
			}
		}

		/**
		 * Clears the channel and wakes stop(). After a successful start, this is the only place
		 * the channel becomes null.
		 */
		private void stop() {

			synchronized (ctrlMonitor) {

				if (serverSocketChannel != null && serverSocketChannel.isOpen())
					IOUtils.closeQuietly(serverSocketChannel);

				serverSocketChannel = null;
				ctrlMonitor.notifyAll();
			}

			log.info("PCE accept thread is stopped");
		}
	}

	/**
	 * Class handler of incoming COSS connection from PCE. It forwards request to appropriate handler and sends response
	 */
	private class PceConnection implements Runnable {

		private AsynchronousSocketChannel socket;

		private PceConnection(AsynchronousSocketChannel socket) {
			this.socket = socket;
		}

		/**
		 * Serves packets until the peer ends the stream or an error occurs. The socket is always
		 * closed, and a lock taken here is always released.
		 */
		@Override
		public void run() {

			boolean locked = false;

			try {
				// Any exception here closes the connection before a request is read.
				LicenseService.getInstance().getLicense();

				Packet request;

				while ((request = readRequestPacket()) != null) {
					List<DataRecord> respRecords = new ArrayList<>(request.getDataRecords().size());
					List<IPceRequestHandler> handlersList = new ArrayList<>(respRecords.size());

					for (DataRecord record : request.getDataRecords()) {
						// Get the handler for specific record type and process it
						IPceRequestHandler handler = getHandler(record.getTypeId());

						if (handler != null) {
							// Take the connection lock once, on the first handler that needs it
							if (!locked && handler.needLock()) {
								// The lock is kept across all following packets and released only
								// when the connection ends.
								connectionContext.lock();
								locked = true;
							}

							InetAddress svrAddr = ((InetSocketAddress) socket.getRemoteAddress()).getAddress();
							handler.initialize(cossConnection, svrAddr);
							DataRecord respRecord = handler.processRequest(record);

							if (respRecord != null)
								respRecords.add(respRecord);

							// Invoked after the response is written
							handlersList.add(handler);
						}
					}

					// Due to error handler can return the empty result, we should validate
					// response records and send result if not empty
					if (respRecords.size() > 0) {
						Packet response = connectionContext.createPacket();
						response.setDataRecords(respRecords);
						writeResponsePacket(response);
					}

					// afterResponse runs even when no response packet was sent.
					for (IPceRequestHandler handler : handlersList) {
						handler.afterResponse();
					}
				}
			} catch (LockTimeoutException e) {
				log.warn(e.getMessage());
			} catch (Exception e) {
				log.warn("PCE request fail: " + e.getMessage(), e);
			} finally {

				try {
					socket.close();
				} catch (IOException e) {
					log.warn("Socket close fail", e);
				} finally {

					// The lock is released after the socket is closed, even if close fails.
					if (locked)
						unlock();
				}
			}
		}

		/**
		 * signal is called inside try so that unlock runs even if signal throws.
		 */
		@SuppressWarnings("InterruptedExceptionSwallowed")
		private void unlock() {

			try {
				// Just notify waiting threads
				connectionContext.signal();
			} finally {
				connectionContext.unlock();
			}
		}

		/**
		 * Gets data record handler based on PCE data record type ID
		 *
		 * @param recordId the data record type
		 * @return corresponding data record handler, or null if there is no such handler
		 */
		private IPceRequestHandler getHandler(int recordId) {

			IPceRequestHandler handler = null;

			switch (recordId) {
				case 4: // configuration
					handler = configRequestHandler;
					break;
				case 7: // error messages
					// A new ErrorHandler is created for each record of this type.
					handler = getErrorHandler();
					break;
				case 12: // state persistence
					handler = stateRequestHandler;
					break;
				default:
					// Unknown record types get no handler, and the record is skipped.
					log.warn("Unexpected PCE data record: " + recordId);
			}

			return handler;
		}

		/**
		 * @return deserialized request packet or null if there is no more data from PCE
		 * @throws IOException if can't read or deserialize packet
		 */
		private Packet readRequestPacket() throws IOException {

			log.debug("Waiting PCE request...");
			// Each packet gets a fresh stream and deserializer, with an 8192-byte buffer and the
			// connection timeout. A null packet ends the loop in run().
			ICossMessageDeserializer deserializer = cossConnection.newMessageDeserializer(
					new AsyncInputStream(socket, 8192, cossConnection.getConnectionTimeout()));
			return deserializer.readPacket();
		}

		private void writeResponsePacket(Packet response) throws IOException {

			int bufSize = getOutputBufSize(response);

			ICossMessageSerializer serializer = cossConnection.newMessageSerializer(
					new AsyncOutputStream(socket, bufSize, cossConnection.getConnectionTimeout()));
			serializer.writePacket(response);
		}

		private IPceRequestHandler getErrorHandler() {
			return new ErrorHandler(appLogService);
		}
	}
}
