package com.cyrolor.orchid.crypto;

import com.cyrolor.orchid.TorParsingException;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Parses the binary cert-ed25519 objects from a link.
 */
public final class Ed25519Certificate
{
  /*
   * Ed25519 certificate:
   *   byte  version           =  1 (integer from 0-255)
   *   byte  certType              (integer from 0-255)
   *   uint  expirationDate        (integer from 0-UINT_MAX)
   *   byte  certKeyType           (integer from 0-255)
   *   byte  certKey[32]
   *   byte  nrExtensions          (integer from 0-255)
   *   struct {
   *     uint16  extn_length            (int from 0-UINT16_MAX)
   *     byte    exnType                (int from 0-255)
   *     byte    extFlags               (int from 0-255)
   *     byte    body[extn_length]
   *   } Extensions[nrExtensions]
   *   byte  signature[64]
   */

  private final static int ED25519_CERT_VERSION = 1;

  /**
   * This extension carries the 32-byte key that signed the certificate.
   */
  private final static int SIGNED_WITH_ED25519_KEY_EXTENSION = 4;
  // Other extension types are ignored unless flagged as affecting validation.

  public final int certType;
  public final long expirationHours;
  public final int certifiedKeyType;
  public final byte[] certifiedKey;
  public final byte[] signingKey;
  public final byte[] signature;
  public final byte[] signedBody;
  /**
   * Set when any extension other than type 4 has flag bit 0 set; isValid then rejects the
   * certificate.
   */
  public final boolean hasUnknownValidationAffectingExtension;

  public Ed25519Certificate(final int certType,
                            final long expirationHours,
                            final int certifiedKeyType,
                            final byte[] certifiedKey,
                            final byte[] signingKey,
                            final byte[] signature,
                            final byte[] signedBody,
                            final boolean hasUnknownValidationAffectingExtension)
  {
    this.certType = certType;
    this.expirationHours = expirationHours;
    this.certifiedKeyType = certifiedKeyType;
    this.certifiedKey = certifiedKey;
    this.signingKey = signingKey;
    this.signature = signature;
    this.signedBody = signedBody;
    this.hasUnknownValidationAffectingExtension = hasUnknownValidationAffectingExtension;
  }

  /** Parse a certificate. */
  public static Ed25519Certificate parse(final byte[] body)
  {
    // Minimum size with no extensions: 1+1+4+1+32+1 header bytes plus a 64-byte signature = 104 =
    // 32*3+8.
    if(body == null || body.length < 32 * 3 + 8) {
      throw new TorParsingException("Ed25519 certificate too short");
    }
    final ByteBuffer buffer = ByteBuffer.wrap(body);

    final int certVersion = 0xff & buffer.get();
    if(certVersion != ED25519_CERT_VERSION) {
      throw new TorParsingException("Unsupported Ed25519 certificate version " + certVersion);
    }
    final int certType = 0xff & buffer.get();
    // The expiration is an unsigned 32-bit count of hours; masking keeps values at or above 2^31
    // positive.
    final long expirationHours = 0xffffffffL & buffer.getInt();
    final int certifiedKeyType = 0xff & buffer.get();

    final byte[] certifiedKey = new byte[32];
    buffer.get(certifiedKey);

    final int nrExtensions = 0xff & buffer.get();
    // The signed-with-ed25519-key extension is the one we really need,
    // but there are some other types that need special handling if present.
    //
    // So just parse them out and keep track of what we've seen.

    byte[] signingKey = null;
    boolean hasUnknownValidationAffectingExtension = false;
    for(int i = 0; i < nrExtensions; i++) {
      // struct {
      //   uint16  extn_length            (int from 0-UINT16_MAX)
      //   byte    extn_type              (int from 0-255)
      //   byte    extn_flags             (int from 0-255)
      //   byte    body[extn_length]
      // } Extensions[nrExtensions]
      if(buffer.remaining() < 2 + 1 + 1 + 64 /* signature */) {
        throw new TorParsingException("Truncated Ed25519 certificate extension");
      }
      // Read as unsigned, so lengths run from 0 to 65535 and never go negative.
      final int extnLength = 0xffff & buffer.getShort();
      final int extnType = 0xff & buffer.get();
      final byte extnFlags = buffer.get();
      // A length that would overrun the signature is rejected before the extension buffer is
      // allocated.
      if(buffer.remaining() < extnLength + 64 /* signature */) {
        throw new TorParsingException("Truncated Ed25519 certificate extension data");
      }
      final byte[] extnData = new byte[extnLength];
      buffer.get(extnData);
      if(extnType == SIGNED_WITH_ED25519_KEY_EXTENSION) {
        if(extnLength != 32) {
          throw new TorParsingException("Invalid length for signed-with-ed25519-key extension: " + extnLength);
        }
        if(signingKey != null) {
          throw new TorParsingException("Duplicate signed-with-ed25519-key extension");
        }
        signingKey = extnData;
      } else {
        // Flag bit 0 marks an extension that affects validation; an unrecognised one of these
        // invalidates the certificate.
        if((extnFlags & 1) != 0) {
          hasUnknownValidationAffectingExtension = true;
        }
      }
    }

    // Exactly the signature must remain, so any bytes after it are rejected.
    if(buffer.remaining() != 64 /* signature */) {
      throw new TorParsingException("Unexpected trailing data in Ed25519 certificate");
    }
    // Everything before the signature, header and extensions alike, is what the signature covers.
    final int lengthWithoutSignature = buffer.position();

    final byte[] signature = new byte[64];
    buffer.get(signature);

    final byte[] signedBody =
            Arrays.copyOf(body, lengthWithoutSignature);

    return new Ed25519Certificate(
            certType,
            expirationHours,
            certifiedKeyType,
            certifiedKey,
            signingKey,
            signature,
            signedBody,
            hasUnknownValidationAffectingExtension
    );
  }

  public final byte[] getCertifiedKey()
  {
    // Returns a copy, so callers cannot alter the stored key through this method.
    return certifiedKey.clone();
  }

  public final boolean isValid(final int requiredCertType,
                               final byte[] requiredSigningKey,
                               final long nowSeconds)
  {
    if(certType != requiredCertType || certifiedKeyType != 1) { // check that certified type is Ed25519
      return false;
    }

    if(signingKey == null) {
      return false;
    }

    // A null requiredSigningKey skips key pinning; the embedded signing key is still used for
    // verification.
    if(requiredSigningKey != null && !Arrays.equals(requiredSigningKey, signingKey)) {
      return false;
    }

    // Hours become seconds in long arithmetic, e.g. 500000 h gives 1,800,000,000 s; even 2^32-1
    // hours cannot overflow. A time equal to the expiry still passes.
    if(expirationHours * 3600 < nowSeconds) {
      return false;
    }

    if(hasUnknownValidationAffectingExtension) {
      return false;
    }

    // The signature is checked last, after the cheaper field checks have passed.
    return Ed25519.verify(signingKey, signedBody, signature);
  }
}
