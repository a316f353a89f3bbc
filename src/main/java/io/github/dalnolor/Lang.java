package io.github.dalnolor;

import java.util.Locale;

final class Lang {
  private Lang() {}

  static String device() {
    return "en";
  }

  static String f(
      String es,
      String en,
      Object... args) {
    // The Spanish text is ignored. The English text is always formatted with English locale rules.
    return String.format(Locale.ENGLISH, en, args);
  }

  static String t(
      String es,
      String en) {
    return en;
  }
}
