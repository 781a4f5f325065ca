/*
 * Static helpers in four unrelated groups. The first group is arithmetic on 256-bit field elements
 * held as ten int limbs. The limbs are alternately 26 and 25 bits wide, and high parts are folded
 * back as 19 times 2^255 or 38 times 2^256, so the arithmetic works modulo 2^255-19. The second
 * group is a base32 decoder together with profile-name checks and formatting. The third builds
 * Android message strings. The fourth checks the Ed25519 and RSA certificate chain of a CERTS
 * cell. The only calls between members are base32Decode using ls, verify using parse, and the
 * repeated sqr using the single sqr.
 */
package org.tellerex.rakkyo;

import android.content.Context;
import android.content.res.Resources;

import com.cyrolor.orchid.UnboxedEnums;
import com.cyrolor.orchid.ConnectionHandshakeException;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.TorParsingException;
import com.cyrolor.orchid.crypto.Ed25519;
import com.cyrolor.orchid.crypto.Ed25519Certificate;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

public abstract class Failures {

  /**
   * Adds and subtracts limb by limb over all ten limbs, with no carry. The results can go past
   * their limb widths, so the multiply and reduce steps that take them must allow for that slack.
   * c and d must not be the same array as a or b only if the caller still needs the inputs,
   * because each limb is read before it is written.
   */
  public static void apm(int[] a, int[] b, int[] c, int[] d) {
    for (int i = 0; i < 10; i++) {
      int da = a[i];
      int db = b[i];
      c[i] = da + db;
      d[i] = da - db;
    }
  }

  /**
   * Lower and upper case letters map to 0-25, and the digits 2-7 map to 26-31; any other character
   * is refused. For example, "ae" gives 0 and 4, which is 10 bits and so one byte: (0<<3) + (4>>2)
   * = 1.
   */
  public static byte[] base32Decode(String base32) {
    // The two extra slots let the byte loop read idx+1 and idx+2 past the last character without
    // going out of bounds. Those slots stay zero.
    int[] bits = new int[base32.length() + 2];
    int numBits = 0;
    for (int b32idx = 0; b32idx < base32.length(); ++b32idx) {
      int c = base32.charAt(b32idx) & 0xff;
      if (c > 96 && c < 123) {
        c -= 97;
      } else if (c > 49 && c < 56) {
        c -= 24;
      } else if (c > 64 && c < 91) {
        c -= 65;
      } else {
        throw new TorException("Illegal character in base32 encoded string: "
            + base32.charAt(b32idx));
      }
      bits[b32idx] = c;
      numBits += 5;
    }
    // A leftover of five or more bits would be a whole unused character, so such lengths are
    // refused. Leftovers of 1-4 bits are padding and are dropped.
    if (numBits % 8 >= 5) {
      throw new TorException("Base32 string has an invalid length");
    }
    byte[] data = new byte[numBits / 8];
    int curBit = 0;
    for (int i = 0; i < data.length; ++i) {
      int idx = curBit / 5;
      int upper = bits[idx + 0];
      int middle = bits[idx + 1];
      int lower = bits[idx + 2];
      // Eight characters are 40 bits, or five bytes, so the bit offset within each 40-bit group
      // picks which characters each byte straddles and by how much each one is shifted.
      switch (curBit % 40) {
        case 0:
          data[i] = (byte) (ls(upper, 3) + ((middle >> 2) & 0xff));
          break;
        case 8:
          data[i] = (byte) (ls(upper, 6)
              + ls(middle, 1) + ((lower >> 4) & 0xff));
          break;
        case 16:
          data[i] = (byte) (ls(upper, 4) + ((middle >> 1) & 0xff));
          break;
        case 24:
          data[i] = (byte) (ls(upper, 7)
              + ls(middle, 2) + ((lower >> 3) & 0xff));
          break;
        case 32:
          data[i] = (byte) (ls(upper, 5) + (middle & 0xff));
          break;
        default:
          throw new TorException("Illegal bit offset");
      }
      curBit += 8;
    }
    return data;
  }

