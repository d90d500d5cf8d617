package se.elnolia.security.launcher;

import java.util.Observable;

public class LauncherObservable extends Observable {
    
    /**
     * Simplifies things to reset the dirty bit.
     */
    public void notifyObservers( Object anArg ) {
        setChanged();
        super.notifyObservers( anArg );
        clearChanged();
    }


}
