package au.com.dallazo.media.billing;

import au.com.dallazo.android.billing.ProductRule;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.UserContentAccessLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Determines a user's access to specific media items based on a set of rules
 */
public class UserContentAccess {
  private static final String TAG = "UserContentAccess";

  private boolean memberOverride = false;
  private int contentId;
  /**
   * 0 means no schema filter. Only the MediaItem overload sets it.
   */
  private int schemaId;
  private String location;
  private List<ProductRule> productRules = Collections.emptyList();
  /**
   * setAccessIds replaces this list. Passing null there makes every access check throw.
   */
  private List<Integer> accessIds = Collections.emptyList();

  private UserContentAccess() {
  }

  public static class Builder {
    final UserContentAccess access = new UserContentAccess();

    public final Builder setLocation(String location) {
      access.location = location;
      return this;
    }

    public final Builder setRules(List<ProductRule> rules) {
      access.productRules = rules;
      return this;
    }

    public final Builder setAccessIds(List<Integer> accessIds) {
      access.accessIds = accessIds;
      return this;
    }

    public final Builder setMemberOverride(boolean memberOverride) {
      access.memberOverride = memberOverride;
      return this;
    }

    public final Builder setContentId(int id) {
      access.contentId = id;
      return this;
    }

    public final UserContentAccess build() {
      // Both getAccessLevel overloads take this id from their input, so a channel or media item
      // with an id of 0 or below throws.
      if (access.contentId <= 0) {
        throw new IllegalArgumentException("Content Id must be provided");
      }
      return access;
    }
  }

  /**
   * Leaves schemaId at 0, so rules are not filtered by schema. Empty rules still reach
   * buildAccessLevel, which reports subscribed from the access ids.
   */
  public static UserContentAccessLevel getAccessLevel(Channel channel, List<ProductRule> rules, List<Integer> accessIds,
                                                      String locationCode, boolean memberOverride) {
    if (rules == null) {
      throw new IllegalArgumentException("ProductRule rules are missing: " + channel);
    }
    UserContentAccessLevel accessLevel = new Builder()
        .setContentId(channel.getChannelId())
        .setLocation(locationCode)
        .setMemberOverride(memberOverride)
        .setRules(rules)
        .setAccessIds(accessIds)
        .build()
        .buildAccessLevel();
    new StringBuilder("Rule for channel ").append(channel.getChannelName()).append(" - ")
        .append(channel.getChannelId()).append(": ").append(accessLevel);
    return accessLevel;
  }

  public static UserContentAccessLevel getAccessLevel(MediaItem mediaItem, List<ProductRule> rules, List<Integer> accessIds,
                                                      String locationCode, boolean memberOverride) {
    if (rules == null) {
      throw new IllegalArgumentException("ProductRule rules are missing: " + mediaItem);
    }
    // Unlike the channel overload, empty rules return Free with subscribed false, without checking
    // the access ids or the content id.
    if (rules.isEmpty()) {
      return new UserContentAccessLevel(0, false);
    }
    Builder builder = new Builder()
        .setContentId(mediaItem.videoId)
        .setRules(rules)
        .setAccessIds(accessIds);
    // There is no builder setter for schemaId, so it is set on the instance directly.
    builder.access.schemaId = mediaItem.schemaId;
    return builder
        .setLocation(locationCode)
        .setMemberOverride(memberOverride)
        .build()
        .buildAccessLevel();
  }

