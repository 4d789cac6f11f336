/*
 * Reports whether processing succeeded, with an error string resource id.
 */
package app.audio;

public interface ProcessCallback {
    void onProcessingFinished(boolean success, int errorMessageRes);
}
