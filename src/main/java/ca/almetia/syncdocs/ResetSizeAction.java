/*
 * On Ctrl+S, sets the main frame to 600 by 300, then lets resizeToButtonPanel widen it if the
 * button row needs more room.
 */
package ca.almetia.syncdocs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

final class ResetSizeAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	final SyncDocs app;
	private final JFrame frame;
	
	ResetSizeAction(SyncDocs app, JFrame frame) {
		this.app = app;
		this.frame = frame;
	}
	
	public void actionPerformed(ActionEvent e) {
		frame.setSize(600, 300);
		app.resizeToButtonPanel();
	}
}
