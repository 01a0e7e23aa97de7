/*
 * Around-advice for methods carrying NoDuplicate. It builds a cache key from the declaring class,
 * the method name, and either a SpEL result or all the arguments. It then asks the chosen ReqCache
 * to validate that key and only after that lets the call proceed. A DuplicateReqException thrown
 * by validate stops the target from running.
 */
package site.heaven96.filter.aspect;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.StringUtils;

import site.heaven96.filter.KeyGeneratorFactory;
import site.heaven96.filter.ReqParamsCacheWorkerFactory;
import site.heaven96.filter.anno.NoDuplicate;
import site.heaven96.filter.enums.KeyGenStrategy;

/**
 * 重复请求过滤切面实现类
 */
@Aspect
public class NoDuplicateAspect {

	private static final Logger log = LogManager.getLogger(NoDuplicateAspect.class);

	private static final ExpressionParser expressionParser = new SpelExpressionParser();

	/**
	 * Evaluates value() as SpEL with each argument bound as a variable under its reflected
	 * parameter name, then fills the %s slot of cacheKeyPrefix with the generated key. A blank
	 * value or a failed evaluation uses all arguments instead.
	 */
	private static String getCacheKey(Parameter[] parameters, Object[] paraValues, NoDuplicate noDuplicate, String cacheKeyPrefix) {
		String expressionValue = noDuplicate.value();
		KeyGenStrategy strategy = noDuplicate.strategy();
		if (StringUtils.hasText(expressionValue)) {
			StandardEvaluationContext context = new StandardEvaluationContext();
			for (int i = 0; i < parameters.length; i++) {
				context.setVariable(parameters[i].getName(), paraValues[i]);
			}
			// Parsing sits outside the try, so a malformed expression propagates to the caller
			// instead of falling back.
			Expression expression = expressionParser.parseExpression(expressionValue);
			try {
				Object key = expression.getValue(context, Object.class);
				return String.format(cacheKeyPrefix, KeyGeneratorFactory.getInstance(strategy).generate(key));
			} catch (Exception e) {
				//取值失败时按参数生成Key
				log.error("获取Key失败: ", e);
			}
		}
		return String.format(cacheKeyPrefix, KeyGeneratorFactory.getInstance(strategy).generate(paraValues));
	}

	@Pointcut("@annotation(site.heaven96.filter.anno.NoDuplicate)")
	public void duplicate() {
	}

	@Around("duplicate()")
	public Object duplicate(ProceedingJoinPoint pjp) throws Throwable {
		MethodSignature ms = (MethodSignature) pjp.getSignature();
		// Looked up on the target's own class, so the annotation read is the one on the concrete
		// public method.
		Method m = pjp.getTarget().getClass().getMethod(ms.getName(), ms.getParameterTypes());
		NoDuplicate annotation = m.getAnnotation(NoDuplicate.class);
		if (annotation != null) {
			Parameter[] parameters = m.getParameters();
			Object[] paraValues = pjp.getArgs();
			// Example: an empty keyPrefix, class com.x.Svc and method pay give com.x.Svc:pay:%s.
			// With ORIGINAL and arguments 1 and "a", the final key is com.x.Svc:pay:[1+a].
			String cacheKeyPrefix = annotation.keyPrefix() + m.getDeclaringClass().getName() + ":" + m.getName() + ":" + "%s";
			String cacheKey = getCacheKey(parameters, paraValues, annotation, cacheKeyPrefix);
			log.info("=> 滤重Key=[{}]", cacheKey);
			// The defaults of 1000 and MILLISECONDS convert to a 1000 ms window.
			ReqParamsCacheWorkerFactory.getInstance(annotation.type()).validate(cacheKey, annotation.unit().toMillis(annotation.timeout()));
		}
		return pjp.proceed();
	}

}
