package org.belrario.proxy.globals.network.dns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A DNS resolver's configuration.
 * Serves also as a key in the cache storing the actual DNS servers.
 */
public class DnsResolverConfig implements Comparable<DnsResolverConfig>  {
    /**
     * If true, we should use the native resolving facility via java.net.InetAddress.getAllByName()
     */
    public final boolean isNativeResolver;


    /**
     * Just the list of server names used by this DNS resolver,
     * used to actually perform the lookups.
     * READ ONLY.
     */
    @NotNull
    public final List<String> serverList;


    /**
     * The normalized text of the server names.
     * This is used both as a key and when creating DNS resolver caches.
     */
    @NotNull
    public final String javascriptText;


    @NotNull
    public final String description;


    /**
     *
     * @param txt An element from a javascript dnsResolve() call's list of servers.
     *            This is usually just one server name, but it can contain a list of servers.
     *
     * @return A DNS resolver configuration
     */
    @NotNull
    public static DnsResolverConfig decode(@Nullable final String txt) {
        // A null or blank element selects the shared native resolver singleton.
        if (txt == null) return NATIVE_RESOLVER;
        final String _txt = txt.trim();

        if (_txt == null ||_txt.length() == 0) return NATIVE_RESOLVER;
        
        final List<String> list = new ArrayList<String>();
        // Separators are comma, semicolon, space, newline and tab. Runs of separators yield no
        // empty tokens.
        final StringTokenizer st = new StringTokenizer(_txt, ",; \n\t");
        final StringBuilder sb = new StringBuilder(_txt.length() + 5);
        while (st.hasMoreTokens()) {
            final String s = st.nextToken().trim();
            if (s.length() <= 0) continue; // skip tokens that are blank after trimming
            list.add(s); // add single server name

            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }

        // Input made only of separators also falls back to native.
        if (list.isEmpty()) return NATIVE_RESOLVER;

        final List<String> serverList = Collections.unmodifiableList(list);
        final String javascriptText = sb.toString();
        // For non-native configs the normalized text also serves as the description.
        return new DnsResolverConfig(false, serverList, javascriptText, javascriptText);
    }

    /**
     * Private constructor, only use cases should be this class' own static methods
     */
    private DnsResolverConfig(final boolean isNativeResolver, @NotNull final List<String> serverList, @NotNull final String javascriptText, @NotNull final String description) {
        this.isNativeResolver = isNativeResolver;
        this.serverList = serverList;
        this.javascriptText = javascriptText;
        this.description = description;
    }



    @Override
    public boolean equals(Object o) {
        // Equality, hashCode and compareTo all use only javascriptText and must stay consistent,
        // because this object is the cache map key.
        return (o instanceof DnsResolverConfig) && javascriptText.equals(((DnsResolverConfig) o).javascriptText);
    }

    @Override
    public int hashCode() {
        return javascriptText.hashCode();
    }


    @Override
    public int compareTo(final DnsResolverConfig k) {
        return javascriptText.compareTo(k.javascriptText);
    }

    /**
     * If the DNS servers element of the configuration is empty, we use default (which currently is native a.k.a. the OS' own DNS resolver).
     */
    @NotNull
    public static final DnsResolverConfig NATIVE_RESOLVER =
            new DnsResolverConfig(true, Collections.<String>emptyList(),"", "native Mac OS X resolver");
}
