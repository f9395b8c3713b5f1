package hc06;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the HC-06 Bluetooth serial module and the lamp controller behind it (a device, not
 * rebuilt here). It answers the app over Robolectric's BluetoothSocket with the controller's
 * protocol: "d400#" gets the state frame it holds, "d403#" / "d402#" switch its lamp on / off with
 * no reply, and any other frame, which is the app echoing, gets "d401#".
 */
public class Hc06Module {
	/** The state frame it reports on the next "d400#". */
	public volatile String state = "d410#";
	public volatile boolean lamp, inReach = true;
	/** Every frame the app wrote, in order. */
	public final List<String> heard = new CopyOnWriteArrayList<>();
	/** Replies go out from this one thread, so the app's reads never see a dead writer. */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "HC-06");
		t.setDaemon(true);
		return t;
	});

	/** Wires the module to a socket before the app connects it. */
	public void attach(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		PipedOutputStream toApp = shadow.getInputStreamFeeder();
		shadow.setOutputStream(new PipedOutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				if (inReach)
					hear(new String(b, off, len), socket, toApp);
			}
		});
	}

	private void hear(String frame, BluetoothSocket socket, PipedOutputStream toApp) {
		heard.add(frame);
		if (frame.equals("d403#") || frame.equals("d402#")) {
			lamp = frame.equals("d403#");
			return;
		}
		byte[] reply = (frame.equals("d400#") ? state : "d401#").getBytes();
		sender.execute(() -> {
			// The pipe refuses writes while the thread that last read it has ended; the app's next
			// reader (a new MainActivity's thread) takes it up.
			while (socket.isConnected()) {
				try {
					toApp.write(reply);
					toApp.flush();
					return;
				} catch (IOException readerGone) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
	}
}
