import com.fenvidor.rsb.Registry;
import com.fenvidor.rsb.SimpleTestPeer;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Publishes a small service through SimpleTestPeer, calls it from the other peer and prints what
 * comes back, including a listener that the service calls back.
 */
public class RemoteExample {
	/**
	 * told is void and declares no RemoteException, so the service's callback may reach this side
	 * after tell has returned.
	 */
	public interface Listener extends Remote {
		void told(String message);
	}

	public interface Greeter extends Remote {
		String greet(String name) throws RemoteException;
		void tell(Listener listener, String message) throws RemoteException;
	}

	public static class GreeterService implements Greeter {
		public String greet(String name) { return "Hello, " + name; }
		public void tell(Listener listener, String message) { listener.told(message.toUpperCase()); }
	}

	public static void main(String[] args) throws Exception {
		SimpleTestPeer<Greeter> peer = SimpleTestPeer.create(new GreeterService());
		Registry.debug = false;
		peer.start();
		Greeter greeter = peer.getRemoveService();
		System.out.println(greeter.greet("world"));
		// Lets main wait for the asynchronous callback instead of exiting before it prints.
		CountDownLatch told = new CountDownLatch(1);
		greeter.tell(message -> { System.out.println("Called back: " + message); told.countDown(); }, "ping");
		// Waits at most 5 seconds, so a callback that never comes cannot hang the example.
		told.await(5, TimeUnit.SECONDS);
		// The peers' execution queue keeps non-daemon threads, so the example ends the JVM itself.
		System.exit(0);
	}
}
