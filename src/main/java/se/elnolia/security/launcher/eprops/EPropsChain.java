package se.elnolia.security.launcher.eprops;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@link EPropsChain} class is a collection of all properties of an exception hierarchy. The chain of properties is
 * cached in one of these instances. Also the error pop up message and error pop up details are cached in this class.
 *
 */
class EPropsChain implements EKEY {

    /**
     * Message as given at construction; the properties are appended to it only in
     * getExceptionMessage.
     */
    private final String detailMessage;
    private final Throwable myException;
    /**
     * Owned local entries. Change them only through set or putAll so that the cached values below
     * are cleared.
     */
    private final EProps properties = new EProps();
    /**
     * Null means not yet built. All four are read and written under this object's lock.
     */
    private EProps cachedEPropsUnion = null;
    
    private String cachedPopUpMessage = null;
    private String cachedPopUpDetails = null;
    private String cachedExceptionMessage = null;

    /**
     * Constructor
     * 
     * @param message
     *            the message
     * @param owner
     *            the owner of this
     * @param eProps
     *            the error properties
     */
    public EPropsChain(String message, Throwable owner, EProps eProps) {
        detailMessage = message;
        myException = owner;
        // A null eProps leaves the map empty. Entries are copied, so later changes to the caller's
        // map do not reach this chain.
        if (eProps != null) {
            properties.putAll(eProps);
        }
    }

    /**
     * Clears every cache at once because each of them may include the local properties.
     */
    private synchronized void invalidateCache() {
        cachedEPropsUnion = null;
        cachedPopUpMessage = null;
        cachedPopUpDetails = null;
        cachedExceptionMessage = null;
    }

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
        properties.set(key, value);
        invalidateCache();
    }

    /**
     * Typesafe version of {@link Properties#putAll(Map map)}
     * 
     * all entries will internally be stored in {@link String} object. if a value equals null the value "null" will be
     * stored.
     * 
     * @param other
     *            the data set that should be put to this chain
     */
    public void putAll(EProps other) {
        properties.putAll(other);
        invalidateCache();
    }

    /**
     * Typesafe version of {@link Properties#getProperty(String key)}
     * 
     * @param key
     *            the key for the value
     * @return the value
     */
    public String get(EKey key) {
        return properties.getProperty(key);
    }


