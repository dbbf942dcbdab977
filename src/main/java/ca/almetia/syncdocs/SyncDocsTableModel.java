/*
 * Table model that makes every column editable except the first one (column 0), which stays
 * read-only.
 */
package ca.almetia.syncdocs;

import javax.swing.table.DefaultTableModel;

public class SyncDocsTableModel extends DefaultTableModel {
    
    private static final long serialVersionUID = 1447060450990932681L;

    public boolean isCellEditable(int row, int column) {
        if ( column == 0 ) {
            return false;
        } else {
            return true;
        }
    }

}
