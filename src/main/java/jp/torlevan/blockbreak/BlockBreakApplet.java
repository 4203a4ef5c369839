/*
 * Hosts a BasePanel as the applet's content, sizes it to 400 by 360, starts it in init and ends it
 * in destroy.
 */
package jp.torlevan.blockbreak;

import javax.swing.JApplet;

public class BlockBreakApplet extends JApplet {

	private static final long serialVersionUID = -8558282909447385863L;

	BasePanel panel;

	@Override
	public void init() {
		panel = new BasePanel();
		getContentPane().add(panel);

		setSize(400, 360);
		setVisible(true);
		
		panel.start();
	}

	@Override
	public void destroy() {
		panel.end();
	}

	@Override
	public String getAppletInfo() {
		return panel.getAppletInfo();
	}
}
