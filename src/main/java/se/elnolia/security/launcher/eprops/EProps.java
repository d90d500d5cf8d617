package se.elnolia.security.launcher.eprops;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * The {@link EProps} extends a {@link TreeMap}&lt;{@link EKey}, {@link String}&gt; and adds some methods to it.
 * {@link EProps} is a support class to the {@link EmasException} to handle 'key=value' information.
 * 
 * The kind of exceptions declared in EMAS methods must be declared for all levels of the code.
 * Implementation of e.g. an interface might throw another exception then the interface declares.
 * <p> 
 * 	When this kind of exception was caught you possibly want to have more informations for fault handling
 * Following problems is dealt with here:
 * <ul>
 * 	<li>Introduce a enumeration of strings to be keys in a properties like mapping the strings to its values.	
 *  <li>Implement a special exception carrying key=values to be printed to a instructive message.
 *  <li>Implement a service to print a message to a pop up window fulfilling all requirements (key=values and stack).
 * </ul>
 */
public class EProps extends TreeMap<EKey, String> {
    
    /**
     * Shared by every user in the process. getEPropsUnion in EPropsChain puts it in last, so its
     * entries win over exception entries with the same key.
     */
    private static EProps revisionProperties = new EProps();
    private static final long serialVersionUID = 1922843339066600739L;
    
    /**
     * An empty map.
     */
    public EProps() {
        super();
    }
    

    /**
     * A map with entries from specified {@link EProps map}.
     * @param otherEProps the specified map
     */
    public EProps(final EProps otherEProps) {
        this();
        putAll(otherEProps);
    }


