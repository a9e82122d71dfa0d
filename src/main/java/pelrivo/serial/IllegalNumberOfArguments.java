package pelrivo.serial;

/** A command has a known tag but the wrong number of arguments. */
public class IllegalNumberOfArguments extends RuntimeException {

  /**
   * Unchecked, so deserialize methods throw it undeclared; the message readers catch it and return
   * null.
   */
  public IllegalNumberOfArguments() { super(); }

}
