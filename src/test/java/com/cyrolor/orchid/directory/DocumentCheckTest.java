/*
 * Loads real directory documents over plain HTTP from one authority of the test network and feeds
 * them to a fresh DirectoryImpl. Each test checks that the genuine copies are accepted and that
 * copies with one edit are rejected. consensusWithCertificates must run first, so that consensus
 * signatures can be checked against the stored authority certificates. The consensus must then be
 * in place before its routers' microdescriptors can be requested by digest, while the server
 * descriptor check stands on its own.
 */
package com.cyrolor.orchid.directory;

import static org.junit.Assert.*;

import com.cyrolor.orchid.TestNetwork;
import com.cyrolor.orchid.TorException;
import com.cyrolor.orchid.config.TorConfigImpl;
import com.cyrolor.orchid.data.HexDigest;
import com.cyrolor.orchid.directory.certificates.KeyCertificateImpl;
import com.cyrolor.orchid.directory.consensus.ConsensusDocumentImpl;
import com.cyrolor.orchid.directory.router.RouterDescriptorImpl;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/** Documents from an authority's DirPort (plain HTTP, tests only): good ones are taken, altered
 *  ones and a consensus with too few good signatures are refused. */
public class DocumentCheckTest {

    static String get(String path) throws Exception {
        final String port = TestNetwork.read("authorities").split("127\\.0\\.0\\.1:")[1].split(" ")[0];
        try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream()) {
            // ISO-8859-1 keeps each byte as one char, so decoding does not change the signed text.
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    static DirectoryImpl directory() throws Exception {
        TestNetwork.dir();
        final TorConfigImpl config = new TorConfigImpl();
        // Each call gets its own data directory, so no cached document from another test is read.
        config.dataDirectory = Files.createTempDirectory("dir").toFile();
        return new DirectoryImpl(config);
    }

    /** Fetches the consensus and the certificates into dir; returns the consensus text. */
    static String consensusWithCertificates(DirectoryImpl dir) throws Exception {
        final String text = get("/tor/status-vote/current/consensus-microdesc");
        final StringBuilder ids = new StringBuilder();
        for (DirectoryServerImpl a : dir.trustedAuthorities.getAuthorityServers()) {
            // Every configured authority must list a DirPort that appears in the authorities file.
            assertTrue(a + " keeps its DirPort", TestNetwork.read("authorities").contains(" 127.0.0.1:" + a.getDirectoryPort() + " "));
            // Identities are joined with '+' so that one request returns the certificates of all
            // authorities, for example "A+B+C".
            ids.append(ids.length() == 0 ? "" : "+").append(a.v3Ident);
        }
        for (String cert : KeyCertificateImpl.split(get("/tor/keys/fp/" + ids), "dir-key-certificate-version")) {
            // The edited copy is offered before the genuine one and must be refused; the genuine
            // one must then be taken.
            assertFalse("altered certificate taken", dir.addCertificate(cert.replaceFirst("dir-key-published 2", "dir-key-published 1"), false));
            assertTrue(dir.addCertificate(cert, false));
        }
        return text;
    }

    @Test
    public void consensusNeedsMoreThanHalfOfTheSignatures() throws Exception {
        final DirectoryImpl dir = directory();
        final String text = consensusWithCertificates(dir);
        // One signature of three.
        final int first = text.indexOf("directory-signature ");
        // second is the start of the second signature block, so cutting there keeps the signed
        // text with only the first signature.
        final int second = text.indexOf("directory-signature ", first + 1);
        final String oneSignature = text.substring(0, second);
        try {
            dir.addConsensusDocument(new ConsensusDocumentImpl(oneSignature), false);
            fail("consensus with one signature of three taken");
        } catch (TorException expected) {
        }
        // Every signature, but the signed text altered.
        try {
            // Adding Authority to the first exit's flags line changes the signed text while every
            // signature stays, so no signature matches it.
            dir.addConsensusDocument(new ConsensusDocumentImpl(text.replaceFirst("\ns Exit", "\ns Authority Exit")), false);
            fail("altered consensus taken");
        } catch (TorException expected) {
        }
        // Neither refusal may leave a current consensus behind.
        assertNull(dir.currentConsensus);
        dir.addConsensusDocument(new ConsensusDocumentImpl(text), false);
        assertNotNull(dir.currentConsensus);
        // Every status entry of the accepted consensus must yield one router.
        assertEquals(dir.currentConsensus.getRouterStatusEntries().size(), dir.getAllRouters().size());
    }

    @Test
    public void microdescriptorDigestAndDescriptorSignatureChecked() throws Exception {
        final DirectoryImpl dir = directory();
        dir.addConsensusDocument(new ConsensusDocumentImpl(consensusWithCertificates(dir)), false);
        // Builds "/tor/micro/d/" followed by each missing router's unpadded base64 digest and a
        // '-'. The trailing '-' is cut off below, so digests D1 and D2 give "/tor/micro/d/D1-D2".
        final StringBuilder path = new StringBuilder("/tor/micro/d/");
        for (RouterImpl r : dir.getRoutersWithoutDescriptors())
            path.append(Base64.getEncoder().withoutPadding().encodeToString(r.status.microdescriptorDigest.getRawBytes())).append('-');
        final List<RouterDescriptorImpl> altered = new ArrayList<>(), good = new ArrayList<>();
        for (String text : KeyCertificateImpl.split(get(path.substring(0, path.length() - 1)), null)) {
            // A doubled space after the keyword changes the microdescriptor's bytes and therefore
            // its digest, which then no longer matches the consensus.
            altered.add(RouterDescriptorImpl.parseMicrodescriptor(text.replace("ntor-onion-key ", "ntor-onion-key  ")));
            good.add(RouterDescriptorImpl.parseMicrodescriptor(text));
        }
        // The return value counts accepted descriptors. None of the altered ones may count, and
        // the directory must stay unloaded.
        assertEquals(0, dir.addRouterDescriptors(altered));
        assertFalse(dir.isLoaded);
        assertEquals(good.size(), dir.addRouterDescriptors(good));
        assertTrue(dir.isLoaded);
        for (com.cyrolor.orchid.Router r : dir.getAllRouters())
            assertEquals(32, r.getNTorOnionKey().length);

        final String descriptor = get("/tor/server/authority");
        final RouterDescriptorImpl d = RouterDescriptorImpl.parse(descriptor);
        // The fingerprint line of the raw text is the expected identity, and it is compared with
        // the one computed from the parsed key.
        final HexDigest fingerprint = HexDigest.createFromString(descriptor.split("\nfingerprint ")[1].split("\n")[0]);
        assertEquals(fingerprint, d.identityKey.getFingerprint());
        try {
            // Editing the uptime line breaks the descriptor's signature, so parse itself throws.
            RouterDescriptorImpl.parse(descriptor.replaceFirst("\nuptime ", "\nuptime 1"));
            fail("altered descriptor taken");
        } catch (TorException expected) {
        }
    }
}
