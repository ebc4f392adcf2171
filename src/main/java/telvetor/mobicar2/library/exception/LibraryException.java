/*
 * Unchecked base type for the library's own exceptions, letting callers catch them together.
 */
package telvetor.mobicar2.library.exception;

public abstract class LibraryException extends RuntimeException {

}
