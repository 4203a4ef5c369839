// Example applet host: JDK 17 has no appletviewer and no browser runs applets, so this plays the
// host's part for BlockBreakApplet in a window of its own.
// Run: java -cp target/blockbreak.jar examples/AppletHost.java

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import jp.torlevan.blockbreak.BlockBreakApplet;

public class AppletHost {

	public static void main(String args[]) {
		JFrame frame = new JFrame("BlockBreakApplet");
		BlockBreakApplet applet = new BlockBreakApplet();
		frame.getContentPane().add(applet);
		frame.getContentPane().setPreferredSize(new Dimension(400, 360));
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		frame.setVisible(true);

		applet.init();
		applet.validate();
		applet.start();
	}
}
