/*
 * Builds a modal settings window that is filled from the given Preferences and lets the user edit
 * the listening port, the advertised name, the zero-configuration implementation, the network
 * binding, the update-check frequency and the download folder choice. Radio buttons and buttons
 * change the shared fields bindAddress, bindAll and checkVersionFreqInDays through small anonymous
 * actions. The OK action checks the entered values, builds a new Preferences from them and the
 * shared fields, and hides the dialog. Because the dialog is modal, the constructor returns only
 * after it is hidden, and the caller then reads wasOkSelected and getPrefs.
 */
package ca.almetia.syncdocs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class SetupDialog extends JDialog {
    private static final long serialVersionUID = 2115054742771325882L;
    /**
     * Padding in pixels on every side of each grid cell; it is also counted into the minimum width
     * computed at the end of the constructor.
     */
    private static final int INSET_SIZE = 2;
    
    private JPanel myPanel = null;
    JTextField portTextField = null;
    JTextField bonjourNameTextField = null;
    JComboBox zeroConfImplementation = null;
    /**
     * Set to true as soon as the OK action runs, before any of the entered values are checked.
     */
    boolean okSelected = false;
    /**
     * Dotted text form of the chosen bind address, or an empty string when the preferences hold
     * none; the change button replaces it and the OK action converts it back to an InetAddress.
     */
    String bindAddress = null;
    JLabel bindAddressLabel = null;
    boolean bindAll;
    /**
     * Holds 1 for daily, 7 for weekly or 0 for never, as set by the three frequency radio buttons.
     */
    int checkVersionFreqInDays = 0;
    /**
     * Stays null until the OK action passes every check, so it is still null after a cancel.
     */
    Preferences prefs;
    
    public SetupDialog(final SyncDocs syncDocs, final JFrame frame, String title, boolean allowCancel, int recommendedPort, Preferences inputPrefs) {
        super(frame, title, true);
        final Messages messages = syncDocs.getMessages();
        // Without a cancel option the window's close control is disabled, so the user can leave
        // only through OK.
        if ( allowCancel == false ) {
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        }
        StringBuffer sb = new StringBuffer();
        if ( inputPrefs.getBindAddress() != null ) {
            NetworkInterfaceDialog.convertToDotted(sb, inputPrefs.getBindAddress().getAddress());
            this.bindAddress = sb.toString();
        } else {
            this.bindAddress = "";
        }
        this.bindAll = inputPrefs.isBindAll();
        myPanel = new JPanel();
        getContentPane().add(myPanel);
        myPanel.setLayout(new BorderLayout());
        
        GridBagLayout gbLayout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        
        JPanel optionPanel = new JPanel();
        optionPanel.setLayout(gbLayout);
        
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(INSET_SIZE, INSET_SIZE, INSET_SIZE, INSET_SIZE);
        
        optionPanel.add(new JLabel(messages.getString("SetupDialog.label.port")), c);
        portTextField = new JTextField(5);
        portTextField.setText(String.valueOf(inputPrefs.getPort()));
        c.gridx = 1;
        c.gridy = 0;
        optionPanel.add(portTextField, c);
        
        JLabel validPorts = new JLabel();
        // The range shown here is only a hint; the OK action accepts any port from 1 to 65535 on
        // every platform.
        if ( System.getProperty("os.name").startsWith("Windows")) {
            validPorts.setText("(1-65535)");
        } else {
            validPorts.setText("(1024-65535)");
        }
        c.gridx = 2;
        c.gridy = 0;
        optionPanel.add(validPorts, c);
        
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 3;
        // A value of 0 means no port is recommended, and grid row 1 is then left empty.
        if ( recommendedPort != 0 ) {
            optionPanel.add(new JLabel(messages.getString("SetupDialog.label.recommendedPort1") + recommendedPort + messages.getString("SetupDialog.label.recommendedPort2")), c);
        }
        
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        optionPanel.add(new JLabel(messages.getString("SetupDialog.label.bonjourName")), c);
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 2;
        bonjourNameTextField = new JTextField(10);
        bonjourNameTextField.setText(inputPrefs.getBonjourName());
        optionPanel.add(bonjourNameTextField, c);
        
        
        final JRadioButton wirelessAddressButton = new JRadioButton();
        // The label starts with the widest possible dotted address so pack() sizes it for any
        // address; the real address is written into it near the end of the constructor.
        bindAddressLabel = new JLabel("255.255.255.255");
        final JButton changeBindAddressButton = new JButton();
        
        final JRadioButton bindAllButton = new JRadioButton();
        
        // If the Bonjour classes cannot be loaded, the NoClassDefFoundError is swallowed and the
        // combo box stays null, which the OK action and the final enable step both treat as JmDNS.
        try {
            if ( SyncDocs.isBonjourAvailable() ) {
                c.gridx = 0;
                // The combo box takes the next row (row 3), which pushes every later row down by
                // one.
                c.gridy++;
                c.gridwidth = 1;
                optionPanel.add(new JLabel(messages.getString("SetupDialog.label.zeroConfImplementation")), c);
                c.gridx = 1;
                c.gridwidth = 2;
                zeroConfImplementation = new JComboBox();
                zeroConfImplementation.addItem(SyncDocs.JM_DNS_IMPLEMENTATION);
                zeroConfImplementation.addItem(SyncDocs.BONJOUR_IMPLEMENTATION);
                optionPanel.add(zeroConfImplementation, c);
                zeroConfImplementation.setAction(new AbstractAction() {
                    private static final long serialVersionUID = 1L;
                    public void actionPerformed(ActionEvent event) {
                        // Index 0 is the JmDNS entry because it is added first; the bind controls
                        // are enabled only for that choice.
                        if ( zeroConfImplementation.getSelectedIndex() == 0 ) {
                            wirelessAddressButton.setEnabled(true);
                            bindAddressLabel.setEnabled(true);
                            changeBindAddressButton.setEnabled(true);
                            bindAllButton.setEnabled(true);
                        } else {
                            wirelessAddressButton.setEnabled(false);
                            bindAddressLabel.setEnabled(false);
                            changeBindAddressButton.setEnabled(false);
                            bindAllButton.setEnabled(false);
                        }
                    }
                });
                zeroConfImplementation.setSelectedItem(inputPrefs.getZeroConfImplementation());
            }
        } catch ( NoClassDefFoundError ncdfe ) {
            // nothing to do
        }
        
        
        
        final ButtonGroup bindGroup = new ButtonGroup();
        
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 1;
        wirelessAddressButton.setAction(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent event) {
                bindAll = false;
            }
        });
        wirelessAddressButton.setText(messages.getString("SetupDialog.label.bindToAddress"));
        if ( bindAll == false ) {
            wirelessAddressButton.setSelected(true);
        }
        bindGroup.add(wirelessAddressButton);
        optionPanel.add(wirelessAddressButton, c);
        
        
        c.gridx = 1;
        optionPanel.add(bindAddressLabel, c);

        
        c.gridx = 2;
        changeBindAddressButton.setAction(new AbstractAction() {
            private static final long serialVersionUID = 4362693482610592519L;
            public void actionPerformed(ActionEvent arg0) {
                try {
                    InetAddress networkInterface = null;
                    // Moves the entry whose display address matches the current bind address to
                    // the front of the list, so the chooser offers it first.
                    List ifaceList = NetworkInterfaceDialog.getAllNetworkInterfaces();
                    List networkInterfaces = NetworkInterfaceDialog.buildInterfaceList(ifaceList);
                    if (bindAddress != null) {
                        Iterator networkInterfaceIter = networkInterfaces.iterator();
                        NetworkDetails details;
                        while (networkInterfaceIter.hasNext()) {
                            details = (NetworkDetails) networkInterfaceIter.next();
                            if (details.getInetAddressForDisplay().equals(bindAddress)) {
                                networkInterfaceIter.remove();
                                networkInterfaces.add(0, details);
                                break;
                            }
                        }
                    }
                    networkInterface = SyncDocs.getUserChoiceOfInterface(syncDocs.getMessages(), frame, networkInterfaces, (bindAddress != null));
                    // A null result leaves the current bind address and its label unchanged.
                    if (networkInterface != null) {
                        StringBuffer sb = new StringBuffer();
                        NetworkInterfaceDialog.convertToDotted(sb, networkInterface.getAddress());
                        bindAddress = sb.toString();
                        bindAddressLabel.setText(bindAddress);
                    }
                } catch (SocketException e) {
                    JOptionPane.showMessageDialog(frame, messages.getString("SetupDialog.label.networkInterfacesNotFound"), messages.getString("SetupDialog.title.networkInterfacesNotFound"), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        changeBindAddressButton.setText(messages.getString("SetupDialog.button.change"));
        optionPanel.add(changeBindAddressButton, c);
        
        
        c.gridx = 0;
        c.gridy++;
        bindAllButton.setAction(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent event) {
                try {
                    List inetAddressList = SyncDocs.getAllInetAddresses();
                    // With more than three addresses a warning is shown, but binding to all
                    // addresses is still chosen afterwards.
                    if ( inetAddressList.size() > 3 ) {
                        JOptionPane.showMessageDialog(frame, messages.getString("SetupDialog.label.bindToAllNotRecommended"), messages.getString("SetupDialog.title.bindToAllNotRecommended"), JOptionPane.WARNING_MESSAGE);
                    }
                } catch (SocketException e) {
                    // When the addresses cannot be listed, the warning is skipped and bindAll is
                    // still set to true.
                    e.printStackTrace();
                }
                bindAll = true;
            }
        });
        bindAllButton.setText(messages.getString("SetupDialog.label.bindToAllAddresses"));
        if ( bindAll == true ) {
            bindAllButton.setSelected(true);   
        }
        bindGroup.add(bindAllButton);
        optionPanel.add(bindAllButton, c);

        
        c.gridy++;
        c.gridx = 0;
        optionPanel.add(new JLabel(messages.getString("SetupDialog.label.checkForNewVersions")), c);
        
        
        ButtonGroup checkFrequencyGroup = new ButtonGroup();
        // The stored frequency sets the field's starting value, so OK keeps it unless one of the
        // frequency buttons is clicked.
        checkVersionFreqInDays = inputPrefs.getCheckVersionFreqInDays();
        c.gridx = 1;
        JRadioButton onceADay = new JRadioButton();
        onceADay.setAction(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent event) {
                checkVersionFreqInDays = 1;
            }
        });
        checkFrequencyGroup.add(onceADay);
        onceADay.setText(messages.getString("SetupDialog.label.daily"));
        if (checkVersionFreqInDays != 7 || checkVersionFreqInDays != 0) {
            onceADay.setSelected(true);
        }
        optionPanel.add(onceADay, c);

        
        c.gridx = 2;
        JRadioButton onceAWeek = new JRadioButton();
        onceAWeek.setAction(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent event) {
                checkVersionFreqInDays = 7;
            }
        });
        checkFrequencyGroup.add(onceAWeek);
        onceAWeek.setText(messages.getString("SetupDialog.label.weekly"));
        // Selecting another button in the same group deselects the daily button, so the weekly and
        // never checks that follow decide the selection the dialog opens with.
        if (checkVersionFreqInDays == 7) {
            onceAWeek.setSelected(true);
        }
        optionPanel.add(onceAWeek, c);

        
        c.gridy++;
        c.gridx = 1;
        JRadioButton never = new JRadioButton();
        never.setAction(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent event) {
                checkVersionFreqInDays = 0;
            }
        });
        checkFrequencyGroup.add(never);
        never.setText(messages.getString("SetupDialog.label.never"));
        if (checkVersionFreqInDays == 0) {
            never.setSelected(true);
        }
        optionPanel.add(never, c);
        
        
        c.gridx = 2;
        JButton checkNow = new JButton();
        checkNow.setAction(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent event) {
                Boolean newVersionAvailable = syncDocs.isNewVersionAvailable();
                // A null result means no answer was obtained, so the up-to-date message appears
                // only when the check reports false.
                if ( newVersionAvailable != null && newVersionAvailable == false ) {
                    JOptionPane.showMessageDialog(null, messages.getString("SetupDialog.label.syncDocsUpToDate"));
                }
            }
        });
        checkNow.setText(messages.getString("SetupDialog.button.checkNow"));
        optionPanel.add(checkNow, c);
        
        
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 3;
        // The checkbox is read only when OK is pressed, so it needs no action of its own.
        final JCheckBox useUserDirForDownloads = new JCheckBox(messages.getString("SetupDialog.label.useUserDir"));
        if ( inputPrefs.isUseUserDirForDownloads() ) {
            useUserDirForDownloads.setSelected(true);
        }
        optionPanel.add(useUserDirForDownloads, c);
        
        c.gridwidth = 1;
        
        myPanel.add("Center", optionPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        final JButton okButton = new JButton();
        final JButton cancelButton = new JButton();
        
        Action okActionListener = new AbstractAction() {
            private static final long serialVersionUID = -5006811889823988629L;
            public void actionPerformed(ActionEvent actionEvent) {
                okSelected = true;
                int port = 0;
                try {
                    // Text such as "abc" throws here and leaves port at 0, while "70000" parses
                    // but is rejected by the range check; in both cases control jumps to the catch
                    // and the invalid-port message below.
                    port = Integer.parseInt(portTextField.getText());
                    if (port < 1 || port > 65535) {
                        throw new NumberFormatException();
                    }
                    
                    String bonjourName = bonjourNameTextField.getText().trim();
                    if ( SyncDocs.isEmpty(bonjourName) ) {
                        JOptionPane.showMessageDialog(frame, messages.getString("SetupDialog.label.pleaseEnterBonjourName"), messages.getString("SetupDialog.title.pleaseEnterBonjourName"), JOptionPane.ERROR_MESSAGE);
                        return;
                    } else if ( bonjourName.indexOf(".") > -1 ) {
                        JOptionPane.showMessageDialog(frame, messages.getString("SetupDialog.label.bonjourNameCannotContainPeriod"), messages.getString("SetupDialog.title.bonjourNameCannotContainPeriod"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    
                    InetAddress inetAddress = null;
                    try {
                        // An empty bind address leaves inetAddress null.
                        if ( !(SyncDocs.isEmpty(bindAddress)) ) {
                            inetAddress = NetworkInterfaceDialog.convertToInetAddress(bindAddress);
                        }
                        // Binding to one address requires an address to have been chosen; the
                        // dialog stays open until one is picked.
                        if ( wirelessAddressButton.isSelected() && SyncDocs.isEmpty(bindAddress) ) {
                            JOptionPane.showMessageDialog(frame, messages.getString("SetupDialog.label.setBindingAddress"), messages.getString("SetupDialog.title.setBindingAddress"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    } catch ( UnknownHostException uhe ) {
                        JOptionPane.showMessageDialog(frame, messages.getString("SetupDialog.label.invalidNetworkInterface"), messages.getString("SetupDialog.title.invalidNetworkInterface"), JOptionPane.ERROR_MESSAGE);
                        // When the text cannot be converted, an error is shown and the previously
                        // stored bind address is used instead, and saving continues.
                        inetAddress = inputPrefs.getBindAddress();
                    }
                    
                    // JmDNS is the default when the combo box was never created.
                    String zeroConfImplementationStr = SyncDocs.JM_DNS_IMPLEMENTATION;
                    if ( zeroConfImplementation != null ) {
                        zeroConfImplementationStr = zeroConfImplementation.getSelectedItem().toString();
                    }
                    prefs = new Preferences(port, bonjourName, inetAddress, checkVersionFreqInDays, bindAll, useUserDirForDownloads.isSelected(), zeroConfImplementationStr);
                    
                    // Hiding the modal dialog lets the constructor, and so the caller, continue.
                    setVisible(false);
                } catch (NumberFormatException nfe) {
                    // do nothing here, the error dialog is displayed below
                }
                // This check runs after both a normal pass and the catch; a valid port never shows
                // the message.
                if (port < 1 || port > 65535) {
                    JOptionPane.showMessageDialog(frame, messages.getString("SetupDialog.label.invalidPort"), messages.getString("SetupDialog.title.invalidPort"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        Action cancelActionListener = new AbstractAction() {
            private static final long serialVersionUID = -3865916887584095101L;
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
            }   
        };
        
        // Escape maps to cancel only when cancelling is allowed, while Enter always triggers the
        // OK action.
        if ( allowCancel ) {
            InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "ESCAPE");
            rootPane.getActionMap().put("ESCAPE", cancelActionListener);
        }
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.put(KeyStroke.getKeyStroke("ENTER"), "ENTER");
        rootPane.getActionMap().put("ENTER", okActionListener);
        
        okButton.setAction(okActionListener);
        okButton.setText(messages.getString("SyncDocs.button.OK"));
        
        if ( allowCancel ) {
            cancelButton.setAction(cancelActionListener);
            cancelButton.setText(messages.getString("SyncDocs.button.cancel"));
        }

        // On macOS Cancel is placed before OK; on other systems OK comes first.
        if ( System.getProperty("os.name").startsWith("Mac")) {
            if ( allowCancel == true ) {
                buttonPanel.add(cancelButton);
            }
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(okButton);
            if ( allowCancel == true ) {
                buttonPanel.add(cancelButton);
            }
        }
        
        
        myPanel.add("South", buttonPanel);
        
        
        // Sets the initial enabled state of the bind controls. They are enabled when there is no
        // combo box, as JmDNS is then used, or when JmDNS is selected in it.
        if ( zeroConfImplementation == null || zeroConfImplementation.getSelectedIndex() == 0  ) {
            wirelessAddressButton.setEnabled(true);
            bindAddressLabel.setEnabled(true);
            changeBindAddressButton.setEnabled(true);
            bindAllButton.setEnabled(true);
        } else {
            wirelessAddressButton.setEnabled(false);
            bindAddressLabel.setEnabled(false);
            changeBindAddressButton.setEnabled(false);
            bindAllButton.setEnabled(false);
        }
        
        pack();
        int totalWidth = 0;
        // Minimum width is the combined preferred width of the bind-to-address row plus three
        // insets, e.g. 150 + 110 + 80 + 6 = 346 pixels, and the minimum height is kept from the
        // packed layout.
        double width = wirelessAddressButton.getPreferredSize().getWidth();
        width += bindAddressLabel.getPreferredSize().getWidth();
        width += changeBindAddressButton.getPreferredSize().getWidth();
        totalWidth = (int)width + (INSET_SIZE * 3);
        int height = (int)getMinimumSize().getHeight();
        setMinimumSize(new Dimension(totalWidth, height));
        // The label gets the real address only after its width has been measured with the
        // placeholder text.
        bindAddressLabel.setText(bindAddress);
        
        setLocationRelativeTo(frame);
        // The constructor blocks here until the dialog is hidden.
        setVisible(true);
    }

    public boolean wasOkSelected() {
        return okSelected;
    }

    public Preferences getPrefs() {
        return prefs;
    }
}
