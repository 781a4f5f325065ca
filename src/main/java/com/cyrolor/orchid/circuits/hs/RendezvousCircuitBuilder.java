/*
 * Builds a client circuit to a version-3 hidden service. call() takes a clean internal circuit and
 * registers a rendezvous cookie on its last hop. It then tries the descriptor's introduction
 * points in random order and sends an encrypted, MAC'd INTRODUCE1 that names the rendezvous
 * router. Last, it waits on the rendezvous circuit for RENDEZVOUS2. The single key agreement made
 * from the chosen introduction point is used both to build INTRODUCE1 and to verify RENDEZVOUS2.
 * On success the derived key material becomes a new final hop on the internal circuit. Every null
 * return from call() first marks the rendezvous circuit for close.
 */
package com.cyrolor.orchid.circuits.hs;

import com.cyrolor.orchid.InternalCircuit;
import com.cyrolor.orchid.Router;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.circuits.CircuitImpl;
import com.cyrolor.orchid.circuits.CircuitManagerImpl;
import com.cyrolor.orchid.circuits.CircuitNodeImpl;
import com.cyrolor.orchid.circuits.InternalCircuitTypes;
import com.cyrolor.orchid.circuits.InternalCircuitImpl;
import com.cyrolor.orchid.circuits.cells.RelayCellImpl;
import com.cyrolor.orchid.crypto.HSNtorKeyAgreement;
import com.cyrolor.orchid.crypto.Keccak;
import com.cyrolor.orchid.crypto.TorStreamCipher;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.data.IPv4Address;
import com.cyrolor.orchid.directory.DirectoryImpl;
import com.cyrolor.orchid.logging.Logger;
import com.cyrolor.orchid.misc.TrafficCounter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.tellerex.rakkyo.GeoIp;

/**
 * Runs one complete connection attempt per call() and returns the joined circuit, or null when any
 * step fails.
 */
public final class RendezvousCircuitBuilder implements Callable {

    /**
     * Shared by call() and the introduction helpers. The two exchange helpers log through the
     * processor classes' loggers instead.
     */
    public static final Logger logger = new Logger(RendezvousCircuitBuilder.class);

    /* Relay commands of the rendezvous protocol */
    private static final int RELAY_COMMAND_ESTABLISH_RENDEZVOUS = 33;
    private static final int RELAY_COMMAND_INTRODUCE1 = 34;
    private static final int RELAY_COMMAND_RENDEZVOUS2 = 37;
    private static final int RELAY_COMMAND_RENDEZVOUS_ESTABLISHED = 39;
    private static final int RELAY_COMMAND_INTRODUCE_ACK = 40;

    /* Link specifier types */
    private static final int LINK_SPECIFIER_IPV4 = 0;
    private static final int LINK_SPECIFIER_LEGACY_ID = 2;
    private static final int LINK_SPECIFIER_ED25519_ID = 3;

    /**
     * Supplies the router lookups that turn introduction point link specifiers into routers.
     */
    public final DirectoryImpl directory;
    public final CircuitManagerImpl circuitManager;
    public final HiddenService hiddenService;
    /**
     * Source of the introduction points; call() copies its list before shuffling, so the
     * descriptor's own order is left unchanged.
     */
    public final HSV3Descriptor serviceDescriptor;

    public RendezvousCircuitBuilder(DirectoryImpl directory, CircuitManagerImpl circuitManager, HiddenService hiddenService, HSV3Descriptor serviceDescriptor) {
        this.directory = directory;
        this.circuitManager = circuitManager;
        this.hiddenService = hiddenService;
        this.serviceDescriptor = serviceDescriptor;
    }

