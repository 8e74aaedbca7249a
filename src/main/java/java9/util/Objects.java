/*
 * Minimal null check that returns its argument or throws NullPointerException.
 */
package java9.util;

public final class Objects {

  public static <T> T requireNonNull(T obj) {
    if (obj == null) {
      throw new NullPointerException();
    }
    return obj;
  }
}
