package org.belrario.proxy.rule;

import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Uses the raw Comparable type. compareTo(Object) casts, so comparing with a non-rule throws
 * ClassCastException.
 */
public abstract class AbstractRule implements Comparable {

    // ! If you add a field remember to handle it in compareTo() if needed !

    protected enum RuleType {
        Blocker,
        Whitelist,
        Request,
        Modification,
        Keyword,
    }

    public final boolean isPreview;
    @NotNull public final String filterName;
    public final int filterId;

    public final int ruleId;
    public final int userPriority;
    public final RuleType ruleType;
    public final boolean mobileOnly;

    /**
     * The URL host must match for this rule to apply.
     */
    @Nullable public final String host;
    @Nullable public final String hostLC;
    @NotNull public final HostMatchType hostMatchType;
    @Nullable public final Pattern hostRegexp;

    /**
     * The URL path must match for this rule to apply.
     */
    @Nullable public final String path;
    @Nullable public final String pathLC;
    @NotNull public final PathMatchType pathMatchType;
    @Nullable public final Pattern pathRegexp;

    /**
     * The URL query must match for this rule to apply.
     */
    @Nullable public final String query;
    @Nullable public final String queryLC;
    @NotNull public final QueryMatchType queryMatchType;
    @Nullable public final Pattern queryRegexp;

    /**
     * Constructor.
     */
    protected AbstractRule(
            boolean isPreview,
            int filterId,
            @NotNull String filterName,
            @NotNull XmlArgs ruleXA,
            @NotNull RuleType ruleType) throws Exception {
        this.isPreview = isPreview;
        this.filterId = filterId;
        this.filterName = filterName;

        // A missing rule-id gives -1, and a missing priority gives 2.
        ruleId = ruleXA.getOptInt("@rule-id", -1);
        userPriority = ruleXA.getOptInt("@priority", 2);
        this.ruleType = ruleType;
        mobileOnly = ruleXA.getOptBoolean("@mobile");

        String s;

        s = ruleXA.getOptString("@host");
        // A missing or empty host means any host, and host stays null.
        if (s == null || s.length() == 0) {
            host = null;
            hostLC = null;
            hostMatchType = HostMatchType.Ignored;
        } else if (s.startsWith("*.")) {
            host = s.substring(2);
            hostLC = host.toLowerCase();
            hostMatchType = HostMatchType.Domain;
        } else {
            host = s;
            hostLC = host.toLowerCase();
            // A missing host-type means an exact match. An unknown value throws.
            hostMatchType = HostMatchType.fromXmlValue(ruleXA.getOptString("@host-type"));
        }
        // Compiled once here. A bad regexp makes the constructor throw.
        hostRegexp = hostMatchType == HostMatchType.Regexp ? Pattern.compile(host, Pattern.CASE_INSENSITIVE) : null;

        s = ruleXA.getOptString("@path");
        if (s == null || s.length() == 0) {
            path = null;
            pathLC = null;
            pathMatchType = PathMatchType.Ignored;
        } else {
            path = s;
            pathLC = path.toLowerCase();
            pathMatchType = PathMatchType.fromXmlName(ruleXA.getOptString("@path-type"));
        }
        // path is non-null for Regexp and NotRegexp, because the empty case yields Ignored.
        switch (pathMatchType) {
            case Regexp:
            case NotRegexp:
                pathRegexp = Pattern.compile(path, Pattern.CASE_INSENSITIVE);
                break;
                default:
                    pathRegexp = null;
                    break;
        }

        s = ruleXA.getOptString("@query");
        if (s == null || s.length() == 0) {
            query = null;
            queryLC = null;
            queryMatchType = QueryMatchType.Ignored;
        } else {
            query = s;
            queryLC = query.toLowerCase();
            queryMatchType = QueryMatchType.fromXmlValue(ruleXA.getOptString("@query-type"));
        }
        switch (queryMatchType) {
            case Regexp:
            case NotRegexp:
                queryRegexp = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
                break;

            default:
                queryRegexp = null;
                break;
        }
    }

    /**
     * Return debug string.
     */
    public abstract String toString();

    /**
     * Helper for debugging.
     */
    protected void toStringMatching(StringBuilder sb) {
        sb.append(userPriority);
        if (mobileOnly)
            sb.append(",mobile");
        sb.append(";");
        sb.append(hostMatchType.debugDescription(host));
        sb.append(";");
        sb.append(pathMatchType.debugDescription(path));
        sb.append(";");
        sb.append(queryMatchType.debugDescription(query));
    }

    protected void appendFilterName(StringBuilder sb) {
        sb.append("_{").append(filterName).append('}');
    }

    /**
     * Compare with another rule.
     * <p>Rules with a higher user priority sort first; ties are broken by how
     * closely path, host and query are matched, then by mobile-only and finally by type.
     *
     * @param o The other rule.
     * @return The difference.
     */
    public int compareTo(@NotNull AbstractRule o) {
        int x;

        // See explicit priority...
        x = o.userPriority - userPriority;
        if (x != 0)
            return x;

        // We prefer rules where the path is matched more "closely".
        x = diff(o.pathLC, o.pathMatchType.ordinal(), pathLC, pathMatchType.ordinal());
        if (x != 0)
            return x;

        // We prefer rules where the host is matched more "closely".
        x = diff(o.hostLC, o.hostMatchType.ordinal(), hostLC, hostMatchType.ordinal());
        if (x != 0)
            return x;

        // We prefer rules where the query is matched more "closely".
        x = diff(o.queryLC, o.queryMatchType.ordinal(), queryLC, queryMatchType.ordinal());
        if (x != 0)
            return x;

        // Rules setup to be executed on only mobile devices come before.
        x = (o.mobileOnly ? 1 : 0) - (mobileOnly  ? 1 : 0);
        if (x != 0)
            return x;

        // Finally, if all else is equal, sort order by type
        return o.ruleType.ordinal() - ruleType.ordinal();
    }

    private static int diff(@Nullable String s1, int t1, @Nullable String s2, int t2) {
        if (t1 != t2)
            return t1 - t2;
        // Equal types with a null value only happen for Ignored, and those compare as equal.
        if (s1 == null || s2 == null)
            return 0;

        // When both have the same type, longer values are assumed to be more discriminating.
        int diff = s1.length() - s2.length();
        if (diff != 0)
            return diff;

        // Same length: the value that comes later alphabetically sorts first.
        return s1.compareToIgnoreCase(s2);
    }

    @Override
    public int compareTo(@NotNull Object o) {
        return compareTo((AbstractRule) o);
    }
}