    @Override
    public final InternalCircuitImpl call() throws InterruptedException, TimeoutException {
        logger.debug("Opening rendezvous circuit for " + hiddenService.getOnionAddressForLogging());
        final InternalCircuit baseCircuit = circuitManager.getCleanInternalCircuit();
        logger.debug("Establishing rendezvous for " + hiddenService.getOnionAddressForLogging());
        final HSV3RendezvousProcessor rendezvousProcessor = new HSV3RendezvousProcessor(baseCircuit);
        final CircuitImpl rendezvousCircuit = (CircuitImpl) baseCircuit;
        final byte[] cookie = rendezvousProcessor.cookie;
        if(!establishRendezvous(rendezvousCircuit, cookie)) {
            rendezvousCircuit.markForClose();
            return null;
        }
        // The rendezvous router is read only after ESTABLISH_RENDEZVOUS succeeds. Its ntor onion
        // key is checked here because sendIntroduction reads the key's length without a null
        // check.
        final Router rendezvousRouter = rendezvousCircuit.getFinalCircuitNode().router;
        if(rendezvousRouter == null || rendezvousRouter.getNTorOnionKey() == null) {
            logger.info("Rendezvous point has no ntor onion key");
            rendezvousCircuit.markForClose();
            return null;
        }
        logger.debug("Opening introduction circuit for " + hiddenService.getOnionAddressForLogging());
        final List<HSV3IntroductionPoint> introductionPoints = new ArrayList<HSV3IntroductionPoint>(serviceDescriptor.introductionPoints);
        // Fisher-Yates shuffle so introduction points are tried in random order
        final Random random = new SecureRandom();
        // For three points, i=2 swaps slot 2 with a random slot in 0..2, then i=1 swaps slot 1
        // with slot 0 or 1. Every ordering is equally likely.
        for(int i = introductionPoints.size() - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final HSV3IntroductionPoint tmp = introductionPoints.get(i);
            introductionPoints.set(i, introductionPoints.get(j));
            introductionPoints.set(j, tmp);
        }
        final HSV3IntroductionProcessor introductionProcessor = connectIntroductionPoint(introductionPoints);
        if(introductionProcessor == null) {
            logger.info("Failed to open connection to any introduction point of " + hiddenService.getOnionAddressForLogging());
            rendezvousCircuit.markForClose();
            return null;
        }

        final HSNtorKeyAgreement agreement = createKeyAgreement(introductionProcessor.introductionPoint);
        logger.debug("Sending INTRODUCE1 for " + hiddenService.getOnionAddressForLogging());
        final boolean introductionSent = sendIntroduction(introductionProcessor, agreement, cookie, rendezvousRouter);
        // The introduction circuit is closed whether or not the introduction succeeded. From here
        // on only the rendezvous circuit is used.
        introductionProcessor.introductionCircuit.markForClose();
        if(!introductionSent) {
            rendezvousCircuit.markForClose();
            return null;
        }
        logger.debug("Processing RENDEZVOUS2 for " + hiddenService.getOnionAddressForLogging());
        // Uses the same agreement that encrypted INTRODUCE1, since RENDEZVOUS2 can only be
        // verified with that agreement's secret x.
        final InternalCircuitImpl retval = completeHiddenServiceHandshake(rendezvousProcessor.circuit, agreement);
        if(retval == null) {
            rendezvousCircuit.markForClose();
            return null;
        }
        logger.debug("Rendezvous circuit opened for " + hiddenService.getOnionAddressForLogging());
        return retval;
    }

    /**
     * Sends the cookie in an ESTABLISH_RENDEZVOUS cell to the circuit's last hop. It then blocks
     * for one reply and accepts only RENDEZVOUS_ESTABLISHED. A null reply is treated as a timeout.
     */
    private static boolean establishRendezvous(CircuitImpl circuit, byte[] cookie) {
        final Logger processorLogger = HSV3RendezvousProcessor.logger;
        final CircuitNodeImpl finalNode = circuit.getFinalCircuitNode();
        final RelayCellImpl cell = new RelayCellImpl(finalNode, circuit.io.circuitId, 0, RELAY_COMMAND_ESTABLISH_RENDEZVOUS, false);
        cell.putByteArray(cookie);
        circuit.io.sendRelayCellTo(cell, cell.circuitNode);
        final RelayCellImpl response = circuit.receiveRelayCell();
        if(response == null) {
            processorLogger.info("Timeout waiting for RENDEZVOUS_ESTABLISHED");
            return false;
        }
        final int relayCommand = response.relayCommand;
        if(relayCommand != RELAY_COMMAND_RENDEZVOUS_ESTABLISHED) {
            processorLogger.info("Response received from ESTABLISH_RENDEZVOUS was not expected acknowledgement, relay command: " + relayCommand);
            return false;
        }
        return true;
    }

