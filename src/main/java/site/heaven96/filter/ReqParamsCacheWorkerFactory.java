/*
 * Fetches the ReqCache bean for a CacheType from the Spring context, so those beans must already
 * be registered there.
 */
package site.heaven96.filter;

import cn.hutool.extra.spring.SpringUtil;

import site.heaven96.filter.enums.CacheType;
import site.heaven96.filter.iface.ReqCache;
import site.heaven96.filter.iface.impl.JvmCache;
import site.heaven96.filter.iface.impl.RedisCache;

public class ReqParamsCacheWorkerFactory {

	public static ReqCache getInstance(CacheType cacheType) {
		if (CacheType.REDIS.equals(cacheType)) {
			return SpringUtil.getBean(RedisCache.class);
		}
		// BOTH and null also land here and get the JVM cache.
		return SpringUtil.getBean(JvmCache.class);
	}

}
