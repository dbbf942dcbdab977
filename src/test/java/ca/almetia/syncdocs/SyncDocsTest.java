/*
 * End-to-end tests that start SyncDocs.main() once in this JVM, under a temporary user.home
 * holding a settings file, shared files and a downloads folder, and then drive the program through
 * its window, its table, its buttons and HTTP requests on 127.0.0.1. Modal dialogs are reached
 * through showing(), which runs the action on a daemon thread and returns the dialog that appears,
 * while click() presses buttons later on the event thread so that a dialog they open does not
 * block the test. All tests share the one running program, so most undo their changes, and the
 * setup test moves the port field along with the server. Two tests start another JVM: one checks
 * Bonjour and saving at exit, the other runs this class's main() inside a network namespace to
 * choose an address.
 */
package ca.almetia.syncdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the program as its users do: its window, its web server and its zero-conf
 * advertising, with a settings file in a temporary home folder and every
 * address on 127.0.0.1.
 */
public class SyncDocsTest {
	/**
	 * Temporary folder made the user.home, holding the .syncdocs settings and the SyncDocs
	 * downloads folder.
	 */
	private static File home;
	private static File files;
	/**
	 * Port the web server listens on; the setup test replaces it with the new port so later
	 * fetches still reach the server.
	 */
	private static int port;
	private static JFrame frame;
	/**
	 * Taken from the CTRL-R action, whose ResetLocationAction holds the app, since main() returns
	 * nothing.
	 */
	private static SyncDocs app;
	private static JTable table;

	/**
	 * The thread of the last showing() call, and what was thrown on such threads.
	 */
	private static Thread lastAction;
	/**
	 * A Vector, so that action threads may add to it while a test reads it.
	 */
	private static final List failures = new java.util.Vector();

	/**
	 * Everything the program reads is written before user.home is set and main() runs, so it
	 * starts with these settings and files.
	 */
	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("syncdocs-home").toFile();
		files = new File(home, "files");
		List shared = new ArrayList();
		// Four shared files; writeSettings ties only the last, tied.pdf, to app ID X, so only
		// requests with appId=X may fetch it.
		for (String name : new String[] { "a.pdf", "my doc.pdf", "b.png", "tied.pdf" }) {
			shared.add(write(new File(files, name), "content of " + name).getPath());
		}
		port = freePort();
		writeSettings(home, port, "TestDocs", "JmDNS", shared, "X");
		// Files for the listWithDirs test, under SyncDocs/App as reached with appName=App;
		// secret.pdf lies two levels above them so that '..' can be shown not to reach it.
		write(new File(home, "SyncDocs/App/top doc.pdf"), "top");
		write(new File(home, "SyncDocs/App/folder/in.pdf"), "inner");
		write(new File(home, "secret.pdf"), "secret");

