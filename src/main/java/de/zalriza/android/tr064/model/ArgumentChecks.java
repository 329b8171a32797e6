package de.zalriza.android.tr064.model;

/**
 * Static range checks that return their input, so they can wrap an assignment, e.g. p =
 * checkPort(p, "port").
 */
public class ArgumentChecks {

  /**
   * Checks whether a port number lies within the valid port range (0 - 65535).
   * 
   * @param port the port to check.
   * @param argumentName the argument name of the port variable to display inside the Exception.
   * @return the given port, if it is within the range.
   * @throws IllegalArgumentException if the port is out of range.
   */
  public static int checkPort(int port, String argumentName) throws IllegalArgumentException {
    // Both bounds are inclusive: 0 and 65535 pass, -1 and 65536 throw.
    if (port < 0) {
      throw new IllegalArgumentException("Argument " + argumentName
          + " must not be less than 0.");
    }
    if (port > 65535) {
      throw new IllegalArgumentException("Argument " + argumentName
          + " must not be more than 65535.");
    }
    return port;
  }

  /**
   * Checks whether a number lies within the unsigned 32bit value range [0, 4294967295].
   * @param value the number to check, whether it has an unsigned 32bit value range.
   * @param argumentName the argument name of the number variable to display inside the Exception.
   * @return the given number, if it is within the range.
   * @throws IllegalArgumentException if the number is out of range.
   */
  public static long checkUnsigned32(long value, String argumentName) throws IllegalArgumentException {
    // A long is required because 4294967295 exceeds int's maximum of 2147483647. Both bounds are
    // inclusive, and -1 and 4294967296 throw.
    if (value < 0) {
      throw new IllegalArgumentException("Argument " + argumentName
          + " must not be less than 0.");
    }
    // The L suffix is needed because the literal does not fit in an int.
    if (value > 4294967295L) {
      throw new IllegalArgumentException("Argument " + argumentName
          + " must not be more than 4294967295.");
    }
    return value;
  }
}
