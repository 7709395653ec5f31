package com.t4l.registrar;

/**
 * Checks registration codes. No code is accepted: there is no key to make one, so the programs
 * run in their trial period.
 */
public class Code {
  static final String MISSING = "Missing or invalid code";

  /**
   * Returns null for an accepted code, else the reason it is refused.
   */
  public static String checkCode(String applicationName, int version, String code) {
    return MISSING;
  }

  /**
   * An upgrade code is an accepted code that also asks for the code of an older product.
   */
  public static boolean isUpgradeCode(String code) {
    return checkCode(null, 0, code) == null;
  }

  /**
   * True when the code was accepted by a product version up to maxVersion.
   */
  public static boolean isOldCode(String code, int maxVersion) {
    for (int v = 1; v <= maxVersion; v++) {
      if (checkCode(null, v, code) == null)
        return true;
    }
    return false;
  }
}
