/*
 * Seeds the generator and checks its first three outputs.
 */
package com.dravavik.lda.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job: Mersenne-Twister random numbers.
 */
public class CokusTest {

	@Test
	public void seed4357StartsWithTheKnownValues() {
		Cokus.cokusseed(4357);
		// The mask compares the low 32 bits as an unsigned value.
		assertEquals(3510405877L, Cokus.cokusrand() & 0xffffffffL);
		assertEquals(4290933890L, Cokus.cokusrand() & 0xffffffffL);
		assertEquals(2191955339L, Cokus.cokusrand() & 0xffffffffL);
	}
}
