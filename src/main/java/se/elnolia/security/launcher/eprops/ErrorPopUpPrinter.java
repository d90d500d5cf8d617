package se.elnolia.security.launcher.eprops;

/**
 * Printing all key=value from the exception chain with specified exception message.
 * 
 *
 */
public class ErrorPopUpPrinter  {

    static final String POPUP_VALUE_INDENTION = "    ";
    

    private final EProps myEProps;
    private final EPrinter mainPrinter;
    private final EPrinter detailsPrinter;
    private String mainMessage;
    private String detailsMessage;

    /**
     * Printing all key=value from the exception chain. 
     * 
     * @param throwable first {@link Throwable} in a exception hierarchy
     */
    public ErrorPopUpPrinter(Throwable throwable) {
        this(throwable, new EPrinter.ErrorPopUpMain(), new EPrinter.ErrorPopUpDetails());
    }

    public ErrorPopUpPrinter(Throwable throwable, EPrinter mainPrinter, EPrinter detailsPrinter) {
        myEProps = EProps.valueOf(throwable);
        this.mainPrinter = mainPrinter;
        this.detailsPrinter = detailsPrinter;
        fixProperties(myEProps, throwable);
    }

    /**
     * Some of the properties in the error message will be modified. But note that the orginal
     * set will not be changed.
     * 
     * Override this method if you don't like the default behaviour. But pls make sure all super class method 
     * property modifying methods also are replaced.
     * 
     * @param ep properties {@link EKEY#CAUGHT_EXCEPTION stack trace}
     * @param throwable the caught throwable
     */
    protected void fixProperties(EProps ep, Throwable throwable) {
        ep.setStackTrace(EKEY.CAUGHT_EXCEPTION, throwable);
        EKey firstKey = ep.firstKey();
        if (EKEY.AL_PROFESIONAL_USER.compareTo(firstKey.ABSTRACTION_LEVEL) < 0 ) {
            Throwable t = EProps.getDeepestException(throwable);
            String value = t == null ? "" : t.toString();
            ep.put(EKEY.INTERNAL_ERROR, value);
        }
        
        ep.putAll(EProps.getRevisionProperties());
        String jars = ep.getProperty(EKEY.REV_JAR_FILES);
        if (jars != null) {
            jars = jars.trim();
            ep.set(EKEY.REV_JAR_FILES, jars);
        }
    }
    

    /**
     * Returns user messages from all exceptions.
     * 
     * @return user messages from all exceptions.
     * 
     */
    public synchronized String getPopUpMessge() {
        if (mainMessage == null) {
            mainMessage = mainPrinter.print(myEProps);
            mainPrinter.freeBuffer();
        }
        return mainMessage;
    }

    
    /**
     * Returns user details message from all exceptions.
     * 
     * @return user details message from all exceptions.
     */
    public synchronized String getPopUpDetails() {
        if (detailsMessage == null) {
            detailsMessage = detailsPrinter.print(myEProps);
            detailsPrinter.freeBuffer();
        }
        return detailsMessage;
    }
}
