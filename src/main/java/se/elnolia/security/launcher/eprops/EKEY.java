/*
 * Collects the shared constants of the error reporting: shorthands for the three presentation
 * levels, a fixed set of AbstractionLevel groups and the EKey instances bound to them. Printed
 * order comes from EKey.compareTo. It compares first the level's presentation level in enum order
 * (MESSAGE, DETAIL, NONE), then the level's sort order, then its title ignoring case, then the
 * key's sort order, which is 0 for every key here, and last the key's creation number. Since the
 * fields are initialised in textual order, order within a group follows the declarations below.
 */
package se.elnolia.security.launcher.eprops;

/**
 * HowTo use this class
 * -------------------------------
 * <ol>
 * <li>The user of these keys should not care in which order so avoid new abstraction level when possible</li>
 * <li>Keep the abstraction levels sorted in with relation to the abstraction level from the set of existing ones. Check the sortorder of existing levels.</li>
 * <li>Add the error key - or a change of the abstraction level of an existing error key. BUT DO NOT CHANGE EXISTING NAMES!!</li>
 * </ol>
 */
public interface EKEY {

	// //////////////////////////////////////////////////////////////////////////////////
	// PRESENTATION LEVEL
	// Shorthands for the presentation levels that restrict where an abstraction level is shown.
	// ////////////////////////////////////////////////////////////////////////////////////
	final static AbstractionLevel.PresentationLevel PL_MESSAGE = AbstractionLevel.PresentationLevel.MESSAGE;
	/**
	 * Default presentation level: the two- and three-argument AbstractionLevel constructors fill
	 * it in, so AL_DESIGNER, AL_ENVIRONMENT and AL_REVISION_INFORMATION are DETAIL levels without
	 * naming it.
	 */
	final static AbstractionLevel.PresentationLevel PL_DETAIL = AbstractionLevel.PresentationLevel.DETAIL;
	/**
	 * Levels with this value are left out by both pop-up printers, but ExceptionMessage keeps the
	 * default isLevelOkToPrint and prints them too.
	 */
	final static AbstractionLevel.PresentationLevel PL_NONE = AbstractionLevel.PresentationLevel.NONE;

	// //////////////////////////////////////////////////////////////////////////////////
	// ABSTRACTION LEVELS
	//
	// The string constants must be sorted within their Abstraction Levels as they will
	// be output in a sorted order when printed
	// The string constants must be sorted with the same sortorder as the abstraction levels they relate to
	// //////////////////////////////////////////////////////////////////////////////////

	// User level abstraction
	final static AbstractionLevel AL_CAUSAL_USER = new AbstractionLevel("User Level - High", PL_MESSAGE, 100, "Causual user");
	/**
	 * Both user levels are MESSAGE levels, the only ones ErrorPopUpMain prints; with equal
	 * presentation level, 100 before 200 places the causal group first.
	 */
	final static AbstractionLevel AL_PROFESIONAL_USER = new AbstractionLevel("User Level - Detailed", PL_MESSAGE, 200,
			"Professional user");

	// Designer level abstraction
	final static AbstractionLevel AL_DESIGNER = new AbstractionLevel("Designer Level", 1000, "Designer abstraction level");
	/**
	 * Sort order decides only among levels of the same presentation level: all DETAIL levels
	 * (1000, 1100, 2000, 2100) follow both MESSAGE levels, and a DETAIL level given sort order 50
	 * would still print after them.
	 */
	final static AbstractionLevel AL_ENVIRONMENT = new AbstractionLevel("Execution Environment", 1100,
			"Execution environment for the executing program");

	// Programmer level abstraction
	final static AbstractionLevel AL_REVISION_INFORMATION = new AbstractionLevel("Revision information", 2000,
			"Revision information from currently connected node");
	/**
	 * Passing PL_DETAIL here gives the same result as the shorter constructor used for the levels
	 * above.
	 */
	final static AbstractionLevel AL_STACK_TRACES = new AbstractionLevel("Stack traces", PL_DETAIL, 2100,
			"Stackdump from current error");

