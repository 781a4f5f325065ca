/*
 * Stores an IPv4 address as a single int, with the first octet in the top byte. Values are parsed
 * from dotted-quad strings and converted to bytes, InetAddress or text from that int.
 */
package com.cyrolor.orchid.data;

import com.cyrolor.orchid.TorException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** An IPv4 address held as a 32-bit big-endian int. */
public final class IPv4Address {

	public final int address;

	public IPv4Address(int address) {
		this.address = address;
	}

	/** Parses dotted-quad notation; anything else throws TorException. */
	public static IPv4Address createFromString(String addressString) {
		// Limit -1 keeps empty trailing pieces, so "1.2.3." yields four parts and fails on the
		// empty one.
		final String[] octets = addressString.split("\\.", -1);
		if(octets.length != 4)
			throw new TorException("Invalid IP address format: " + addressString);
		int result = 0;
		for(final String octet : octets) {
			final int n;
			try {
				n = Integer.parseInt(octet);
			} catch(NumberFormatException e) {
				throw new TorException("Invalid IP address format: " + addressString);
			}
			// Integer.parseInt accepts a leading '+', so it is refused here explicitly.
			if(n < 0 || n > 255 || octet.isEmpty() || octet.charAt(0) == '+')
				throw new TorException("Invalid IP address format: " + addressString);
			result = (result << 8) | n;
		}
		return new IPv4Address(result);
	}

	public int getAddressData() {
		return address;
	}

	public byte[] getAddressDataBytes() {
		// Big-endian order: the first octet comes first.
		return new byte[] { (byte) (address >> 24), (byte) (address >> 16), (byte) (address >> 8), (byte) address };
	}

	public InetAddress toInetAddress() {
		try {
			return InetAddress.getByAddress(getAddressDataBytes());
		} catch(UnknownHostException e) {
			throw new TorException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IPv4Address && ((IPv4Address) o).address == address;
	}

	@Override
	public int hashCode() {
		return address;
	}

	@Override
	public String toString() {
		// Masking with 0xFF undoes sign extension from >>, which matters when the first octet is
		// 128 or more and the int is negative.
		return ((address >> 24) & 0xFF) + "." + ((address >> 16) & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + (address & 0xFF);
	}
}