  /** Returns 0 if the name can be used, otherwise a nonzero error code. */
  public static int checkName(String name, ArrayList<Profiles.Profile> profiles) {
    // Checks run in order and the first failure wins, so a blank name returns 1 even if it is also
    // a duplicate.
    if (name == null || name.trim().isEmpty()) {
      return 1;
    }
    // Counts code points, not chars, so a surrogate pair counts as one toward the limit of 32.
    if (name.codePointCount(0, name.length()) > 32) {
      return 2;
    }
    for (int idx = 0; idx < name.length(); idx++) {
      // Tab and newline are ISO control characters, so accepted names can never contain the
      // separators that format writes.
      if (Character.isISOControl(name.charAt(idx))) {
        return 3;
      }
    }
    for (Profiles.Profile profile : profiles) {
      // A name that differs from an existing profile only in letter case counts as a duplicate.
      // With an empty list, only the checks above apply.
      if (profile.name.equalsIgnoreCase(name)) {
        return 4;
      }
    }
    return 0;
  }

  /**
   * Swaps p and q without branching. swap must be 0 or 1: -1 is all ones, so every differing bit
   * is flipped, while 0 masks everything out.
   */
  public static void cswap(int swap, int[] p, int[] q) {
    int td; int t;
    t = -swap;
    for(int i = 0; i < 10; i++) {
      td = t & (p[i] ^ q[i]);
      p[i] = p[i] ^ td;
      q[i] = q[i] ^ td;
    }
  }

  /**
   * Unpacks 16 little-endian bytes into five limbs of 26, 26, 25, 26 and 25 bits, which add up to
   * 128. Two calls with o = 0 and o = 5 therefore fill one ten-limb element.
   */
  public static void decode128(int i, int o, byte[] buf, int[] t) {
    int d0 = decode32(i + 0, buf);
    int d1 = decode32(i + 4, buf);
    int d2 = decode32(i + 8, buf);
    int d3 = decode32(i + 12, buf);
    t[o+0] = d0 & 0x3FFFFFF;
    t[o+1] = ((d1 << 6)  | (d0 >>> 26)) & 0x3FFFFFF;
    t[o+2] = ((d2 << 12) | (d1 >>> 20)) & 0x01FFFFFF;
    t[o+3] = ((d3 << 19) | (d2 >>> 13)) & 0x3FFFFFF;
    // The unsigned shift leaves 25 bits, the top limb of this 128-bit half.
    t[o+4] = d3 >>> 7;
  }

  public static int decode32(int o, byte[] buf) {
    int r = buf[o++] & 0xFF;
    r |= (buf[o++] & 0xFF) <<  8;
    r |= (buf[o++] & 0xFF) << 16;
    // The sign extension of the last byte is shifted out past bit 31, so no mask is needed here.
    r |= buf[o]  << 24;
    return r;
  }

  /**
   * The reverse of decode128. It assumes each limb already fits its width, because the ORs below
   * would otherwise mix overlapping bits.
   */
  public static void encode128(int i, int o, byte[] buf, int[] t) {
    int t0 = t[i + 0];
    int t1 = t[i + 1];
    int t2 = t[i + 2];
    int t3 = t[i + 3];
    int t4 = t[i + 4];

    int b0  = t0           | (t1 << 26);
    int b4  = t1 >>> 6     | (t2 << 20);
    int b8  = t2 >>> 12    | (t3 << 13);
    int b12 = t3 >>> 19    | (t4 << 7);

    encode32(buf, b0, o +  0);
    encode32(buf, b4, o +  4);
    encode32(buf, b8, o +  8);
    encode32(buf, b12, o + 12);
  }

  public static void encode32(byte[] buf, int a, int o) {
    buf[o  ] = (byte) (a);
    buf[o+1] = (byte) (a >>>  8);
    buf[o+2] = (byte) (a >>> 16);
    buf[o+3] = (byte) (a >>> 24);
  }

