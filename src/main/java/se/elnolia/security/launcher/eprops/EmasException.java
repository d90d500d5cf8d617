package se.elnolia.security.launcher.eprops;

/**
 * An EMAS specific exception.
 *<p> 
 * 	This {@link EmasException} is a standard extension to the {@link Exception} with extra functionality.
 */
public class EmasException extends Exception implements ExceptionIfc {

    private static final long serialVersionUID = 1L;

    /**
     * An {@link EmasException exception} with a message and a cause.
     * 
     * @param message null or will be interpreted as an message
     * @param props set of extra informations
     * @param cause
     */
    public EmasException(String message, EProps props, Throwable cause) {
        super(message, cause);
        myProps = new EPropsChain(super.getMessage(), this, props);
    }

    /**
     * An {@link EmasException exception} with a cause.
     * 
     * @param props set of extra informations
     * @param cause the cause of this exception
     */
    public EmasException(EProps props, Throwable cause) {
        super(cause);
        myProps = new EPropsChain(super.getMessage(), this, props);
    }

    private final EPropsChain myProps;

    /**
     * Typesafe version of {@link Properties#put(Object key, Object value)}
     * 
     * the value will internally be stored in {@link String} object. if value equals null the value "null" will be
     * stored.
     * 
     * @param key
     *            the key for the value
     * @param value
     *            the value to be stored
     */
    public void set(EKey key, Object value) {
        myProps.set(key, value);
    }

    /**
     * Typesafe version of {@link Properties#getProperty(String key)}
     * 
     * @param key
     *            the key for the value
     * @return the value
     */
    public String get(EKey key) {
        return myProps.get(key);
    }

    /**
     * Typesafe version of {@link Properties#putAll(Map map)}
     * 
     * all entries will internally be stored in {@link String} object. if a value equals null the value "null" will be
     * stored.
     * 
     * @param properties
     *            the data set that should be put to this exception
     */
    public void setEProps(EProps properties) {
        myProps.putAll(properties);
    }


    /**
     * Get the chain of {@link EProps properties} in shallow form
     * 
     * @return the chain of {@link EProps properties}
     */
    public EProps getEProps() {
        return myProps.get();
    }


    /**
     * @return the properties chain
     */
    public EPropsChain getEPropsChain() {
        return myProps;
    }

    /**
     * Returns the detail message followed by the local properties.
     * 
     * @return the message, or null if there is neither a message nor any properties
     */
    @Override
    public String getMessage() {
        return myProps.getExceptionMessage();
    }
}
