package ca.almetia.syncdocs;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Panel onto which files are dropped to share them.  Its table lists each
 * file's path and the ID of the app it is tied to, which can be edited.
 */
public class DropPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	final SyncDocs app;
	private final SyncDocsTableModel tableModel;
	private final JTable table;

	public DropPanel(SyncDocs app) {
		super(new BorderLayout());
		this.app = app;
		tableModel = new SyncDocsTableModel();
		tableModel.addColumn(app.messages.getString("DropPanel.column.file"));
		tableModel.addColumn(app.messages.getString("DropPanel.column.appId"));
		table = new JTable(tableModel);
		table.setFillsViewportHeight(true);

		TransferHandler fileDropHandler = new TransferHandler() {
			private static final long serialVersionUID = 1L;

			public boolean canImport(TransferSupport support) {
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			public boolean importData(TransferSupport support) {
				if (!canImport(support)) {
					return false;
				}

				try {
					List files = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					Iterator fileIter = files.iterator();
					while (fileIter.hasNext()) {
						String filename = ((File) fileIter.next()).getAbsolutePath();
						tableModel.addRow(new Object[] { filename, FileEntry.ANY_APP });
						app.receiveFileName(filename);
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		};
		table.setTransferHandler(fileDropHandler);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * @param	files	FileEntry objects to list
	 */
	public void addFiles(List files) {
		Iterator fileIter = files.iterator();
		while (fileIter.hasNext()) {
			FileEntry fileEntry = (FileEntry) fileIter.next();
			tableModel.addRow(new Object[] { fileEntry.getFileName(), fileEntry.getAppId() });
		}
	}

	/**
	 * @return	the rows as FileEntry objects, an empty app ID reading as tied to no app
	 */
	public List getFilenameList() {
		List retVal = new ArrayList();
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			String appId = (String) tableModel.getValueAt(i, 1);
			if (SyncDocs.isEmpty(appId)) {
				appId = FileEntry.ANY_APP;
			}
			retVal.add(new FileEntry((String) tableModel.getValueAt(i, 0), appId));
		}

		return retVal;
	}

	/**
	 * Removes the selected rows.
	 */
	public void removeSelected() {
		int[] rows = table.getSelectedRows();
		for (int i = rows.length - 1; i >= 0; i--) {
			tableModel.removeRow(rows[i]);
		}
	}

	/**
	 * Removes the listed files that the app may take, and tells the user
	 * which app took them without holding up the request.
	 * 
	 * @param	appId	app ID of the request
	 * @param	appName	app name of the request, shown instead of the app ID when given
	 * @param	fileNames	paths of the files that were listed for the app
	 */
	public void removeFiles(String appId, String appName, List fileNames) {
		List entries = getFilenameList();
		StringBuffer removed = new StringBuffer();
		for (int i = entries.size() - 1; i >= 0; i--) {
			FileEntry fileEntry = (FileEntry) entries.get(i);
			if (fileNames.contains(fileEntry.getFileName()) && fileEntry.validateAppId(appId)) {
				tableModel.removeRow(i);
				removed.insert(0, "\n" + fileEntry.getFileName());
			}
		}

		String message = app.messages.getString("DropPanel.label.filesRemoved1") + (SyncDocs.isEmpty(appName) ? appId : appName)
				+ app.messages.getString("DropPanel.label.filesRemoved2") + removed;
		JOptionPane pane = new JOptionPane(message);
		pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
		JDialog dialog = pane.createDialog(app.appFrame, app.messages.getString("DropPanel.title.filesRemoved"));
		dialog.setModal(false);
		dialog.setVisible(true);
	}
}
