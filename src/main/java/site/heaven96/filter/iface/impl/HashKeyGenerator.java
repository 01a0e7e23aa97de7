/*
 * Produces a numeric string key from the non-null values. They are sorted by hash code, so values
 * with distinct hash codes give the same key in any order.
 */
package site.heaven96.filter.iface.impl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;

import site.heaven96.filter.iface.KeyGenerator;

public class HashKeyGenerator implements KeyGenerator {

	public static String generateKey(Object... params) {
		// The sorted list is passed as a single element, so the result is 31 plus the list's hash
		// code.
		return String.valueOf(Objects.hash(
				Arrays.stream(params).filter(Objects::nonNull).sorted(Comparator.comparing(Object::hashCode)).collect(Collectors.toList())));
	}

	@Override
	public String generate(Object... params) {
		return generateKey(params);
	}

}