    /**
     * Returns a processor for the first point that both resolves to a directory router and yields
     * a circuit. An empty list, or a list where every point fails, gives null.
     */
    private HSV3IntroductionProcessor connectIntroductionPoint(List<HSV3IntroductionPoint> introductionPoints) {
        for(HSV3IntroductionPoint introductionPoint: introductionPoints) {
            final Router introductionRouter = getIntroductionRouter(introductionPoint);
            if(introductionRouter == null) {
                logger.debug("Introduction point " + introductionPoint + " not found in directory");
                continue;
            }
            final InternalCircuitImpl introductionCircuit = getIntroductionCircuit(introductionRouter, introductionPoint);
            if(introductionCircuit != null) {
                return new HSV3IntroductionProcessor(hiddenService, introductionCircuit, introductionPoint);
            }
        }
        return null;
    }

    /**
     * Returns the first specifier of the given type, so later duplicates are ignored.
     */
    private static LinkSpecifier findLinkSpecifier(HSV3IntroductionPoint introductionPoint, int type) {
        for(LinkSpecifier specifier: introductionPoint.linkSpecifiers) {
            if(specifier.type == type) {
                return specifier;
            }
        }
        return null;
    }

    /**
     * A 20-byte legacy identity is required to find the router. The ed25519 identity is optional
     * and is compared only when the specifier holds exactly 32 bytes and the directory also has
     * one. Only an actual mismatch rejects the point.
     */
    private Router getIntroductionRouter(HSV3IntroductionPoint introductionPoint) {
        final LinkSpecifier legacyId = findLinkSpecifier(introductionPoint, LINK_SPECIFIER_LEGACY_ID);
        if(legacyId == null || legacyId.data.length != 20)
            return null;
        final HexDigest introductionRouterId = new HexDigest(legacyId.data);
        final Router ipRouter = directory.getRouterByIdentity(introductionRouterId);
        if(ipRouter == null)
            return null;
        final LinkSpecifier ed25519Id = findLinkSpecifier(introductionPoint, LINK_SPECIFIER_ED25519_ID);
        final byte[] introductionPointEd25519;
        if(ed25519Id != null && ed25519Id.data.length == 32) {
            introductionPointEd25519 = ed25519Id.data.clone();
        } else {
            introductionPointEd25519 = null;
        }
        final byte[] routerEd25519 = ipRouter.getEd25519Identity();
        if(introductionPointEd25519 != null && routerEd25519 != null) {
            if(!Arrays.equals(introductionPointEd25519, routerEd25519)) {
                logger.info("Introduction point ed25519 identity does not match directory information for " + ipRouter);
                return null;
            }
        }
        return ipRouter;
    }

    /**
     * Gets an internal circuit for the router from HiddenServiceManager and extends it to that
     * router with cannibalizeTo.
     */
    private InternalCircuitImpl getIntroductionCircuit(Router router, HSV3IntroductionPoint introductionPoint) {
        InternalCircuitImpl circuit = null;
        try {
            circuit = HiddenServiceManager.getCircuitFor(circuitManager, router);
            circuit.cannibalizeTo(router);
            // mark as a hidden service introduction circuit
            circuit.type = 2;
            return circuit;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the caller's thread still sees the interruption
            // after this method returns null.
            Thread.currentThread().interrupt();
            return null;
        } catch (TimeoutException e) {
            logger.debug("No internal circuit for introduction point " + introductionPoint + ": " + e.getMessage());
            return null;
        } catch (TorException e) {
            logger.debug("cannibalizeTo() failed : " + e.getMessage());
            // The circuit is only non-null when the failure came from cannibalizeTo. In that case
            // the half-extended circuit is closed.
            if(circuit != null) {
                circuit.markForClose();
            }
            return null;
        }
    }

    /**
     * Combines the point's certified auth key, a copy of its encryption key and the service
     * subcredential. The subcredential is read while holding the hidden service's monitor.
     */
    private HSNtorKeyAgreement createKeyAgreement(HSV3IntroductionPoint introductionPoint) {
        final byte[] authKey = introductionPoint.authKeyCert.getCertifiedKey();
        final byte[] encKey = introductionPoint.encKey.clone();
        final byte[] subcredential;
        synchronized (hiddenService) {
            subcredential = hiddenService.subcredential;
        }
        return new HSNtorKeyAgreement(authKey, encKey, subcredential);
    }