  /**
   * Writes one name, a tab and the password per profile, with newlines only between entries. An
   * empty list gives an empty string.
   */
  public static String format(List<Profiles.Profile> profiles) {
    final StringBuilder sb = new StringBuilder();
    for (Profiles.Profile profile : profiles) {
      if (sb.length() > 0) sb.append('\n');
      sb.append(profile.name).append('\t').append(profile.password);
    }
    return sb.toString();
  }

  /**
   * Keeps only the low 8 bits after shifting, which drops the high bits of a 5-bit base32 value
   * that belong to the previous byte.
   */
  public static int ls(int value, int shift) {
    return 0xff & (value << shift);
  }

  public static String message(Context context, TorController.Status status) {
    final int cause = status.failure;
    // A failure of 0 means no specific cause is known.
    if (cause == 0) {
      return context.getString(R.string.failed_other);
    }
    // The ordinal that UnboxedEnums derives from the cause selects the text. Ordinal 0 also
    // formats the failed port into the message.
    switch (UnboxedEnums.ordinal(cause)) {
      case 0: {
        return context.getString(R.string.failed_port, status.failedPort);
      }
      case 1: {
        return context.getString(R.string.failed_bridges);
      }
      default: {
        return context.getString(R.string.failed_other);
      }
    }
  }

  /**
   * Multiplies each limb by 121666 in long arithmetic, then carries once so that each output limb
   * is close to its width. The limbs b[2], b[4], b[7] and b[9] take a carry without a mask, so
   * they can slightly exceed their widths.
   */
  public static void mul121666(int[] a, int[] b) {
    int a0 = a[0];
    int a1 = a[1];
    int a2 = a[2];
    int a3 = a[3];
    int a4 = a[4];
    int a5 = a[5];
    int a6 = a[6];
    int a7 = a[7];
    int a8 = a[8];
    int a9 = a[9];
    long c = 121666;
    long p10 = a2 * c;
    int r5 = (int)p10 & 0x1ffffff;
    long p4 = a4 * c;
    int r6 = (int)p4 & 0x1ffffff;
    long p16 = a7 * c;
    long r9 = p16 >> 25;
    int r4 = (int)p16 & 0x1ffffff;
    long p18 = a9 * c;
    int r8 = (int)p18 & 0x1ffffff;
    long p0 = a0 * c;
    // The overflow of the top 25-bit limb lies at 2^256, and since 2^256 is congruent to 2 * 19 =
    // 38, it is folded back into limb 0 times 38.
    p0 += 38 * (p18 >> 25);
    b[0] = (int)p0 & 0x3ffffff;
    long p = a5 * c;
    p += p4 >> 25;
    b[5] = (int)p & 0x3ffffff;
    long p15 = a1 * c;
    p15 += p0 >> 26;
    b[1] = (int)p15 & 0x3ffffff;
    long p30 = a3 * c;
    p30 += p10 >> 25;
    b[3] = (int)p30 & 0x3ffffff;
    long p40 = a6 * c;
    p40 += p >> 26;
    b[6] = (int)p40 & 0x3ffffff;
    long p44 = a8 * c;
    p44 += r9;
    b[8] = (int)p44 & 0x3ffffff;
    b[2] = (int)(p15 >> 26) + r5;
    b[4] = r6 + (int)(p30 >> 26);
    b[7] = r4 + (int)(p40 >> 26);
    b[9] = r8 + (int)(p44 >> 26);
  }


  /**
   * Turns a parse failure into a handshake failure whose message names which certificate was
   * malformed.
   */
  public static Ed25519Certificate parse(String description, byte[] entry)
      throws ConnectionHandshakeException {
    try {
      return Ed25519Certificate.parse(entry);
    } catch (TorParsingException e) {
      throw new ConnectionHandshakeException("Malformed Ed25519 " + description
          + " certificate in CERTS cell: " + e.getMessage());
    }
  }

