/*
 * Holds four Object slots whose contents depend on the constructor used: a string and a
 * StringBuilder, four zeroed AtomicLong counters, two RandomSet objects and two TorStreamCipher
 * objects cut from one key-material array, or four BigInteger coordinates. With BigIntegers, add
 * and multiply treat the slots as extended twisted Edwards coordinates. bytesRead is X,
 * bytesWritten is Y, streamBytesRead is Z and streamBytesWritten is T. Each call returns a new
 * instance and leaves both operands unchanged. A method used on an instance built by a constructor
 * that put other types in the slots fails with ClassCastException.
 */
package com.cyrolor.orchid.misc;

import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.crypto.Ed25519;
import com.cyrolor.orchid.crypto.TorStreamCipher;
import com.cyrolor.orchid.data.RandomSet;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class TrafficCounter
{
    /**
     * The two final slots are set by every constructor. The string constructor leaves the two
     * non-final slots null.
     */
    public final Object streamBytesWritten;
    public final Object bytesRead;
    public Object bytesWritten;
    public Object streamBytesRead;

    /**
     * Keeps the given string in bytesRead and puts an empty StringBuilder in streamBytesWritten.
     */
    public TrafficCounter(String bytesRead) {
        this.bytesRead = bytesRead;
        this.streamBytesWritten = new StringBuilder();
    }

    public TrafficCounter() {
        this.bytesRead = new AtomicLong();
        this.bytesWritten = new AtomicLong();
        this.streamBytesRead = new AtomicLong();
        this.streamBytesWritten = new AtomicLong();
    }

    /**
     * Splits contents into four consecutive pieces: read digest key, write digest key, read cipher
     * key and write cipher key. With digestType 1 and keyLength 16, 72 bytes are needed: 0..19,
     * 20..39, 40..55 and 56..71. Extra trailing bytes are ignored.
     */
    public TrafficCounter(byte[] contents, byte[] digest, int digestType, int keyLength) {
        // A null digest skips this check. Otherwise only its length is checked here: 20 or 32
        // bytes, or a TorException.
        if (digest != null) {
            if (digest.length != 20 && digest.length != 32) {
                throw new TorException("Digest data is not the correct length " + digest.length + " != (20 or 32)");
            }
        }
        // Only digestType 1 gives 20-byte digest keys. Every other value gives 32.
        int digestLength = (digestType == 1) ? 20 : 32;
        if (contents.length < 2 * digestLength + 2 * keyLength) {
            throw new IllegalArgumentException("Key material too short: " + contents.length);
        }
        bytesRead = new RandomSet(digestType);
        byte[] readDigestKey = new byte[digestLength];
        System.arraycopy(contents, 0, readDigestKey, 0, digestLength);
        ((RandomSet) bytesRead).update(readDigestKey, 0, digestLength);
        RandomSet writeDigest = new RandomSet(digestType);
        bytesWritten = writeDigest;
        byte[] writeDigestKey = new byte[digestLength];
        System.arraycopy(contents, digestLength, writeDigestKey, 0, digestLength);
        writeDigest.update(writeDigestKey, 0, digestLength);
        int n = digestLength + digestLength;
        byte[] readKey = new byte[keyLength];
        System.arraycopy(contents, n, readKey, 0, keyLength);
        streamBytesRead = new TorStreamCipher(readKey, null);
        byte[] writeKey = new byte[keyLength];
        System.arraycopy(contents, n + keyLength, writeKey, 0, keyLength);
        streamBytesWritten = new TorStreamCipher(writeKey, null);
    }

    public TrafficCounter(BigInteger bytesRead, BigInteger bytesWritten, BigInteger streamBytesRead,
            BigInteger streamBytesWritten) {
        this.bytesRead = bytesRead;
        this.bytesWritten = bytesWritten;
        this.streamBytesRead = streamBytesRead;
        this.streamBytesWritten = streamBytesWritten;
    }

    // Combines the values of both counters with the Ed25519 addition formulas, modulo Ed25519.P.
    public TrafficCounter add(TrafficCounter curve) {
        // Coordinate mapping: written is Y, read is X, streamBytesWritten is T, streamBytesRead is
        // Z. This gives A=(Y1-X1)(Y2-X2), B=(Y1+X1)(Y2+X2), C=T1*D2*T2 and D=2*Z1*Z2.
        BigInteger written = (BigInteger) this.bytesWritten;
        BigInteger read = (BigInteger) this.bytesRead;
        BigInteger otherWritten = (BigInteger) curve.bytesWritten;
        BigInteger otherRead = (BigInteger) curve.bytesRead;
        BigInteger a = written.subtract(read).multiply(otherWritten.subtract(otherRead)).mod(Ed25519.P);
        BigInteger b = written.add(read).multiply(otherWritten.add(otherRead)).mod(Ed25519.P);
        BigInteger c = ((BigInteger) this.streamBytesWritten).multiply(Ed25519.D2).mod(Ed25519.P).multiply((BigInteger) curve.streamBytesWritten).mod(Ed25519.P);
        BigInteger d = ((BigInteger) this.streamBytesRead).multiply((BigInteger) curve.streamBytesRead).mod(Ed25519.P).shiftLeft(1).mod(Ed25519.P);
        BigInteger e = b.subtract(a);
        BigInteger f = d.subtract(c);
        BigInteger g = d.add(c);
        BigInteger h = b.add(a);
        // The constructor order is X, Y, Z, T, so this builds X3=E*F, Y3=G*H, Z3=F*G and T3=E*H.
        // BigInteger.mod keeps each result in 0..P-1 even when E or F is negative.
        return new TrafficCounter(e.multiply(f).mod(Ed25519.P), g.multiply(h).mod(Ed25519.P), f.multiply(g).mod(Ed25519.P), e.multiply(h).mod(Ed25519.P));
    }

    /**
     * Every slot read here must hold a String or null. Any other type throws ClassCastException.
     */
    public String getContent() {
        return (String) this.bytesRead + "\n" + (String) this.streamBytesRead + (String) this.bytesWritten + "\n";
    }

    // Double-and-add over the bits of k.
    public TrafficCounter multiply(BigInteger k) {
        // The accumulator starts at the identity, X=0, Y=1, Z=1, T=0. A zero k has bitLength 0, so
        // the loop does not run and the identity comes back.
        BigInteger zero = BigInteger.ZERO;
        TrafficCounter trafficCounter = new TrafficCounter(zero, BigInteger.ONE, BigInteger.ONE, zero);
        TrafficCounter trafficCounter2 = this;
        // Bits are read from least significant upward while the addend doubles each round. For k=5
        // (binary 101): bit 0 adds P, the addend goes to 2P and then 4P, and bit 2 adds 4P, giving
        // 5P.
        for (int i = 0; i < k.bitLength(); ++i) {
            if (k.testBit(i)) {
                trafficCounter = trafficCounter.add(trafficCounter2);
            }
            BigInteger read = (BigInteger) trafficCounter2.bytesRead;
            BigInteger written = (BigInteger) trafficCounter2.bytesWritten;
            BigInteger streamRead = (BigInteger) trafficCounter2.streamBytesRead;
            // Doubling formulas: A=X², B=Y², C=2Z², E=A+B-(X+Y)², G=A-B, F=C+G. The new point is
            // X=E*F, Y=G*(A+B), Z=F*G, T=E*(A+B). The incoming T is not needed.
            BigInteger d = read.multiply(read).mod(Ed25519.P);
            BigInteger e = written.multiply(written).mod(Ed25519.P);
            BigInteger n = streamRead.multiply(streamRead).mod(Ed25519.P).shiftLeft(1).mod(Ed25519.P);
            BigInteger subtract = d.add(e).subtract(read.add(written).modPow(Ed25519.TWO, Ed25519.P));
            BigInteger a = d.subtract(e);
            BigInteger v = n.add(a);
            trafficCounter2 = new TrafficCounter(subtract.multiply(v).mod(Ed25519.P), a.multiply(d.add(e)).mod(Ed25519.P), v.multiply(a).mod(Ed25519.P), subtract.multiply(d.add(e)).mod(Ed25519.P));
        }
        return trafficCounter;
    }
}
