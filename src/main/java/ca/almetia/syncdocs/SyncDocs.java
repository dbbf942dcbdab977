package ca.almetia.syncdocs;

import ca.almetia.web.IRequestHandler;
import ca.almetia.web.ParsedHTTPRequest;
import ca.almetia.web.TeenyWeb;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class SyncDocs implements FileReceivedHandler, IRequestHandler, IExceptionCallback, ITerminatedCallback, PropertyChangeListener {
	
	/**
	 * For dealing with the JmDNS implementation.
	 */
	public static final String JM_DNS_IMPLEMENTATION = "JmDNS";
	
	/**
	 * For dealing with Apple's Bonjour implementation.
	 */
	public static final String BONJOUR_IMPLEMENTATION = "Bonjour";
	
	/**
	 * Constant reference to the current version.  Must be
	 * set prior to release.
	 */
	public static final String VERSION = "0.6.7";
	
	/**
	 * Format string for XML ISO 8601 date format.  Discrepancies
	 * with the web standard are that the timezone hour and minute
	 * are joined, and 24 hour time is used (no am/pm).
	 */ 
	private static final String XML_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZ";
	
	/**
	 * Buffer size for transferring documents.
	 */
	private static int BUFFER_SIZE = 1024 * 4;
	
	/**
	 * Milliseconds in one day.
	 */
	private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000l;
	
	/**
	 * Constant for filetype.
	 */
	private static final String FILE_TYPE = "filetype";
	
	/**
	 * Constant for App ID.
	 */
	private static final String APP_ID = "appId";
	
	/**
	 * Constant for App Name.
	 */
	private static final String APP_NAME = "appName";
	
	/**
	 * Constant for dir.
	 */
	private static final String DIR = "dir";
	
	/**
	 * Pattern for decoding the version number contained in
	 * a 'SyncDocs-x.x.x.zip' found on the download page.
	 */
	private static Pattern SYNCDOCS_VERSION_PATTERN = Pattern.compile("SyncDocs-([0-9\\.]*).zip");
	
	/**
	 * Width of inset used for calculating minimum sizes.
	 */
	private static final int INSET = 20;
	
	/**
	 * Actual port that the web server is listening on.
	 */
	private int port;
	
	/**
	 * Port that the web server is intending to listen on.
	 */
	private int recommendedPort;
	
	/**
	 * Set when the recommended port turned out to be in use, so that
	 * subsequent calls to the setup dialog do not present it again.
	 */
	private boolean recommendedPortInUse;
	
	/**
	 * Name to be used in the zeroconf process, resulting in this software being
	 * pointed to by a URL such as, in the case of Bonjour, 'syncdocs.local.'
	 */
	private String serviceName;
	
	/**
	 * Address of the network interface that the web server is bound to.
	 */
	private InetAddress bindAddress;
	
	/**
	 * Represents which implementation of zeroconf will be used, either
	 * JM_DNS_IMPLEMENTATION or BONJOUR_IMPLEMENTATION.
	 */
	private String zeroConfImplementation;
	
	/**
	 * The number of days between checks for a newer version of the software.
	 * 0 means to not check at all.
	 */
	private int checkVersionFreqInDays;
	
	/**
	 * The last time that the check for a new version was completed.
	 */
	private long lastCheckedVersion = 0;
	
	/**
	 * Determines who to bind to:  all addresses, or just one.
	 */
	private boolean bindAll = true;
	
	/**
	 * Determines if downloads will go into the users home
	 * directory, or just the downloads subdirectory.
	 */
	private boolean useUserDirForDownloads = false;
	
	/**
	 * Web server that is used to receive requests for file
	 * lists and files.
	 */
	private TeenyWeb webServer;
	
	/**
	 * Panel onto which files which should be available for
	 * download can be dragged and dropped.
	 */
	private DropPanel dropPanel;
	
	/**
	 * Main application frame reference.
	 */
	JFrame appFrame;
	
	/**
	 * Panel containing all the buttons at the south side of the app.
	 */
	JPanel buttonPanel;
	
	/**
	 * Label showing the welcome message.
	 */
	JLabel welcomeLabel;
	
	/**
	 * Button for showing other available languages.
	 */
	JButton languagesButton;
	
	/**
	 * Button for showing the downloads directory.
	 */
	JButton showDownloadsButton;
	
	/**
	 * Button for setting up all of the SyncDocs components.
	 */
	JButton setupButton;
	
	/**
	 * Button explaining how to synchronise.
	 */
	JButton syncButton;
	
	/**
	 * Button for removing selected files from the app.
	 */
	JButton removeButton;
	
	/**
	 * Button for accessing online help.
	 */
	JButton helpButton;
	
	/**
	 * Internal map which contains lists, keyed on app ID,
	 * of the file names that were sent in file lists.
	 */
	private ListHashMap fileMap;

	/**
	 * Map used for determining which mime type header
	 * is used for any given file type.
	 */
	private static final HashMap mimeTypes = new HashMap();
	
	/**
	 * List of ZeroConfThread objects, one for each address
	 * that SyncDocs has bound to.
	 */
	private List zeroConfThreads;
	
	/**
	 * All user visible strings for localisation purposes.  It also
	 * notifies the application when the user's language changes.
	 */
	Messages messages;

	/**
	 * List of all apps that can be started for showing a folder.
	 */
	static final List SHOW_DIR_APP_LIST = new ArrayList();
	static {
		SHOW_DIR_APP_LIST.add("nautilus");
		SHOW_DIR_APP_LIST.add("konqueror");
	}
	
	/**
	 * List of all apps that can be started for viewing
	 * web pages.
	 */
	static final List SHOW_SITE_APP_LIST = new ArrayList();
	static {
		SHOW_SITE_APP_LIST.add("firefox");
		SHOW_SITE_APP_LIST.add("opera");
		SHOW_SITE_APP_LIST.add("konqueror");
		SHOW_SITE_APP_LIST.add("epiphany");
		SHOW_SITE_APP_LIST.add("mozilla");
		SHOW_SITE_APP_LIST.add("netscape");
	}

	/**
	 * Constructor.  Initialises fields and registers a
	 * shutdown hook.
	 */
	public SyncDocs() {
		mimeTypes.put("gif", "image/gif");
		mimeTypes.put("jpg", "image/jpeg");
		mimeTypes.put("jpeg", "image/jpeg");
		mimeTypes.put("png", "image/png");
		mimeTypes.put("pdf", "application/pdf");
		
		fileMap = new ListHashMap();
		zeroConfThreads = new ArrayList();
		
		messages = new Messages();
		messages.registerListener(this);
		
		//	Add a shutdown hook to cleanly terminate TeenyWeb
		Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));
	}
	
	/**
	 * Method which will return true if a String is either
	 * null or contains only whitespace.
	 *
	 * @param	input	input to check
	 * 
	 * @return	true if null or blank
	 */
	public static boolean isEmpty(String input) {
		if (input == null) {
			return true;
		}
		
		if (input.trim().length() == 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Method for closing the application, saving the
	 * preferences, and terminating advertising on the
	 * network if any is taking place.
	 */
	final void endApp() {
		//	Close the UI screen
		if(appFrame != null) {
			new HideFrameThread(this).start();
		}
		
		//	Save the preferences
		if(port != 0 && !isEmpty(serviceName) && dropPanel != null) {
			File setupFile = getSetupFile();
			System.out.println("Saving preferences to '" + setupFile.getAbsolutePath() + "'.");
			saveSetup(port, serviceName, dropPanel.getFilenameList());
			System.out.println("Preferences successfully saved.");
		}
		
		System.out.flush();
		System.out.println("Shutting down web server and Bonjour.");
		
		unbindZeroConf(5000);
		
		try {
			if (webServer != null) {
				webServer.stopServer();
			}
			System.out.println("Clean web server exit.");
		} catch(IOException ioe) {
			//	Force the exit if the server can't be stopped cleanly.
			System.out.println("Killing the web server.");
			System.out.flush();
			System.exit(0);
		}
		
	}

	/**
	 * Asks the zero-conf threads to withdraw their services.  A positive time
	 * waits that long for them to end, then quits; 0 waits until they end, so
	 * that new ones do not clash with them; a negative time does not wait.
	 */
	private void unbindZeroConf(int timeUntilExit) {
		List prevZeroConfThreads = zeroConfThreads;
		
		String threads = oneOrMoreWithPrefix("There is ", "There are ", zeroConfThreads.size(), " thread", " threads");
		System.out.println(threads + " to stop.");
		synchronized(zeroConfThreads) {
			Iterator zeroConfThreadIter = zeroConfThreads.iterator();
			while(zeroConfThreadIter.hasNext()) {
				ZeroConfThread thread = (ZeroConfThread) zeroConfThreadIter.next();
				System.out.println("Calling unbind on " + thread.getName() + ".");
				thread.unbind();
			}
		}
		
		zeroConfThreads = new ArrayList();
		
		if(timeUntilExit >= 0) {
			long exitTime = System.currentTimeMillis() + timeUntilExit;
			
			synchronized(prevZeroConfThreads) {
				while(prevZeroConfThreads.size() != 0) {
					long now = System.currentTimeMillis();
					if(timeUntilExit > 0 && now >= exitTime) {
						System.err.println("Bonjour is taking too long to shutdown.  Force quitting.");
						System.exit(0);
					}
		
					try {
						prevZeroConfThreads.wait(timeUntilExit > 0 ? exitTime - now : 0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Main application entry point.
	 *
	 * @param	args	program arguments
	 */
	public static void main(String[] args) {
		SyncDocs syncDocs = new SyncDocs();
		syncDocs.run();
	}
	
	/**
	 * Internal application entry point.  This allows
	 * it to run with a top level code object that is
	 * not static.
	 */
	private void run() {
		System.out.print("SyncDocs version " + VERSION + " starting, " + "running on:  " + 
				System.getProperty("os.name"));
		System.out.print(" (OS version " + System.getProperty("os.version") + ")");
		System.out.println(" with Java " + System.getProperty("java.version") + ".");
		
		JFrame frame = new JFrame("SyncDocs");
		this.appFrame = frame;
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());

		Action locationResetListener = new ResetLocationAction(this, frame);
		InputMap inputMap = frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke ctrlR = KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK);
		inputMap.put(ctrlR, "CTRL-R");
		frame.getRootPane().getActionMap().put("CTRL-R", locationResetListener);

		Action sizeResetListener = new ResetSizeAction(this, frame);
		KeyStroke ctrlS = KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK);
		inputMap.put(ctrlS, "CTRL-S");
		frame.getRootPane().getActionMap().put("CTRL-S", sizeResetListener);

		welcomeLabel = new JLabel(messages.getString("SyncDocs.label.dragFilesBelow"));
		frame.getContentPane().add(welcomeLabel, BorderLayout.NORTH);
		dropPanel = new DropPanel(this);
		frame.getContentPane().add(dropPanel, BorderLayout.CENTER);
		
		this.createButtonPanel(frame, dropPanel);
		
		frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		frame.pack();
		frame.setVisible(true);
		
		if(!loadSetup(frame)) {
			boolean allowCancel = false;
			setRecommendedPort();
			port = recommendedPort;
			runSetup(frame, this, allowCancel);
		}
	}
	
	/**
	 * Method for returning the file to be used for
	 * persisting SyncDocs settings.  Depending on the
	 * OS, it will either be a dot file or not.
	 * 
	 * @return	setup File
	 */
	private File getSetupFile() {
		String setupFilename;
		if(isRunningOnWindows()) {
			setupFilename = "SyncDocs.conf";
		} else {
			setupFilename = ".syncdocs";
		}
		
		return new File(System.getProperty("user.home") + File.separator + setupFilename);
	}
	
	/**
	 * Will return true if the operating system is Windows.
	 * 
	 * @return	true if running on Windows
	 */
	private boolean isRunningOnWindows() {
		if(System.getProperty("os.name").indexOf("Windows") > -1) {
			return true;
		}

		return false;
	}

	/**
	 * Loads the setup from the setup file, configures the
	 * recommended port appropriately, displays the files in
	 * the drop panel, and binds the web server and zeroconf.
	 * 
	 * @return	true if routine completed successfully, false otherwise
	 */
	private boolean loadSetup(JFrame frame) {
		setRecommendedPort();
		
		try {
			File setupFile = getSetupFile();
			Properties props = new Properties();
			if(setupFile.canRead()) {
				InputStream is = new FileInputStream(setupFile);
				try {
					props.load(is);
				} finally {
					is.close();
				}
			} else {
				this.port = this.recommendedPort;
				this.serviceName = "SyncDocs";
			}
			
			List files = readFiles(props, "filename");
			this.dropPanel.addFiles(files);

			try {
				port = Integer.parseInt(props.getProperty("port"));
			} catch (Exception e) {
				port = recommendedPort;
			}
			
			if (serviceName == null) {
				serviceName = props.getProperty("serviceName");
			}
			
			String bindAddressString = props.getProperty("bindAddress");
			String bindAllProp = props.getProperty("bind.all");
			if (bindAllProp == null) {
				List allInetAddresses = getAllInetAddresses();
				if (allInetAddresses.size() < 4) {
					bindAll  = true;
				} else {
					bindAll = false;
					if (bindAddressString == null) {
						List ifaceList = NetworkInterfaceDialog.getAllNetworkInterfaces();
						List networkInterfaces = NetworkInterfaceDialog.buildInterfaceList(ifaceList);
						bindAddress = getUserChoiceOfInterface(messages, frame, networkInterfaces, false);
					}
				}
			} else {
				bindAll = parseBoolean(bindAllProp);
			}
			
			if(serviceName != null && serviceName.indexOf(".") > -1) {
				JOptionPane.showMessageDialog(frame, messages.getString("SyncDocs.error.bonjourNameHasPeriod"), 
						messages.getString("SyncDocs.title.invalidBonjourName"), JOptionPane.ERROR_MESSAGE);
			}

			boolean isBonjourAvailable = isBonjourAvailable();
			zeroConfImplementation = props.getProperty("zeroConf.impl");
			if (zeroConfImplementation == null) {
				if (isBonjourAvailable) {
					System.out.println("SyncDocs now supports Apple's Bonjour implementation, and it's available.");
					System.out.println("Bonjour will be used instead of JmDNS.");
					zeroConfImplementation = BONJOUR_IMPLEMENTATION;
				} else {
					System.out.println("Bonjour is not available.  JmDNS will be used instead of Bonjour.");
					zeroConfImplementation = JM_DNS_IMPLEMENTATION;
				}
			} else {
				if (BONJOUR_IMPLEMENTATION.equals(zeroConfImplementation)) {
					if (isBonjourAvailable) {
						System.out.println("Bonjour is available and has been configured in the setup.");
						System.out.println("Bonjour will be used.");
					} else {
						System.out.println("Bonjour was configured, but it's not available.");
						System.out.println("JmDNS will be used instead of Bonjour.");
						zeroConfImplementation = JM_DNS_IMPLEMENTATION;
					}
				} else {
					if (isBonjourAvailable) {
						System.out.println("Bonjour is available, but JmDNS has been configured in the setup.");
					} else {
						System.out.println("JmDNS was configured and Bonjour is not available.");
					}
					System.out.println("JmDNS will be used instead of Bonjour.");
					zeroConfImplementation = JM_DNS_IMPLEMENTATION;
				}
			}

			try {
				int width = Integer.parseInt(props.getProperty("frame.width"));
				int height = Integer.parseInt(props.getProperty("frame.height"));
				appFrame.setSize(width, height);
			} catch(Exception e) {
				//	Do nothing so that the application retains the
				//	size it had at launch.
			}
			
			try {
				int x = Integer.parseInt(props.getProperty("frame.x"));
				int y = Integer.parseInt(props.getProperty("frame.y"));
				appFrame.setLocation(x, y);
			} catch(Exception e) {
				//	Do nothing so that the application retains the
				//	location it had at launch.
			}
			
			try {
				this.checkVersionFreqInDays = Integer.parseInt(props.getProperty("check.frequency"));
				this.lastCheckedVersion = Long.parseLong(props.getProperty("check.last"));
			} catch(Exception e) {
				// Do nothing, and keep the current values.
			}
			
			if (checkVersionFreqInDays != 0) {
				long nextCheck = lastCheckedVersion + (checkVersionFreqInDays * ONE_DAY_IN_MILLIS);
				if (System.currentTimeMillis() > nextCheck) {
					isNewVersionAvailable();
				} else {
					System.out.println("No need to check for a new version until:  " + new Date(nextCheck) + ".");
				}
			}
			
			String useUserDir = props.getProperty("useUserDirForDownloads");
			if ("true".equals(useUserDir)) {
				useUserDirForDownloads = true;
			}
			
			if (bindAddressString != null) {
				try {
					bindAddress = NetworkInterfaceDialog.convertToInetAddress(bindAddressString);
				} catch (UnknownHostException e) {
					JOptionPane.showMessageDialog(frame, messages.getString("SyncDocs.error.invalidNetworkInterface"), 
							messages.getString("SyncDocs.title.invalidNetworkInterface"), JOptionPane.ERROR_MESSAGE);
					bindAddress = null;
					return false;
				}
			}
			
			if (!bindWebServer(frame)) {
				return false;
			}

			bindZeroConf(frame);
			
			return true;

		} catch (IOException ioe) {
			return false;
		}
	}

	private boolean parseBoolean(String input) {
		return "true".equalsIgnoreCase(input);
	}

	private boolean bindWebServer(JFrame frame) {
		long startTime = System.currentTimeMillis();
		System.out.println("Attempting to bind on port " + port + ".");
		while(true) {
			try {
				//	Bind the app to the TCP interface as specified,
				//	and this will start listening for incoming 
				//	connections.
				webServer = new TeenyWeb(port, this);
				
				System.out.println("Web server ready, listening on port " + port + ".");
				
				break;
			} catch(IOException bindException) {
				if (port == recommendedPort) {
					recommendedPortInUse = true;
				}
				
				port++;
				if (port > 65535) {
					port = 8080;
				}
				
				if (startTime + 2000 < System.currentTimeMillis()) {
					System.out.println("Unable to find a port after checking for 2 seconds.");
					handleBindException(frame);
					webServer = null;
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Method for checking if the Bonjour (Apple) implementation of
	 * zeroconf is available.
	 * 
	 * @return	true if Bonjour is available
	 */
	public static boolean isBonjourAvailable() {
		try {
			if(!BonjourThread.isAvailable()) {
				return false;
			}
		} catch(NoClassDefFoundError ncdfe) {
			//	The Bonjour classes are not available.
			return false;
		} catch(UnsatisfiedLinkError ule) {
			//	The native Bonjour library could not be linked.
			System.out.println("Bonjour is not available due to an UnsatisfiedLinkError:  " + ule.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * Method for binding to the zeroconf resource via JmDNS or
	 * Bonjour, as determined by the zeroConfImplementation field.
	 *  
	 * @param	frame	parent frame if needed for dialogs
	 */
	private void bindZeroConf(JFrame frame) {
		if(this.zeroConfImplementation.equals(BONJOUR_IMPLEMENTATION)) {
			BonjourThread thread = new BonjourThread(bindAddress, serviceName, port, 
					zeroConfThreads, this, this);
			this.zeroConfThreads.add(thread);
			thread.start();
		} else {
			if (bindAll) {
				System.out.println("Binding to all addresses:  " + System.currentTimeMillis());
				List ifaceList;
				try {
					ifaceList = NetworkInterfaceDialog.getAllNetworkInterfaces();
				} catch (SocketException e) {
					JOptionPane.showMessageDialog(frame, messages.getString("SyncDocs.error.unableToFindInterfaces"), 
							messages.getString("SyncDocs.title.unableToFindInterfaces"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				Iterator ifaceIter = ifaceList.iterator();
				while (ifaceIter.hasNext()) {
					NetworkInterface iface = (NetworkInterface) ifaceIter.next();
					Enumeration interfaceEnum = iface.getInetAddresses();
					while (interfaceEnum.hasMoreElements()) {
						InetAddress address = (InetAddress) interfaceEnum.nextElement();
						if (address.isLoopbackAddress())
							continue;
						else if (address.getAddress().length == 4) {	// IPv4 addresses only
							JmDNSThread thread = new JmDNSThread(address, serviceName, port, 
									zeroConfThreads, this, this);
							this.zeroConfThreads.add(thread);
							thread.start();
						}
					}
				}
				System.out.println("All threads started:  " + System.currentTimeMillis());

			} else {
				JmDNSThread thread = new JmDNSThread(bindAddress, serviceName, port, 
						zeroConfThreads, this, this);
				this.zeroConfThreads.add(thread);
				thread.start();
			}
		}
	}
	
	public static List getAllInetAddresses() throws SocketException {
		List retVal = new ArrayList();
		List ifaceList = NetworkInterfaceDialog.getAllNetworkInterfaces();
		Iterator ifaceIter = ifaceList.iterator();
		while (ifaceIter.hasNext()) {
			NetworkInterface iface = (NetworkInterface) ifaceIter.next();
			Enumeration interfaceEnum = iface.getInetAddresses();
			while (interfaceEnum.hasMoreElements()) {
				InetAddress address = (InetAddress) interfaceEnum.nextElement();
				if (address.isLoopbackAddress())
					continue;
				else if (address.getAddress().length == 4) {	// IPv4 addresses only
					retVal.add(address.getAddress());
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Method which will determine if a new version of the application is available
	 * on SourceForge, and will notify the user of the option to download it, and
	 * remember when the last check was performed so that it's done
	 * periodically.
	 * 
	 * @return	true if a new version was found, false if not, null if the check failed
	 */
	public Boolean isNewVersionAvailable() {
		String syncDocsUrl = "http://sourceforge.net/projects/syncdocs/files/";
		String notesUrl = null;
		
		BufferedReader br = null;
		
		boolean checkFailed = true;
		try {
			System.out.println("Checking for latest version at:  '" + syncDocsUrl + "'.");
			URL url = new URL(syncDocsUrl);
			URLConnection conn = url.openConnection();
			br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			Matcher verMatcher;
			
			Version currentVersion = new Version(VERSION);
			Pattern notesPattern = null;
			boolean newVersion = false;
			
			String line = null;
			while((line = br.readLine()) != null) {
				verMatcher = SYNCDOCS_VERSION_PATTERN.matcher(line);
				
				Matcher notesMatcher = null;
				if(notesPattern != null) {
					notesMatcher = notesPattern.matcher(line);
				}
				
				if(verMatcher.find()) {
					this.lastCheckedVersion = System.currentTimeMillis();
					
					String versionToCheckAgainst = verMatcher.group(1);
					if (!currentVersion.isVersionAtLeast(versionToCheckAgainst)) {
						newVersion = true;
						System.out.println("Found new version:  '" + verMatcher.group(1) + "'.");
						if(notesPattern == null) {
							notesPattern = Pattern.compile("\\/project\\/syncdocs\\/syncdocs\\/" +
									verMatcher.group(1) + "\\/CHANGELOG.txt");
						}
					}
				}
				
				if(notesMatcher != null) {
					if(notesMatcher.find()) {
						if(notesUrl == null) {
							notesUrl = "http://downloads.sourceforge.net" + notesMatcher.group(0).replaceAll("&amp;", "&");
						}
					}
				}
			}
			
			if (newVersion) {
				Object[] options;
				if(notesUrl != null) {
					options = new Object[3];
					options[0] = messages.getString("SyncDocs.button.download");
					options[1] = messages.getString("SyncDocs.button.whatsNew");
					options[2] = messages.getString("SyncDocs.button.later");
				} else {
					options = new Object[2];
					options[0] = messages.getString("SyncDocs.button.download");
					options[1] = messages.getString("SyncDocs.button.later");
				}
				
				while(true) {
					int result = JOptionPane.showOptionDialog(null, 
							messages.getString("SyncDocs.label.newVersionAvailable"), 
							messages.getString("SyncDocs.title.newVersionAvailable"), 
							JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, 
							null, options, options[0]);

					if(result == 0) {
						String downloadUrl = "http://sourceforge.net/project/platformdownload.php?group_id=235152";
						launch(downloadUrl, SHOW_SITE_APP_LIST, 
								messages.getString("SyncDocs.error.unableToLaunchBrowser"), 
								messages.getString("SyncDocs.error.unableToLaunchBrowser2"));
					}
		
					if((options.length != 3) || (result != 1)) {
						break;
					}
					
					launch(notesUrl, SHOW_SITE_APP_LIST, 
							messages.getString("SyncDocs.error.unableToLaunchBrowser"), 
							messages.getString("SyncDocs.error.unableToLaunchBrowser2"));
				}
				
				return true;
			}
			
			checkFailed = false;
			return false;
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, messages.getString("SyncDocs.error.failedTryingToCheck"));
		} finally {
			if(br != null) {
				try { br.close(); } catch(IOException e) {}
			}
		}
		
		if(checkFailed) {
			return null;
		}
		
		return false;
	}

	public static InetAddress getNetworkInterface(Messages messages, JFrame frame) throws SocketException {
		InetAddress networkInterface = null;
		List ifaceList = NetworkInterfaceDialog.getAllNetworkInterfaces();
		List networkInterfaces = NetworkInterfaceDialog.buildInterfaceList(ifaceList);
		if(ifaceList.size() > 2) {
			networkInterface = getUserChoiceOfInterface(messages, frame, networkInterfaces, false);
		} else if(networkInterfaces.size() == 1) {
			NetworkDetails details = (NetworkDetails) networkInterfaces.get(0);
			return details.getInetAddress();
		}
		
		return networkInterface;
	}
	
	public static InetAddress getUserChoiceOfInterface(Messages messages, JFrame frame, List networkInterfaces, boolean allowCancel) {
		NetworkInterfaceDialog dialog = new NetworkInterfaceDialog(frame, messages, messages.getString("SyncDocs.label.pleaseSelectWirelessInterface"), allowCancel, networkInterfaces);
		return dialog.getSelectedAddress();
	}
	
	/**
	 * Reads the file list entries from the setup properties.
	 * 
	 * @param	props	properties to query
	 * @param	prefix	prefix to use for reading sequenced entries
	 * 
	 * @return	list of FileEntry objects
	 */
	private List readFiles(Properties props, String prefix) {
		ArrayList retVal = new ArrayList();
		
		int i = 0;
		while(true) {
			String filename = props.getProperty(prefix + "." + i);
			
			if(filename == null) {
				break;
			}
			
			String appId = props.getProperty(prefix + "." + i + "." + APP_ID);
			
			if (isEmpty(appId)) {
				appId = "#1";
			}
			
			retVal.add(new FileEntry(filename, appId));
			i++;
		}

		return retVal;
	}

	/**
	 * Will store the current settings and file list to
	 * the setup file so that they are remembered on the
	 * next launch.
	 * 
	 * @param	port	web server port
	 * @param	serviceName	service name
	 * @param	filenameList	list of FileEntry objects
	 */
	private void saveSetup(int port, String serviceName, List filenameList) {
		File setupFile = getSetupFile();
		OutputStream os = null;
		
		try {
			os = new FileOutputStream(setupFile);
			
			Properties props = new Properties();
			props.setProperty("port", port + "");
			props.setProperty("serviceName", serviceName);
			
			Iterator filenameIter = filenameList.iterator();
			int i = 0;
			while(filenameIter.hasNext()) {
				FileEntry fileEntry = (FileEntry) filenameIter.next();
				props.setProperty("filename." + i, fileEntry.getFileName());
				props.setProperty("filename." + i + "." + APP_ID, fileEntry.getAppId());
				i++;
			}

			//	Store the dimensions of the current app
			props.setProperty("frame.width", (int) this.appFrame.getSize().getWidth() + "");
			props.setProperty("frame.height", (int) this.appFrame.getSize().getHeight() + "");
			props.setProperty("frame.x", this.appFrame.getX() + "");
			props.setProperty("frame.y", this.appFrame.getY() + "");
			
			StringBuffer sb = new StringBuffer();
			if (bindAddress != null) {
				NetworkInterfaceDialog.convertToDotted(sb, bindAddress.getAddress());
				props.setProperty("bindAddress", sb.toString());
			}
			props.setProperty("bind.all", bindAll + "");
			props.setProperty("zeroConf.impl", zeroConfImplementation);
			props.setProperty("check.frequency", checkVersionFreqInDays + "");
			props.setProperty("check.last", lastCheckedVersion + "");
			props.setProperty("useUserDirForDownloads", useUserDirForDownloads + "");
			props.store(os, "Configuration file for SyncDocs");
			
			os.flush();
			os.close();
		} catch (IOException e) {
			//	Saving configuration issue is not fatal.  
			JOptionPane.showMessageDialog(null, messages.getString("SyncDocs.error.unableToSaveConfigFile") + setupFile.getAbsolutePath() + messages.getString("SyncDocs.error.unableToSaveConfigFile2"));
		} finally {
			if(os != null) {
				try { os.close(); } catch(IOException e) {}
			}
		}
	}

	/**
	 * Will run setup and display the settings dialog.
	 * 
	 * @param	frame	frame to display on top of
	 * @param	handler	class providing settings info requested
	 * @param	allowCancel	if true then the dialog can be cancelled
	 */
	final void runSetup(JFrame frame, IRequestHandler handler, boolean allowCancel) {
		setRecommendedPort();
		int usePort = recommendedPort;
		if (recommendedPortInUse) {
			usePort = 0;
		}
		
		Preferences newPrefs;
		while(true) {
			if (!bindAll && bindAddress == null) {
				try {
					bindAddress = getNetworkInterface(messages, frame);
				} catch (SocketException e1) {
					JOptionPane.showMessageDialog(frame, messages.getString("SyncDocs.error.noNetworkConnection"), 
							messages.getString("SyncDocs.title.noNetworkConnection"), JOptionPane.ERROR_MESSAGE);
					if (allowCancel) {
						return;
					}
					continue;
				}
			}
			
			Preferences prefs = new Preferences(port, serviceName, bindAddress, checkVersionFreqInDays, 
					bindAll, useUserDirForDownloads, zeroConfImplementation);
			SetupDialog setupDialog = new SetupDialog(this, frame, 
					messages.getString("SyncDocs.title.setup"), allowCancel, usePort, prefs);
			
			if(!allowCancel) {
				prefs.setPort(0);
			}
			
			if((allowCancel && (!setupDialog.wasOkSelected()))
					|| (allowCancel && (setupDialog.getPrefs() == null))) {
				return;
			}
			
			newPrefs = setupDialog.getPrefs();
			zeroConfImplementation = newPrefs.getZeroConfImplementation();
			useUserDirForDownloads = newPrefs.isUseUserDirForDownloads();
			checkVersionFreqInDays = newPrefs.getCheckVersionFreqInDays();

			if ((newPrefs.isBindAll() != prefs.isBindAll()) ||
					!safeEquals(newPrefs.getBindAddress(), prefs.getBindAddress())) {
				bindAll = newPrefs.isBindAll();
				bindAddress = newPrefs.getBindAddress();
			}
			
			if(newPrefs.getPort() != prefs.getPort() || webServer == null) {
				if (webServer != null) {
					try {
						webServer.stopServer();
					} catch (IOException e) {
						JOptionPane.showMessageDialog(frame, messages.getString("SyncDocs.error.cannotStopServer"), 
								messages.getString("SyncDocs.title.cannotStopServer"), JOptionPane.ERROR_MESSAGE);
					}
					webServer = null;
				}
				
				port = newPrefs.getPort();
				if(!bindWebServer(frame)) {
					continue;
				}
				
				serviceName = newPrefs.getBonjourName();
				bindAddress = newPrefs.getBindAddress();
				bindAll = newPrefs.isBindAll();
				
				if (webServer != null) {
					break;
				}
			} else {
				break;
			}
		}
		
		serviceName = newPrefs.getBonjourName();
		bindAddress = newPrefs.getBindAddress();
		bindAll = newPrefs.isBindAll();
		unbindZeroConf(0);
		bindZeroConf(frame);
	}

	private boolean safeEquals(InetAddress address1,
			InetAddress address2) {
		if ((address1 == null) && (address2 == null)) {
			return true;
		}
		
		if ((address1 == null) && (address2 != null)) {
			return false;
		}
		
		return address1.equals(address2);
	}

	/**
	 * This routine is called when the application fails to bind,
	 * and will display the appropriate error message to the user.
	 */
	private void handleBindException(JFrame frame) {
		
		JOptionPane.showMessageDialog(frame, messages.getString("SyncDocs.error.unableToFindOpenPort"), 
				messages.getString("SyncDocs.title.unableToFindOpenPort"), JOptionPane.ERROR_MESSAGE);
		if (this.port == this.recommendedPort) {
			this.recommendedPortInUse = true;
		}
	}
	
	/**
	 * Determines if it's on windows or not.  If it is then port
	 * recommendation is 80, otherwise it's 8080.
	 */
	private void setRecommendedPort() {
		if(recommendedPort != 0) {
			return;
		}
		
		if(isRunningOnWindows()) {
			recommendedPort = 80;
		} else {
			recommendedPort = 8080;
		}
	}
	
	/**
	 * Method for building the buttons along the bottom
	 * of the application.
	 *
	 * @param	frame	frame within which the button panel is being configured
	 * @param	dropPanel	drop panel for setting file remove target
	 */
	private void createButtonPanel(JFrame frame, DropPanel dropPanel) {
		this.buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		languagesButton = new JButton();
		AbstractAction languagesActionListener = new LanguagesAction(this);
		languagesButton.setAction(languagesActionListener);
		languagesButton.setText(messages.getString("SyncDocs.button.languages"));
		this.buttonPanel.add(languagesButton);
		
		showDownloadsButton = new JButton();
		AbstractAction showDownloadsActionListener = new DownloadsAction(this);
		showDownloadsButton.setAction(showDownloadsActionListener);
		showDownloadsButton.setText(messages.getString("SyncDocs.button.showDownloads"));
		this.buttonPanel.add(showDownloadsButton);
		
		setupButton = new JButton();
		AbstractAction setupActionListener = new SetupAction(this, frame);
		setupButton.setAction(setupActionListener);
		setupButton.setText(messages.getString("SyncDocs.button.setup"));
		this.buttonPanel.add(setupButton);
		
		syncButton = new JButton();
		AbstractAction syncActionListener = new SyncAction(this);
		syncButton.setAction(syncActionListener);
		syncButton.setText(messages.getString("SyncDocs.button.sync"));
		this.buttonPanel.add(syncButton);

		//	The remove button and the DELETE key both remove the
		//	selected rows of the drop panel.
		removeButton = new JButton();
		AbstractAction removeActionListener = new RemoveAction(this, dropPanel);
		removeButton.setAction(removeActionListener);
		removeButton.setText(messages.getString("SyncDocs.button.remove"));
		
		InputMap inputMap = frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke("DELETE"), "DELETE");
		
		frame.getRootPane().getActionMap().put("DELETE", removeActionListener);
		this.buttonPanel.add(removeButton);
		
		helpButton = new JButton();
		helpButton.setAction(new HelpAction(this));
		helpButton.setText(messages.getString("SyncDocs.button.help"));
		this.buttonPanel.add(helpButton);
		
	}


	/**
	 * Opens the target with the operating system's default handler, or on
	 * other Unix systems with the first available app from the list.
	 *
	 * @param	target	URL or path to open
	 * @param	appList	apps to try on other Unix systems
	 * @param	preMessage	start of the error message
	 * @param	postMessage	end of the error message
	 */
	public static void launch(String target, List appList, String preMessage, String postMessage) {

		try {
			String osName = System.getProperty("os.name");
			Process process = null;
			if (osName.startsWith("Windows")) {
				process = Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + target);
			} else if (osName.startsWith("Mac OS X")) {
				process = Runtime.getRuntime().exec("/usr/bin/open " + target);
			} else {
				launchUnix(target, appList, preMessage, postMessage);
				return;
			}
			
			//	Wait for the launched process in the background.
			final Process finalProcess = process;
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						finalProcess.waitFor();
					} catch(InterruptedException ie) {
						// Do nothing.
					}
				}
			});
			
			t.start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, preMessage + target + postMessage);
		}
	}

	private static void launchUnix(String target, List appList, String preMessage,
			String postMessage) throws IOException {
		try {
			String foundApp = null;
			Iterator appNameIter = appList.iterator();
			while (appNameIter.hasNext()) {
				String appName = (String) appNameIter.next();
				if (Runtime.getRuntime().exec(new String[] {"which", appName}).waitFor() == 0) {
					foundApp = appName;
					break;
				}
			}
			
			if (foundApp == null) {
				System.out.println("Unable to find any of:  " + appList + ".");
				JOptionPane.showMessageDialog(null, preMessage + target + postMessage);
				return;
			}
			
			Runtime.getRuntime().exec(new String[] {foundApp, target});
		} catch(InterruptedException e) {}
	}

	public void receiveFileName(String filename) {
	}

	public boolean canRead(ParsedHTTPRequest request) {
		if(isBuiltin(request)) {
			return true;
		}
		
		String dir = request.getParameter(DIR);
		if (dir != null) {
			return checkInDirectory(request);
		} else {
			File file = getFileInDownloadList(request);
			if(file != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean checkInDirectory(ParsedHTTPRequest request) {
		File file = validateRequestDir(request);
		if (file == null) {
			return false;
		}
		
		return file.exists();
	}

	private File getFileInDownloadList(ParsedHTTPRequest request) {
		String requestedFile = request.getFilename();
		List filenameList = this.dropPanel.getFilenameList();
		Iterator filenameIter = filenameList.iterator();
		while(filenameIter.hasNext()) {
			FileEntry fileEntry = (FileEntry) filenameIter.next();
			
			String appId = request.getParameter(APP_ID);
			if (!fileEntry.validateAppId(appId)) {
				continue;
			}
			
			File file = new File(fileEntry.getFileName());
			if(requestedFile.equals("/" + file.getName())) {
				if(file.exists()) {
					return file;
				}
			}
		}

		return null;
	}
	
	private String handleBuiltins(ParsedHTTPRequest request) {
		String requestedFile = request.getFilename();
		
		boolean listButNoParams = false;
		if ((requestedFile.equals("/list") || requestedFile.equals("/listWithDirs")) && !request.hasParameters()) {
			listButNoParams = true;
			System.out.println("List requested, but no parameters were supplied:  sending default page.");
			return this.getIndexPage();
		} else if(requestedFile.equals("/hash") && (request.getParameter("file") == null)) {
			System.out.println("Hash requested, but no file was supplied:  sending default page.");
			return this.getIndexPage();
		}
		
		boolean removeButNoParams = false;
		if (requestedFile.equals("/remove") && !request.hasParameters()) {
			removeButNoParams = true;
			System.out.println("Remove requested, but no parameters were supplied:  sending default page.");
			return getIndexPage();
		}
		
		if(requestedFile.equals("/") || requestedFile.equals("/index.html") 
				|| listButNoParams
				|| removeButNoParams) {
			return getIndexPage();
		}

		String appId = request.getParameter(APP_ID);
		String filetypes = request.getParameter(FILE_TYPE);
		
		if(requestedFile.equals("/list") || requestedFile.equals("/listWithDirs")) {
			if (filetypes == null && appId == null) {
				return getIndexPage();
			}
			
			return getListPage(request, filetypes);
		} else if(requestedFile.equals("/remove")) {
			if(isEmpty(appId)) {
				System.out.println("Remove requested, but no app ID was provided.  Sending 404.");
				return getIndexPage();
			}
			
			List fileList = (List) fileMap.get(appId);
			
			if(fileList != null) {
				this.dropPanel.removeFiles(appId, request.getParameter(APP_NAME), fileList);
				fileMap.remove(appId);
				String message = "Successfully removed " + oneOrMore(fileList.size(), "file", "files") + " from the list.";
				return message;
			}

			return "Remove request received before list request.  Nothing done.";
		} else if(requestedFile.equals("/hash")) {
			ParsedHTTPRequest newRequest = ParsedHTTPRequest.parseRequest("/" 
					+ request.getParameter("file") + "?" + request.getCookedParams());
            InputStream is = newRequest.getFilename().equals("/hash") ? null : getInputStream(newRequest);
            if (is == null) {
            	return "The parameters did not refer to a valid file.";
            }
            
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] inputFileInBytes = getInputFileAsBytes(is);
				byte[] digest = md5.digest(inputFileInBytes);
				is.close();
				
				return convertBytesToHexString(digest);
			} catch (IOException e) {
				return "Unable to compute hash:  cannot read file.";
			} catch (NoSuchAlgorithmException e) {
				return "Unable to compute hash:  MD5 not supported.";
			} finally {
				try { is.close(); } catch(IOException e) {}
			}
		}

		return null;
	}

	/**
	 * Converts a byte array to an upper case hexadecimal string.
	 *
	 * @param	array	byte array to convert to a hexadecimal string.
	 * 
	 * @return	array's values in hexadecimal notation
	 */
	public static String convertBytesToHexString(byte[] array) {
		StringBuffer sb = new StringBuffer(array.length * 2);
		for(int x = 0; x < array.length; x++) {
			String byteAsString = Integer.toHexString(array[x]).toUpperCase();
			if (byteAsString.length() == 1) {
				sb.append("0");
				sb.append(byteAsString);
			} else if (byteAsString.length() == 2) {
				sb.append(byteAsString);
			} else {
				sb.append(byteAsString.substring(byteAsString.length() - 2));
			}
		}
		
		return sb.toString();
	}

	private void transfer(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		
		while(true) {
			int len = is.read(buffer);
			if(len == -1) {
				return;
			}
			
			os.write(buffer, 0, len);
		}
	}

	private byte[] getInputFileAsBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		transfer(is, bos);
		
		return bos.toByteArray();
	}

	private String oneOrMore(int i, String singular, String plural) {
		if(i == 1) {
			return "1 " + singular;
		}

		return i + " " + plural;
	}

	private String oneOrMoreWithPrefix(String singularPrefix, String pluralPrefix, int i, String singular, String plural) {
		if(i == 1) {
			return singularPrefix + "1" + singular;
		}

		return pluralPrefix + i + plural;
	}

	public InputStream getInputStream(ParsedHTTPRequest request) {
		String builtinResponse = handleBuiltins(request);
		
		if (builtinResponse != null) {
			try {
				return new ByteArrayInputStream(builtinResponse.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				//	Should never happen.  UTF-8 is well known, so it will always be present.
				JOptionPane.showMessageDialog(null, messages.getString("SyncDocs.error.utf8NotAvailable"), 
						messages.getString("SyncDocs.title.utf8NotAvailable"), JOptionPane.ERROR_MESSAGE);
				return null;
			}
		} else {
			String dir = request.getParameter(DIR);
			if (dir == null) {
				return getInputStreamFromRegularFileList(request);
			} else {
				File requestFile = validateRequestDir(request);
				if (requestFile == null) {
					return null;
				}
				
				try {
					return new FileInputStream(requestFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	private InputStream getInputStreamFromRegularFileList(ParsedHTTPRequest request) {
		String requestedFile = request.getFilename();
		List filenameList = this.dropPanel.getFilenameList();
		Iterator filenameIter = filenameList.iterator();
		while(filenameIter.hasNext()) {
			FileEntry fileEntry = (FileEntry) filenameIter.next();
			
			String appId = request.getParameter(APP_ID);
			if (!fileEntry.validateAppId(appId)) {
				continue;
			}
			
			String filename = fileEntry.getFileName();
			File file = new File(filename);
			if(requestedFile.equals("/" + file.getName())) {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					try {
						System.out.println("Unable to find file:  '" + file.getCanonicalPath() + "'.");
					} catch (IOException e1) {
						System.out.println("Unable to get the canonical path of:  '" + file.getAbsolutePath() + "'.");
					}
					return null;
				}
			}
		}

		return null;
	}

	private String getIndexPage() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head><title>SyncDocs " + VERSION + ":  Retrieve File List</title></head><body>\r\n");
		sb.append("<form action=\"listWithDirs\" method=\"GET\">\r\n");
		sb.append("<table border='0'>");
		sb.append("<tr><td>Filetypes/extensions:</td><td><input type=\"text\" name=\"filetype\"></td></tr>");
		sb.append("<tr><td>App ID:</td><td><input type=\"text\" name=\"appId\"></td></tr>");
		sb.append("<tr><td>App Name:</td><td><input type=\"text\" name=\"appName\"></td></tr>");
		sb.append("<tr><td><input type=\"submit\" value=\"Submit\"></td></tr></table>\r\n");
		sb.append("</form>\r\n");
		sb.append("<ul>");
		sb.append("<li>Multiple filetypes/extensions can be provided as a comma separated list.</li>");
		sb.append("<li>App ID is only required if the requested files have been set to sync with a specific application.</li>");
		sb.append("<li>App Name is not required, but will display in SyncDocs instead of the App ID if provided.</li>");
		sb.append("</ul>");
		sb.append("</body></html>\r\n");
		
		return sb.toString();
	}

	private String getListPage(ParsedHTTPRequest request, String fileTypes) {
		String dir = request.getParameter(DIR);
		
		if (dir == null && fileTypes == null) {
			return getIndexPage();
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\r\n");
		sb.append("<html><head><title>SyncDocs " + VERSION + ":  Available Files</title></head><body>\r\n");
		
		boolean filesFound;
		if (dir == null) {
			filesFound = handleRegularFileList(request, fileTypes, sb);
		} else {
			filesFound = handleDirFileList(request, fileTypes, sb);
		}
		
		if(!filesFound) {
			sb.append("No files available.");
		}
		
		sb.append("</body></html>\r\n");
		return sb.toString();
	}

	private boolean handleRegularFileList(ParsedHTTPRequest request,
			String fileTypes, StringBuffer sb) {
		String appId = request.getParameter(APP_ID);
		List filenameList = this.dropPanel.getFilenameList();
		Iterator filenameIter = filenameList.iterator();
		boolean filesFound = false;
		String[] fileTypeArray = fileTypes.split(",");
		Set fileTypeSet = new HashSet();
		for(int i = 0; i < fileTypeArray.length; i++) {
			if(fileTypeArray[i].length() > 0) {
				fileTypeSet.add(fileTypeArray[i].toLowerCase());
			}
		}
		
		while(filenameIter.hasNext()) {
			FileEntry fileEntry = (FileEntry) filenameIter.next();
			File file = new File(fileEntry.getFileName());
			
			if (!fileEntry.validateAppId(appId)) {
				continue;
			}
			
			if(!file.exists()) {
				String message = messages.getString("SyncDocs.error.fileNoLongerAvailable1")
						+ fileEntry.getFileName() + messages.getString("SyncDocs.error.fileNoLongerAvailable2");
				JOptionPane pane = new JOptionPane(message);
				pane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
				JDialog dialog = pane.createDialog(appFrame, messages.getString("SyncDocs.title.fileNoLongerAvailable"));
				dialog.setModal(false);
				dialog.setVisible(true);
				continue;
			}
			
			String filename = fileEntry.getFileName();
			String ext = getExtension(filename);
			if (!fileTypeSet.contains(ext)) {
				continue;
			}
			
			filesFound = true;
			
			fileMap.putElement(appId, filename);
			Date lastModified = new Date(file.lastModified());
			SimpleDateFormat formatter = new SimpleDateFormat(XML_DATE_FORMAT);
			String lastModifiedStr = formatter.format(lastModified);
			
			String encodedFileName = file.getName()
					.replaceAll("&", "&amp;")
					.replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;");
			sb.append("<a dir=\"false\" lastModifiedDate=\"" + lastModifiedStr + "\" href=\"" 
					+ encodedFileName + "\">" + encodedFileName + "</a><br />\r\n");
		}
		
		if (request.getFilename().equals("/list")) {
			return filesFound;
		}
		
		File outputDir = validateRequestDir(request);
		if (outputDir == null) {
			return filesFound;
		}
		
		if (!outputDir.exists()) {
			return filesFound;
		}
		
		File[] files = outputDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				Date lastModified = new Date(file.lastModified());
				SimpleDateFormat formatter = new SimpleDateFormat(XML_DATE_FORMAT);
				String lastModifiedStr = formatter.format(lastModified);
				sb.append("<a dir=\"true\" lastModifiedDate=\"");
				sb.append(lastModifiedStr);
				sb.append("\" href=\"" + request.getCooked() + "&dir="
						+ file.getName() + "/\">");
				sb.append(file.getName() + "</a><br>\r\n");
				filesFound = true;
			}
		}
		
		return filesFound;
	}

	private boolean handleDirFileList(ParsedHTTPRequest request, String fileTypes, StringBuffer sb) {
		boolean filesFound = false;
		Set fileTypeSet = new HashSet();
		if (fileTypes != null) {
			String[] fileTypeArray = fileTypes.split(",");
			for(int i = 0; i < fileTypeArray.length; i++) {
				if(fileTypeArray[i].length() > 0) {
					fileTypeSet.add(fileTypeArray[i].toLowerCase());
				}
			}
		}
		
		File backupDir = validateRequestDir(request);
		if (backupDir == null) {
			return filesFound;
		}
		
		if (!backupDir.isDirectory()) {
			return filesFound;
		}
		
		String dir = request.getParameter(DIR);
		File[] files = backupDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String filename = file.getName();
			String ext = getExtension(filename);
			if (!file.isDirectory() && !fileTypeSet.isEmpty() && !fileTypeSet.contains(ext)) {
				continue;
			}
			
			filesFound = true;
			Date lastModified = new Date(file.lastModified());
			SimpleDateFormat formatter = new SimpleDateFormat(XML_DATE_FORMAT);
			String lastModifiedStr = formatter.format(lastModified);
			
			ParsedHTTPRequest newRequest = request.copy();
			newRequest.removeParameter(DIR);
			
			StringBuffer sb2 = new StringBuffer();
			if (!file.isDirectory()) {
				sb2.append("<a dir=\"false\" lastModifiedDate=\"");
				sb2.append(lastModifiedStr);
				sb2.append("\" href=\"/");
				sb2.append(ParsedHTTPRequest.encode(file.getName()) + "?");
				newRequest.getCookedParams(sb2);
				sb2.append("&dir=");
				sb2.append(dir);
				sb2.append("\">");
				sb2.append(file.getName() + "</a><br>\r\n");
			} else {
				sb2.append("<a dir=\"true\" lastModifiedDate=\"");
				sb2.append(lastModifiedStr);
				sb2.append("\" href=\"" + newRequest.getCooked() + "&dir=" + dir
						+ file.getName() + "/\">");
				sb2.append(file.getName() + "</a><br>\r\n");
			}
			
			sb.append(sb2.toString().replaceAll("&", "&amp;"));
		}
		
		return filesFound;
	}
	
	/**
	 * Will return a File corresponding to the requested directory if it's valid.
	 * A null return value indicates that the directory is not valid. 
	 * 
	 * @param request	request holding the dir parameter
	 * 
	 * @return	requested path within the downloads directory
	 */
	private File validateRequestDir(ParsedHTTPRequest request) {
        String dir = request.getParameter(DIR);
        if (dir == null) {
        	return null;
        }

    	File baseDir = getDownloadsDirectory(null);
    	File downloadsDir = getDownloadsDirectory(request);
    	File requestPath = new File(downloadsDir, dir);
    	if (!isBuiltin(request)) {
    		requestPath = new File(requestPath, request.getFilename()); 
    	}
    	
    	//	Make sure that this isn't being gamed, such as by using dir=/
    	try {
			String canonicalBasePath = baseDir.getCanonicalPath();
			String canonicalDownloadsPath = downloadsDir.getCanonicalPath();
			if (!canonicalDownloadsPath.equals(canonicalBasePath)
					&& !canonicalDownloadsPath.startsWith(canonicalBasePath + File.separator)) {
				return null;
			}
			
			String canonicalRequestPath = requestPath.getCanonicalPath();
			if (!canonicalRequestPath.equals(canonicalDownloadsPath)
					&& !canonicalRequestPath.startsWith(canonicalDownloadsPath + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			System.err.println("Unable to canonicalize path.");
			e.printStackTrace();
			return null;
		}

       	return requestPath;
	}

	/**
	 * Will retrieve a reference to the downloads directory, either the
	 * SyncDocs directory in the user's home directory or the local downloads
	 * directory.  If present, the appName parameter selects a subdirectory.
	 * 
	 * @param request	request to query, or null for the base directory
	 * 
	 * @return	download directory
	 */
	public File getDownloadsDirectory(ParsedHTTPRequest request) {
		File baseFile;
		if (useUserDirForDownloads) {
			baseFile = new File(System.getProperty("user.home"), "SyncDocs");
			if (baseFile == null) {
				JOptionPane.showMessageDialog(null, messages.getString("SyncDocs.error.userDirNotAvailable"), 
						messages.getString("SyncDocs.title.userDirNotAvailable"), JOptionPane.ERROR_MESSAGE);
				useUserDirForDownloads = false;
				baseFile = new File("./downloads/");
			}
		} else {
			baseFile = new File("./downloads/");
		}
		
		if (request == null) {
			return baseFile;
		}
		
		String appName = request.getParameter(APP_NAME);
		if(appName != null) {
			return new File(baseFile, appName);
		}

		return baseFile;
	}
	
	public String getContentType(ParsedHTTPRequest request) {
		if(isBuiltin(request)) {
			return "text/html; charset=utf-8";
		}

		String requestedFile = request.getFilename();
		String ext = getExtension(requestedFile);
		if(ext == null) {
			return null;
		}

		String mimeType = (String) mimeTypes.get(ext);
		if (mimeType != null) {
			return mimeType;
		}

		return null;
	}

	/**
	 * Checks if the request specifies a built-in for SyncDocs, which
	 * is '/', '/index.html', '/list', '/listWithDirs', '/remove' or '/hash'.
	 * 
	 * @param request	request to query
	 * 
	 * @return	true if a built-in request
	 */
	public boolean isBuiltin(ParsedHTTPRequest request) {
		String requestedFile = request.getFilename();
		
		if (requestedFile.equals("/") || requestedFile.equals("/index.html") 
				|| requestedFile.equals("/list") 
				|| requestedFile.equals("/listWithDirs")
				|| requestedFile.equals("/remove") 
				|| requestedFile.equals("/hash")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Method for getting the extension from a file.
	 *
	 * @param	filename	target file
	 * 
	 * @return	lower case text after the last '.', used for filtering content types.
	 */
	public String getExtension(String filename) {
		int index = filename.lastIndexOf(".");
		if (index == -1) {
			return null;
		}
		
		return filename.substring(index + 1).toLowerCase();
	}

	public void handleException(Exception e) {
		e.printStackTrace();
		JOptionPane.showMessageDialog(null, messages.getString("SyncDocs.error.unableToBindToBonjour"), 
				messages.getString("SyncDocs.title.unableToBindToBonjour"), JOptionPane.ERROR_MESSAGE);
	}

	public void terminated(List inZeroConfThreads, InetAddress netAddress) {
		synchronized(inZeroConfThreads) {
			Iterator threadIter = inZeroConfThreads.iterator();
			while (threadIter.hasNext()) {
				ZeroConfThread thread = (ZeroConfThread) threadIter.next();
				if (safeEquals(thread.getInetAddress(), netAddress)) {
					threadIter.remove();
					inZeroConfThreads.notify();
				}
			}
		}
	}

	public String getLocalisedString(String key) {
		return messages.getString(key);
	}

	public Messages getMessages() {
		return messages;
	}
	
	public void propertyChange(PropertyChangeEvent event) {
		//	Should only fire due to the SyncDocs Messages object.
		if(event.getSource().equals(messages)) {
			//	Update the language of all elements on the UI
			welcomeLabel.setText(messages.getString("SyncDocs.label.dragFilesBelow"));
			languagesButton.setText(messages.getString("SyncDocs.button.languages"));
			showDownloadsButton.setText(messages.getString("SyncDocs.button.showDownloads"));
			setupButton.setText(messages.getString("SyncDocs.button.setup"));
			syncButton.setText(messages.getString("SyncDocs.button.sync"));
			removeButton.setText(messages.getString("SyncDocs.button.remove"));
			helpButton.setText(messages.getString("SyncDocs.button.help"));
			
			resizeToButtonPanel();
		}
	}
	
	final void resizeToButtonPanel() {
		Dimension preferredSize = buttonPanel.getPreferredSize();
		Dimension currentSize = appFrame.getSize();
		Dimension minSize = appFrame.getMinimumSize();
		if(minSize.width < preferredSize.width + INSET) {
			appFrame.setMinimumSize(new Dimension(preferredSize.width + INSET, minSize.height));
		}
		
		if(currentSize.width < preferredSize.width + INSET) {
			appFrame.setSize(new Dimension(preferredSize.width + INSET, currentSize.height));
		}
	}
}
