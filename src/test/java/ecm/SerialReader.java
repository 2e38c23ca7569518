/*
 * Plays a line-based reader on an RFCOMM socket: a daemon thread reads what the app writes byte by
 * byte, records each command ended by CR or LF, and writes the answer function's reply back. It
 * starts itself in the constructor, taking the socket's streams there.
 */
package ecm;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: a classic-Bluetooth reader on the RFCOMM socket the service opened, answering each command. */
class SerialReader extends Thread {

    /**
     * Synchronized because the reader thread adds while the test thread reads.
     */
    final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final Function<String, String> answer;

    SerialReader(BluetoothSocket socket, Function<String, String> answer) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        this.answer = answer;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        StringBuilder command = new StringBuilder();
        while (!isInterrupted()) {
            try {
                int c = fromApp.read();
                if (c == -1) return;
                // CR and LF both end a command; the empty command between the CR and LF of "\r\n"
                // is skipped by the next check.
                if (c != '\n' && c != '\r') {
                    command.append((char) c);
                    continue;
                }
                if (command.length() == 0) continue;
                commands.add(command.toString());
                String reply = answer.apply(command.toString());
                command.setLength(0);
                // A null reply sends nothing back.
                if (reply != null) {
                    toApp.write(reply.getBytes());
                    toApp.flush();
                }
            } catch (java.io.IOException writerGone) {
                // Each command comes from a thread of its own, which ends once it wrote
                try {
                    // Waits 10 ms before reading again; an interrupt during the wait ends the
                    // thread.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
