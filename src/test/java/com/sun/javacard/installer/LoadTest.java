package com.sun.javacard.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Terminal;

/**
 * LOAD of a CAP file through the issuer security domain, with the load file of
 * examples/load.apdu. Each test leaves no load file of its own on the card.
 */
class LoadTest {

    private static final String SCP02 = "scp02 20 404142434445464748494A4B4C4D4E4F "
            + "404142434445464748494A4B4C4D4E4F 404142434445464748494A4B4C4D4E4F 03";

    /** Runs the script; returns the responses but those to INITIALIZE UPDATE. */
    static List<String> run(List<String> lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true));
        List<String> responses = new ArrayList<>();
        boolean initializeUpdate = false;
        for (String l : out.toString().split("\n")) {
            if (l.startsWith("> ")) {
                initializeUpdate = l.startsWith("> 8050");
            } else if (l.startsWith("< ") && !initializeUpdate) {
                responses.add(l.substring(2).trim());
            }
        }
        return responses;
    }

    private static List<String> example() throws IOException {
        return Files.readAllLines(Paths.get("examples/load.apdu"));
    }

    /** The example's lines that start with the command header prefix. */
    private static List<String> commands(String prefix) throws IOException {
        List<String> l = new ArrayList<>();
        for (String s : example()) {
            if (s.startsWith(prefix)) {
                l.add(s);
            }
        }
        return l;
    }

    /** Load, install, select, a command, DELETE refused without and done with P2 80. */
    @Test
    void loadScript() throws IOException {
        assertEquals(List.of("9000", "00 9000",
                "00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000",
                "00 9000", "6985", "9000", "9000",
                "9000", "9000", "00 9000", "6A82"), run(example()));
    }

    /**
     * The installer refuses a LOAD block out of sequence (6A86), a Header whose AID is not the
     * INSTALL [for load] one (6A80) and a load file data block that the INSTALL [for load] hash
     * does not match (6982, at the last block); a load abandoned for a new INSTALL [for load]
     * leaves nothing behind that refuses the next one.
     */
    @Test
    void refusals() throws IOException {
        String installForLoad = commands("80E602").get(0);
        List<String> blocks = commands("80E8");
        List<String> s = new ArrayList<>(List.of(SCP02));
        // out of sequence: block 02 after block 00
        s.addAll(List.of(installForLoad, blocks.get(0), blocks.get(2)));
        // the Header's AID F0000000030001
        s.addAll(List.of(installForLoad, blocks.get(0).replace("07F000000003000015", "07F000000003000115")));
        // another hash: the last byte changed
        s.add(installForLoad.replace("B3CC 00", "B3CD 00"));
        s.addAll(blocks);
        // abandoned after two blocks, then loaded whole, then deleted
        s.addAll(List.of(installForLoad, blocks.get(0), blocks.get(1), installForLoad));
        s.addAll(blocks);
        s.add("80E4008009 4F07F0000000030000 00");
        List<String> r = run(s);
        assertEquals(List.of("9000", "00 9000", "00 9000", "6A86"), r.subList(0, 4));
        assertEquals(List.of("00 9000", "6A80"), r.subList(4, 6));
        assertEquals(List.of("00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000",
                "00 9000", "00 9000", "6982"), r.subList(6, 16));
        assertEquals(List.of("00 9000", "00 9000", "00 9000", "00 9000",
                "00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000", "00 9000",
                "00 9000"), r.subList(16, r.size()));
    }
}