	// Others
	final static AbstractionLevel AL_OTHER = new AbstractionLevel("Other", PL_NONE, 3000, "Other");

	// Not used for presentation
	final static AbstractionLevel AL_HIDDEN = new AbstractionLevel("Hidden", PL_NONE, 100000, "Should not be part of error messages");

	// ////////////////////////////////////////////////////////////////////////////////
	// KEYS
	// ////////////////////////////////////////////////////////////////////////////////

	// //### User Level High ###
	final static EKey PROBLEM_USER_LEVEL = new EKey("Problem", AL_CAUSAL_USER, "A description of the problem that caused the error");

	// //### User Level Detailed ###
	final static EKey LIKELY_REASON = new EKey("Likely reason", AL_PROFESIONAL_USER, "The likely reason for the problem that caused the error");
	/**
	 * Created with the three-argument constructor, so its sort order is 0 like its neighbours; it
	 * prints after LIKELY_REASON only because it is declared later and gets the next creation
	 * number.
	 */
	final static EKey RECOMMENDED_USER_ACTION = new EKey("Recommendation", AL_PROFESIONAL_USER, "Possible workaround for the problem");

	/**
	 * Keys compare and hash by level, sort order and creation number, not by name, so two keys
	 * sharing a name would stay distinct entries.
	 */
	final static EKey INPUT_FILE = new EKey("Input file", AL_PROFESIONAL_USER, "The input file involved in the error");
	final static EKey OUTPUT_FILE = new EKey("Output file", AL_PROFESIONAL_USER, "The output file involved in the error");
	/**
	 * Belongs to a MESSAGE level, so unlike HOSTNAME in AL_ENVIRONMENT it appears in the main
	 * pop-up.
	 */
	final static EKey IP_ADDRESS = new EKey("IP Address", AL_PROFESIONAL_USER, "The IP Address of the connected node");
	final static EKey APPLICATION = new EKey("Application", AL_PROFESIONAL_USER, "The application where the error occurred");
	final static EKey PROGRESS = new EKey("Progress", AL_PROFESIONAL_USER, "The last reported progress message");
	final static EKey ACTION = new EKey("Failing action", AL_PROFESIONAL_USER, "The action that failed");
	final static EKey MO = new EKey("ManagedObject", AL_PROFESIONAL_USER, "The Logical Distinguished Name (LDN) of the MO that was involved in the error");
	/**
	 * The name is printed as it stands by printKey; in ExceptionMessage it is right-padded to 24
	 * columns, so 'MOM_URL' (7 characters) gets 17 spaces, while a name of 24 or more characters
	 * gets exactly one.
	 */
	final static EKey MOM_URL = new EKey("MOM_URL", AL_PROFESIONAL_USER, "URL to MOM on the node, used by the application");
	final static EKey DTD_URL = new EKey("DTD_URL", AL_PROFESIONAL_USER, "URL to MOM DTD on the node, used by the application");
	final static EKey MOM_PATH = new EKey("MOM_PATH", AL_PROFESIONAL_USER, "Path in cach to MOM used by the application");
	final static EKey DTD_PATH = new EKey("DTD_PATH", AL_PROFESIONAL_USER, "Path in cach to MOM used by the application");
	final static EKey MOM_VER = new EKey("MOM_VER", AL_PROFESIONAL_USER, "Version of MOM used by the application");

	/**
	 * Declared last of the detailed user keys, so it prints at the end of that group whatever its
	 * name.
	 */
	final static EKey ADDITIONAL_INFO = new EKey("Additional Info", AL_PROFESIONAL_USER, "Additional information related to the error");

