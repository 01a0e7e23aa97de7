/*
 * Boots a Spring Boot web app whose four GET endpoints each carry @NoDuplicate, so a repeat of the
 * same call inside the time window is refused before the handler runs. The endpoints differ only
 * in their annotation settings: the default key, a SpEL key hashed with MD5, Redis storage with
 * HASH keys, and a custom key prefix.
 */
package site.heaven96.example;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import site.heaven96.filter.anno.NoDuplicate;
import site.heaven96.filter.enums.CacheType;
import site.heaven96.filter.enums.KeyGenStrategy;

/**
 * 示例应用: 重复请求返回HTTP 500, 日志中为DuplicateReqException
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@NoDuplicate
	@GetMapping("/hello")
	public String hello(@RequestParam String name) {
		return "hello " + name;
	}

	/**
	 * Only #name feeds the key, so two calls that differ only in note still count as a repeat for
	 * 5 seconds.
	 */
	@NoDuplicate(value = "#name", strategy = KeyGenStrategy.MD5, timeout = 5, unit = TimeUnit.SECONDS)
	@GetMapping("/spel")
	public String spel(@RequestParam String name, @RequestParam(defaultValue = "") String note) {
		return "spel " + name + " " + note;
	}

	@NoDuplicate(type = CacheType.REDIS, strategy = KeyGenStrategy.HASH, timeout = 5, unit = TimeUnit.SECONDS)
	@GetMapping("/redis")
	public String redis(@RequestParam String name) {
		return "redis " + name;
	}

	/**
	 * keyPrefix is put in front of the whole key; the tests show it ahead of the class and method
	 * name.
	 */
	@NoDuplicate(keyPrefix = "order:", timeout = 5, unit = TimeUnit.SECONDS)
	@GetMapping("/order")
	public String order(@RequestParam String name) {
		return "order " + name;
	}

}
