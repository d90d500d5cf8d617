/*
 * Each constant wraps a java.util.logging Logger obtained under the constant's dotted name, and
 * can switch that logger to full verbosity through a system property. The public level methods all
 * route through two private log overloads. These overloads work out the calling class and method
 * from the current stack trace and pass them to logp, so records name the application code rather
 * than this enum. The entering, exiting, properties and throwing helpers first build a formatted
 * message with getMethodMessage, then log it at FINER.
 */
package se.elnolia.security.utils;

import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum EmLogger {

    HELP_SERVICE("se.elnolia.cello.helpservice"),
    LAUNCHER("se.elnolia.security.launcher"),
    LAUNCH_PAD("se.elnolia.cello.launchpad"),
    LICENSING("se.elnolia.cello.licensing"),
    MO_ADD("se.elnolia.cello.emt.moadd"),
    MO_PROPERTIES("se.elnolia.cello.emt.moproperties"),
    MO_SEARCH("se.elnolia.cello.emt.mosearch"),
    NEX("se.elnolia.cello.nex"),
    NODE_SERVICE("se.elnolia.cello.emt.nodeservices"),
    STARTER("se.elnolia.security.starter"),
    SSH_SFTP_SERVICE("se.elnolia.cello.emt.sshsftpservice"),
    SW_EMBEDDED("se.elnolia.cello.swe"),
    TROUBLE_SHOOTING("se.elnolia.cello.em.fm"),
    USER_PREFERENCES("se.elnolia.cello.emt.userpreferences");

    /**
     * inferCaller compares stack frames against this name to tell this enum's own frames apart
     * from the caller's frames.
     */
    private static final String THIS_CLASS = EmLogger.class.getName();

    private static final String INDENTATION = "\t";

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String NEW_LINE = LINE_SEPARATOR;
    /**
     * Used to put each parameter or property entry on its own tab-indented line within a single
     * log message.
     */
    public static final String NEW_LINE_INDENTED = LINE_SEPARATOR + INDENTATION;

    /**
     * Selects the message layout in getMethodMessage. Only PROPERTIES, ENTERING, EXITING and
     * THROWING produce text; any other value falls to the default branch and yields an empty
     * string.
     */
    private enum Method {
        CONFIG, ENTERING, EXITING, FINE, FINER, FINEST, INFO, PROPERTIES, SEVERE, THROWING, WARNING
    }

    private final Logger logger;

    EmLogger(final String name) {
        logger = Logger.getLogger(name);
        // Boolean.valueOf is true only for "true" in any letter case, for example
        // -Dse.elnolia.security.starter.debug=true for STARTER. Every constant runs this
        // constructor when the enum is first loaded, so the property must already be set by then.
        if (Boolean.valueOf(System.getProperty(name + ".debug"))) {
            // Raises the level of the parent logger's handlers, which affects every logger whose
            // records reach that parent, not just this one.
            Handler handlers[] = logger.getParent().getHandlers();
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].setLevel(Level.ALL);
            }
            logger.setLevel(Level.ALL);
        }
    }

    /**
     * Use this to get direct access to the underlying java.util.logging.Logger.
     *
     * @return The java.util.logging.Logger.
     */
    public Logger getLogger() {
        return logger;
    }

    public void severe(String message, final Object... parameters) {
        log(Level.SEVERE, message, parameters);
    }

    /**
     * A call such as severe("msg", ex) picks this overload, because a non-varargs match is
     * preferred over the varargs one.
     */
    public void severe(String message, final Throwable throwable) {
        log(Level.SEVERE, message, throwable);
    }

    public void warning(String message, final Object... parameters) {
        log(Level.WARNING, message, parameters);
    }

    public void warning(String message, final Throwable throwable) {
        log(Level.WARNING, message, throwable);
    }

    public void info(String message, final Object... parameters) {
        log(Level.INFO, message, parameters);
    }

    public void info(String message, final Throwable throwable) {
        log(Level.INFO, message, throwable);
    }

    public void fine(String message, final Object... parameters) {
        log(Level.FINE, message, parameters);
    }

    public void fine(String message, final Throwable throwable) {
        log(Level.FINE, message, throwable);
    }

    public void finer(String message, final Object... parameters) {
        log(Level.FINER, message, parameters);
    }

    public void finer(String message, final Throwable throwable) {
        log(Level.FINER, message, throwable);
    }

    public void finest(String message, final Object... parameters) {
        log(Level.FINEST, message, parameters);
    }

    public void finest(String message, final Throwable throwable) {
        log(Level.FINEST, message, throwable);
    }

    public void config(String message, final Object... parameters) {
        log(Level.CONFIG, message, parameters);
    }

    public void properties(String message, final Properties properties) {
        message = getMethodMessage(Method.PROPERTIES, message, properties);
        // The Properties object is also passed on as the single record parameter. It must not be
        // null, since getMethodMessage reads its keySet.
        log(Level.FINER, message, properties);
    }

    public void entering(final Object... methodParameters) {
        // With no arguments, the message is just the header "Entering method with parameters:".
        final String message = getMethodMessage(Method.ENTERING, methodParameters);
        log(Level.FINER, message);
    }

    public void exiting() {
        final String message = getMethodMessage(Method.EXITING);
        log(Level.FINER, message);
    }

    public void exiting(final Object result) {
        // A null result is still wrapped as a one-element array, so the message ends with an
        // indented "null".
        final String message = getMethodMessage(Method.EXITING, result);
        log(Level.FINER, message);
    }
    
    public void throwing(final Throwable throwable) {
        final String message = getMethodMessage(Method.THROWING);
        log(Level.FINER, message, throwable);
    }

    private void log(final Level level, final String message, final Object... params) {
        final Caller caller = inferCaller();
        // If no caller was found, clazz and method are both null and are passed to logp as they
        // are.
        logger.logp(level, caller.clazz, caller.method, message, params);
    }
    
    private void log(final Level level, final String message, final Throwable throwable) {
        final Caller caller = inferCaller();
        logger.logp(level, caller.clazz, caller.method, message, throwable);
    }

    /**
     * Infer the caller by stepping up the stack trace until a non-logger class
     * is found.
     */
    private Caller inferCaller() {
        // The fresh Throwable's trace starts at this method, so the frames of this enum come
        // before the caller's frame.
        final StackTraceElement[] stack = (new Throwable()).getStackTrace();
        // find the first frame of this class
        int i = 0;
        for (i = 0; i < stack.length; i++) {
            StackTraceElement frame = stack[i];
            String cname = frame.getClassName();
            if (cname.equals(THIS_CLASS)) {
                break;
            }
        }
        // the first frame outside this class is the caller
        for (; i < stack.length; i++) {
            StackTraceElement frame = stack[i];
            String cname = frame.getClassName();
            if (!cname.equals(THIS_CLASS)) {
                return new Caller(cname, frame.getMethodName());
            }
        }
        // treat as unknown
        return new Caller(null, null);
    }

    private String getMethodMessage(final Method method, final Object... objects) {
        final StringBuffer sb = new StringBuffer();
        switch (method) {
            case PROPERTIES:
                // objects[0] is the caller's message. When it is null or empty, the heading
                // becomes "Properties:"; otherwise the message is used unchanged, with no colon
                // added.
                if (objects[0] == null || objects[0].equals("")) {
                    sb.append("Properties");
                    sb.append(":");
                } else {
                    sb.append((String) objects[0]);
                }
                final Properties properties = (Properties) objects[1];
                final Set<Object> keys = properties.keySet();
                for (Object tmpKey : keys) {
                    // Each key is cast to String, so only String keys can be listed here.
                    final String key = (String) tmpKey;
                    sb.append(NEW_LINE_INDENTED);
                    sb.append(key);
                    sb.append(" = ");
                    sb.append(properties.getProperty(key));
                }
                break;
            case ENTERING:
            case EXITING:
                // ENTERING and EXITING share this branch and differ only in the words
                // "Entering"/"parameters" versus "Exiting"/"result".
                sb.append(method == Method.ENTERING ? "Entering" : "Exiting");
                sb.append(" method with ");
                sb.append(method == Method.ENTERING ? "parameters" : "result");
                sb.append(":");
                for (Object param : objects) {
                    sb.append(NEW_LINE_INDENTED);
                    if (param != null) {
                        sb.append(param.toString());
                    } else {
                        sb.append("null");
                    }
                }
                break;
            case THROWING:
                sb.append("Throwing");
                sb.append(":");
                break;
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * Holds the class and method name that inferCaller found, for handing to logp.
     */
    private class Caller {

        final String clazz;
        final String method;

        public Caller(final String clazz, final String method) {
            this.clazz = clazz;
            this.method = method;
        }
    }
}
