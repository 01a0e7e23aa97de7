/*
 * Tests the filter inside a Spring Boot context started by auto-configuration, calling the
 * annotated methods of a Demo bean through Spring so the aspect runs. Before each test, clean
 * empties the JVM and Redis caches. Each test then checks that a second identical call throws
 * DuplicateReqException and that clearing the exact stored key lets the call pass again. The
 * expected keys show how a key is built: an optional prefix, then class name, method name, and the
 * arguments or SpEL result, hashed when asked or when the text is long. The Redis tests need a
 * live server.
 */
package site.heaven96.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.hutool.crypto.SecureUtil;

import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import site.heaven96.filter.anno.NoDuplicate;
import site.heaven96.filter.aspect.NoDuplicateAspect;
import site.heaven96.filter.enums.CacheType;
import site.heaven96.filter.enums.KeyGenStrategy;
import site.heaven96.filter.exception.DuplicateReqException;
import site.heaven96.filter.iface.impl.HashKeyGenerator;
import site.heaven96.filter.iface.impl.JvmCache;
import site.heaven96.filter.iface.impl.RedisCache;

/**
 * 通过自动配置启动的上下文测试重复请求过滤, Redis为127.0.0.1:6379上的真实服务
 */
@SpringBootTest(classes = NoDuplicateTest.App.class)
class NoDuplicateTest {

	private static final String DEMO = Demo.class.getName();

	@Autowired
	private Demo demo;

	@Autowired
	private JvmCache jvmCache;

	@Autowired
	private RedisCache redisCache;

	@Autowired
	private StringRedisTemplate redis;

	@BeforeEach
	void clean() {
		jvmCache.clearAll();
		redisCache.clearAll();
	}

	@Test
	void autoConfigurationRefusesRepeatOnOriginalKey(@Autowired NoDuplicateAspect aspect) {
		assertThat(aspect).isNotNull();
		demo.original("x");
		demo.original("y");
		assertThatThrownBy(() -> demo.original("x")).isInstanceOf(DuplicateReqException.class);
		// The default key is class:method:[args] with the arguments in plain text, so the call
		// with y did not collide with x.
		assertThat(jvmCache.clear(DEMO + ":original:[x]")).isTrue();
		demo.original("x");
	}

	@Test
	void longOriginalKeyFallsBackToMd5() {
		// An argument this long is expected to make the key fall back to the MD5 of its bracketed
		// form.
		String name = "n".repeat(70);
		demo.original(name);
		assertThatThrownBy(() -> demo.original(name)).isInstanceOf(DuplicateReqException.class);
		jvmCache.clear(DEMO + ":original:" + SecureUtil.md5("[" + name + "]"));
		demo.original(name);
	}

	@Test
	void spelValueWithMd5IgnoresOtherArgs() {
		demo.spel("same", "a");
		assertThatThrownBy(() -> demo.spel("same", "b")).isInstanceOf(DuplicateReqException.class);
		jvmCache.clear(DEMO + ":spel:" + SecureUtil.md5("[same]"));
		demo.spel("same", "c");
	}

