/*
 * Mutable holder for a minimum and a recommended version string; both start empty, so getters
 * return null only after a setter stores null.
 */
package se.elnolia.security.launcher.parser;

public class CustomApplJavaVersion {
    private String min = "";
    private String recommended = "";

    public String getMin() {
        return min;
    }

    public String getRecommended() {
        return recommended;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setRecommended(String recommended) {
        this.recommended = recommended;
    }

} // End of class CustomApplJavaVersion
