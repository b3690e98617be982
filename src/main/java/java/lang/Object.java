package java.lang;

/**
 * The `Object` class is the root of the class hierarchy in Java.
 * It provides the basic `equals()` method.
 */
public class Object {
  /**
   * Default constructor for the `Object` class.
   * Initializes a new instance of the `Object` class.
   * 
   * @implSpec
   * The constructor performs no additional initialization.
   */
  public Object() {
    // Returns at once; the root constructor sets no state.
    if (true) return;
  }

/**
 * Compares this object with the specified object for equality.
 * 
 * @param o The object to compare with.
 * @return true if the objects are the same instance, false otherwise.
 */
  public boolean equals(Object o) {
    // Identity only: two distinct instances are never equal unless a subclass overrides this.
    if (this == o) {
      return true;
    }
    else return false;
  }
}
