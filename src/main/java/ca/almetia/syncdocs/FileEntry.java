package ca.almetia.syncdocs;

/**
 * A shared file and the ID of the app it is tied to.
 */
public class FileEntry {
	/**
	 * App ID of a file tied to no app, which every app may take.
	 */
	static final String ANY_APP = "#1";

	private final String fileName;
	private final String appId;

	public FileEntry(String fileName, String appId) {
		this.fileName = fileName;
		this.appId = appId;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAppId() {
		return appId;
	}

	/**
	 * @param	requestAppId	app ID of the request, or null
	 * 
	 * @return	true if the file may be sent for that request
	 */
	public boolean validateAppId(String requestAppId) {
		return ANY_APP.equals(appId) || appId.equals(requestAppId);
	}
}
