package ca.almetia.syncdocs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Modal chooser of a network interface.  The constructor blocks until the
 * dialog is hidden; the caller then reads getSelectedAddress().
 */
public class NetworkInterfaceDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null unless OK is pressed, so Cancel leaves it null.
     */
    InetAddress selectedAddress = null;

    public NetworkInterfaceDialog(JFrame frame, Messages messages, String label, boolean allowCancel, List networkDetails) {
        super(frame, messages.getString("NetworkInterfaceDialog.title.selectInterface"), true);
        // Without cancel, the window close button does nothing, so only OK can dismiss the dialog.
        if ( allowCancel == false ) {
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        }
        JPanel myPanel = new JPanel(new BorderLayout());
        getContentPane().add(myPanel);
        myPanel.add("North", new JLabel(label));

        final JList interfaceList = new JList(networkDetails.toArray());
        interfaceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        interfaceList.setSelectedIndex(0);
        myPanel.add("Center", new JScrollPane(interfaceList));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton();
        Action okActionListener = new AbstractAction() {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent actionEvent) {
                NetworkDetails details = (NetworkDetails) interfaceList.getSelectedValue();
                if ( details != null ) {
                    selectedAddress = details.getInetAddress();
                    setVisible(false);
                }
            }
        };
        okButton.setAction(okActionListener);
        okButton.setText(messages.getString("SyncDocs.button.OK"));
        buttonPanel.add(okButton);
        if ( allowCancel ) {
            JButton cancelButton = new JButton();
            cancelButton.setAction(new AbstractAction() {
                private static final long serialVersionUID = 1L;
                public void actionPerformed(ActionEvent actionEvent) {
                    setVisible(false);
                }
            });
            cancelButton.setText(messages.getString("SyncDocs.button.cancel"));
            buttonPanel.add(cancelButton);
        }
        myPanel.add("South", buttonPanel);

        pack();
        setLocationRelativeTo(frame);
        // Blocks here until OK or Cancel hides the dialog.
        setVisible(true);
    }

    /**
     * @return  the chosen address, or null if the dialog was cancelled
     */
    public InetAddress getSelectedAddress() {
        return selectedAddress;
    }

    /**
     * @return  every network interface of this machine, the loopback one included
     */
    public static List getAllNetworkInterfaces() throws SocketException {
        return new ArrayList(Collections.list(NetworkInterface.getNetworkInterfaces()));
    }

    /**
     * @param   ifaceList   list of NetworkInterface objects
     * 
     * @return  a NetworkDetails for each non-loopback IPv4 address of those interfaces
     */
    public static List buildInterfaceList(List ifaceList) {
        List retVal = new ArrayList();
        Iterator ifaceIter = ifaceList.iterator();
        while (ifaceIter.hasNext()) {
            NetworkInterface iface = (NetworkInterface) ifaceIter.next();
            Enumeration interfaceEnum = iface.getInetAddresses();
            while (interfaceEnum.hasMoreElements()) {
                InetAddress address = (InetAddress) interfaceEnum.nextElement();
                if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                    retVal.add(new NetworkDetails(iface.getDisplayName(), address));
                }
            }
        }

        return retVal;
    }

    /**
     * Appends the address in dotted form, such as '192.168.1.5'.
     */
    public static void convertToDotted(StringBuffer sb, byte[] address) {
        for (int i = 0; i < address.length; i++) {
            if (i > 0) {
                sb.append(".");
            }
            sb.append(address[i] & 0xff);
        }
    }

    /**
     * @param   dotted  an IPv4 address in dotted form
     * 
     * @throws  UnknownHostException    if the text is not a dotted IPv4 address
     */
    public static InetAddress convertToInetAddress(String dotted) throws UnknownHostException {
        String[] parts = dotted.split("\\.", -1);
        if (parts.length != 4) {
            throw new UnknownHostException(dotted);
        }
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
                throw new UnknownHostException(dotted);
            }
            address[i] = (byte) Integer.parseInt(parts[i]);
        }

        return InetAddress.getByAddress(address);
    }
}