	@Test
	void failedSpelFallsBackToArgs() {
		// #name.length() cannot be evaluated on a null name, so the key falls back to all
		// arguments: a and b differ, while a second a is refused.
		demo.spelFails(null, "a");
		demo.spelFails(null, "b");
		assertThatThrownBy(() -> demo.spelFails(null, "a")).isInstanceOf(DuplicateReqException.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	void firstRequestPassesBesideAnotherReaderAndLockIsReleased() throws Exception {
		// Reads JvmCache's static per-key lock map by reflection and holds a read lock on key c,
		// so validate on another thread has to wait.
		Map<String, StampedLock> locks = (Map<String, StampedLock>) ReflectionTestUtils.getField(JvmCache.class, "KEY_ITEM_STAMP_LOCK");
		StampedLock lock = locks.computeIfAbsent("c", k -> new StampedLock());
		long stamp = lock.readLock();
		FutureTask<Void> first = new FutureTask<>(() -> jvmCache.validate("c", 60_000L), null);
		Thread thread = new Thread(first);
		thread.start();
		// Spins until the worker blocks on the lock or has already finished, then releases the
		// read lock so the worker can go on.
		while (thread.getState() != Thread.State.WAITING && !first.isDone()) {
			Thread.onSpinWait();
		}
		lock.unlockRead(stamp);
		first.get(1, TimeUnit.MINUTES);
		// After the first call passes, the same key counts as a repeat, and the empty map shows
		// that the per-key lock is removed once no one holds it.
		assertThatThrownBy(() -> jvmCache.validate("c", 60_000L)).isInstanceOf(DuplicateReqException.class);
		assertThat(locks).isEmpty();
	}

	@Test
	void keyPrefixStartsTheKey() {
		demo.prefixed("p");
		assertThatThrownBy(() -> demo.prefixed("p")).isInstanceOf(DuplicateReqException.class);
		jvmCache.clear("order:" + DEMO + ":prefixed:[p]");
		demo.prefixed("p");
	}

	@Test
	void redisHoldsKeyWithExpiryUntilCleared() {
		demo.redis("r");
		assertThatThrownBy(() -> demo.redis("r")).isInstanceOf(DuplicateReqException.class);
		String key = DEMO + ":redis:" + HashKeyGenerator.generateKey("r");
		// The stored key carries the prefix and a TTL between 1 ms and the one-minute timeout,
		// which shows that validate sets the expiry together with the value.
		assertThat(redis.getExpire("h4n:req:duplicate:" + key, TimeUnit.MILLISECONDS)).isBetween(1L, 60_000L);
		assertThat(redisCache.clear(key)).isTrue();
		demo.redis("r");
	}

	@Test
	void redisClearAllLeavesForeignKeys() {
		redis.opsForValue().set("foreign:key", "v");
		demo.redis("z");
		redisCache.clearAll();
		assertThat(redis.keys("h4n:req:duplicate:*")).isEmpty();
		assertThat(redis.delete("foreign:key")).isTrue();
	}

	@Test
	void passesAgainAfterTimeout() throws InterruptedException {
		demo.brief("t");
		demo.redisBrief("t");
		// Both methods use the default timeout; the test expects it to be under 3 seconds, so both
		// calls pass again after the sleep.
		Thread.sleep(3000);
		demo.brief("t");
		demo.redisBrief("t");
	}

	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class App {

		@Bean
		Demo demo() {
			return new Demo();
		}
	}

	/**
	 * Most methods use a one-minute timeout, so their keys stay alive for the whole test and
	 * expiry cannot hide a missed repeat.
	 */
	static class Demo {

		@NoDuplicate(timeout = 1, unit = TimeUnit.MINUTES)
		public String original(String name) {
			return name;
		}

		@NoDuplicate(value = "#name", strategy = KeyGenStrategy.MD5, timeout = 1, unit = TimeUnit.MINUTES)
		public String spel(String name, String other) {
			return name + other;
		}

		@NoDuplicate(value = "#name.length()", timeout = 1, unit = TimeUnit.MINUTES)
		public String spelFails(String name, String other) {
			return other;
		}

		@NoDuplicate(keyPrefix = "order:", timeout = 1, unit = TimeUnit.MINUTES)
		public String prefixed(String name) {
			return name;
		}

		@NoDuplicate(type = CacheType.REDIS, strategy = KeyGenStrategy.HASH, timeout = 1, unit = TimeUnit.MINUTES)
		public String redis(String name) {
			return name;
		}

		@NoDuplicate
		public String brief(String name) {
			return name;
		}

		@NoDuplicate(type = CacheType.REDIS)
		public String redisBrief(String name) {
			return name;
		}
	}

}
