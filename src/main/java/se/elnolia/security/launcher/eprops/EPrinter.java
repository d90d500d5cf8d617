/*
 * Renders an EProps set as text into a shared StringBuilder. print walks the entries and cuts them
 * into runs of consecutive keys with an equal abstraction level. For each run it asks
 * isLevelOkToPrint, then calls printTitle once and printKey and printValue per entry; subclasses
 * only decide which levels pass and how each piece looks. The buffer keeps growing across calls
 * until freeBuffer replaces it, so a reused printer returns earlier output as well.
 */
package se.elnolia.security.launcher.eprops;

import java.util.Map;

public abstract class EPrinter {

	protected StringBuilder buffer = new StringBuilder();

	// ////////////////////////////////////////////////////////////////
	// The abstract methods
	// ////////////////////////////////////////////////////////////////

	abstract void printTitle(String title);

	abstract void printKey(String key);

	abstract void printValue(String value);

	boolean isLevelOkToPrint(final AbstractionLevel al, final EProps ep) {
		return true;
	}

	// ////////////////////////////////////////////////////////////////
	// The print methods
	// ////////////////////////////////////////////////////////////////

	public String print(final EProps ep) {
		printAll(ep);
		return toString();
	}

	public void freeBuffer() {
		buffer = new StringBuilder();
	}

	void print(final ExceptionProperty prop) {
		printKey(prop.key.NAME);
		printValue(prop.value);
	}

	private void printAll(final EProps ep) {
		if ((ep == null) || ep.isEmpty()) {
			return;
		}
		// Seeded with the first key's level so the first entry does not flush an empty group.
		AbstractionLevel lastAL = ep.firstKey().ABSTRACTION_LEVEL;
		final EProps levelProps = new EProps();
		for (final Map.Entry<EKey, String> entry : ep.entrySet()) {
			final EKey key = entry.getKey();
			final String value = entry.getValue();
			// Only a change between neighbouring entries starts a new run, so the grouping depends
			// on keys of one level arriving together.
			if (!key.ABSTRACTION_LEVEL.equals(lastAL)) {
				printLevel(lastAL, levelProps);
				lastAL = key.ABSTRACTION_LEVEL;
			}
			levelProps.put(key, value);
		}
		printLevel(lastAL, levelProps);
	}

	private void printLevel(final AbstractionLevel al, final EProps ep) {
		if (!isLevelOkToPrint(al, ep)) {
			// Cleared even when skipped, otherwise these entries would be printed with the next
			// level.
			ep.clear();
			return;
		}
		printTitle(al.TITLE);
		for (final Map.Entry<EKey, String> entry : ep.entrySet()) {
			final EKey key = entry.getKey();
			final String value = entry.getValue();
			printKey(key.NAME);
			printValue(value);
		}
		ep.clear();
	}

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////
	// HELP METHODS
	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	void printIndented(final String text, final String afterNewLine) {
		if ((text != null) && !text.equals("")) {
			final int firstNL = text.indexOf('\n');
			if (firstNL == -1) {
				buffer.append(text);
			} else {
				final int buffSize = text.length() + (10 * afterNewLine.length());
				final StringBuffer valueBuffer = new StringBuffer(buffSize);
				valueBuffer.append(text);
				// Each pass inserts the prefix after a newline and searches on past it: 'a\nb'
				// with four spaces becomes 'a\n    b', and the search from index 5 finds no more.
				for (int nextNL = firstNL; nextNL != -1; nextNL = valueBuffer.indexOf("\n", (nextNL + afterNewLine.length()))) {
					valueBuffer.insert(nextNL + 1, afterNewLine);
				}
				buffer.append(valueBuffer);
			}
		}
	}

	void printRightPadded(final String text, final char c, final int newStringLength) {
		// The target is computed before appending, so text plus padding fills newStringLength
		// characters; at least one pad character is always added, even when the text is longer.
		final int newLength = buffer.length() + newStringLength;
		buffer.append(text).append(c);
		while (buffer.length() < newLength) {
			buffer.append(c);
		}
	}

	void print(final String text) {
		buffer.append(text);
	}

	void print(final StringBuffer text) {
		buffer.append(text);
	}

	public int length() {
		return buffer.length();
	}

	@Override
	public String toString() {
		return buffer.toString();
	}

	public static class ErrorPopUpMain extends EPrinter {

		final static String POPUP_VALUE_INDENTION = "    ";

		@Override
		boolean isLevelOkToPrint(final AbstractionLevel al, final EProps ep) {
			// Only MESSAGE levels, namely the two user levels defined in EKEY, reach the main
			// pop-up.
			return al.PRESENTATION_LEVEL == EKEY.PL_MESSAGE;
		}

		@Override
		void printTitle(final String title) {
		}

		@Override
		void printKey(final String key) {
			print("\n\n ");
			print(key);
			print(":");
		}

		@Override
		void printValue(final String value) {
			print("\n");
			print(POPUP_VALUE_INDENTION);
			printIndented(value, POPUP_VALUE_INDENTION);
		}

		@Override
		public String print(final EProps ep) {
			super.print(ep);
			// Ensures the result ends with a newline; with nothing printable it is just '\n'.
			if (buffer.length() == 0 || buffer.charAt(buffer.length() - 1) != '\n') {
				print("\n");
			}
			return toString();
		}
	}

	/**
	 * Prints out properties whose presentation level is not NONE.
	 */
	public static class ErrorPopUpDetails extends ErrorPopUpMain {

		@Override
		boolean isLevelOkToPrint(final AbstractionLevel al, final EProps ep) {
			return al.PRESENTATION_LEVEL != EKEY.PL_NONE;
		}

		/**
		 * Prints title constituents
		 *
		 * @param title
		 *            Title to be printed.
		 */

		@Override
		void printTitle(final String title) {
			print("\n\n ");
			print(title);
			print("\n ");
			// 'Designer Level' has 14 characters, so this writes 14 '=' below it.
			printRightPadded("", '=', title.length());
		}
	}

	public static class ExceptionMessage extends EPrinter {

		final static String STACKDUMP_KEY_INDENTION = "   ";

		int keyWidth = 24;

		@Override
		void printTitle(final String title) {
		}

		@Override
		void printKey(final String key) {
			print("\n");
			print(STACKDUMP_KEY_INDENTION);
			printRightPadded(key, ' ', keyWidth);
			print(": ");
		}

		@Override
		void printValue(final String value) {
			// Continuation lines get six spaces, three more than the key indent.
			printIndented(value, STACKDUMP_KEY_INDENTION + "   ");
		}
	}
}