  /**
   * aux counts extra multiples of 2^255 above the element. Together with the bits of a[9] above
   * its 24-bit width, it is folded into limb 0 as times 19, because 2^255 is congruent to 19. For
   * example, with a[9] = 2^24 + 5 and aux = 0, 19 is added to a[0] and a[9] becomes 5 plus the
   * final carry.
   */
  public static void reduce(int[] a, int aux) {
    int a9 = a[9];
    int k = (aux + (a9 >> 24)) * 19;
    long p0 = (long) k + a[0];
    a[0] = (int)p0 & 0x3ffffff;
    long p1 = (p0 >> 26) + a[1];
    a[1] = (int)p1 & 0x3ffffff;
    long p2 = (p1 >> 26) + a[2];
    a[2] = (int)p2 & 0x1ffffff;
    long p3 = (p2 >> 25) + a[3];
    a[3] = (int)p3 & 0x3ffffff;
    long p4 = (p3 >> 26) + a[4];
    a[4] = (int)p4 & 0x1ffffff;
    long p5 = (p4 >> 25) + a[5];
    a[5] = (int)p5 & 0x3ffffff;
    long p6 = (p5 >> 26) + a[6];
    a[6] = (int)p6 & 0x3ffffff;
    long p7 = (p6 >> 26) + a[7];
    a[7] = (int)p7 & 0x1ffffff;
    long p8 = (p7 >> 25) + a[8];
    a[8] = (int)p8 & 0x3ffffff;
    // The top limb is kept to 24 bits here instead of 25, so after the carry chain the value is at
    // most a little above 2^255.
    a[9] = (a9 & 0x0FFFFFF) + (int)(p8 >> 26);
  }

