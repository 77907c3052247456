/*
 * Formats numbers to a fixed count of decimals and rounds integers to multiples of five.
 */
package org.belveto.framework.controller.util.imp;

import java.text.DecimalFormat;

public class NumFormatUtils {
  public static String toDec(int len, double sourceDouble) {
    // len <= 0 casts to int, truncating toward zero (3.7 gives "3"); otherwise rebuild(2) gives
    // "#0.00", so 3.14159 gives "3.14".
    if (len <= 0) {
      return String.valueOf((int) sourceDouble);
    }
    return new DecimalFormat(rebuild(len)).format(sourceDouble);
  }

  public static String toDec(int len, float sourceFloat) {
    if (len <= 0) {
      return String.valueOf((int) sourceFloat);
    }
    return new DecimalFormat(rebuild(len)).format(sourceFloat);
  }

  public static String toDec(int len, int sourceInt) {
    if (len <= 0) {
      return String.valueOf(sourceInt);
    }
    return new DecimalFormat(rebuild(len)).format(sourceInt);
  }

  private static String rebuild(int len) {
    StringBuffer buffer = new StringBuffer("#0.");
    for (int i = 0; i < len; i++) {
      buffer.append(0);
    }
    return buffer.toString();
  }

  /**
   * Rounds toward positive infinity: 7 gives 10, 10 stays 10, and -7 gives -5 because Java
   * division truncates toward zero.
   */
  public static int round5Up(int value) {
    int less = value / 5;
    int mod = value % 5;
    if (value > 0) {
      if (mod!=0) {
        return 5*(less+1);
      }else {
        return value;
      }
    }else {
      return 5*less;
    }
  }
  
  /**
   * Rounds toward negative infinity: 7 gives 5, and -7 gives -round5Up(7) = -10.
   */
  public static int round5Down(int value) {
    int less = value / 5;
    if (value > 0) {
      return 5*(less);
    }else {
      return -1*round5Up(-1*value);
    }
  }
}
