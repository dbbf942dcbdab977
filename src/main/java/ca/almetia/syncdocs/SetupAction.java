/*
 * Opens the setup dialog from the Setup button, passing true so the user may cancel it, unlike the
 * first-run setup, which cannot be cancelled.
 */
package ca.almetia.syncdocs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

final class SetupAction extends AbstractAction {
	private static final long serialVersionUID = 8956849127624533646L;
	final SyncDocs app;
	private final JFrame frame;
	
	SetupAction(SyncDocs app, JFrame frame) {
		this.app = app;
		this.frame = frame;
	}
	
	public void actionPerformed(ActionEvent e) {
		app.runSetup(frame, app, true);
	}
}
