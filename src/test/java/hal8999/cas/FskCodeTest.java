/*
 * Checks how FskUtil.FskCode reads a -fsk code: the sequence of codes that next() steps through,
 * the description it builds at each step, the byte limits after a comma, and the errors for
 * malformed text. codes() steps a code n times and collects currentCode after each step.
 */
package hal8999.cas;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.util.ReportException;

import org.junit.jupiter.api.Test;

/**
 * The -fsk code that picks each block's frame format: codes, repeats and byte limits.
 */
class FskCodeTest
{
	static int[] codes( final String text, final int n ) throws Exception
	{
		final FskUtil.FskCode code = new FskUtil.FskCode( text );
		final int[] result = new int[n];
		for( int i = 0; i < n; i++ )
		{
			// next() returns the block number, counted from 1.
			assertEquals( i + 1, code.next() );
			result[i] = code.currentCode;
		}
		return result;
	}

	@Test
	void repeatsRunTheirCountThenStartOver() throws Exception
	{
		// An empty code gives 0x9A for every block.
		assertArrayEquals( new int[] { 0x9A, 0x9A, 0x9A }, codes( "", 3 ));
		// ':' marks where the repeat starts and "<03" runs A0 B0 three times, after which the
		// sequence starts over at 9A.
		assertArrayEquals( new int[] { 0x9A, 0xA0, 0xB0, 0xA0, 0xB0, 0xA0, 0xB0, 0x9A, 0xA0 }, codes( "9A:A0B0<03", 9 ));
		// a '<' with no ':' repeats from the first code
		assertArrayEquals( new int[] { 0x98, 0x99, 0x98, 0x99, 0x98, 0x99 }, codes( "9899<02", 6 ));
		// nested repeats
		assertArrayEquals( new int[] { 0x9A, 0x9B, 0x9B, 0x9A, 0x9B, 0x9B, 0x9C }, codes( "::9A:9B<02<029C", 7 ));
	}

	@Test
	void descriptionNamesBlockCodeAndPass() throws Exception
	{
		final FskUtil.FskCode code = new FskUtil.FskCode( "9A:A0<02" );
		code.next();
		// The block number in three digits, the index of the code in the list (0 for 9A), and the
		// pass count within its repeat.
		assertEquals( "[#001:-fsk(0)=9A,001] ", code.description );
		code.next();
		assertEquals( "[#002:-fsk(1)=A0,001] ", code.description );
		code.next();
		// The third block is the second pass of the repeat over A0.
		assertEquals( "[#003:-fsk(1)=A0,002] ", code.description );
	}

	@Test
	void byteLimitsFollowTheComma() throws Exception
	{
		FskUtil.FskCode code = new FskUtil.FskCode( "9A,16,,-8" );
		// Limits follow the comma in block order: 16, then an empty slot read as 0.
		assertEquals( 16, code.counts[0] );
		assertEquals( 0, code.counts[1] );
		// A minus sign sets the block's parity flag, and the limit keeps its magnitude.
		assertEquals( 8, code.counts[2] );
		assertTrue( code.parityFlags[2] );
		// "k:" moves to block k, and the list grows past 32 blocks
		code = new FskUtil.FskCode( "9A,40:5" );
		// "40:" moves to block 40, which is index 39.
		assertEquals( 5, code.counts[39] );
		// Without a comma, no limits array is made.
		assertNull( new FskUtil.FskCode( "9A" ).counts );
	}

	@Test
	void badCodesAreRejected()
	{
		assertEquals( "FskUtil : FSK CODE Error", assertThrows( ReportException.class, () -> new FskUtil.FskCode( ":" )).getMessage() );
		assertEquals( "FskUtil : FSK CODE Error", assertThrows( ReportException.class, () -> new FskUtil.FskCode( "9A<" )).getMessage() );
		// Text that is not hex fails in the number parsing, not with the FSK CODE report.
		assertThrows( NumberFormatException.class, () -> new FskUtil.FskCode( "ZZ" ));
		assertThrows( NumberFormatException.class, () -> new FskUtil.FskCode( "9A,x" ));
	}
}
