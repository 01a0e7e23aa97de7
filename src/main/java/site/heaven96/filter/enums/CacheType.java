/*
 * Chooses which ReqCache backs a NoDuplicate method.
 */
package site.heaven96.filter.enums;

public enum CacheType {
	JVM, REDIS, BOTH
}
