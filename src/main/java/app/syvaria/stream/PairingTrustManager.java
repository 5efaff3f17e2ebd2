/*
 * Accepts a server only when the SHA-256 of its leaf certificate equals the hex hash held in the
 * pairing, so certificate authorities play no part; client certificates are always refused.
 */
package app.syvaria.stream;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public final class PairingTrustManager implements X509TrustManager {
   public final Pairing pairing;

   public PairingTrustManager(Pairing pairing) {
      super();
      this.pairing = pairing;
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("No client certificates");
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // The pairing holds the expected SHA-256 of the PC certificate as a hex string.
      String expected = this.pairing.cert;
      if (chain.length == 0) {
         throw new CertificateException("Missing certificate");
      } else {
         // Only the first certificate is used, and it must be within its validity period; the rest
         // of the chain is ignored.
         chain[0].checkValidity();
         byte[] actualHash;
         try {
            actualHash = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
         } catch (NoSuchAlgorithmException e) {
            throw rethrowUnchecked(e);
         }
         int length = expected.length();
         int pairCount = length / 2;
         int remainder;
         if (length % 2 == 0) {
            remainder = 0;
         } else {
            remainder = 1;
         }

         // Capacity is the number of hex pairs rounded up: 64 characters give 32 and 5 give 3.
         List<String> pairs = new ArrayList<>(pairCount + remainder);

         // Steps two characters at a time; the sign checks on start and end guard against int
         // overflow, and an odd length leaves a last piece of one character, so "abc" splits into
         // "ab" and "c".
         for (int start = 0; start >= 0 && start < length; start += 2) {
            int end = start + 2;
            if (end < 0 || end > length) {
               end = length;
            }

            CharSequence pair = expected.subSequence(start, end);
            pairs.add(pair.toString());
         }

         List<Byte> bytes = new ArrayList<>(pairs.size());
         for (String pair : pairs) {
            // Parses base 16 and narrows to a byte, so "ff" becomes 255 and then -1; a pair that
            // is not hex throws NumberFormatException.
            bytes.add(Byte.valueOf((byte) Integer.parseInt(pair, 16)));
         }

         byte[] expectedHash = new byte[bytes.size()];
         int index = 0;
         for (Byte value : bytes) {
            expectedHash[index] = value.byteValue();
            index++;
         }

         // Arrays of different lengths never match, so the stored hex must be 64 characters long
         // to equal a 32-byte SHA-256.
         if (!MessageDigest.isEqual(actualHash, expectedHash)) {
            throw new CertificateException("PC certificate differs from the scanned QR");
         }
      }
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
