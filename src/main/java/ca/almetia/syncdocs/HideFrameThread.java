package ca.almetia.syncdocs;

/**
 * Thread that hides the frame
 */
final class HideFrameThread extends Thread {
	final SyncDocs app;
	
	HideFrameThread(SyncDocs app) {
		this.app = app;
	}
	
	public void run() {
		app.appFrame.setVisible(false);
	}
}
