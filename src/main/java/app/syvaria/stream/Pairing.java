/*
 * Holds the values for one pairing: host, port, token, the expected certificate hash and an
 * installation id that may be null. It builds the HTTP client used to reach that host. The client
 * accepts only the server certificate that PairingTrustManager accepts for this pairing and checks
 * host names with PinnedHostnameVerifier. Equality and hashing cover all five fields.
 */
package app.syvaria.stream;

import java.security.GeneralSecurityException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

public final class Pairing {
   public final String host;
   public final int port;
   public final String token;
   public final String cert;
   public final String installationId;

   public Pairing(String host, int port, String token, String cert, String installationId) {
      super();
      this.host = host;
      this.port = port;
      this.token = token;
      this.cert = cert;
      this.installationId = installationId;
   }

   /**
    * Each call builds a new SSLContext and a new client; a GeneralSecurityException from TLS setup
    * is rethrown as an unchecked throw.
    */
   public final OkHttpClient createClient() {
      try {
         SSLContext sslContext = SSLContext.getInstance("TLS");
         PairingTrustManager trustManager = new PairingTrustManager(this);
         // Null key managers mean no client certificate is offered, and null randomness selects
         // the default source.
         sslContext.init(null, new TrustManager[]{trustManager}, null);
         // 10 second ping interval and 8 second connect timeout.
         return new OkHttpClient.Builder()
               .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
               .hostnameVerifier(new PinnedHostnameVerifier(this))
               .pingInterval(10L, TimeUnit.SECONDS)
               .connectTimeout(8L, TimeUnit.SECONDS)
               .build();
      } catch (GeneralSecurityException e) {
         throw rethrowUnchecked(e);
      }
   }

   @Override
   public String toString() {
      return "Pairing(host=" + this.host + ", port=" + this.port + ", token=" + this.token + ", cert=" + this.cert + ", installationId=" + this.installationId + ")";
   }

   @Override
   public int hashCode() {
      // The result is 31^4*host + 31^3*port + 31^2*token + 31*cert + the installationId hash, with
      // int overflow wrapping. host, token and cert must be non-null or this throws
      // NullPointerException; a null installationId adds 0.
      int result = this.host.hashCode() * 31;
      result = (result + Integer.hashCode(this.port)) * 31;
      result = (result + this.token.hashCode()) * 31;
      int certHash = this.cert.hashCode();
      String installationId = this.installationId;
      int installationHash;
      if (installationId == null) {
         installationHash = 0;
      } else {
         installationHash = installationId.hashCode();
      }

      return (result + certHash) * 31 + installationHash;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Pairing)) {
         return false;
      } else {
         Pairing pairing = (Pairing)other;
         if (!Objects.equals(this.host, pairing.host)) {
            return false;
         } else if (this.port != pairing.port) {
            return false;
         } else if (!Objects.equals(this.token, pairing.token)) {
            return false;
         } else if (!Objects.equals(this.cert, pairing.cert)) {
            return false;
         } else {
            // Compares the same five fields that hashCode uses, so equal pairings get equal
            // hashes; Objects.equals accepts nulls in any field.
            return Objects.equals(this.installationId, pairing.installationId);
         }
      }
   }

   /**
    * Throws the given checked exception without declaring it, because T is inferred as
    * RuntimeException at each call. The return type only lets callers write throw, so the compiler
    * sees that the branch ends.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