  /** Squares a into r, combining the squares of the low half, the high half and their sum. */
  public static void sqr(int[] a, int[] r) {
    int a0 = a[0];
    int a1 = a[1];
    int a2 = a[2];
    int a3 = a[3];
    int a4 = a[4];
    int a5 = a[5];
    int a6 = a[6];
    int a7 = a[7];
    int a8 = a[8];
    int a9 = a[9];

    /* Low half. */
    long x0 = a0;
    long lo0 = x0 * x0;
    // Cross terms are doubled once up front, because the square of a sum needs 2ab for each pair
    // of limbs.
    long a1_2 = a1 * 2;
    long lo1 = x0 * a1_2;
    long a2_2 = a2 * 2;
    long x1 = a1;
    long lo2 = x1 * x1 + x0 * a2_2;
    long a3_2 = a3 * 2;
    long lo3 = x0 * a3_2 + a1_2 * a2_2;
    long a4_2 = a4 * 2;
    long lo4 = x1 * a3_2 + (x0 * a4_2 + a2 * a2_2);
    long lo5 = a2_2 * a3_2 + a1_2 * a4_2;
    long x3 = a3;
    long lo6 = x3 * x3 + a2_2 * a4_2;
    long lo8 = a4 * a4_2;
    long lo7 = x3 * a4_2;

    /* High half. */
    long x5 = a5;
    long hi0 = x5 * x5;
    long a6_2 = a6 * 2;
    long hi1 = x5 * a6_2;
    long a7_2 = a7 * 2;
    long x6 = a6;
    long hi2 = x6 * x6 + x5 * a7_2;
    long a8_2 = a8 * 2;
    long a9_2 = a9 * 2;
    long hi4 = x6 * a8_2 + (x5 * a9_2 + a7 * a7_2);
    long x8 = a8;

    // Parts of the high-half square that land at or above 2^256 come back into the low positions
    // times 38, since 2^256 is congruent to 38.
    long t0 = lo0 - (a7_2 * a8_2 + a6_2 * a9_2) * 38L;
    long t1 = lo1 - (x8 * x8 + a7_2 * a9_2) * 38L;
    long t2 = lo2 - x8 * a9_2 * 38L;
    long t3 = lo3 - a9 * a9_2 * 38L;
    long t5 = lo5 - hi0;
    long t6 = lo6 - hi1;
    long t8 = lo8 - (x5 * a8_2 + a6_2 * a7_2);
    int s1 = a1 + a6;
    int s2 = a2 + a7;
    int s3 = a3 + a8;
    int s4 = a4 + a9;
    long t7 = lo7 - hi2;

    /* Sum of both halves. */
    long s0 = a0 + a5;
    long m0 = s0 * s0;
    long s1_2 = s1 * 2;
    long m1 = s0 * s1_2;
    long s2_2 = s2 * 2;
    long y1 = s1;
    long m2 = y1 * y1 + s0 * s2_2;
    long s3_2 = s3 * 2;
    long s4_2 = s4 * 2;
    long y3 = s3;

    // The middle term follows the Karatsuba identity: (L+H)^2 - L^2 - H^2 = 2LH. Limbs 8 and 9 of
    // that result are computed first so that their carry can wrap around into limb 0.
    long k8 = s0 * s3_2 + s1_2 * s2_2 - t3 + t8;
    int r8 = (int)k8 & 0x3ffffff;
    long k9 = y1 * s3_2 + (s0 * s4_2 + s2 * s2_2) - lo4 - hi4 + (k8 >> 26);
    int r9 = (int)k9 & 0x1ffffff;
    // The carry out of k9 is at 2^256, so it joins the other wrapped terms that are multiplied by
    // 38.
    long c0 = ((k9 >> 25) + (s3_2 * s2_2 + s1_2 * s4_2) - t5) * 38L + t0;
    r[0] = (int)c0 & 0x3ffffff;
    long c1 = (y3 * y3 + s2_2 * s4_2 - t6) * 38L + t1 + (c0 >> 26);
    r[1] = (int)c1 & 0x3ffffff;
    long c2 = (y3 * s4_2 - t7) * 38L + t2 + (c1 >> 26);
    r[2] = (int)c2 & 0x1ffffff;
    long c3 = (s4 * s4_2 - t8) * 38L + t3 + (c2 >> 25);
    r[3] = (int)c3 & 0x3ffffff;
    long c4 = hi4 * 38L + lo4 + (c3 >> 26);
    r[4] = (int)c4 & 0x1ffffff;
    long c5 = m0 - t0 + t5 + (c4 >> 25);
    r[5] = (int)c5 & 0x3ffffff;
    long c6 = m1 - t1 + t6 + (c5 >> 26);
    r[6] = (int)c6 & 0x3ffffff;
    long c7 = m2 - t2 + t7 + (c6 >> 26);
    r[7] = (int)c7 & 0x1ffffff;
    long c8 = (c7 >> 25) + r8;
    r[8] = (int)c8 & 0x3ffffff;
    r[9] = r9 + (int)(c8 >> 26);
  }

