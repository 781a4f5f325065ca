package com.cyrolor.orchid;

/** A relay's (micro)descriptor: its onion keys. */
public interface RouterDescriptor extends Descriptor {
	byte[] getNTorOnionKey();

	byte[] getEd25519Identity();
}
