package ca.almetia.syncdocs;

/**
 * Told of a failure in a zero-conf thread.
 */
public interface IExceptionCallback {
	void handleException(Exception e);
}