    /**
     * Typesafe version of {@link Properties#getProperty(String key)}
     * @param key the key matching value to be returned
     * @return a String or null if the key dont match any entry
     */
    public String getProperty(EKey key) {
        return get(key);
    }
    
    
    /**
     * Typesafe version of {@link Map#put(Object key, Object value)}
     * 
     * the value will internally be stored in {@link String} object. if value equals null the value "null" will be stored.
     * Hint: use method {@link EProps#setUnlessNull(EKey, Object)} if any null value should be ignored. 
     */
    @Override
    public String put(EKey key, String value) {
        // String.valueOf turns a null value into the text "null", so the key is stored as present
        // rather than left out.
        return super.put(key, String.valueOf(value));
    }

    
    /**
     * Typesafe version of {@link Map#putAll(Map map)}
     * 
     * all entries will internally be stored in {@link String} object. if a value equals null the value "null" will be stored.
     * Hint: use method {@link EProps#setUnlessNull(EKey, Object)} if any null value should be ignored. 
     */
    @Override
    public void putAll(Map<? extends EKey, ? extends String> map) {
        // Values from another EProps have already gone through put or set, so they are copied
        // without conversion.
        if (map instanceof EProps) {
            super.putAll(map);
        } else {
            // Other maps go entry by entry through put, so their null values become "null".
            for (Map.Entry<? extends EKey, ? extends String> entry : map.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    
    /**
     * Stores 'value' in the properties with key 'key'
     * @param key
     * @param value
     */
    public void set(EKey key, Object value) {
        // Any object is stored in its string form; e.g. Integer 42 becomes "42" and null becomes
        // "null".
        super.put(key, String.valueOf(value));
    }


    /**
     * Stores 'value' in the properties with key 'key' unless 'value' equals null
     * @param key
     * @param value
     */
    public void setUnlessNull(EKey key, Object value) {
        if (value == null) {
            return;
        }
        set(key, value);
    }
    
    /**
     * Stores 'value' in the properties with key 'key' unless 'value = null' or 'value = ""' (empty string)
     * @param key
     * @param value
     */
    public void setUnlessEmpty(EKey key, Object value) {
        if (value == null) {
            return;
        }
        // Emptiness is judged on the string form, so an empty StringBuilder is skipped as well as
        // "".
        if ("".equals(value.toString())) {
            return;
        }
        set(key, value);
    }

    
    /**
     * Stores 'value' in the properties with key 'key' unless one already exist
     * @param key
     * @param value
     */
    public void setUnlessSet(EKey key, Object value) {
        // An existing entry counts as set even when it holds "" or "null". A new value still has
        // to pass the empty check.
        Object oldValue = getProperty(key);
        if (oldValue != null) {
            return;
        }
        setUnlessEmpty(key, value);
    }
    
    
    /**
     * Prepends a value in front of the old value. If any the old value the value will be the key's new stored value.
     * 'delimiter' will be used if a old value exists and non-empty delamiter.
     * 
     * If 'delimiter' equals null or empty string and the old value exists, 'value' will be stored unchanged prepended the old value. 
     * 
     * @param key     with value
     * @param value     to be prepended
     * @param delimiter bewteen 'value' and old value
     */
    public void prepend(EKey key, String value, String delimiter) {
        if (value == null || "".equals(value)) {
            return;
        }
        
        /*
         * For now delimiter are only ignored if oldValue equals null or oldValue equals empty string ("").
         */
        String oldValue = getProperty(key);
        // A missing key acts like an empty old value. Example: old "b", value "a", delimiter ", "
        // gives "a, b"; with no old value it gives just "a".
        if (oldValue == null) {
            oldValue = "";
        }
        // The delimiter is dropped when there is nothing to separate, so no stray delimiter is
        // stored.
        if (delimiter == null || "".equals(oldValue)) {
            delimiter = "";
        }

        set(key, value + delimiter + oldValue);
    }


    /**
     * Appends a value post the old value. If any the old value the value will be the key's new stored value.
     * 'delimiter' will be used if a old value exists and non-empty delamiter.
     * 
     * If 'delimiter' equals null or empty string and the old value exists, 'value' will be stored unchanged appended the old value. 
     * 
     * @param key     with value
     * @param delimiter bewteen 'value' and old value
     * @param value     to be appended
     * @return this, so consecutive appending can be written in a compact way
     */
    public EProps append(EKey key, String delimiter, String value) {
        // A null or empty value leaves the entry unchanged but still returns this for chaining.
        if (value == null || "".equals(value)) {
            return this;
        }

        /*
         * For now delimiters are only ignored if oldValue equals null or oldValue equals empty string ("").
         */
        String oldValue = getProperty(key);
        // Example: old "x", delimiter ";", value "y" gives "x;y"; a missing or empty old value
        // gives just "y".
        if (oldValue == null) {
            oldValue = "";
        }
        if (delimiter == null || "".equals(oldValue)) {
            delimiter = "";
        }
        
        set(key, oldValue + delimiter + value);
        return this;
    }

    
    /**
     * Appends a value post the old value separated by new line('\n'). If any the old value the value will be the key's new stored value.
     * @param key     with value
     * @param value     to be appended
     * @return this
     */
    public EProps append(EKey key, String value) {
        return append(key, "\n", value);
    }
    
    /**
     * Stores the stack trace of 'throwable' in the properties with key 'key'
     * @param key
     * @param throwable
     */
    public EProps setStackTrace(EKey key, Throwable throwable) {
        // A null throwable yields a null trace, which set stores as the text "null".
        String stackTrace = getStackTrace(throwable);
        set(key, stackTrace);
        return this;
    }

    
    /**
     * Calculate the largest key name
     * @return size of largest key name
     */
    public int maxKeyLength() {
        int max = 0;
        for (EKey key : keySet()) {
            // Measures NAME, the same text toString prints as the key.
            int newMax = key.NAME.length();
            if (max < newMax) {
                max = newMax;
            }
        }
        return max;
    }

    
    /**
     * Making the stack trace more pretty in some GUIs.
     */
    public static String getStackTrace(Throwable throwable) {
        // Returns null for a null throwable.
        String dump = null;
        if (throwable != null) {
            StringWriter   eStrW  = new StringWriter(1024);
            throwable.printStackTrace(new PrintWriter(eStrW));
            // getBuffer gives the writer's own buffer, so the replacements below edit the trace
            // text in place.
            StringBuffer sb = eStrW.getBuffer();

            final String withTab   = "\tat ";
            final String withSpace = "        at ";
            // Walks backwards. Each replacement lengthens the text only after i, so earlier
            // positions stay valid, and the next search from i cannot match the spaces just
            // written. Only tab-indented "at " lines change; e.g. "\tat A.b(A.java:5)" becomes
            // eight spaces then "at A.b(A.java:5)".
            for (int i = sb.lastIndexOf(withTab); i != -1; i = sb.lastIndexOf(withTab, i)) {
                sb.replace(i, i + withTab.length(), withSpace);
            }
            dump = sb.toString();
        }
        return dump;
    }

    
    /**
     * 
     * Search down through the exception hierarchy to find the throwable that have not a
     * exception as a cause.
     * 
     * @param deepestFound just in case next throwable was null, return it instead
     * @return the deepest found exception in cause hierarchy
     */
    public static Throwable getDeepestException(Throwable deepestFound) {
        // Returns the last throwable that has no cause; null input gives null.
        for (Throwable t = deepestFound; t != null; t = t.getCause()) {
            deepestFound = t;
        }
        return deepestFound;
    }


    /**
     * Create the set og key-value pairs of the specified exception hierarchy.
     * Specified exception hierarchy will start at specified exception and traverse all
     * causes.
     * 
     * @param throwable from which the traversal will start 
     * @return set of key-value pairs
     */
    static EProps valueOf(Throwable throwable) {
        // Deep copy with causes first, so the outermost exception's value wins for a shared key.
        return EPropsChain.copyProperties(throwable, true);
    }

    
    /**
     * Returns a prettier version of {@link Properties#toString()}.
     */
    @Override
    public String toString() {
        final String STACKDUMP_KEY_INDENTION = "   ";
        final String STACKDUMP_VALUE_INDENTION = "      ";
        int keyWidth = maxKeyLength();
        // Padding is capped at 24. Longer key names are printed whole and push their " : " further
        // right.
        if (keyWidth > 24) {
            keyWidth = 24;
        }
        StringBuilder sb = new StringBuilder();
        
        // TreeMap iteration gives the lines in key order. Every entry starts with a new line, so
        // the result begins with "\n", and an empty map gives "".
        for (Iterator<Map.Entry<EKey, String>> iter = super.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<EKey, String> entry = iter.next();
            String keyName = entry.getKey().NAME;
            sb.append("\n").append(STACKDUMP_KEY_INDENTION);  // first char : '\n' at the end of previouse row
            
            sb.append(keyName);
            for (int i = keyName.length(); i < keyWidth; i++) {  // just for layout
                sb.append(' ');
            }
            sb.append(" : ");
            
            StringBuilder vb = new StringBuilder(entry.getValue());
            // After six spaces are inserted behind a newline, the step of 7 moves past the newline
            // and those spaces before searching on. Example: "a\nb" becomes "a\n      b".
            for (int i = 0; i <= vb.length(); i += 1 + STACKDUMP_VALUE_INDENTION.length()) {
                i = vb.indexOf("\n", i);
                if (i == -1) {
                    break;
                }
                vb.insert(i + 1, STACKDUMP_VALUE_INDENTION);
            }
            // trim also drops the newline a stack trace ends with, together with any indentation
            // inserted after it.
            String indentedValue = vb.toString().trim();  // cut off leading and trailing whitespace
            sb.append(indentedValue);
        }
        return sb.toString();
    }

    
    /**
     * return the revision properties
     * @return static revision properties
     */
    public static EProps getRevisionProperties() {
        return revisionProperties;
    }
}