	// //### Designer level ###
	final static EKey PROBLEM_DESIGNER_LEVEL = new EKey("Problem, Low level", AL_DESIGNER, "The problem that caused the error");
	/**
	 * Designer keys sit in a DETAIL level: hidden from ErrorPopUpMain, shown under the 'Designer
	 * Level' title by ErrorPopUpDetails.
	 */
	final static EKey MIB = new EKey("MIB", AL_DESIGNER, "The MIB file used when connecting to simulated node");
	final static EKey MOM_FOR_MIB = new EKey("MOM_FOR_MIB", AL_DESIGNER, "The MOM file used when parsing the MIB of a simulated node");
	final static EKey BAD_VALUE_DESCRIPTION = new EKey("Bad value - Description", AL_DESIGNER, "The type and name of the bad value");
	final static EKey BAD_VALUE_EXPECTED = new EKey("Bad value - Expected", AL_DESIGNER, "The expected value");
	final static EKey BAD_VALUE_ACTUAL = new EKey("Bad value - Actual", AL_DESIGNER, "The actual value");
	final static EKey JAVA_METHOD = new EKey("Failing method", AL_DESIGNER, "The name of the failing java method");
	/**
	 * The runs of spaces in these names line up the dashes in output: 'Failing method' (14
	 * characters) plus two spaces and 'Failing MoOp' (12) plus four both put the dash at the 17th
	 * character.
	 */
	final static EKey JAVA_PROBLEM = new EKey("Failing method  - Problem", AL_DESIGNER, "The problem on java method level");
	final static EKey JAVA_PARAMS = new EKey("Failing Method  - Params", AL_DESIGNER, "Parameters for the failing java method");
	final static EKey JAVA_INFO = new EKey("Failing Method  - Additional info", AL_DESIGNER, "Additional information on method level");
	final static EKey MO_OP = new EKey("Failing MoOp", AL_DESIGNER, "The MO operation that failed");
	final static EKey MO_OP_PROBLEM = new EKey("Failing MoOp    - Problem", AL_DESIGNER, "The problem on MO operation level");
	final static EKey MO_OP_PARAMS = new EKey("Failing MoOp    - Params", AL_DESIGNER, "The parameters to the MO operation");
	final static EKey MO_OP_INFO = new EKey("Failing MoOp    - Additional info", AL_DESIGNER, "Additional info to the MO operation");

	// //### Design level / Environment Information ###
	final static EKey NODE_TYPE = new EKey("Node Type", AL_ENVIRONMENT, "The type of the connected node");
	/**
	 * Group order is by level, so these environment keys print after all designer keys because
	 * 1100 follows 1000.
	 */
	final static EKey HOSTNAME = new EKey("Host Name", AL_ENVIRONMENT, "The IP address or DNS name used to connect to the node");
	final static EKey RECONNECT_IP_ADDRESS = new EKey("Reconnect IP Address", AL_ENVIRONMENT,
			"The IP address or DNS name used in the last attempt to reconnect to the node");

	final static EKey ENV_DATE_TIME = new EKey("Date, time and timezone", AL_ENVIRONMENT,
			"The date, time (and timezone?) when the error occured");

	final static EKey ENV_USER = new EKey("User ID", AL_ENVIRONMENT, "The user ID of the logged on user");
	final static EKey ENV_GROUPS = new EKey("User groups", AL_ENVIRONMENT, "The user groups that the logged on user belongs to");

	final static EKey ENV_LOCAL_HOST = new EKey("HOST", AL_ENVIRONMENT, "The hostname of the computer we are executing on");
	final static EKey ENV_LOCAL_DISPLAY = new EKey("DISPLAY", AL_ENVIRONMENT,
			"The value of the DISPLAY environment variable of the computer we are executing on");

