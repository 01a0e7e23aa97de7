/*
 * Rejects a repeated key within its timeout using a process-local timed cache. A per-key
 * StampedLock keeps concurrent callers with the same key from both passing the check. The cache
 * and the lock map are static, so every instance shares them.
 */
package site.heaven96.filter.iface.impl;

import cn.hutool.cache.impl.TimedCache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.StampedLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import site.heaven96.filter.exception.DuplicateReqException;
import site.heaven96.filter.iface.ReqCache;

/**
 * 重复请求过滤算法实现类
 */
public class JvmCache implements ReqCache {
	// 过期扫描任务规则 单位毫秒
	private static final int PRUNE_DELAY = 50_000;

	// 根据key获取StampedLock
	private static final ConcurrentHashMap<String, StampedLock> KEY_ITEM_STAMP_LOCK = new ConcurrentHashMap<>();

	private static final Logger log = LogManager.getLogger(JvmCache.class);

	/**
	 * Puts made by validate carry their own timeout; this 24-hour default applies only to puts
	 * made without one.
	 */
	private static final TimedCache<String, String> cache = new TimedCache<>(24 * 60 * 60 * 1000L);

	/**
	 * 构造方法
	 */
	public JvmCache() {
		//缓存定时过期清理任务
		cache.schedulePrune(PRUNE_DELAY);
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
			cache.remove(key);
			return true;
		} catch (Exception e) {
			log.error("[重复请求过滤]删除缓存[{}]出错", key, e);
		}
		return false;
	}

	/**
	 * 清除所有key
	 */
	public void clearAll() {
		cache.clear();
	}

	@Override
	public void validate(String cacheKey, long timeout) {
		// Callers with the same key share one lock while it stays in the map. The finally block
		// removes it only if the map still holds this exact lock.
		StampedLock stampedLock = KEY_ITEM_STAMP_LOCK.computeIfAbsent(cacheKey, k -> new StampedLock());
		long stamp = 0L;
		try {
			//尝试加读锁
			stamp = stampedLock.readLock();
			if (cache.containsKey(cacheKey)) {
				//判断钥匙还在,判定为重复请求
				log.error("[重复请求过滤] 重复请求");
				throw new DuplicateReqException(KeyGeneratorConstant.DUPLICATE_ERR_MSG);
			}
			// 验证邮戳是否还有效
			if (stampedLock.validate(stamp)) {
				log.debug("[重复请求过滤] 读 是有效的 确定非重复请求");
				//加写锁
				long writeStamp = stampedLock.tryConvertToWriteLock(stamp);
				if (writeStamp == 0L) {
					// 转换失败(同key有其他读锁)时释放读锁, 改加写锁后重新判断
					stampedLock.unlockRead(stamp);
					// stamp now holds the write stamp, so the finally block releases it even if
					// the recheck below throws.
					stamp = writeStamp = stampedLock.writeLock();
					if (cache.containsKey(cacheKey)) {
						throw new DuplicateReqException("写失败,重复请求");
					}
				}
				// The value stored is the caller's thread id; only the key's presence is ever
				// checked.
				cache.put(cacheKey, Thread.currentThread().getId() + "", timeout);
				stamp = writeStamp;
			} else {
				log.error("[重复请求过滤] 读无效 重复请求");
				throw new DuplicateReqException("读无效,重复请求");
			}
			if (!stampedLock.validate(stamp)) {
				throw new DuplicateReqException("写失败,重复请求");
			}
		} finally {
			if (stampedLock != null && stamp != 0L) {
				stampedLock.unlock(stamp);
			}
			//移除key对应的锁, 已写入的key由缓存判定重复
			KEY_ITEM_STAMP_LOCK.remove(cacheKey, stampedLock);
		}
	}

}