    /**
     * Builds INTRODUCE1 as a cleartext header, then the client public key X, then the encrypted
     * payload, then a MAC. It sends the cell on the introduction circuit and returns true only
     * when an INTRODUCE_ACK with status 0 comes back.
     */
    private static boolean sendIntroduction(HSV3IntroductionProcessor introductionProcessor, HSNtorKeyAgreement agreement, byte[] cookie, Router rendezvousRouter) {
        final Logger processorLogger = HSV3IntroductionProcessor.logger;
        final CircuitImpl introductionCircuit = introductionProcessor.introductionCircuit;
        final HSV3IntroductionPoint introductionPoint = introductionProcessor.introductionPoint;
        final byte[] onionKey = rendezvousRouter.getNTorOnionKey();

        final List<LinkSpecifier> linkSpecifiers = new ArrayList<LinkSpecifier>(3);
        final IPv4Address address = rendezvousRouter.getAddress();
        final ByteBuffer addressBuffer = ByteBuffer.allocate(6);
        addressBuffer.put(address.getAddressDataBytes());
        addressBuffer.putShort((short) rendezvousRouter.getOnionPort());
        // Six bytes: the four address bytes, then the onion port as a big-endian short, which is
        // ByteBuffer's default order.
        linkSpecifiers.add(new LinkSpecifier(LINK_SPECIFIER_IPV4, addressBuffer.array()));
        linkSpecifiers.add(new LinkSpecifier(LINK_SPECIFIER_LEGACY_ID, rendezvousRouter.getIdentityHash().getRawBytes()));
        final byte[] ed25519Identity = rendezvousRouter.getEd25519Identity();
        if(ed25519Identity != null && ed25519Identity.length == 32) {
            linkSpecifiers.add(new LinkSpecifier(LINK_SPECIFIER_ED25519_ID, ed25519Identity));
        }

        // Cleartext part: zeroed legacy key id, ed25519 auth key, no extensions
        final ByteArrayOutputStream header = new ByteArrayOutputStream();
        // With a 32-byte auth key the header is 20 + 1 + 2 + 32 + 1 = 56 bytes. The key length is
        // written high byte first.
        header.write(new byte[20], 0, 20);
        header.write(2);
        final byte[] authKey = introductionPoint.authKeyCert.getCertifiedKey();
        header.write(authKey.length >> 8 & 0xff);
        header.write(authKey.length & 0xff);
        header.write(authKey, 0, authKey.length);
        header.write(0);
        final byte[] headerBytes = header.toByteArray();

        // Encrypted part: cookie, no extensions, ntor onion key, rendezvous link specifiers
        final ByteArrayOutputStream plaintext = new ByteArrayOutputStream();
        plaintext.write(cookie, 0, cookie.length);
        plaintext.write(0);
        plaintext.write(1);
        plaintext.write(onionKey.length >> 8 & 0xff);
        plaintext.write(onionKey.length & 0xff);
        plaintext.write(onionKey, 0, onionKey.length);
        final ByteArrayOutputStream specifierStream = new ByteArrayOutputStream();
        // The count and each length are written as single bytes, so each must stay below 256. With
        // all three specifiers of 6, 20 and 32 bytes, this block is 1 + 8 + 22 + 34 = 65 bytes.
        specifierStream.write(linkSpecifiers.size());
        for(LinkSpecifier specifier: linkSpecifiers) {
            final byte[] data = specifier.data;
            specifierStream.write(specifier.type);
            specifierStream.write(data.length);
            specifierStream.write(data, 0, data.length);
        }
        final byte[] specifierBytes = specifierStream.toByteArray();
        plaintext.write(specifierBytes, 0, specifierBytes.length);
        byte[] plaintextBytes = plaintext.toByteArray();
        // Pads with trailing zeros so header plus plaintext total 246 bytes. For example, a
        // 56-byte header with 150 plaintext bytes gives a 190-byte plaintext whose last 40 bytes
        // are zero. Longer plaintexts are left as they are.
        if(headerBytes.length + plaintextBytes.length < 246) {
            final byte[] padded = new byte[246 - headerBytes.length];
            System.arraycopy(plaintextBytes, 0, padded, 0, plaintextBytes.length);
            plaintextBytes = padded;
        }

        final byte[] encrypted = plaintextBytes.clone();
        // Encrypts the copy in place. The unencrypted plaintext array is left unused afterwards.
        new TorStreamCipher(agreement.introduceEncKey, null).encrypt(encrypted, 0, encrypted.length);
        final byte[] macInput = HSNtorKeyAgreement.concat(new byte[][] { headerBytes, agreement.publicKey_X.clone(), encrypted });
        final byte[] macKey = agreement.introduceMacKey;
        // The MAC is the digestSha3_256 hash of HSNtorKeyAgreement.int8 of the key length, then
        // the key, then the header, X and ciphertext. This binds the cleartext header and X as
        // well as the encrypted part.
        final byte[] mac = Keccak.digestSha3_256(new byte[][] { HSNtorKeyAgreement.int8(macKey.length), macKey, macInput });
        final byte[] body = HSNtorKeyAgreement.concat(new byte[][] { macInput, mac });

        final CircuitNodeImpl finalNode = introductionCircuit.getFinalCircuitNode();
        final RelayCellImpl cell = new RelayCellImpl(finalNode, introductionCircuit.io.circuitId, 0, RELAY_COMMAND_INTRODUCE1, false);
        // Checked before writing, because the whole body must fit in the remaining space of one
        // relay cell.
        if(body.length > cell.cellBuffer.remaining()) {
            processorLogger.warn("INTRODUCE1 body too large for a relay cell: " + body.length, null);
            return false;
        }
        cell.putByteArray(body);
        introductionCircuit.io.sendRelayCellTo(cell, cell.circuitNode);
        final RelayCellImpl response = introductionCircuit.receiveRelayCell();
        if(response == null) {
            processorLogger.debug("Timeout waiting for response to INTRODUCE1 cell");
            return false;
        }
        final int relayCommand = response.relayCommand;
        if(relayCommand != RELAY_COMMAND_INTRODUCE_ACK) {
            processorLogger.info("Unexpected relay cell type received waiting for response to INTRODUCE1 cell: " + relayCommand);
            return false;
        }
        // The status is a two-byte field, so a shorter body cannot be read.
        if(response.cellBuffer.remaining() < 2) {
            processorLogger.info("Malformed INTRODUCE_ACK cell");
            return false;
        }
        final int status = response.getShort();
        if(status == 0) {
            return true;
        }
        // Statuses 1 to 3 are logged by name and any other status as its number.
        processorLogger.info("INTRODUCE_ACK indicates that introduction to " + introductionProcessor.hiddenService.getOnionAddressForLogging()
                + " was not forwarded, status = " + introduceAckStatusName(status));
        return false;
    }

