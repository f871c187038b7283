/*
 * Wires two in-memory channels back to back so a service can be called through the full remote
 * path inside one process. The constructor publishes the service on a host manager with registry
 * id 0 and gives the other channel a client manager with id 1; both managers share one four-thread
 * queue. start launches each channel's reader thread and creates the registry for the opposite
 * side. getRemoveService works only after start and fetches the service through the client. Each
 * channel hands its messages straight to its peer's queue.
 */
package com.fenvidor.rsb;

import com.fenvidor.run.MTExecQueue;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

/**
 * A small TestPeer implementation normally used for development/debugging 
 * or for testing purposes.
 * 
 * This class can be used as a complete RSB testing/debugging scenario.
 */
public class SimpleTestPeer<SRV extends Remote> {
	private PeerChannel firstPeer;
	private PeerChannel secondPeer;
	private RemoteManager remoteManager;
	
	/**
	 * Creates a TestPeer for the given service
	 */
	public static <S extends Remote> SimpleTestPeer<S> create(S serviceObject) {
		return new SimpleTestPeer<S>(serviceObject);
	}
	
	@SuppressWarnings("unchecked")
	public SimpleTestPeer(SRV serviceObject) {
		Registry.debug = true;
		
		firstPeer = new PeerChannel();
		secondPeer = new PeerChannel();
		firstPeer.peer = secondPeer;
		secondPeer.peer = firstPeer;
		
		MTExecQueue eq = new MTExecQueue();
		eq.init(4);
		remoteManager = new RemoteManager(eq, 0); //host
		remoteManager.publishObject("service", serviceObject);
		firstPeer.setRemoteManager(remoteManager);
		secondPeer.setRemoteManager(new RemoteManager(eq, 1)); //client
	}
	
	public void start() {
		firstPeer.startThread();
		secondPeer.startThread();
		
		firstPeer.createRemoteRegistry(1);
		secondPeer.createRemoteRegistry(0);
	}
	
	public void stop() {
		try {
			firstPeer.stopThread();
			secondPeer.stopThread();
		} catch (Exception ex) {}
	}
	
	/**
	 * @return returns the remote service for the given SRV type
	 */
	@SuppressWarnings("unchecked")
	public SRV getRemoveService() throws RemoteException {
		// Only the first peer's thread is checked; start launches both threads together.
		if (firstPeer.thread == null || !firstPeer.thread.isAlive()) {
			throw new IllegalStateException("Peers must be started!");
		}
		return (SRV)secondPeer.manager.getPublicObject(0, "service");
	}
	
	final class PeerChannel extends Transport implements Runnable {
		public PeerChannel peer;
		/**
		 * A SynchronousQueue stores nothing, so a sender's put waits until the peer's run loop
		 * takes the message.
		 */
		private BlockingQueue<byte[]> messageQueue = new SynchronousQueue<byte[]>();
		Thread thread;

		@Override
		public final void sendMessage(byte[] message) throws IOException {
			try {
				// Interruption or any other failure of put reaches the caller wrapped in an
				// IOException.
				peer.messageQueue.put(message);
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		}
		
		public final void startThread() {
			thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}
		
		public final void stopThread() {
			thread.interrupt();
			try {
				thread.join();
			}
			catch (InterruptedException ex) { 
			}		
		}
		
		@Override
		public final void close() throws IOException {
			stop();
		}

		public final void run() {
			byte[] msg;
			try {
				// Interruption from stopThread ends the loop either here through the flag or
				// through the exception thrown by a blocked take.
				while (!Thread.interrupted()) {
					msg = messageQueue.take();
					messageReceived(msg);
				}
			}
			catch (InterruptedException ex) {
			}
		}
	}

}
