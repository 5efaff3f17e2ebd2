package app.syvaria.stream;

import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Accepts only the host recorded in the pairing. */
public final class PinnedHostnameVerifier implements HostnameVerifier {
    public final Pairing owner;

    public PinnedHostnameVerifier(Pairing owner) {
        this.owner = owner;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // This is an exact, case-sensitive match against the pairing host. No certificate-name or
        // wildcard matching is done here.
        // The certificate itself is pinned by PairingTrustManager, the only trust manager installed.
        return Objects.equals(hostname, owner.host);
    }
}
