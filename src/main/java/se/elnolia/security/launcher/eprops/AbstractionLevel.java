package se.elnolia.security.launcher.eprops;

/**
 * This class is used to group together related EKeys in EProps-objects. Abstraction levels are only used to be able
 * to group different kinds of errors in a consistent way, when they are printed.
 */
public class AbstractionLevel implements Comparable<AbstractionLevel> {

	public final String TITLE;
	public final PresentationLevel PRESENTATION_LEVEL;
	public final int SORT_ORDER;
	public final String HELP_TEXT;

	/**
	 * This is a collection of predefined presentation levels to be used when printing EProps. If we dont have a fixed
	 * collection of predefined levels it might be used wrong or can not be used in a generic way.
	 */
	public static enum PresentationLevel {
		/**
		 * MESSAGES should always be presented to the user.
		 */
		MESSAGE,
		/**
		 * Details are only shown when a more detailed exception report is asked for by the application user. Usually by
		 * pressing a details button in an error dialog.
		 */
		DETAIL,
		/**
		 * Nothing is shown to the user.
		 */
		NONE
	}

	/**
	 * Abstraction level constructor.
	 *
	 * @param title
	 *            the title of this Abstraction Level
	 * @param presentationLevel
	 *            the presentation level of this AbstractionLevel
	 * @param sortOrder
	 *            the sortOrder feature can be used to let classes with related functionality be located next to
	 *            eachother in the printed output.
	 * @param helpMessage
	 *            Full text of this abstraction level.
	 */
	public AbstractionLevel(final String title, final PresentationLevel presentationLevel, final int sortOrder,
			final String helpMessage) {
		TITLE = title;
		PRESENTATION_LEVEL = presentationLevel;
		SORT_ORDER = sortOrder;
		// A null help message is stored as an empty string, so HELP_TEXT is never null.
		HELP_TEXT = (helpMessage == null) ? "" : helpMessage;
	}

	/**
	 * Abstraction level constructor.
	 *
	 * @param title
	 *            the title of this Abstraction Level
	 * @param sortOrder
	 *            the sortOrder feature can be used to let classes with related functionality be located next to
	 *            eachother in the printed output.
	 * @param helpMessage
	 *            Full text of this abstraction level.
	 */
	public AbstractionLevel(final String title, final int sortOrder, final String helpMessage) {
		// Levels built without a presentation level default to DETAIL.
		this(title, PresentationLevel.DETAIL, sortOrder, helpMessage);
	}

	/**
	 * Abstraction level constructor.
	 *
	 * @param title
	 *            the title of this Abstraction Level
	 * @param sortOrder
	 *            the sortOrder feature can be used to let classes with related functionality be located next to
	 *            eachother in the printed output.
	 */
	public AbstractionLevel(final String title, final int sortOrder) {
		this(title, PresentationLevel.DETAIL, sortOrder, "");
	}

	/**
	 * @return the TITLE
	 */
	public String getTitle(){
		return TITLE;
	}

	/**
	 * @return the SORT_ORDER
	 */
	public int getSortOrder(){
		return SORT_ORDER;
	}

	/**
	 * @return the HELP_TEXT
	 */
	public String getHelpText(){
		return HELP_TEXT;
	}

	/**
	 * Orders by presentation level in enum order (MESSAGE, DETAIL, NONE), then by sort order, then
	 * by title ignoring case. So a DETAIL level with sort order 50 still follows a MESSAGE level
	 * with 200.
	 */
	@Override
	public int compareTo(final AbstractionLevel other) {
		if (PRESENTATION_LEVEL != other.PRESENTATION_LEVEL) {
			return PRESENTATION_LEVEL.compareTo(other.PRESENTATION_LEVEL);
		}
		if (SORT_ORDER != other.SORT_ORDER) {
			return SORT_ORDER - other.SORT_ORDER;
		}
		return String.CASE_INSENSITIVE_ORDER.compare(TITLE, other.TITLE);
	}

	/**
	 * Equality follows compareTo: same presentation level, same sort order and titles equal
	 * ignoring case. The help text is not compared.
	 */
	@Override
	public boolean equals(final Object other) {
		if (other instanceof AbstractionLevel) {
			return 0 == compareTo((AbstractionLevel) other);
		}
		return false;
	}

	/**
	 * Equal levels always share SORT_ORDER, so this hash stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		return SORT_ORDER;
	}

	@Override
	public String toString() {
		return TITLE;
	}
}