  /**
   * Checks are made in a fixed order: the type 4 identity certificate, then the type 5 link
   * certificate, then the TLS certificate hash, then the type 7 cross certificate. Each later step
   * relies on a key proved by an earlier one. Any failure throws a ConnectionHandshakeException.
   * On success, the Ed25519 identity key is returned.
   */
  public static byte[] verify(byte[] identityCertEntry, byte[] signingCertEntry,
      byte[] crossCertCell, RSAPublicKey idPublicKey, byte[] tlsCertificateDerEncoding,
      long nowSeconds) throws ConnectionHandshakeException {

    if (identityCertEntry == null || signingCertEntry == null || crossCertCell == null) {
      throw new ConnectionHandshakeException("CERTS cell lacks an Ed25519 "
          + "certificate (types 4, 5 and 7 are all needed)");
    }

    final Ed25519Certificate identityCert
        = parse("identity to signing key (type 4)", identityCertEntry);
    final Ed25519Certificate signingKeyCert
        = parse("signing key to TLS link (type 5)", signingCertEntry);

    /* Validate the identity to signing key certificate (type 4). */
    if (identityCert.certType != 4 || identityCert.certifiedKeyType != 1) {
      throw new ConnectionHandshakeException("CERTS type 4 is not an Ed25519 identity to"
          + " signing key certificate");
    }
    // The key that signed the type 4 certificate is the relay's identity key. A clone is taken so
    // that the bytes returned to the caller are not shared with the parsed certificate.
    final byte[] identityKey
        = identityCert.signingKey == null ? null : identityCert.signingKey.clone();
    if (identityKey == null) {
      throw new ConnectionHandshakeException("Ed25519 signing key certificate does not name"
          + " the identity key");
    }
    if (Ed25519.decodePoint(identityKey) == null) {
      throw new ConnectionHandshakeException("Invalid Ed25519 identity key in CERTS cell");
    }
    // Expiry is kept in hours, so it is converted to seconds before comparing. A certificate that
    // expires exactly now is still accepted.
    if (identityCert.expirationHours * 3600L < nowSeconds) {
      throw new ConnectionHandshakeException("Ed25519 signing key certificate has expired");
    }
    if (identityCert.hasUnknownValidationAffectingExtension
        || !Ed25519.verify(identityKey, identityCert.signedBody, identityCert.signature)) {
      throw new ConnectionHandshakeException("Bad signature on Ed25519 signing key certificate");
    }
    // The key that the type 4 certificate certifies is the signing key, which must have signed the
    // type 5 certificate.
    final byte[] signingKey = identityCert.getCertifiedKey();

    /* Validate the signing to TLS link certificate (type 5). */
    if (signingKeyCert.certType != 5 || signingKeyCert.certifiedKeyType != 3) {
      throw new ConnectionHandshakeException("CERTS type 5 is not an Ed25519 TLS link"
          + " certificate");
    }
    // The type 5 certificate need not name its signer. If it does, that signer must be the signing
    // key proven above.
    if (signingKeyCert.signingKey != null
        && !Arrays.equals(signingKey, signingKeyCert.signingKey)) {
      throw new ConnectionHandshakeException("Ed25519 TLS link certificate names another"
          + " signing key");
    }
    if (signingKeyCert.expirationHours * 3600L < nowSeconds) {
      throw new ConnectionHandshakeException("Ed25519 TLS link certificate has expired");
    }
    if (signingKeyCert.hasUnknownValidationAffectingExtension
        || !Ed25519.verify(signingKey, signingKeyCert.signedBody, signingKeyCert.signature)) {
      throw new ConnectionHandshakeException("Bad signature on Ed25519 TLS link certificate");
    }

    /* Validate that the TLS certificate is the one the link certificate certifies. */
    final MessageDigest sha256;
    try {
      sha256 = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    // The link certificate certifies a 32-byte SHA-256 hash of the connection's DER-encoded TLS
    // certificate, not a key. isEqual compares the bytes in constant time.
    if (tlsCertificateDerEncoding == null
        || !MessageDigest.isEqual(sha256.digest(tlsCertificateDerEncoding),
        signingKeyCert.getCertifiedKey())) {
      throw new ConnectionHandshakeException("Ed25519 TLS link certificate does not match"
          + " the TLS certificate of the connection");
    }

    /* Validate the RSA to Ed25519 cross certificate (type 7). */
    if (crossCertCell.length < 32 + 4 + 1) {
      throw new ConnectionHandshakeException("RSA to Ed25519 cross certificate too short");
    }

    final ByteBuffer buffer = ByteBuffer.wrap(crossCertCell);
    final byte[] certifiedContents = new byte[32];
    buffer.get(certifiedContents);
    // ByteBuffer reads big-endian by default. The mask keeps the expiry hours unsigned, so values
    // above 2^31 do not become negative.
    final long expirationHours = 0xffffffffL & buffer.getInt();
    final int signatureLength = 0xff & buffer.get();
    // The signature must use up exactly the rest of the cell; trailing bytes are refused.
    if (buffer.remaining() != signatureLength) {
      throw new ConnectionHandshakeException("RSA to Ed25519 cross certificate has"
          + " a bad signature length");
    }
    final byte[] signature = new byte[signatureLength];
    buffer.get(signature);
    if (!Arrays.equals(certifiedContents, identityKey)) {
      throw new ConnectionHandshakeException("RSA to Ed25519 cross certificate names"
          + " another Ed25519 identity");
    }
    if (expirationHours * 3600L < nowSeconds) {
      throw new ConnectionHandshakeException("RSA to Ed25519 cross certificate has expired");
    }

    /* Validate the signature of the cross certificate. */
    sha256.update("Tor TLS RSA/Ed25519 cross-certificate"
        .getBytes(StandardCharsets.US_ASCII));
    sha256.update(crossCertCell, 0, 32 + 4);
    final byte[] digest = sha256.digest();
    boolean ok = false;
    try {
      // PKCS#1 decryption with the public key recovers what was signed, which must equal the
      // digest. A bad key or bad padding lands in the catch below.
      final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, idPublicKey);
      ok = MessageDigest.isEqual(cipher.doFinal(signature), digest);
    } catch (GeneralSecurityException e) {
      ok = false; // Turns into the exception thrown just below.
    }
    if (!ok) {
      throw new ConnectionHandshakeException("Bad signature on RSA to Ed25519 cross certificate");
    }

    return identityKey;
  }

