/*
 * Starts the applet in a frame the same way the example host does and enters a name so the game
 * thread runs. It then checks that stop followed by destroy lets that thread end within two
 * seconds.
 */
package jp.torlevan.blockbreak;

import static org.junit.Assert.assertFalse;

import java.awt.Dimension;

import javax.swing.JFrame;

import org.junit.Test;

/** Hosts the applet as examples/AppletHost.java does; needs a display (Xvfb). */
public class BlockBreakAppletTest {
    @Test
    public void destroyEndsTheGameThread() throws Exception {
        JFrame frame = new JFrame();
        BlockBreakApplet applet = new BlockBreakApplet();
        frame.getContentPane().add(applet);
        frame.getContentPane().setPreferredSize(new Dimension(400, 360));
        frame.pack();
        frame.setVisible(true);
        try {
            applet.init();
            applet.validate();
            applet.start();
            BlockBreakTest.enterName(applet.panel, "Player");
            // The thread is read before stop and destroy, so the join waits on the thread that was
            // running, whatever those calls do to the field.
            Thread thread = applet.panel.thread;
            applet.stop();
            applet.destroy();
            thread.join(2000);
            assertFalse(thread.isAlive());
        } finally {
            // Runs in finally, so the window closes even when the assertion fails.
            frame.dispose();
        }
    }
}
