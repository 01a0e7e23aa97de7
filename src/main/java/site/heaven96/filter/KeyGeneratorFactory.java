/*
 * Maps a KeyGenStrategy to one of three generators built once when the class loads, so every call
 * with the same strategy gets the same shared instance.
 */
package site.heaven96.filter;

import site.heaven96.filter.enums.KeyGenStrategy;
import site.heaven96.filter.iface.KeyGenerator;
import site.heaven96.filter.iface.impl.HashKeyGenerator;
import site.heaven96.filter.iface.impl.MD5KeyGenerator;
import site.heaven96.filter.iface.impl.OriginalKeyGenerator;

public class KeyGeneratorFactory {

	private static final MD5KeyGenerator MD5_KEY_GENERATOR = new MD5KeyGenerator();
	private static final HashKeyGenerator HASH_KEY_GENERATOR = new HashKeyGenerator();
	private static final OriginalKeyGenerator ORIGINAL_KEY_GENERATOR = new OriginalKeyGenerator();

	public static KeyGenerator getInstance(KeyGenStrategy keyGenStrategy) {
		if (KeyGenStrategy.MD5.equals(keyGenStrategy)) {
			return MD5_KEY_GENERATOR;
		}
		if (KeyGenStrategy.ORIGINAL.equals(keyGenStrategy)) {
			return ORIGINAL_KEY_GENERATOR;
		}
		// HASH, a null strategy and any value not matched above all fall through to the hash
		// generator.
		return HASH_KEY_GENERATOR;
	}

}
