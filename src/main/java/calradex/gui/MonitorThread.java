/*
 * Keeps a window title showing the program name and version, any announced new version, and
 * current input and output transfer rates. Each loopImpl call builds the title on the Swing event
 * thread, waits for it, then sleeps one second.
 */
package calradex.gui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import calradex.Common;
import calradex.InterruptibleThread;
import calradex.communication.streams.InputStreamMonitor;
import calradex.communication.streams.OutputStreamMonitor;

class MonitorThread extends InterruptibleThread {
    JFrame frame;

    public MonitorThread(JFrame frame) {
        super("MonitorThread", false);

        this.frame = frame;
    }

    @Override
    public void loopImpl() throws Exception {

        // invokeAndWait changes the frame on the event dispatch thread and blocks until done, so
        // updates never overlap.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                long speedIn = InputStreamMonitor.speedTracker.getSpeed();
                long speedOut = OutputStreamMonitor.speedTracker.getSpeed();

                StringBuilder sb = new StringBuilder(Common.programName + " " + Common.version);
                if (Common.newVersionReady != null) {
                    sb.append(" (new version released " + Common.newVersionReady);
                    // A null or empty message adds nothing, avoiding a stray trailing space.
                    if (Common.newVersionMessage != null && Common.newVersionMessage.length() > 0)
                        sb.append(" " + Common.newVersionMessage);
                    sb.append(")");
                }
                // With both rates zero the rate section is left out entirely.
                if (speedIn != 0 || speedOut != 0) {
                    sb.append(" (in: " + Common.bytesToString(speedIn) + "/s");
                    sb.append(", out: " + Common.bytesToString(speedOut) + "/s)");
                }
                frame.setTitle(sb.toString());
            }
        });

        Thread.sleep(1 * 1000);
    }
}