/**
     * Typesafe version of {@link Properties#getProperty(String key, String defaultValue)} in combination with deep
     * search to find a value before falling back to the default value.
     * 
     * @param deep
     *            should we search tin linked exception list
     * @param key
     *            the key for the value
     * @param defaultValue
     *            the default value if value not could be searched for
     * @return the value that was searched for
     */
    public String getProperty(boolean deep, EKey key, String defaultValue) {
        // The local value comes first. With deep, the causes are searched from the nearest
        // outwards and the first hit wins. Causes without a chain are skipped, but the walk
        // continues through them. The default, which may be null, is used only if no level has the
        // key.
        String value = properties.get(key);
        if (value == null && deep) {
            for (Throwable cause = getCause(); value == null && cause != null; cause = cause.getCause()) {
                EPropsChain causeProps = getEPropsChain(cause);
                if (causeProps != null) {
                    value = causeProps.get(key);
                }
            }
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }
    
    /**
     * Get the chain of {@link EProps properties} in shallow form
     * 
     * @return the chain of {@link EProps properties}
     */
    EProps get() {
        return properties;
    }
    
    /**
     * makes a copy of all properties linked from the local properties.
     * 
     * @param deep if deep we get properties from all exceptions in the chain
     * @return the properties, with/out properties from other linked exceptions
     */
    protected EProps copyProperties(boolean deep) {
        // Starts at the owner, so a deep copy includes the owner's own entries.
        return copyProperties(myException, deep);
    }
    
    /**
     * makes a copy of all key-value pairs in the specified {@link Throwable} and linked throwables in
     * their property. Throwables with no property will be ignored.
     * 
     * throwables are linked through the cause hierarchy in {@link Throwable} itself.
     * 
     * If specified {@link Throwable} has no property an empty property will be returned.
     * 
     * @param throwable
     *            the throwable that will be analyzed. if throwable is null or has no properties an empty set of
     *            properties will be returned.
     * @param deep if deep we get properties from all exceptions in the chain
     * @return a set with all properties
     */
    static EProps copyProperties(Throwable throwable, boolean deep) {
        // The shallow result is a copy, so the caller may change it without touching the
        // exception. A null or chainless throwable gives an empty map.
        if (!deep) {
            return new EProps(getLocalEProps(throwable));
        }
        // Collected owner first and deepest cause last.
        List<Throwable> list = new ArrayList<Throwable>();
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            list.add(t);
        }

        // the causes first, so that a value of the owner wins, as in getProperty
        Collections.reverse(list);
        EProps union = new EProps();
        // Example: cause holds K=a and owner holds K=b; the union holds K=b.
        for (Throwable t : list) {
            EProps localProps = getLocalEProps(t);
            union.putAll(localProps);
        }
        return union;
    }
    
    
    /**
     * @return the union of the properties of all exceptions in the cause chain and the revision properties
     */
    public synchronized EProps getEPropsUnion() {
        // Revision properties are put in last, so they override exception entries with the same
        // key. Callers get the cached instance itself, not a copy.
        if (cachedEPropsUnion == null) {
            cachedEPropsUnion = copyProperties(true);
            cachedEPropsUnion.putAll(EProps.getRevisionProperties());
        }
        return cachedEPropsUnion;
    }
    
    /**
     * Returns user messages from all exceptions.
     * 
     * @return user messages from all exceptions.
     * 
     */
    public synchronized String getPopUpMessge() {
        // Built once and kept until set or putAll on this chain clears it.
        if (cachedPopUpMessage == null) {
            ErrorPopUpPrinter printer = new ErrorPopUpPrinter(myException);
            cachedPopUpMessage = printer.getPopUpMessge();
        }
        return cachedPopUpMessage;
    }
    
    /**
     * Returns user details message from all exceptions.
     * 
     * @return user details message from all exceptions.
     */
    public synchronized String getPopUpDetails() {
        if (cachedPopUpDetails == null) {
            ErrorPopUpPrinter printer = new ErrorPopUpPrinter(myException);
            cachedPopUpDetails = printer.getPopUpDetails();
        }
        return cachedPopUpDetails;
    }

    /**
     * 
     * @return the detail message followed by the local properties as a string
     */
    public synchronized String getExceptionMessage() {
        // With nothing to report the result is null, and that result is not cached.
        if (detailMessage == null && properties.isEmpty()) {
            return null;
        }
        // Example: message "failed" with the single entry X=1 gives "failed\n   X : 1"; each entry
        // starts its own line.
        if (cachedExceptionMessage == null) {
            EProps eProps = new EProps(properties);
            StringBuilder buffer = new StringBuilder();
            if (detailMessage != null) {
                buffer.append(detailMessage);
            }
            buffer.append(eProps.toString());
            cachedExceptionMessage = buffer.toString();
        }
        return cachedExceptionMessage;
    }
    
    /**
     * 
     * @return the exception owning this chain
     */
    public Throwable getException() {
        return myException;
    }
    
    private synchronized Throwable getCause() {
        // A chain without an owner has no cause.
        return myException == null?null:myException.getCause();
    }

    /**
     * Returns the owner itself when it has no cause, and null when there is no owner.
     */
    synchronized Throwable getDeepestException() {
        Throwable deepestFound = myException;
        for (Throwable t = deepestFound; t != null; t = t.getCause()) {
            deepestFound = t;
        }
        return deepestFound;
    }

    public String getStackTrace() {
        return getStackTrace(myException);
    }
    
    /**
     * Making the stack trace more pretty in some GUIs.
     */
    public static String getStackTrace(Throwable throwable) {
        // Same conversion as EProps.getStackTrace: tab-indented "at " lines get eight spaces, and
        // a null throwable gives null.
        String dump = null;
        if (throwable != null) {
            StringWriter   eStrW  = new StringWriter(1024);
            throwable.printStackTrace(new PrintWriter(eStrW));
            StringBuffer sb = eStrW.getBuffer();

            final String withTab   = "\tat ";
            final String withSpace = "        at ";
            for (int i = sb.lastIndexOf(withTab); i != -1; i = sb.lastIndexOf(withTab, i)) {
                sb.replace(i, i + withTab.length(), withSpace);
            }
            dump = sb.toString();
        }
        return dump;
    }
    
    
    /**
     * Traversing the cause links inside and between throwables.
     * 
     * @param throwable the throwable as the first one in an Exception Chain
     * @return all links in an exception hierarchy
     */
    private static List<Throwable> getCauseList(Throwable throwable) {
        List<Throwable> list = new ArrayList<Throwable>();
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            list.add(t);
        }
        return list;
    }
    
    /**
     * Extracts and return reference to the {@link EPropsChain} from specified {@link Throwable}.
     *
     * @param throwable object to extract from. The parameter my be any object or null.
     * @return {@link EPropsChain} or null. If no instance of {@link EPropsChain} was found null will be returned.
     */
    private static EPropsChain getEPropsChain(Throwable throwable) {
        EPropsChain returned;
        // Only ExceptionIfc throwables carry a chain; anything else, and null, gives null.
        if (throwable != null && throwable instanceof ExceptionIfc) {
            returned = ((ExceptionIfc) throwable).getEPropsChain();
        } else {
            returned = null;
        }
        return returned;
    }

    /**
     * Extract all local properties from throwable. I.e. dont follow the cause links of the throwable.
     * 
     * @param throwable
     *            object to extract from. The parameter my be any object or null.
     * @return all properties if any, an empty set otherwise
     */
    private static EProps getLocalEProps(Throwable throwable) {
        EPropsChain chain = getEPropsChain(throwable);
        if (chain != null) {
            // The live local map, not a copy; callers here only read it or wrap it in a new
            // EProps.
            return chain.properties;
        } else {
            // A fresh map each time, so a caller changing it affects nothing shared.
            return new EProps();
        }
    }


    /**
     * Returns the class names and messages of the owning exception and all its causes, one per line.
     * 
     * @return the stacked class names and messages
     */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        // One line per throwable, owner first. Throwable.toString includes the message, so where
        // getMessage adds properties a single entry can span several lines.
        for (Throwable t : getCauseList(myException)) {
            sb.append(t.toString());
            sb.append('\n');
        }
        return sb.toString();
    }
}
