/*
 * Chooses how KeyGeneratorFactory turns values into a key.
 */
package site.heaven96.filter.enums;

public enum KeyGenStrategy {
	HASH, MD5, ORIGINAL;
}
