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
     * tell about a new percentage value
     * 
     * @param _percentage
     *            a value telling about what percent the download has gone
     */
    public void setProgress(String what, int _percentage, int nColor);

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
