package com.fenvidor.rsb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Service objects are independent of how the communication is being made;
 * those details are encapsulated by Transport implementations.
 */
public abstract class Transport {
	protected RemoteManager manager;		/* local instance */
	protected Registry registry;
	
	/** util for request locking/waiting */
	private Object lock = new Object();
	
	public Transport() { }

	public Transport(RemoteManager manager) {
		this.manager = manager;
	}
	
	public RemoteManager getRemoteManager() {
		return manager;
	}
	
	public void setRemoteManager(RemoteManager manager) {
		this.manager = manager;
	}
	
	public Registry getRegistry() {
		return registry;
	}
	
	/**
	 * To be called by subclasses when a message is received.
	 * init reply contents:
	 * 1 - byte command
	 * 2 - short - the local registry ID
	 * 2 - short - the UID of the created registry
	 * 
	 * @param message
	 */
	public void messageReceived(byte[] message) {
		try {
			int command;
			// Command byte 0 is an init request, 1 is its reply, and any other value is a registry
			// message.
			if ((command = (message[0] & 0xFF)) == 0) { 
				//we create and reply according with an init message
				registry = manager.createRemoteRegistry(this);
				// Initial buffer of 40 bytes; the reply itself is 5 bytes: one command byte and
				// two shorts.
				ByteArrayOutputStream bo = new ByteArrayOutputStream(5 << 3);
				DataOutputStream dout = new DataOutputStream(bo);
				dout.write(0x01);
				dout.writeShort(manager.getLocalRegID());
				dout.writeShort(registry.getUID());
				dout.close();
				sendMessage(bo.toByteArray());
			} else if (command == 0x01) {
				DataInputStream din = new DataInputStream(
						new ByteArrayInputStream(message));
				// Skips the command byte already inspected in message[0].
				din.read(); //command
				int remRegID = din.readUnsignedShort();
				int localRegID = din.readUnsignedShort();
				
				//set our local ID
				manager.setLocalRegID(localRegID);
				registry = manager.createRemoteRegistry(remRegID, this);
				// Wakes a caller blocked in requestRemoteRegistry.
				synchronized (lock) {
					lock.notifyAll();
				} 		
			} else {
				// Until an init exchange or createRemoteRegistry has run, registry is null and the
				// exception is swallowed below.
				registry.processMessage(message);
			}
		} catch (Exception ex) {
			
		}
	}
	
	public abstract void sendMessage(byte[] message) throws IOException;

	/**
	 * closes the Transport instance. 
	 */
	public abstract void close() throws IOException;
	
	public void requestRemoteRegistry(long timeout) 
			throws IOException, InterruptedException {
		// The lock is held while sending, so a reply arriving on another thread cannot notify
		// before this thread waits.
		synchronized (lock) {
			byte[] message = new byte[1];
			message[0] = 0x00;
			sendMessage(message);
			// A timeout of 0 waits without limit; after the wait, a registry still null counts as
			// a timeout.
			lock.wait(timeout);
			if (registry == null) {
				throw new InterruptedException("Registry timeout");
			}
		}
	}
	
	/**
	 * @param remRegID
	 */
	public void createRemoteRegistry(int remRegID) {
		registry = manager.createRemoteRegistry(remRegID, this);
	}
}
