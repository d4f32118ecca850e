/*
 * Holds one public static, mutable, initially empty list of strings shared process-wide.
 */
package jp.telrolix.vplayer.free;

import java.util.ArrayList;
import java.util.List;

public class StringRegistry {
  public static List<String> items = new ArrayList<>();
}
