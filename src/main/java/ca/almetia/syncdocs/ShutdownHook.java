package ca.almetia.syncdocs;

/**
 * Shutdown hook to ensure resources are cleanly disposed.
 */
final class ShutdownHook extends Thread {
	final SyncDocs app;
	
	ShutdownHook(SyncDocs app) {
		this.app = app;
	}
	
	public void run() {
		app.endApp();
	}
}
