/*
 * Registers the filter's beans, each skipped when the application already defines a bean of that
 * type. The aspect is created only when some ReqCache bean exists. The Redis cache is created only
 * when a bean named stringRedisTemplate exists.
 */
package site.heaven96.filter.spb;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

import site.heaven96.filter.aspect.NoDuplicateAspect;
import site.heaven96.filter.iface.ReqCache;
import site.heaven96.filter.iface.impl.JvmCache;
import site.heaven96.filter.iface.impl.MD5KeyGenerator;
import site.heaven96.filter.iface.impl.RedisCache;

@Configuration
public class DuplicateRequestFilterAutoConfig {

	private static final Logger log = LogManager.getLogger(DuplicateRequestFilterAutoConfig.class);

	@Bean
	@ConditionalOnMissingBean
	public JvmCache jvmCache() {
		log.info("重复参数过滤器JVM初始化完成=====");
		return new JvmCache();
	}

	/**
	 * Needed as a bean because OriginalKeyGenerator fetches it from the Spring context for keys
	 * over 64 characters.
	 */
	@Bean
	@ConditionalOnMissingBean
	public MD5KeyGenerator md5KeyGenerator() {
		return new MD5KeyGenerator();
	}

	/**
	 * ReqParamsCacheWorkerFactory looks caches up by concrete class, so a REDIS-typed method needs
	 * this bean to exist.
	 */
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnBean(name = "stringRedisTemplate")
	public RedisCache redisCache(StringRedisTemplate stringRedisTemplate) {
		log.info("重复参数过滤器Redis初始化完成=====");
		return new RedisCache(stringRedisTemplate);
	}

	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnBean({ReqCache.class})
	public NoDuplicateAspect duplicateRequestFilterAspect() {
		log.info("本地过滤器初始化完成=====");
		return new NoDuplicateAspect();
	}
}
