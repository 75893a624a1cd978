/*
 * A callback that receives the server url and the same request helper the uploads used, so it can
 * send requests of its own.
 */
package nl.lanbetec.movesmarter.measurement.comms;

/**
 * Runs after every upload stage of CommsManager.uploadMeasurements.
 */
public interface PostUploadHook {

	void onUploadsCompleted(String serverUrl, OAuthRequestHelperInterface helper);
}
