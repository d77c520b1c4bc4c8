/*
 * Binder interface for driving a remote service: status queries, connection control, configuration
 * setters and getters, and registration of FeedbackListener and BRListener callbacks. Listener
 * arguments are IInterface objects, so the service can call back into the caller's process through
 * them. Every method declares RemoteException, so callers must handle it on each call, including
 * the simple getters.
 */
package net.jalnero.junos.pulse.android.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface PulseService extends IInterface {

    boolean isLoggedIn() throws RemoteException;

    boolean isAvailable() throws RemoteException;

    boolean hasConnection() throws RemoteException;

    boolean isBusy() throws RemoteException;

    boolean isStarted() throws RemoteException;

    boolean isSessionActive() throws RemoteException;

    boolean isSuspended() throws RemoteException;

    boolean isSecure() throws RemoteException;

    boolean isPaused() throws RemoteException;

    boolean isConnecting() throws RemoteException;

    boolean isReady() throws RemoteException;

    boolean isActive() throws RemoteException;

    void setSecure(boolean enabled) throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void logout() throws RemoteException;

    void reconnect() throws RemoteException;

    void restore() throws RemoteException;

    void setPort(int port) throws RemoteException;

    void setRealm(String role) throws RemoteException;

    /**
     * getMode and setMode exchange the mode as a plain int whose allowed values this interface
     * does not define.
     */
    int getMode() throws RemoteException;

    void setMode(int mode) throws RemoteException;

    void setServer(String host) throws RemoteException;

    void connectWithProfile(ScanListener listener) throws RemoteException;

    /**
     * Same shape as connectWithProfile plus an int of flags, whose values this interface does not
     * define.
     */
    void connectWithProfileAndFlags(ScanListener listener, int flags) throws RemoteException;

    /**
     * Takes a policy string along with the listener, while disconnectProfile takes only the
     * listener.
     */
    void connectProfile(String lockdown_policy, ScanListener listener) throws RemoteException;

    void disconnectProfile(ScanListener listener) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void start3() throws RemoteException;

    String getUserName() throws RemoteException;

    String getRegion() throws RemoteException;

    String getHost() throws RemoteException;

    String getProfileName() throws RemoteException;

    String getServerUrl() throws RemoteException;

    String getToken() throws RemoteException;

    int getPort() throws RemoteException;

    String getStatus() throws RemoteException;

    String getLastError() throws RemoteException;

    String getLog() throws RemoteException;

    String getVersion() throws RemoteException;

    void clearCache() throws RemoteException;

    /**
     * startSignatureUpdate and requestPhoneValidation register the listener too; callers pair each
     * registration with an unregister call.
     */
    void startSignatureUpdate(FeedbackListener listener) throws RemoteException;

    void registerFeedbackListener(FeedbackListener listener) throws RemoteException;

    /**
     * Takes a FeedbackListener, the same type passed to registerFeedbackListener,
     * startSignatureUpdate and requestPhoneValidation.
     */
    void unregisterRegistrationListener(FeedbackListener listener) throws RemoteException;

    void unregisterFeedbackListener(FeedbackListener listener) throws RemoteException;

    void requestPhoneValidation(FeedbackListener listener) throws RemoteException;

    /**
     * submitFeedback and sendReport share the same argument shape and return nothing, while
     * sendFeedback below returns a boolean.
     */
    void submitFeedback(FeedbackListener feedbackListener, String profile, String feedback,
            String uri) throws RemoteException;

    void sendReport(FeedbackListener feedbackListener, String profile, String message, String uri)
            throws RemoteException;

    boolean sendFeedback(FeedbackListener callback, String token, String facilities, String uri) throws RemoteException;

    /**
     * getState returns an int, separate from the String returned by getStatus.
     */
    int getState() throws RemoteException;

    float getSignalStrength() throws RemoteException;

    /**
     * addBrListener and registerBrListener both take a BRListener; only registerBrListener also
     * takes a name, and unregisterBrListener needs just the listener.
     */
    void addBrListener(BRListener listener) throws RemoteException;

    void removeBrListener(BRListener listener) throws RemoteException;

    void registerBrListener(String name, BRListener listener) throws RemoteException;

    void unregisterBrListener(BRListener listener) throws RemoteException;

    void setCertificate(String path) throws RemoteException;

    void setDebug(boolean enabled) throws RemoteException;

    void setNotifications(boolean show) throws RemoteException;

    void setAutoConnect(boolean enabled) throws RemoteException;

    boolean isRoaming() throws RemoteException;

    void setRoaming(boolean enabled) throws RemoteException;

    void setProxy(String proxy) throws RemoteException;

    void setTimeout(int timeout) throws RemoteException;

    boolean isEnabled() throws RemoteException;

    boolean isRunning() throws RemoteException;

    int getRetryCount() throws RemoteException;

    /**
     * save takes no arguments and returns nothing, so the caller gets no result to check.
     */
    void save() throws RemoteException;
}
