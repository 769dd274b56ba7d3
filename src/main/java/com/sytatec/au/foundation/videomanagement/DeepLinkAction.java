/*
 * Holds an Android deep link as a URL plus an action string and converts it to and from a
 * string-keyed map under the keys "link" and "android_action". Equality and hashing both use these
 * two fields and accept null in either, so actions with the same link and action behave as the
 * same key in maps and sets.
 */
package com.sytatec.au.foundation.videomanagement;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;

import java.util.Map;

/** Represents an android deeplink action */
public class DeepLinkAction implements Encodable {

  /** The android action for the deep link. */
  public String androidAction;

  /** The android deep link URL. */
  public String link;

  /** Default constructor for DeepLinkAction */
  public DeepLinkAction() {}

  /**
   * Constructor for DeepLinkAction
   *
   * @param link The link
   * @param action The action
   */
  public DeepLinkAction(String link, String action) {
    this.link = link;
    this.androidAction = action;
  }

  @Override
  public final EncodedMap<String, Object> toEncodedMap() {
    EncodedMap<String, Object> map = new EncodedMap<String, Object>();

    map.put("link", link);
    map.put("android_action", androidAction);

    return map;
  }

  @Override
  public final void loadFrom(Map<String, Object> map) {
    // A missing key leaves its field null, while a non-String value under either key throws
    // ClassCastException.
    this.androidAction = (String) map.get("android_action");
    this.link = (String) map.get("link");
  }

  @Override
  public String toString() {
    return "DeepLinkAction [mLink=" + link + ", mAction=" + androidAction + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // With both fields null the hash is 31 * (31 * 1 + 0) + 0 = 961, so all empty actions hash
    // alike, as equals requires.
    result = prime * result + ((androidAction == null) ? 0 : androidAction.hashCode());
    result = prime * result + ((link == null) ? 0 : link.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Comparing exact classes rather than using instanceof means a subclass instance never equals
    // a base instance, which keeps equals symmetric.
    if (getClass() != obj.getClass()) return false;
    DeepLinkAction other = (DeepLinkAction) obj;
    if (androidAction == null) {
      if (other.androidAction != null) return false;
    } else if (!androidAction.equals(other.androidAction)) return false;
    if (link == null) {
      if (other.link != null) return false;
    } else if (!link.equals(other.link)) return false;
    return true;
  }
}