  /**
   * Determines the access level to attach to content item
   *
   * Retrieves the first matching location based rule from the sorted collection of rules,
   * keeping only rules for the content schema when a schema id is set.
   * Free items have Free access
   * Member items have Free access if member override is active
   * Member items have Member access if member override is inactive
   * Premium items have Free access if a valid access id is presented else Premium access
   * Unknown items, or items without a matching rule, have Unknown access.
   * If there are no rules at all, access is Free.
   *
   * @return the access level for this content item together with whether the user holds an access id for it
   * {@link UserContentAccessLevel}
   */
  private UserContentAccessLevel buildAccessLevel() {
    if (productRules.isEmpty()) {
      // Allow free access to everything by default if all others are missing
      boolean subscribed = hasAccessToContent();
      return new UserContentAccessLevel(0, subscribed);
    }

    // Accessibility level if all specific rules restrictions/qualifications are met
    int accessLevel = 0;
    // Rules without schema ids never survive filterRules, even when schemaId is 0.
    List<ProductRule> allValidRules = filterRules(location, productRules);
    List<ProductRule> rules = new ArrayList<>();
    for (ProductRule rule : allValidRules) {
      // With schemaId 0 every location-matched rule is kept. Otherwise only rules listing this
      // schema are kept.
      if (rule.schemaIds == null || schemaId == 0 || rule.schemaIds.contains(schemaId)) {
        rules.add(rule);
      }
    }
    if (!rules.isEmpty()) {
      // Only the first rule decides. Sorting puts Free before Member before the rest, so if Free
      // and Premium rules both match, access is Free (0). The switch is case-sensitive, so
      // "premium" falls to the default and gives 1.
      String accessibility = rules.get(0).accessibility;
      if (accessibility != null) {
        switch (accessibility) {
          case "Premium":
            if (hasAccessToContent()) {
              new StringBuilder("Access granted for premium item ").append(contentId);
            } else {
              accessLevel = 3; // premium access
            }
            break;
          case "Member":
            if (!memberOverride) {
              accessLevel = 2; // member access
            }
            break;
          case "Free":
            break;
          default:
            accessLevel = 1; // unknown access
            break;
        }
      } else {
        accessLevel = 1;
      }
    } else {
      // No rule matches this content
      accessLevel = 1;
    }

    // Subscription is reported from the access ids regardless of the level chosen.
    boolean subscribed = hasAccessToContent();
    return new UserContentAccessLevel(accessLevel, subscribed);
  }

  /**
   * Helper method for getting the content id access status
   *
   * @return true if the subscriber has valid access to the current content id
   */
  private boolean hasAccessToContent() {
    return containsAccessId(contentId);
  }

  static ProductRule findFirstRule(String location, List<ProductRule> productRules) {
    List<ProductRule> rules = filterRules(location, productRules);
    // Null when no rule both matches the location and has schema ids.
    return rules.isEmpty() ? null : rules.get(0);
  }

  private static List<ProductRule> filterRules(String location, List<ProductRule> rules) {
    List<ProductRule> validRules = new ArrayList<>();
    for (ProductRule rule : rules) {
      if (isLocationMatch(rule, location)) {
        if (rule.schemaIds != null && !rule.schemaIds.isEmpty()) {
          validRules.add(rule);
        }
      }
    }
    sortRules(validRules);
    return Collections.unmodifiableList(validRules);
  }

  private static void sortRules(List<ProductRule> rules) {
    // Compare rules to allow searching through the collection for first match quickly
    Collections.sort(rules, UserContentAccess::compareRules);
  }

  private static int compareRules(ProductRule rule1, ProductRule rule2) {
    if (rule1.accessibility == null) return -1;
    if (rule1.accessibility.equalsIgnoreCase(rule2.accessibility)) return 0;

    if ("FREE".equalsIgnoreCase(rule1.accessibility)) {
      return -1; // so Free is sorted lowest in order
    } else if ("MEMBER".equalsIgnoreCase(rule1.accessibility)) {
      if ("FREE".equalsIgnoreCase(rule2.accessibility)) {
        return 1; // so Member is sorted after Free
      } else {
        return -1; // so Member is sorted before Premium or Unknown
      }
    }
    return 0; // equal
  }

  private static boolean isLocationMatch(ProductRule rule, String location) {
    // With no location codes, allowLocations alone decides. Otherwise the codes are an allow-list
    // when allowLocations is true and a deny-list when false. For example, codes [AU] with
    // allowLocations false reject "AU" and accept "NZ".
    if (rule.locationCodes == null
        || Collections.unmodifiableList(rule.locationCodes).isEmpty()) {
      return rule.allowLocations; // Apply global setting if no location codes provided
    } else {
      // Explicit location matches
      return rule.allowLocations == Collections.unmodifiableList(rule.locationCodes).contains(location);
    }
  }

  /**
   * Checks the user account access level for a content id
   * @param contentId - the asset id to check
   * @return true if the user has access id in their account
   */
  private boolean containsAccessId(int contentId) {
    return accessIds.contains(contentId);
  }
}
