package se.elnolia.security.launcher.eprops;

public interface ExceptionIfc extends EKEY {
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
    void set(EKey key, Object value);

    /**
     * Typesafe version of {@link Properties#putAll(Map map)}
     * 
     * all entries will internally be stored in {@link String} object. if a value equals null the value "null" will be
     * stored.
     * 
     * @param properties
     *            the data set that should be put to this exception
     */
    void setEProps(EProps properties);
    
    
    /**
     * Typesafe version of {@link Properties#getProperty(String key)}
     * 
     * @param key
     *            the key for the value
     * @return the value
     */
    String get(EKey key);
    
    /**
     * Get the chain of {@link EProps properties} in shallow form
     * 
     * @return the chain of {@link EProps properties}
     */
    EProps getEProps();
    
    /**
     * @return the properties chain
     */
    EPropsChain getEPropsChain();
    
    /**
     * @return the exception message
     */
    String getMessage();
}
