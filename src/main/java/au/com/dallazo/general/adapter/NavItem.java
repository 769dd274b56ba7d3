/*
 * Immutable entry shown by NavigationAdapter: an action code, a label string resource, a type, an
 * external link and an icon resource, with the side the icon sits on.
 */
package au.com.dallazo.general.adapter;

public final class NavItem {

    public final int action;
    /**
     * Holds a string resource ID, since the adapter passes it to setText(int).
     */
    final int label;
    public final String type;
    public final String externalLink;
    final int menuIconResId;
    /**
     * The public constructor always sets false; only the private constructor can set true, which
     * makes the adapter draw the icon on the right.
     */
    final boolean iconOnRight;

    public NavItem(int action, int label, String type,
                   String externalLink, int menuIconResId) {
        this.action = action;
        this.label = label;
        this.type = type;
        this.externalLink = externalLink;
        this.menuIconResId = menuIconResId;
        this.iconOnRight = false;
    }

    /**
     * Stores its indicator resource in menuIconResId, the same field the left-icon form uses.
     */
    private NavItem(int action, int label, String type,
                    String externalLink, int redIndicatorResId, boolean iconOnRight) {
        this.action = action;
        this.label = label;
        this.type = type;
        this.externalLink = externalLink;
        this.menuIconResId = redIndicatorResId;
        this.iconOnRight = iconOnRight;
    }

    @Override
    public final String toString() {
        return "NavItem{" +
                "action=" + action +
                ", mLabel='" + label + '\'' +
                ", type='" + type + '\'' +
                ", externalLink='" + externalLink + '\'' +
                ", mMenuIconResId=" + menuIconResId +
                '}';
    }
}
