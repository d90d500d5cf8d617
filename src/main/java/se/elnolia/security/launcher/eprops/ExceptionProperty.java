/*
 * Pairs one key with its string value, printed as "{key, value}".
 */
package se.elnolia.security.launcher.eprops;

public class ExceptionProperty {
    public EKey  key;
    public String value;

    @Override
    public String toString() {
        // A null key or value prints as "null" through string concatenation.
        return "{" + key + ", " + value + "}";
    }


}
