package ca.almetia.syncdocs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

final class SetupAction extends AbstractAction {
	private static final long serialVersionUID = 8956849127624533646L;
	final SyncDocs app;
	private final JFrame frame;
	private final SyncDocs thisSyncDocs;
	
	SetupAction(SyncDocs app, JFrame frame, SyncDocs thisSyncDocs) {
		this.app = app;
		this.frame = frame;
		this.thisSyncDocs = thisSyncDocs;
	}
	
	public void actionPerformed(ActionEvent e) {
		app.runSetup(frame, thisSyncDocs, true);
	}
}