    private static String introduceAckStatusName(int status) {
        switch(status) {
        case 1:
            return "NOT_RECOGNIZED";
        case 2:
            return "BAD_MESSAGE_FORMAT";
        case 3:
            return "CANT_RELAY";
        default:
            return Integer.toString(status);
        }
    }

    /**
     * Expects RENDEZVOUS2 carrying at least 64 bytes: the service's 32-byte public key Y followed
     * by a 32-byte AUTH value. After verifying AUTH, it appends a new hop keyed from the derived
     * material after the current final node and changes the circuit's type.
     */
    private static InternalCircuitImpl completeHiddenServiceHandshake(InternalCircuit circuit, HSNtorKeyAgreement agreement) {
        final Logger processorLogger = HSV3RendezvousProcessor.logger;
        final CircuitImpl circuitImpl = (CircuitImpl) circuit;
        final RelayCellImpl cell = circuitImpl.receiveRelayCell();
        if(cell == null) {
            processorLogger.info("Timeout waiting for RENDEZVOUS2");
            return null;
        }
        final int relayCommand = cell.relayCommand;
        if(relayCommand != RELAY_COMMAND_RENDEZVOUS2) {
            processorLogger.info("Unexpected relay cell type received while waiting for RENDEZVOUS2: " + relayCommand);
            return null;
        }
        if(cell.cellBuffer.remaining() < 64) {
            processorLogger.info("RENDEZVOUS2 cell is too short");
            return null;
        }
        final byte[] serverPublicKey = new byte[32];
        final byte[] auth = new byte[32];
        cell.getByteArray(serverPublicKey);
        cell.getByteArray(auth);
        HSNtorKeyAgreement.checkLength("Y", serverPublicKey);
        HSNtorKeyAgreement.checkLength("AUTH", auth);

        final byte[] keyMaterial = computeRendezvousKeys(agreement, serverPublicKey, auth);
        if(keyMaterial == null) {
            processorLogger.info("hs-ntor handshake authentication failed while connecting to hidden service");
            return null;
        }
        final CircuitNodeImpl finalNode = circuitImpl.getFinalCircuitNode();
        final TrafficCounter counter = new TrafficCounter(keyMaterial, null, 3, 32);
        final CircuitNodeImpl hiddenServiceNode = new CircuitNodeImpl(null, finalNode, counter);
        final InternalCircuitImpl internalCircuit = (InternalCircuitImpl) circuit;
        // only an unused internal circuit may become a hidden service circuit
        if(internalCircuit.type != 1) {
            throw new IllegalStateException("Cannot connect hidden service from internal circuit type "
                    .concat(InternalCircuitTypes.stringValueOf(internalCircuit.type)));
        }
        internalCircuit.nodeList.add(hiddenServiceNode);
        internalCircuit.type = 4;
        return internalCircuit;
    }