		// Must precede main() so that the program takes this folder as its home.
		System.setProperty("user.home", home.getPath());
		SyncDocs.main(new String[0]);
		// Picks the frame by its title, as main() gives no reference to it.
		for (Frame each : Frame.getFrames()) {
			if ("SyncDocs".equals(each.getTitle())) {
				frame = (JFrame) each;
			}
		}
		app = ((ResetLocationAction) frame.getRootPane().getActionMap().get("CTRL-R")).app;
		// The first JTable found, the drop panel's table.
		table = find(frame, JTable.class, t -> true);
	}

	@Test
	public void startShowsTheWindowAndServes() throws Exception {
		assertTrue(frame.isShowing());
		assertEquals(app.messages.getString("SyncDocs.label.dragFilesBelow"), app.welcomeLabel.getText());
		assertEquals(6, app.buttonPanel.getComponentCount());
		// Four rows, one for each file start() wrote, as long as no test has left rows behind.
		assertEquals(4, table.getRowCount());
		assertEquals(200, fetch(port, "/").status());
	}

	@Test
	public void droppedFilesAreSharedWithTheirEditedAppId() throws Exception {
		File dropped = write(new File(files, "dropped.txt"), "dropped");
		// Calls the table's transfer handler directly with a one-file list, the same call a real
		// drop makes.
		assertTrue(table.getTransferHandler().importData(new TransferHandler.TransferSupport(table, fileList(dropped))));
		int row = table.getRowCount() - 1;
		assertEquals(dropped.getAbsolutePath(), table.getValueAt(row, 0));
		// The list links the dropped file by its bare name, as it is tied to no app yet.
		assertTrue(fetch(port, "/list?filetype=txt").body().contains("href=\"dropped.txt\""));

		// Editing the app ID cell ties the file to Mine, so a request without that appId now gets
		// 404.
		table.setValueAt("Mine", row, 1);
		assertEquals(404, fetch(port, "/dropped.txt").status());
		assertEquals("dropped", fetch(port, "/dropped.txt?appId=Mine").body());
		// An emptied cell reads back as #1, the any-app ID, through getFilenameList().
		table.setValueAt("", row, 1);
		assertEquals("#1", entry(row).getAppId());
		// Taken away so the table holds only the rows it had before.
		removeRow(row);
	}

	@Test
	public void removeButtonAndDeleteKeyTakeSelectedRowsAway() throws Exception {
		int rows = table.getRowCount();
		List added = Arrays.asList(new FileEntry("/one.txt", "#1"), new FileEntry("/two.txt", "#1"));
		// addFiles() changes the table model, so it runs on the event thread and the test waits
		// for it.
		SwingUtilities.invokeAndWait(() -> find(frame, DropPanel.class, p -> true).addFiles(added));
		// Selects just the two added rows, which sit at the end.
		table.setRowSelectionInterval(rows, rows + 1);
		app.removeButton.doClick();
		assertEquals(rows, table.getRowCount());

		SwingUtilities.invokeAndWait(() -> find(frame, DropPanel.class, p -> true).addFiles(added));
		table.setRowSelectionInterval(rows, rows + 1);
		// Fetches the action the root pane binds to Delete while the window has focus and runs it
		// without a key press.
		Object key = frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("DELETE"));
		frame.getRootPane().getActionMap().get(key).actionPerformed(null);
		assertEquals(rows, table.getRowCount());
	}

	@Test
	public void languagesRelabelTheWindow() throws Exception {
		// The button opens a modal dialog, so showing() runs the click on its own thread.
		JDialog dialog = showing(() -> app.languagesButton.doClick());
		JComboBox languages = find(dialog, JComboBox.class, c -> true);
		assertEquals(Arrays.asList("English", "Français"), Arrays.asList(languages.getItemAt(0), languages.getItemAt(1)));
		SwingUtilities.invokeAndWait(() -> languages.setSelectedItem("Français"));
		click(dialog, "OK");
		// OK is pressed later on the event thread, so the test polls until the locale has changed.
		waitFor(() -> Locale.FRENCH.equals(app.messages.getCurrentLocale()));
		assertTrue(app.welcomeLabel.getText().startsWith("Glissez des fichiers"));
		assertEquals("Réglages", app.setupButton.getText());
		// Restores English directly; the button text changes at once because the relabelling
		// happens in the listeners that setLocale() fires on this thread.
		app.messages.setLocale(Locale.ENGLISH);
		assertEquals("Setup", app.setupButton.getText());
	}

	@Test
	public void showDownloadsCreatesTheFolderAndNamesIt() throws Exception {
		// Runs only when which finds none of the names in SHOW_DIR_APP_LIST, the case where the
		// message dialog checked below is expected.
		assumeFalse(anyOnPath(SyncDocs.SHOW_DIR_APP_LIST));
		File downloads = new File(home, "SyncDocs");
		File moved = new File(home, "SyncDocs.moved");
		// Moves the downloads folder aside so the click has to create it anew.
		assertTrue(downloads.renameTo(moved));
		try {
			JDialog dialog = showing(() -> app.showDownloadsButton.doClick());
			assertTrue(message(dialog).contains(downloads.getCanonicalPath()));
			assertTrue(downloads.isDirectory());
			click(dialog, "OK");
		} finally {
			Files.delete(downloads.toPath());
			assertTrue(moved.renameTo(downloads));
		}
	}

	@Test
	public void setupValidatesThenRebindsAndRenewsTheAdvertising() throws Exception {
		assertEquals(port, lookUp("TestDocs", 8000));
		SetupDialog setup = (SetupDialog) showing(() -> app.setupButton.doClick());
		// Each row holds a name, a port and the message key expected for it: an empty name, a name
		// with a period, and a port above 65535.
		String[][] refused = { { "", "8123", "SetupDialog.label.pleaseEnterBonjourName" },
				{ "a.b", "8123", "SetupDialog.label.bonjourNameCannotContainPeriod" },
				{ "Renamed", "70000", "SetupDialog.label.invalidPort" } };
		for (String[] each : refused) {
			setup.bonjourNameTextField.setText(each[0]);
			setup.portTextField.setText(each[1]);
			// A refused OK opens an error dialog and leaves setup open, so the next row reuses the
			// same fields.
			JDialog error = showing(() -> click(setup, "OK"));
			assertEquals(app.messages.getString(each[2]), message(error));
			click(error, "OK");
		}

		// The name field still holds Renamed from the last refused row, so this OK both renames
		// the service and moves the port.
		int newPort = freePort();
		setup.portTextField.setText("" + newPort);
		click(setup, "OK");
		// Rebinding is asynchronous, so the new port is polled until it answers.
		waitFor(() -> fetch(newPort, "/").status() == 200);
		int oldPort = port;
		// Later tests fetch through this field, so it follows the server to its new port.
		port = newPort;
		assertEquals(newPort, lookUp("Renamed", 8000));
		// The old name is no longer advertised, and status -1 shows that nothing listens on the
		// old port any more.
		assertEquals(-1, lookUp("TestDocs", 3000));
		assertEquals(-1, fetch(oldPort, "/").status());
	}

	@Test
	public void changeListsThisMachinesIPv4InterfacesAndCancelAfterAnErrorKeepsTheSettings() throws Exception {
		List expected = new ArrayList();
		// Expected entries: the non-loopback IPv4 addresses of every interface, built by the same
		// static methods.
		for (Object details : NetworkInterfaceDialog.buildInterfaceList(NetworkInterfaceDialog.getAllNetworkInterfaces())) {
			expected.add(((NetworkDetails) details).getInetAddressForDisplay());
		}
		SetupDialog setup = (SetupDialog) showing(() -> app.setupButton.doClick());
		// Kept because the next showing() replaces lastAction, and this thread must be joined
		// before failures is checked.
		Thread setupThread = lastAction;
		JDialog chooser = showing(() -> click(setup, app.messages.getString("SetupDialog.button.change")));
		JList list = find(chooser, JList.class, l -> true);
		List shown = new ArrayList();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			shown.add(((NetworkDetails) list.getModel().getElementAt(i)).getInetAddressForDisplay());
		}
		assertEquals(expected, shown);
		// Cancelling the chooser must leave the settings as they were, which the empty failures
		// list and the 200 status below confirm.
		click(chooser, "Cancel");
		waitFor(() -> !chooser.isShowing());

		// A port that is not a number gets the same message as one out of range.
		setup.portTextField.setText("abc");
		JDialog error = showing(() -> click(setup, "OK"));
		assertEquals(app.messages.getString("SetupDialog.label.invalidPort"), message(error));
		click(error, "OK");
		click(setup, "Cancel");
		// The setup click returns once setup closes; joining it, for up to 10 seconds, puts
		// anything it threw into failures.
		setupThread.join(10000);
		assertEquals("[]", failures.toString());
		assertEquals(200, fetch(port, "/").status());
	}

	@Test
	public void checkNowOffersTheNewerVersionOrSaysUpToDate() throws Exception {
		// A one-element array so the handler lambda serves whichever page the test puts in later.
		String[] page = { "<a href=\"/files/SyncDocs-0.7.0.zip\">SyncDocs-0.7.0.zip</a>\n"
				+ "<a href=\"/project/syncdocs/syncdocs/0.7.0/CHANGELOG.txt\">notes</a>\n" };
		// Local server on a free port whose one context, '/', answers every path with the current
		// page.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			byte[] bytes = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		proxy.start();
		// Routes the program's HTTP requests through the local server, so the version check gets
		// that page; cleared in finally so later tests connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
		try {
			SetupDialog setup = (SetupDialog) showing(() -> app.setupButton.doClick());
			String checkNow = app.messages.getString("SetupDialog.button.checkNow");
			JDialog offer = showing(() -> click(setup, checkNow));
			// The link to 0.7.0 yields the offer of a newer version, with Download and What's new
			// buttons.
			assertEquals(app.messages.getString("SyncDocs.label.newVersionAvailable"), message(offer));
			for (String key : new String[] { "SyncDocs.button.download", "SyncDocs.button.whatsNew" }) {
				find(offer, AbstractButton.class, b -> app.messages.getString(key).equals(b.getText()));
			}
			click(offer, app.messages.getString("SyncDocs.button.later"));

			// With only 0.6.7 listed, the same check reports that the program is up to date.
			page[0] = "<a href=\"/files/SyncDocs-0.6.7.zip\">SyncDocs-0.6.7.zip</a>\n";
			JDialog upToDate = showing(() -> click(setup, checkNow));
			assertEquals(app.messages.getString("SetupDialog.label.syncDocsUpToDate"), message(upToDate));
			click(upToDate, "OK");
			click(setup, "Cancel");
			waitFor(() -> !setup.isShowing());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}

	@Test
	public void syncAndHelpGiveTheirMessages() throws Exception {
		JDialog sync = showing(() -> app.syncButton.doClick());
		assertEquals(app.messages.getString("SyncDocs.label.launchTheApp"), message(sync));
		click(sync, "OK");

		// The help half runs only when which finds no name from SHOW_SITE_APP_LIST, the case where
		// the dialog with the link is expected.
		assumeFalse(anyOnPath(SyncDocs.SHOW_SITE_APP_LIST));
		JDialog help = showing(() -> app.helpButton.doClick());
		assertTrue(message(help).contains("http://syncdocs.sf.net/getting-started.php"));
		click(help, "OK");
	}

	@Test
	public void controlKeysResetLocationAndSize() throws Exception {
		frame.setLocation(40, 50);
		// CTRL-R puts the window at 0,0.
		frame.getRootPane().getActionMap().get("CTRL-R").actionPerformed(null);
		assertEquals(new java.awt.Point(0, 0), frame.getLocation());
		frame.setSize(900, 700);
		// CTRL-S sets the height to 300 and a width of at least 600.
		frame.getRootPane().getActionMap().get("CTRL-S").actionPerformed(null);
		assertEquals(300, frame.getHeight());
		assertTrue(frame.getWidth() >= 600);
	}

	@Test
	public void indexListAndFileRequests() throws Exception {
		// Each of these paths, /remove and /hash without parameters among them, answers with a
		// page holding the listWithDirs form.
		for (String path : new String[] { "/", "/index.html", "/list", "/listWithDirs", "/remove", "/hash" }) {
			assertTrue(path, fetch(port, path).body().contains("<form action=\"listWithDirs\""));
		}
		String pdfs = fetch(port, "/list?filetype=pdf").body();
		assertTrue(pdfs.contains("href=\"a.pdf\"") && pdfs.contains("href=\"my doc.pdf\"") && pdfs.contains("lastModifiedDate=\""));
		// tied.pdf needs appId X and b.png is not a pdf, so neither is listed.
		assertFalse(pdfs.contains("tied.pdf") || pdfs.contains("b.png"));
		// A comma list of types, upper case included, matches both files, and appId=X adds the
		// tied one.
		String all = fetch(port, "/list?filetype=PDF,png&appId=X").body();
		assertTrue(all.contains("href=\"b.png\"") && all.contains("href=\"tied.pdf\""));
		// An empty filetype matches no file.
		assertTrue(fetch(port, "/list?filetype=").body().contains("No files available."));

		// The %20 decodes to the space in 'my doc.pdf'.
		Reply file = fetch(port, "/my%20doc.pdf");
		assertEquals("application/pdf", file.type());
		assertEquals("content of my doc.pdf", file.body());
		assertEquals(404, fetch(port, "/tied.pdf").status());
		assertEquals("content of tied.pdf", fetch(port, "/tied.pdf?appId=X").body());
		assertEquals(404, fetch(port, "/unknown.pdf").status());
	}

	@Test
	public void listWithDirsStaysInTheDownloadsFolder() throws Exception {
		// An empty dir lists the top of the app's downloads folder; the anchor after dir="true"
		// leads into the subfolder.
		String top = fetch(port, "/listWithDirs?filetype=pdf&dir=&appName=App").body();
		String folderHref = href(top, "dir=\"true\"");
		String folder = fetch(port, folderHref).body();
		assertTrue(folder.contains(">in.pdf</a>"));
		assertEquals("inner", fetch(port, href(folder, "dir=\"false\"")).body());
		assertEquals("top", fetch(port, href(top, "dir=\"false\"")).body());

		// Climbing out with '..' lists nothing and serves nothing, even though secret.pdf sits two
		// levels up.
		assertTrue(fetch(port, "/listWithDirs?filetype=pdf&dir=../..&appName=App").body().contains("No files available."));
		assertEquals(404, fetch(port, "/secret.pdf?dir=../..&appName=App").status());
	}

	@Test
	public void hashGivesTheMD5OfASharedFile() throws Exception {
		// Expected MD5 in upper-case hex, two digits per byte, since the body is compared as is.
		byte[] digest = MessageDigest.getInstance("MD5").digest("content of a.pdf".getBytes(StandardCharsets.UTF_8));
		StringBuffer hex = new StringBuffer();
		for (byte b : digest) {
			hex.append(String.format("%02X", b));
		}
		assertEquals(hex.toString(), fetch(port, "/hash?file=a.pdf").body());
		// A file tied to another app gets the error text, not a digest.
		assertEquals("The parameters did not refer to a valid file.", fetch(port, "/hash?file=tied.pdf").body());
	}

	@Test
	public void removeTakesTheListedFilesOffTheTable() throws Exception {
		// A remove before any list for that app ID changes nothing and says so.
		assertEquals("Remove request received before list request.  Nothing done.", fetch(port, "/remove?appId=R&appName=Y").body());
		File synced = write(new File(files, "synced.txt"), "synced");
		SwingUtilities.invokeAndWait(() -> find(frame, DropPanel.class, p -> true)
				.addFiles(Arrays.asList(new FileEntry(synced.getPath(), "#1"))));
		int rows = table.getRowCount();
		// Lists txt files for app R, so the remove that follows knows which files were sent to it.
		fetch(port, "/list?filetype=txt&appId=R");
		fetch(port, "/list?filetype=txt&appId=R");
		// The removal notice is not modal, but showing() still finds it as the newly shown dialog.
		JDialog told = showing(() -> fetch(port, "/remove?appId=R&appName=Phone"));
		assertTrue(message(told).contains("Phone"));
		told.dispose();
		// Exactly one row, the synced.txt one, is taken off.
		assertEquals(rows - 1, table.getRowCount());
	}

	@Test
	public void startsWithBonjourAndSavesAtExit() throws Exception {
		File exitHome = Files.createTempDirectory("syncdocs-exit").toFile();
		File shared = write(new File(exitHome, "kept.pdf"), "kept");
		int exitPort = freePort();
		// Bonjour as the zero-conf choice and Y as the last file's app ID, in another JVM so that
		// its exit can be watched.
		writeSettings(exitHome, exitPort, "ExitDocs", "Bonjour", Arrays.asList(shared.getPath()), "Y");
		// Same java and class path as the tests, with user.home given on the command line.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + exitHome, "-cp", System.getProperty("java.class.path"), SyncDocs.class.getName())
				.redirectErrorStream(true).redirectOutput(new File(exitHome, "out.log")).start();
		try {
			waitFor(() -> fetch(exitPort, "/").status() == 200);
			assertEquals(exitPort, lookUp("ExitDocs", 8000));
		} finally {
			// destroy() ends the process, and the output checked below shows that the program
			// stopped its web server and saved its settings on the way out.
			process.destroy();
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		}
		String out = new String(Files.readAllBytes(new File(exitHome, "out.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(out, out.contains("Bonjour is available and has been configured in the setup."));
		assertTrue(out, out.contains("Web server ready, listening on port " + exitPort + "."));
		assertTrue(out, out.contains("Clean web server exit."));
		// No 'taking too long' message, so shutdown finished in time.
		assertFalse(out.contains("taking too long"));
		// The saved settings keep the shared file and its app ID.
		Properties saved = load(new File(exitHome, ".syncdocs"));
		assertEquals(shared.getPath(), saved.getProperty("filename.0"));
		assertEquals("Y", saved.getProperty("filename.0.appId"));
	}

	/**
	 * Starts the program in a network namespace of its own with four addresses, where it asks for one.
	 */
	@Test
	public void startWithFourAddressesBindsToTheChosenOne() throws Exception {
		// Skipped unless this user can create a network namespace with a veth pair.
		assumeTrue(new ProcessBuilder("unshare", "-n", "ip", "link", "add", "va", "type", "veth", "peer", "name", "vb").start().waitFor() == 0);
		File chooseHome = Files.createTempDirectory("syncdocs-choose").toFile();
		// No bind settings are written, so the program asks for an address at start, which
		// SyncDocsTest.main() answers.
		write(new File(chooseHome, ".syncdocs"), "port=" + freePort() + "\nserviceName=ChooseDocs\nzeroConf.impl=JmDNS\ncheck.frequency=0\n");
		File log = new File(chooseHome, "out.log");
		String addresses = "ip link set lo up && ip link add va type veth peer name vb && ip link set va up && ip link set vb up"
				+ " && for a in 1 2 3 4; do ip addr add 10.200.0.$a/24 dev va || exit 1; done && exec \"$@\"";
		Process process = new ProcessBuilder("unshare", "-n", "sh", "-c", addresses, "sh",
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + chooseHome,
				"-cp", System.getProperty("java.class.path"), SyncDocsTest.class.getName())
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			// Polls the log for the line SyncDocsTest.main() prints after choosing.
			waitFor(() -> Files.readString(log.toPath()).contains("Chose address "));
		} finally {
			process.destroy();
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		}
		String out = Files.readString(log.toPath());
		// Keeps only the address from that line.
		String chosen = out.replaceAll("(?s).*Chose address (\\S+).*", "$1");
		// One zero-conf thread, bound to the chosen address, is stopped at exit, and the settings
		// keep that address with bind.all false.
		assertTrue(out, out.contains("There is 1 thread to stop."));
		assertTrue(out, out.contains("Calling unbind on JmDNS thread for " + chosen + "."));
		Properties saved = load(new File(chooseHome, ".syncdocs"));
		assertEquals("false", saved.getProperty("bind.all"));
		assertEquals(chosen, saved.getProperty("bindAddress"));
	}

	/**
	 * Starts the program as its main() does, and chooses the last address that the interface chooser offers.
	 */
	public static void main(String[] args) throws Exception {
		// SyncDocs.main() blocks in the modal chooser, so it runs on showing()'s thread.
		JDialog chooser = showing(() -> SyncDocs.main(args));
		JList list = find(chooser, JList.class, l -> true);
		// The last entry, so that with several addresses the choice differs from the first one
		// selected by default.
		list.setSelectedIndex(list.getModel().getSize() - 1);
		click(chooser, "OK");
		// Waits for SyncDocs.main() to return after OK.
		lastAction.join();
		// Printed for the parent test to find in the log.
		System.out.println("Chose address " + ((NetworkDetails) list.getSelectedValue()).getInetAddress().getHostAddress());
	}

	/**
	 * A test that may throw, so that fetch() can be polled.
	 */
	private interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * An action that may throw, run by showing().
	 */
	private interface Action {
		void run() throws Exception;
	}

	/**
	 * Polls every 100 ms for up to 30 seconds and fails the test on timeout; anything the check
	 * throws passes straight up.
	 */
	private static void waitFor(Check check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Runs the action on a thread of its own, as a modal dialog blocks it,
	 * and returns the dialog that it shows.
	 */
	private static JDialog showing(Action action) throws Exception {
		// Windows already showing are remembered so that only a newly shown JDialog is returned.
		Set before = new HashSet();
		for (Window window : Window.getWindows()) {
			if (window.isShowing()) {
				before.add(window);
			}
		}
		// Whatever the action throws goes into failures instead of being lost with the thread.
		lastAction = new Thread(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				failures.add(t);
			}
		});
		// Daemon, so a thread still blocked in a dialog does not keep the JVM running.
		lastAction.setDaemon(true);
		lastAction.start();
		JDialog[] shown = new JDialog[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// If several new dialogs are showing, the last in getWindows() order is returned.
				if (window instanceof JDialog && window.isShowing() && !before.contains(window)) {
					shown[0] = (JDialog) window;
				}
			}
			return shown[0] != null;
		});
		return shown[0];
	}

	private static String message(JDialog dialog) {
		// String.valueOf turns any message object into text for comparison.
		return String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage());
	}

	/**
	 * Clicks the button later on the event thread, so that a dialog it opens does not block.
	 */
	private static void click(Container container, String text) {
		// find() fails the test when no button in the dialog or frame has exactly this text.
		AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Depth-first search returning the first match; only a call on a dialog or frame fails when
	 * nothing matches, so nested calls return null and the search goes on.
	 */
	private static <T> T find(Container container, Class<T> type, Predicate<T> test) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && test.test(type.cast(component))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		if (container instanceof JDialog || container instanceof JFrame) {
			fail("no " + type.getSimpleName() + " found");
		}
		return null;
	}

	private static FileEntry entry(int row) {
		// Reads the row as getFilenameList() builds it, so an empty app ID shows as #1.
		return (FileEntry) find(frame, DropPanel.class, p -> true).getFilenameList().get(row);
	}

	private static void removeRow(int row) {
		table.setRowSelectionInterval(row, row);
		app.removeButton.doClick();
	}

	private static String href(String page, String kind) {
		// Takes the first href after the marker text; the 6 skips the characters href="
		// themselves.
		int start = page.indexOf("href=\"", page.indexOf(kind)) + 6;
		// Undoes the HTML escaping of & and encodes spaces so the link can be fetched.
		return page.substring(start, page.indexOf('"', start)).replace("&amp;", "&").replace(" ", "%20");
	}

	/**
	 * @return	the status, content type and body of a GET on 127.0.0.1, status -1 when nothing answers
	 */
	private record Reply(int status, String type, String body) {
	}

	/**
	 * Non-200 answers come back without type or body, and a refused connection, when nothing
	 * listens, gives status -1.
	 */
	private static Reply fetch(int onPort, String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + onPort + path).openConnection();
		try {
			int status = connection.getResponseCode();
			if (status != 200) {
				return new Reply(status, null, null);
			}
			try (InputStream is = connection.getInputStream()) {
				return new Reply(status, connection.getContentType(), new String(is.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (java.net.ConnectException e) {
			return new Reply(-1, null, null);
		}
	}

	/**
	 * @return	the port of the named _http._tcp service found on 127.0.0.1, or -1
	 */
	private static int lookUp(String name, int timeout) throws IOException {
		try (JmDNS jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "tester")) {
			// list() waits up to timeout milliseconds for services of this type.
			for (ServiceInfo info : jmdns.list("_http._tcp.local.", timeout)) {
				if (name.equals(info.getName())) {
					return info.getPort();
				}
			}
			return -1;
		}
	}

	private static boolean anyOnPath(List apps) throws Exception {
		for (Object name : apps) {
			// which exits with 0 when it finds the name on the PATH.
			if (new ProcessBuilder("which", (String) name).start().waitFor() == 0) {
				return true;
			}
		}
		return false;
	}

	private static Transferable fileList(File file) {
		// Offers only javaFileListFlavor, the one flavor the drop panel's handler accepts.
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				return Arrays.asList(file);
			}
		};
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is released again when the socket closes,
		// for the program to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static File write(File file, String content) throws IOException {
		// Creates missing parent folders first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Writes a settings file binding to 127.0.0.1 alone, the last file tied to the app ID.
	 */
	private static void writeSettings(File dir, int onPort, String name, String zeroConf, List shared, String lastAppId) throws IOException {
		Properties props = new Properties();
		props.setProperty("port", "" + onPort);
		props.setProperty("serviceName", name);
		props.setProperty("bind.all", "false");
		props.setProperty("bindAddress", "127.0.0.1");
		props.setProperty("zeroConf.impl", zeroConf);
		props.setProperty("check.frequency", "0");
		props.setProperty("useUserDirForDownloads", "true");
		for (int i = 0; i < shared.size(); i++) {
			props.setProperty("filename." + i, (String) shared.get(i));
		}
		// Only the last file gets an app ID; with an empty list the key would be
		// filename.-1.appId.
		props.setProperty("filename." + (shared.size() - 1) + ".appId", lastAppId);
		// Written as .syncdocs in the given folder, the file the program reads from its home.
		try (OutputStream os = new FileOutputStream(new File(dir, ".syncdocs"))) {
			props.store(os, null);
		}
	}

	private static Properties load(File file) throws IOException {
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(file)) {
			props.load(is);
		}
		return props;
	}
}
