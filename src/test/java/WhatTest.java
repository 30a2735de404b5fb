/*
 * Runs What.main with no arguments while System.out is redirected into a buffer, restored in
 * finally even if main throws, then requires exactly three printed lines, each starting with
 * "@(#)".
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class WhatTest {

	@Test
	void printsItsThreeIdentificationLines() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			What.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\\R");
		assertEquals(3, lines.length);
		for (String line : lines) {
			assertTrue(line.startsWith("@(#)"), line);
		}
	}
}
