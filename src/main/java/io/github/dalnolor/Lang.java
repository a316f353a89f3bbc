package io.github.dalnolor;

import java.util.Locale;

final class Lang {
  private Lang() {}

  static String device() {
    return "en";
  }

  static String f(
      String code,
      String en,
      Object... args) {
    // The code is ignored. The English text is always formatted with English locale rules.
    return String.format(Locale.ENGLISH, en, args);
  }

  static String t(
      String code,
      String en) {
    return en;
  }
}
