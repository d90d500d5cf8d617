package se.elnolia.security.launcher.eprops;

/**
 * EKey is one single property key possibly used in an error message. The purpose of using keys like this instead of
 * plain strings is to make sure that all keys are taken care of in all places where they must. This includes the output
 * of the error, for example on the GUI, and logging of the error message.
 */
public class EKey implements Comparable<EKey> {

	/**
	 * Non null name of this error key.
	 */
	public final String NAME;

	/**
	 * The thought is to use this field to decide if this key should be used to give more info to an operator or for
	 * more deep technical details. This field is highly customizable to any application or project for this purpose
	 *
	 */
	public final AbstractionLevel ABSTRACTION_LEVEL;

	/**
	 * if sorting the keys after abstraction levels is not enough to produce a good output to and operator this int can
	 * be set to sort otherwise.
	 * <p>
	 * Abstraction level is a functionality intended to GROUP keys together and sortorder is intended to SORT these keys
	 * with the order of definition the last sorting feature.
	 */
	public final int SORT_ORDER;

	/**
	 * Order in which this key was created, used as the last sorting criterion.
	 */
	public final int CREATION_ORDER = creationOrder++;

	/**
	 * Help message that makes the meaning of the key clear to a person even from another organisation.
	 */
	public final String HELP_MESSAGE;

	private static int creationOrder = 1;

	public EKey(final String name, final AbstractionLevel al, final int sortOrder, final String helpMessage) {
		NAME = name;
		ABSTRACTION_LEVEL = al;
		SORT_ORDER = sortOrder;
		HELP_MESSAGE = (helpMessage == null) ? "" : helpMessage;
	}

	public EKey(final String name, final AbstractionLevel al, final String helpMessage) {
		this(name, al, 0, helpMessage);
	}

	public EKey(final String name, final AbstractionLevel al) {
		this(name, al, 0, "");
	}

	public String getName(){
		return NAME;
	}

	public AbstractionLevel getAbstractionLevel(){
		return ABSTRACTION_LEVEL;
	}

	public int getSortOrder(){
		return SORT_ORDER;
	}

	public String getHelpMessage(){
		return HELP_MESSAGE;
	}

	@Override
	public int compareTo(final EKey other) {
		// MUST TAKE CREATION ORDER INTO ACCOUNT
		int result = ABSTRACTION_LEVEL.compareTo(other.ABSTRACTION_LEVEL);
		if (result != 0) {
			return result;
		}
		if (SORT_ORDER != other.SORT_ORDER)
			return SORT_ORDER - other.SORT_ORDER;
		return CREATION_ORDER - other.CREATION_ORDER;
	}

	@Override
	public boolean equals(final Object other) {
		if (other instanceof EKey) {
			return 0 == compareTo((EKey) other);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return CREATION_ORDER;
	}

	@Override
	public String toString() {
		return NAME;
	}

}
