package ca.almetia.syncdocs;

/**
 * Told of each file dropped onto the DropPanel.
 */
public interface FileReceivedHandler {
	/**
	 * @param	filename	path of the dropped file
	 */
	void receiveFileName(String filename);
}
