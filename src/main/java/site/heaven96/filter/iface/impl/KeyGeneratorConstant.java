/*
 * Shared literals for the original-key format, its length limit and the duplicate-request message,
 * visible only inside this package.
 */
package site.heaven96.filter.iface.impl;

public final class KeyGeneratorConstant {

	/**
	 * 分隔符
	 */
	final static String DELIMITER = "+";

	/**
	 * 前缀
	 */
	final static String PREFIX = "[";
	/**
	 * 后缀
	 */
	final static String SUFFIX = "]";

	/**
	 * 缓存key最大长度
	 */
	final static int MAX_LENGTH = 64;

	/**
	 * 重复请求校验key前缀
	 */
	final static String DUPLICATE_KEY_PREFIX = "h4n:req:duplicate:";
	/**
	 * 重复请求提示
	 */
	final static String DUPLICATE_ERR_MSG = "重复请求";

}