  /**
   * Treats remaining as milliseconds. null or a negative value means no request is running, and 0
   * means the request is done.
   */
  public static String message(Context context, Long remaining) {
    if (remaining == null || remaining < 0) {
      return context.getString(R.string.new_identity_not_running);
    }
    if (remaining == 0) {
      return context.getString(R.string.new_identity_done);
    }
    // Rounds up to whole seconds so that a partial second is never shown as 0. For example, 1500
    // ms gives (1500 + 999) / 1000 = 2.
    final int remainingSeconds = (int) Math.max(1, (remaining + 999) / 1000);
    final Resources res = context.getResources();
    // The count is passed twice: once to choose the plural form and once to format it into the
    // text.
    return res.getQuantityString(R.plurals.new_identity_delayed,
        remainingSeconds, remainingSeconds);
  }

  /** Multiplies a by b into r, combining the products of the low halves, the high halves and their sums. */
  public static void mul(int[] a, int[] b, int[] r) {
    int a0 = a[0];
    int b0 = b[0];
    int a1 = a[1];
    int b1 = b[1];
    int a2 = a[2];
    int b2 = b[2];
    int a3 = a[3];
    int b3 = b[3];
    int a4 = a[4];
    int b4 = b[4];
    int a5 = a[5];
    int b5 = b[5];
    int a6 = a[6];
    int b6 = b[6];
    int a7 = a[7];
    int b7 = b[7];
    int a8 = a[8];
    int b8 = b[8];
    int a9 = a[9];
    int b9 = b[9];

    /* Low halves. */
    long lo0 = (long)a0*b0;
    long lo1 = (long)a1*b0 + (long)a0*b1;
    long lo2 = (long)a2*b0 + ((long)a1*b1 + (long)a0*b2);
    // Limb offsets are not evenly spaced: limb 2 starts at bit 52 and limb 1 at bit 26, so their
    // product sits at 2^78, one bit above limb 3's 2^77. Products like this are therefore doubled.
    long lo3 = (long)a3*b0 + (long)a0*b3 + (((long)a2*b1 + (long)a1*b2) << 1);
    long lo4 = (long)b0*a4 + ((long)a3*b1 + ((long)a1*b3 + (long)a0*b4)) + ((long)a2*b2 << 1);
    long lo5 = ((long)a4*b1 + ((long)a3*b2 + ((long)a2*b3 + (long)a1*b4))) << 1;
    long lo6 = (long)a3*b3 + (((long)a4*b2 + (long)a2*b4) << 1);
    long lo7 = (long)a4*b3 + (long)a3*b4;
    long lo8 = (long)a4*b4 << 1;

    /* High halves. */
    long hi0 = (long)a5*b5;
    long hi1 = (long)a6*b5 + (long)a5*b6;
    long hi2 = (long)a7*b5 + ((long)a6*b6 + (long)a5*b7);
    long hi3 = (long)a8*b5 + (long)a5*b8 + (((long)a7*b6 + (long)a6*b7) << 1);
    long hi4 = (long)b5*a9 + ((long)a8*b6 + ((long)a6*b8 + (long)a5*b9)) + ((long)a7*b7 << 1);

    // High-half terms at 2^257 fold back times 76, which is twice 38, and those at 2^256 fold back
    // times 38.
    long t0 = lo0 - ((long)a9*b6 + ((long)a8*b7 + ((long)a7*b8 + (long)a6*b9))) * 76L;
    long t1 = lo1 - ((long)a8*b8 + (((long)a9*b7 + (long)a7*b9) << 1)) * 38L;
    long t2 = lo2 - ((long)a9*b8 + (long)a8*b9) * 38L;
    long t3 = lo3 - (long)a9*b9 * 76L;
    long t5 = lo5 - hi0;
    long t6 = lo6 - hi1;
    long t7 = lo7 - hi2;
    long t8 = lo8 - hi3;

    /* Sums of both halves. */
    long sa0 = a0 + a5;
    long sb0 = b0 + b5;
    long sa1 = a1 + a6;
    long sb1 = b1 + b6;
    long sa2 = a2 + a7;
    long sb2 = b2 + b7;
    long sa3 = a3 + a8;
    long sb3 = b3 + b8;
    long sa4 = a4 + a9;
    long sb4 = b4 + b9;
    long m0 = sa0*sb0;
    long m1 = sa1*sb0 + sa0*sb1;
    long m2 = sa2*sb0 + (sa1*sb1 + sa0*sb2);

    // As in the single-argument sqr, the products of the sums minus the low and high products give
    // the cross term LH'+HL'. Limbs 8 and 9 are computed first so that their carry can wrap into
    // limb 0.
    long k8 = sa3*sb0 + sa0*sb3 + ((sa2*sb1 + sa1*sb2) << 1) - t3 + t8;
    int r8 = (int)k8 & 0x3ffffff;
    long k9 = sb0*sa4 + (sa3*sb1 + (sa1*sb3 + sa0*sb4)) + (sa2*sb2 << 1) - lo4 - hi4 + (k8 >> 26);
    int r9 = (int)k9 & 0x1ffffff;
    long c0 = ((k9 >> 25) + ((sa4*sb1 + (sa3*sb2 + (sa2*sb3 + sa1*sb4))) << 1) - t5) * 38L + t0;
    r[0] = (int)c0 & 0x3ffffff;
    long c1 = (sa3*sb3 + ((sb2*sa4 + sa2*sb4) << 1) - t6) * 38L + t1 + (c0 >> 26);
    r[1] = (int)c1 & 0x3ffffff;
    long c2 = (sa4*sb3 + sa3*sb4 - t7) * 38L + t2 + (c1 >> 26);
    r[2] = (int)c2 & 0x1ffffff;
    long c3 = ((sa4*sb4 << 1) - t8) * 38L + t3 + (c2 >> 25);
    r[3] = (int)c3 & 0x3ffffff;
    long c4 = hi4 * 38L + lo4 + (c3 >> 26);
    r[4] = (int)c4 & 0x1ffffff;
    long c5 = m0 - t0 + t5 + (c4 >> 25);
    r[5] = (int)c5 & 0x3ffffff;
    long c6 = m1 - t1 + t6 + (c5 >> 26);
    r[6] = (int)c6 & 0x3ffffff;
    long c7 = m2 - t2 + t7 + (c6 >> 26);
    r[7] = (int)c7 & 0x1ffffff;
    long c8 = (c7 >> 25) + r8;
    r[8] = (int)c8 & 0x3ffffff;
    r[9] = r9 + (int)(c8 >> 26);
  }

  /**
   * Squares x into t n times in total, so the result is x^(2^n); n of 0 or less still squares
   * once. For n = 3: one call before the loop, then the loop runs with n = 2 and n = 1, three
   * squarings in all.
   */
  public static void sqr(int n, int[] x, int[] t) {
    sqr(x, t);
    while (--n > 0) {
      sqr(t, t);
    }
  }
}
