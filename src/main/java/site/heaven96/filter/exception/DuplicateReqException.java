/*
 * Unchecked error raised when a request key is already cached.
 */
package site.heaven96.filter.exception;

public class DuplicateReqException extends RuntimeException {
	public DuplicateReqException(String message) {
		super(message);
	}
}
