package com.fentedex.netmaster.utils;

public final class PercentLevelCalculator {
  /**
   * Outside 5..95 gives 0; e.g. 50 → 15, 94 → 2, 5 → 30.
   */
  public static int percentLevelImprove(int percent) {
    if (percent < 5 || percent > 95) {
      return 0;
    }
    int v = (int) ((95 - percent) / 3.0f);
    if (v < 2) {
      return 2;
    }
    return v > 30 ? 30 : v;
  }
}
