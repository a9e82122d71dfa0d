package pelrivo.serial;

/** No command type of the protocol matches the tag. */
public class UnknownCommand extends RuntimeException {

  /**
   * Thrown when a nested element matches no command type.
   */
  public UnknownCommand() { super(); }

}
