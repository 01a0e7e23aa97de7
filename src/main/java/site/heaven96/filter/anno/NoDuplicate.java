package site.heaven96.filter.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

import site.heaven96.filter.enums.CacheType;
import site.heaven96.filter.enums.KeyGenStrategy;

/**
 * value 支持spel表达式
 */
@Inherited
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NoDuplicate {

	/**
	 * 缓存实现方式
	 */
	CacheType type() default CacheType.JVM;

	/**
	 * key 生成策略
	 */
	KeyGenStrategy strategy() default KeyGenStrategy.ORIGINAL;

	/**
	 * key 前缀
	 */
	String keyPrefix() default "";

	/**
	 * key 值
	 */
	String value() default "";

	/**
	 * 间隔时间
	 */
	long timeout() default 1000;

	/**
	 * 单位
	 */
	TimeUnit unit() default TimeUnit.MILLISECONDS;

}
