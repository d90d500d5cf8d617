package se.elnolia.security.launcher;

/**
 * Interface for components that are given a Progress Listener.
 * 
 */
public interface ProgressUpdaterInterface {
    
    public void setProgressListener(ProgressListenerInterface p);

}