    /* Returns the expanded key material, or null if the server's AUTH value does not verify. */
    private static byte[] computeRendezvousKeys(HSNtorKeyAgreement agreement, byte[] serverPublicKey, byte[] auth) {
        final byte[] secretKey = agreement.secretKey_x;
        final byte[] sharedWithY = new byte[32];
        GeoIp.crypto_scalarmult(sharedWithY, secretKey, serverPublicKey);
        final byte[] sharedWithB = new byte[32];
        GeoIp.crypto_scalarmult(sharedWithB, secretKey, agreement.introEncKey);
        // Uses the non-short-circuit | so both checks always run. An all-zero shared value makes
        // the result fail even when AUTH matches.
        final boolean badResult = isAllZero(sharedWithB) | isAllZero(sharedWithY);

        final byte[] secretInput = HSNtorKeyAgreement.concat(new byte[][] {
                sharedWithY, sharedWithB, agreement.introAuthKey, agreement.introEncKey,
                agreement.publicKey_X, serverPublicKey, HSNtorKeyAgreement.PROTOID_BYTES });
        final byte[] keySeed = Keccak.digestSha3_256(new byte[][] {
                HSNtorKeyAgreement.int8(secretInput.length), secretInput, HSNtorKeyAgreement.T_HSENC });
        final byte[] verify = Keccak.digestSha3_256(new byte[][] {
                HSNtorKeyAgreement.int8(secretInput.length), secretInput, HSNtorKeyAgreement.T_HSVERIFY });
        final byte[] authInput = HSNtorKeyAgreement.concat(new byte[][] {
                verify, agreement.introAuthKey, agreement.introEncKey, serverPublicKey,
                agreement.publicKey_X, HSNtorKeyAgreement.PROTOID_BYTES, HSNtorKeyAgreement.SERVER_STR });
        final byte[] expectedAuth = Keccak.digestSha3_256(new byte[][] {
                HSNtorKeyAgreement.int8(authInput.length), authInput, HSNtorKeyAgreement.T_HSMAC });
        // Both conditions are evaluated before the single branch, so a bad shared value and a
        // wrong AUTH take the same path.
        if(badResult | !GeoIp.constantTimeArrayEquals(expectedAuth, auth)) {
            return null;
        }
        // Only reached after verification. The key material is expanded from keySeed, not from the
        // raw shared values.
        return Keccak.shake256(128, keySeed, HSNtorKeyAgreement.M_HSEXPAND);
    }

    /**
     * ORs the first 32 bytes together, so any non-zero byte makes acc non-zero. The array must
     * hold at least 32 bytes.
     */
    private static boolean isAllZero(byte[] data) {
        int acc = 0;
        for(int i = 0; i < 32; i++) {
            acc |= data[i];
        }
        return acc == 0;
    }
}