	final static EKey ENV_COMMAND_LINE = new EKey("Command line", AL_ENVIRONMENT, "The command line arguments used to start this program");
	final static EKey ENV_INSTALL_DIR = new EKey("Install dir", AL_ENVIRONMENT, "The install directory of this program");
	final static EKey ENV_CASHE_DIR = new EKey("Cache dir", AL_ENVIRONMENT, "The directory that this program uses to cache files from the node");
	final static EKey ENV_CLASSPATH = new EKey("java.class.path", AL_ENVIRONMENT, "The System.Property java.class.path");
	final static EKey ENV_EXT_DIRS = new EKey("java.ext.dirs", AL_ENVIRONMENT, "The System.Property java.ext.dirs");
	final static EKey ENV_TESTMODE_CFG_FILES = new EKey("TESTMODE_CFG_FILES", AL_ENVIRONMENT,
			"The environment variable that controls LauncherTestMode");
	final static EKey ENV_TESTMODE_CFG = new EKey("TESTMODE_CFG", AL_ENVIRONMENT, "The configuration that controls LauncherTestMode");

	/**
	 * Environment keys print in declaration order, so these catch-all entries come last within
	 * 'Execution Environment'.
	 */
	final static EKey ENV_OTHER_ENV = new EKey("OTHER_ENV", AL_ENVIRONMENT, "Other additional environment variables of interest.");
	final static EKey ENV_OTHER_PROP = new EKey("OTHER_PROP", AL_ENVIRONMENT, "Other additional System Properties of interest.");

	// //### Designer level / Revisions ###
	final static EKey REV_UP = new EKey("Upgrade Package Revision", AL_REVISION_INFORMATION,
			"The CXP number and revision of the Upgrade Package currently executing on the node");
	final static EKey REV_CV_CURRENT = new EKey("Current Configuration Version", AL_REVISION_INFORMATION,
			"The name of the Configuration Version (CV) that was executing when the error occurred");
	final static EKey REV_CV_ROLLBACK = new EKey("Roll-back Configuration Version", AL_REVISION_INFORMATION,
			"The name of the last created roll-back Configuration Version (CV)");
	/**
	 * Empty help text is kept as is; only null is turned into an empty string by the EKey
	 * constructor.
	 */
	final static EKey REV_CV_INITIAL = new EKey("Initial Configuration Version", AL_REVISION_INFORMATION, "");

	final static EKey REV_OS_VERSION = new EKey("OS version", AL_REVISION_INFORMATION,
			"The type and version of the Operating System that we are executing on");

	final static EKey REV_JAVA_VERSION = new EKey("Java version", AL_REVISION_INFORMATION, "The version of the JVM that we are executing on");

	final static EKey REV_JAR_FILES = new EKey("Jar file revisions", AL_REVISION_INFORMATION,
			"The product number and revision of the load modules started when the error occured");
	final static EKey REV_MOM = new EKey("MOM file", AL_REVISION_INFORMATION,
			"MOM download path, MOM Revision and DTD revision");

	// //### Designer level / Stacktraces ###

	final static EKey CAUGHT_EXCEPTION = new EKey("Caught Exception", AL_STACK_TRACES, "Stack trace of the exception that caused the error");
	/**
	 * Stack trace keys are in the DETAIL level with the highest DETAIL sort order, so they print
	 * after revision information in the details pop-up.
	 */
	final static EKey STACK_OF_STARTING_THREAD = new EKey("Starting thread", AL_STACK_TRACES,
			"Stack trace from the thread that started the crashed thread");
	final static EKey EXCEPTION_THAT_CAUSED_RETRY = new EKey("Exception that caused retry", AL_STACK_TRACES,
			"Stack trace of the original exception that caused the retry");

	/**
	 * Declared after the stack trace keys but bound to AL_CAUSAL_USER: the level compares first,
	 * so it prints in the 'User Level - High' group, after PROBLEM_USER_LEVEL because of its later
	 * creation number.
	 */
	final static EKey INTERNAL_ERROR = new EKey("INTERNAL ERROR", AL_CAUSAL_USER, "Type of the unhandled, unexpected programming error that occured");

	// When printing:
	// PREFER_DEEPEST is true if the user is interested in the details *closest*
	// to the cause of the error
	// but false if the user is interested in details *furthest* from
	// the cause of the error
	final static boolean PREFER_DEEPEST = true;

}
