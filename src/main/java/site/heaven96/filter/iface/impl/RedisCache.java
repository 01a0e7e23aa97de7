/*
 * Keeps request keys in Redis through a StringRedisTemplate, each stored under the shared
 * duplicate-key prefix, so instances that share that Redis see the same keys. validate claims a
 * key with one set-if-absent call that carries the timeout in milliseconds, and throws
 * DuplicateReqException when the key is already there. clear and clearAll remove one key or every
 * prefixed key, so a request may pass again before the key expires.
 */
package site.heaven96.filter.iface.impl;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.redis.core.StringRedisTemplate;

import site.heaven96.filter.exception.DuplicateReqException;
import site.heaven96.filter.iface.ReqCache;

/**
 * 重复请求过滤Redis实现类
 */
public class RedisCache implements ReqCache {

	private static final Logger log = LogManager.getLogger(RedisCache.class);

	private final StringRedisTemplate stringRedisTemplate;

	/**
	 * 构造方法
	 *
	 * @param stringRedisTemplate redis操作模板
	 */
	public RedisCache(StringRedisTemplate stringRedisTemplate) {
		this.stringRedisTemplate = stringRedisTemplate;
	}

	/**
	 * 清除指定key
	 *
	 * @param key key
	 * @return true 清除成功
	 */
	@Override
	public boolean clear(String key) {
		try {
			// Callers pass the key without the prefix, and it is added here as in validate. The
			// result of delete is not checked, so true only means no exception was thrown; a
			// missing key also returns true.
			stringRedisTemplate.delete(KeyGeneratorConstant.DUPLICATE_KEY_PREFIX + key);
			return true;
		} catch (Exception e) {
			log.error("[重复请求过滤]删除缓存[{}]出错", key, e);
		}
		return false;
	}

	/**
	 * 清除所有key
	 */
	@Override
	public void clearAll() {
		// KEYS with this pattern matches only keys under the prefix, so other keys in the same
		// Redis are left alone.
		Set<String> keys = stringRedisTemplate.keys(KeyGeneratorConstant.DUPLICATE_KEY_PREFIX + "*");
		if (keys != null && !keys.isEmpty()) {
			stringRedisTemplate.delete(keys);
		}
	}

	@Override
	public void validate(String cacheKey, long timeout) {
		//不存在时写入并设置过期时间, 原子操作
		Boolean absent = stringRedisTemplate.opsForValue()
				.setIfAbsent(KeyGeneratorConstant.DUPLICATE_KEY_PREFIX + cacheKey, Thread.currentThread().getId() + "", timeout, TimeUnit.MILLISECONDS);
		// setIfAbsent may return null; comparing against Boolean.TRUE treats null like false and
		// refuses the request instead of unboxing null.
		if (!Boolean.TRUE.equals(absent)) {
			//判断钥匙还在,判定为重复请求
			log.error("[重复请求过滤] 重复请求");
			throw new DuplicateReqException(KeyGeneratorConstant.DUPLICATE_ERR_MSG);
		}
	}

}
