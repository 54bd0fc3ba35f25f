/*
 * Checks FskSequence's cursor rules on an FskEditor built with null arguments. sequence() fills
 * the document with a header node, one node per label at positions 0, 10, 20 and so on, and an end
 * node that holds only a position. It returns a new FskSequence reset with all three flags false.
 * labels() reads back the texts between the first and the last node, joined by '|'. The tests then
 * step with read and seek, edit with write, replace, append and insert, and compare the labels or
 * the exception types and messages. Each sequence() call replaces the shared document's entries.
 */
package app.waveform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.cas.FskUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The rules of FskSequence that plugins rest on.
 */
class FskSequenceTest
{
	/**
	 * Shared by every sequence in a test; only its entries are set here.
	 */
	FskEditor document = new FskEditor( null, null, null );

	FskSequence sequence( final String... labels )
	{
		document.entries = new ArrayList<>();
		document.entries.add( new FskUtil.Node( "22050" ));
		for( int i = 0; i < labels.length; i++ )
			document.entries.add( new FskUtil.Node( labels[i], null, i * 10 ));
		document.entries.add( new FskUtil.Node( labels.length * 10 ));
		final FskSequence s = new FskSequence( document );
		// The first flag decides whether removed tags (with a leading '-') are returned, as
		// removedTagsAreSkippedUnlessAsked shows.
		s.reset( false, false, false );
		return s;
	}

	String labels()
	{
		// Two fewer than the entries: the header node and the end node carry no label.
		final String[] texts = new String[document.entries.size() - 2];
		for( int i = 0; i < texts.length; i++ )
			texts[i] = ((FskUtil.Node) document.entries.get( i + 1 )).text;
		return String.join( "|", Arrays.asList( texts ));
	}

	@Test
	void accessBeforeReadAndAfterTheEndIsRefused() throws Exception
	{
		final FskSequence s = sequence( "M", "S" );
		// The nested exceptions are FskExceptions, so one variable holds each kind.
		FskSequence.FskException e = assertThrows( FskSequence.IllegalOperationException.class, () -> s.getTag() );
		assertEquals( "Attempted to access data before calling read().", e.getMessage() );
		assertThrows( FskSequence.IllegalOperationException.class, () -> s.write( "m" ));
		assertTrue( s.read() );
		assertTrue( s.read() );
		assertEquals( "S", s.getTag() );
		// Two labels give two tags; the third read reports the end with false rather than an
		// exception.
		assertFalse( s.read() );
		e = assertThrows( FskSequence.IllegalOperationException.class, () -> s.seek( 0 ));
		assertEquals( "Attempted to access data after EOF.", e.getMessage() );
		assertThrows( FskSequence.IllegalOperationException.class, () -> s.getCode() );
	}

	@Test
	void seekStaysInTheEditableRange() throws Exception
	{
		final FskSequence s = sequence( "M,M", "S", "M", "S" );
		s.read();
		// the tag ahead has not been read yet
		FskSequence.FskException e = assertThrows( FskSequence.IllegalOperationException.class, () -> s.seek( 1 ));
		assertTrue( e.getMessage().startsWith( "attempted to access future data (offset = 1)\n" ), e.getMessage() );
		s.read();
		s.read();
		assertTrue( s.isSPACE() );
		// two tags back, into the first label, and relabel it
		s.seek( -2 );
		s.write( "m" );
		assertEquals( "m,M|S|M|S", labels() );
		// the next edit goes one tag further on
		s.replace( "s" );
		// replace puts "s" in the next tag and keeps the old M as removed, with a '-' in front.
		assertEquals( "m,s,-M|S|M|S", labels() );
		// edited tags can no longer be reached (offsets now count from the tag after the edit)
		e = assertThrows( FskSequence.IllegalOperationException.class, () -> s.seek( -1 ));
		assertTrue( e.getMessage().startsWith( "attempted to access updated data (offset = 0)\n" ), e.getMessage() );
		// Reading resumes after the S that was read before the seek, so this read gives the third
		// label's M.
		s.read();
		s.append( 'm' );
		s.read();
		// insert puts "/x" in front of the tag just read, inside the same label.
		s.insert( "/x" );
		assertEquals( "m,s,-M|S|M,m|/x,S", labels() );
		e = assertThrows( FskSequence.IllegalOperationException.class, () -> s.append( "" ));
		assertEquals( "tag is \"\"", e.getMessage() );

		// a seek back into the label before, then the next tag of this label: the edit goes here
		final FskSequence t = sequence( "M,M", "S,S" );
		t.read();
		t.read();
		t.read();
		// Three reads stop on the first S. The seek goes back to the second M, and the next read
		// continues after the S already read, giving the second S, which write replaces.
		t.seek( -1 );
		t.read();
		t.write( "s" );
		assertEquals( "M,M|S,s", labels() );
	}

	@Test
	void removedTagsAreSkippedUnlessAsked() throws Exception
	{
		FskSequence s = sequence( "-S,M", "S" );
		s.read();
		// The removed "-S" is passed over, so the first read gives M.
		assertEquals( "M", s.getTag() );
		s = sequence( "-S,M", "S" );
		s.reset( true, false, false );
		s.read();
		assertEquals( "-S", s.getTag() );
		// A removed tag counts as a system tag.
		assertTrue( s.isSystemTag() );
	}

	@Test
	void stopCancelsTheNextStep() throws Exception
	{
		final FskSequence s = sequence( "M", "S" );
		s.read();
		s.stop();
		// The cancellation ends the next read, and a later seek, with FskSequence's own
		// InterruptedException, not java.lang's.
		FskSequence.FskException e = assertThrows( FskSequence.InterruptedException.class, () -> s.read() );
		assertEquals( "-- canceled by user --", e.getMessage() );
		assertThrows( FskSequence.InterruptedException.class, () -> s.seek( 0 ));
	}
}
