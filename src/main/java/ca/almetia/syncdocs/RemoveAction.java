/*
 * Removes the drop panel's selected rows; SyncDocs binds this one action to both the Remove button
 * and the DELETE key.
 */
package ca.almetia.syncdocs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RemoveAction extends AbstractAction {
	private static final long serialVersionUID = 7736392060870073668L;
	final SyncDocs app;
	private final DropPanel dropPanel;
	
	RemoveAction(SyncDocs app, DropPanel panel) {
		this.app = app;
		this.dropPanel = panel;
	}
	
	public void actionPerformed(ActionEvent event) {
		this.dropPanel.removeSelected();
	}
}
