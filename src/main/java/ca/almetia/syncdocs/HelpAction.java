/*
 * Opens the online getting-started page through SyncDocs.launch, which tries the browser list on
 * other Unix systems and shows a localised error if none starts.
 */
package ca.almetia.syncdocs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class HelpAction extends AbstractAction {
	private static final long serialVersionUID = -8349564057549681219L;
	final SyncDocs app;
	
	HelpAction(SyncDocs app) {
		this.app = app;
	}
	
	public void actionPerformed(ActionEvent e) {
		String url = "http://syncdocs.sf.net/getting-started.php";
		SyncDocs.launch(url, 
		SyncDocs.SHOW_SITE_APP_LIST,
		app.messages.getString("SyncDocs.error.unableToLaunchBrowser"),
		app.messages.getString("SyncDocs.error.unableToLaunchBrowser2"));
	}
}
