/*
 * Turns any number of values into a string cache key.
 */
package site.heaven96.filter.iface;

public interface KeyGenerator {
	String generate(Object... params);
}
