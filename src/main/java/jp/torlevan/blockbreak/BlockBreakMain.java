/*
 * Runs the game in a standalone window: main turns off bold Metal fonts, then the constructor adds
 * a BasePanel and starts it.
 */
package jp.torlevan.blockbreak;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class BlockBreakMain extends JFrame {

	private static final long serialVersionUID = 1694429339216556734L;

	public static void main(String args[]) {
		UIManager.put("swing.boldMetal", Boolean.FALSE);
		new BlockBreakMain();
	}

	public BlockBreakMain() {
		super();
		setTitle("BlockBreak");
		setVisible(true);
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		BasePanel panel = new BasePanel();
		getContentPane().add(panel);
		// Sizing the content pane instead of the frame keeps the 400 by 360 area clear of the
		// window borders once pack runs.
		getContentPane().setPreferredSize(new Dimension(400, 360));
		pack();
		setVisible(true);

		panel.start();
	}
}
