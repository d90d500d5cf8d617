/*
 * Parser exception for empty input, adding no state of its own to ParserException.
 */
package se.elnolia.security.launcher.parser;

import se.elnolia.security.launcher.eprops.EProps;

public class ParserInputEmptyException extends ParserException
{
	private static final long serialVersionUID = -5178840213094475166L;

	public ParserInputEmptyException(String message, EProps props, Throwable cause)
	{
		super(message, props, cause);
	}

	public ParserInputEmptyException(EProps props, Throwable cause)
	{
		super(props, cause);
	}

  /**
   * Goes through ParserException(String), so props and cause end up null and only the fixed
   * message is set.
   */
  public ParserInputEmptyException()
  {
    super("ParserInputEmptyException occurred");
  }
}
