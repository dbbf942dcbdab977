package ca.almetia.syncdocs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

final class SyncAction extends AbstractAction {
	private static final long serialVersionUID = -6881837535566533056L;
	final SyncDocs app;
	
	SyncAction(SyncDocs app) {
		this.app = app;
	}

	public void actionPerformed(ActionEvent event) {
		//	Tells the user to start the sync from the app
		JOptionPane.showMessageDialog(null, app.messages.getString("SyncDocs.label.launchTheApp"));
	}
}
