/*
 * Turns arguments into an MD5 hex key. Nulls are dropped, the rest are sorted by hashCode, turned
 * into strings and joined with the shared delimiter, prefix and suffix, and the joined text is
 * hashed.
 */
package site.heaven96.filter.iface.impl;

import cn.hutool.crypto.SecureUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;

import site.heaven96.filter.iface.KeyGenerator;

public class MD5KeyGenerator implements KeyGenerator {

	public static String generateKey(Object... params) {
		// Sorting by hashCode lets the same values passed in another order give the same text,
		// unless two values have equal hash codes.
		return SecureUtil.md5(Arrays.stream(params).filter(Objects::nonNull).sorted(Comparator.comparing(Object::hashCode)).map(String::valueOf)
				.collect(Collectors.joining(KeyGeneratorConstant.DELIMITER, KeyGeneratorConstant.PREFIX, KeyGeneratorConstant.SUFFIX)));
	}

	@Override
	public String generate(Object... params) {
		return generateKey(params);
	}

}
