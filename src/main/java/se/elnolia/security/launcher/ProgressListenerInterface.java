package se.elnolia.security.launcher;

/**
 * This is the updater hook for any progress distributing component
 * such as the Launcher implementations.
 * 
 */
public interface ProgressListenerInterface {

    /**
     * tell what should be done
     * 
     * @param what
     */
    public void setStatus(String what);

    /**
     * tell about the progress of an operation
     * 
     * @param soFar
     *            how much of the operation has been done
     * @param total
     *            how much there is to do, -1 if unknown
     */
    public void setProgress(String what, int soFar, int total);

    /**
     * closes this progress listener.
     */
    public void close();

    /**
     * Sets the new updater for this progress listener.
     */
    public void setUpdater(Object o);

    /**
     * 
     * @return the updater of this progress listener.
     */
    public Object getUpdater();

}
