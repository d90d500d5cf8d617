/*
 * Exception type for parser failures built on EmasException; each constructor forwards straight to
 * a superclass constructor.
 */
package se.elnolia.security.launcher.parser;

import se.elnolia.security.launcher.eprops.EProps;
import se.elnolia.security.launcher.eprops.EmasException;

public class ParserException extends EmasException
{
	private static final long serialVersionUID = -5178840213094475166L;

	public ParserException(String message, EProps props, Throwable cause)
	{
		super(message, props, cause);
	}

	public ParserException(EProps props, Throwable cause)
	{
		super(props, cause);
	}

	/**
	 * This and the two constructors below pass null for props, so errors built from a message or
	 * cause alone carry no EProps.
	 */
	public ParserException(String mess, Throwable th)
	{
		super(mess, null, th);
	}

	public ParserException(String mess)
	{
		super(mess, null, null);
	}

	public ParserException(Throwable th)
	{
		super(null, th);
	}
}
