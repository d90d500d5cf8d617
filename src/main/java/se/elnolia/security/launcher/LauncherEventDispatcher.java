package se.elnolia.security.launcher;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

import se.elnolia.security.utils.EmLogger;

/**
 * An Event Queue that will be required each time a number of windows should
 * share the same (possibly non-default) Exception Handler. Use it as follows.
 * Suppose that a certain launchable L needs a special Exception Handler EH.
 * Then it should call setExceptionHandler(launchable, eh) on this dispatcher if
 * any component of its application needs the expected exception handling. If
 * there has been no such call, exceptions thrown while dispatching are only
 * logged and printed.
 */
public class LauncherEventDispatcher extends EventQueue {

    private static final EmLogger LOG = EmLogger.LAUNCHER;
    private ExceptionHandlerInterface excHandler = null;
    private Launchable theSetter = null;

    /**
     * Registers an exception handler that will be active whatever happens in
     * the event dispatch buffer. Only the launchable that registered the first
     * handler may replace it later on.
     */
    public void setExceptionHandler(Launchable appl, ExceptionHandlerInterface eh) {
        if (theSetter == null) { // first time
            theSetter = appl;
            excHandler = eh;
        } else if (theSetter.equals(appl)) { // any other time
            excHandler = eh;
        } // else nothing, since the setter is not allowed to change
    }

    @Override
    public void push(EventQueue eq) {
        if (!(Toolkit.getDefaultToolkit().getSystemEventQueue() instanceof LauncherEventDispatcher)) {
            Toolkit.getDefaultToolkit().getSystemEventQueue().push(eq);
        }
    }

    @Override
    protected void dispatchEvent(AWTEvent evt) {
        try {
            super.dispatchEvent(evt);
        } catch (Throwable t) {
            System.out.println("==========================");
            System.out.println("LED: evt=" + evt.toString());
            Object src = evt.getSource();
            System.out.println("LED: src=" + src.toString());
            System.out.println("==========================");
            Class dc = src.getClass().getDeclaringClass();
            System.out.println("LED: dc=" + (dc == null ? "<null>" : dc.toString()));
            if (excHandler != null) { // a handler has been registered
                excHandler.handleException(t);
            } else { // just print and continue
                LOG.severe("An exception occured in the Event Dispatcher Thread; no exception handler registered");
                t.printStackTrace();
            }
        }
    }
}
