/*
 * Builds a readable key from the non-null values, sorted by hash code and joined as [a+b]. When
 * that text is longer than 64 characters, it hands the values to the MD5KeyGenerator bean instead.
 */
package site.heaven96.filter.iface.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;

import site.heaven96.filter.iface.KeyGenerator;

public class OriginalKeyGenerator implements KeyGenerator {

	public static String generateKey(Object... params) {
		// Example: 1 and "a" have hash codes 1 and 97, giving [1+a]. If there are no non-null
		// values, the result is [].
		String key = Arrays.stream(params).filter(Objects::nonNull).sorted(Comparator.comparing(Object::hashCode)).map(String::valueOf)
				.collect(Collectors.joining(KeyGeneratorConstant.DELIMITER, KeyGeneratorConstant.PREFIX, KeyGeneratorConstant.SUFFIX));
		if (StrUtil.isNotBlank(key) && key.length() > KeyGeneratorConstant.MAX_LENGTH) {
			return SpringUtil.getBean(MD5KeyGenerator.class).generate(params);
		}
		return key;
	}


	@Override
	public String generate(Object... params) {
		return generateKey(params);
	}
}
