/*
 * Plain stand-in for QuickTime for Java's QTNullPointerException: a QuickTime object was used
 * where it does not exist.
 */
package quicktime;

public class QTNullPointerException extends RuntimeException {
}
