package site.heaven96.filter.iface;

/**
 * The aspect only calls validate; a throw from it blocks the annotated method.
 */
public interface ReqCache {

	/**
	 * 清除指定key
	 *
	 * @param key key
	 * @return true 清除成功
	 */
	boolean clear(String key);

	/**
	 *  清除所有key
	 */
	void clearAll();

	/**
	 * 重复请求校验
	 *
	 * @param reqKey  请求参数key
	 * @param timeout 间隔毫秒
	 */
	void validate(String reqKey, long timeout);
}
