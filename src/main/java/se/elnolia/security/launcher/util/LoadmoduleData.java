package se.elnolia.security.launcher.util;

/**
 * The name of a used jar file (a loadmodule or the launcher), the scenario in which the
 * validation of its certificate failed and, for the launcher, which launcher it was.
 */
public class LoadmoduleData {
	private final String name;
	private final String scenario;
	private final String launcherType;

	public LoadmoduleData(String name, String scenario, String launcherType) {
		this.name = name;
		this.scenario = scenario;
		this.launcherType = launcherType;
	}

	public LoadmoduleData(String name, String scenario) {
		this(name, scenario, "");
	}

	public String getName() {
		return name;
	}

	public String getScenario() {
		return scenario;
	}

	public String getLauncherType() {
		return launcherType;
	}

	@Override
	public String toString() {
		return "{" + name + ", " + scenario + ", " + launcherType + "}";
	}
}
