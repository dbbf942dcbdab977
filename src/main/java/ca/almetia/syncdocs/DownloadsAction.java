/*
 * Opens the base downloads directory in the platform's file browser, creating it first if it is
 * missing. Any failure shows a dialog that puts the path between two localised message halves.
 */
package ca.almetia.syncdocs;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

final class DownloadsAction extends AbstractAction {
	private static final long serialVersionUID = 8956849127624533646L;
	final SyncDocs app;

	DownloadsAction(SyncDocs app) {
		this.app = app;
	}

	public void actionPerformed(ActionEvent e) {
		// Passing null selects the base directory, with no per-app subdirectory.
		File file = app.getDownloadsDirectory(null);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				JOptionPane.showMessageDialog(null, app.messages.getString("SyncDocs.error.unableToCreateDirectory")
						+ file + app.messages.getString("SyncDocs.error.unableToCreateDirectory2"));
				return;
			}
		}
		
		try {
			// The canonical path turns relative forms such as ./downloads/ into an absolute path
			// before the launcher receives it.
			SyncDocs.launch(file.getCanonicalPath(), 
					SyncDocs.SHOW_DIR_APP_LIST, 
					app.getLocalisedString("SyncDocs.error.unableToShowDirectory"), 
					app.getLocalisedString("SyncDocs.error.unableToShowDirectory2"));
		} catch (IOException e1) {
			JOptionPane.showMessageDialog(null, app.messages.getString("SyncDocs.error.unableToShowDirectory") 
					+ file + app.messages.getString("SyncDocs.error.unableToShowDirectory2"));
			e1.printStackTrace();
		}
	}
}
