/*
 * Loads a one-byte-per-frame sample stream together with a tab-separated segment file and a
 * column-formatted label file, indexes both by 16384-sample chunks, and lets callers locate the
 * segment under a sample, describe it, add text to it and save the segments and mask lines back.
 * load must run first. It fills pcmData, entries, markers and masks, then calls parseLabels, which
 * walks the label lines against the entries to build lines, loops and lineToChunk. locateSample
 * sets currentIndex, rangeStart and rangeEnd, which getPrevLabel, describeRange and
 * getMarkSpaceInfo then read, while importEdits sets modified, which save checks. The static
 * helpers print console reports, write, parse and patch RIFF WAV headers, and load class files
 * from a folder.
 */
package app.waveform;

import hal8999.cas.FskUtil;
import hal8999.cas.WavPulseInputStream;
import hal8999.util.Log;
import hal8999.util.ReportException;
import hal8999.swing.SuffixFileFilter;

import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class FskEditor
{

	////////////////////////////////////////////////////////////////////////
	// Fields

	private File audioFile;
	/**
	 * Read by load as a header line followed by one segment per line (label, tab, length, optional
	 * annotation), and rewritten in that layout by save.
	 */
	File editFile;
	private File labelFile;

	/**
	 * Polled while loading and after each parse stage; once it is set, the stage throws
	 * ReportException and load returns -1.
	 */
	boolean canceled;

	/**
	 * Every label-file line in read order, filled by parseLabels; loops[].index and findLoopIndex
	 * index into it.
	 */
	FskUtil.LogLine[] lines;

	/**
	 * Starts as the number of decoded samples. parseLabels can lower it from a '*' line with flag
	 * 5 or from an error block's Sample( line, and load sets it to -1 on failure.
	 */
	private int sampleCount;
	int sampleRate;
	private int unitSize;
	/**
	 * One byte per frame read from WavPulseInputStream; its length sizes both chunk tables.
	 */
	byte[] pcmData;

	/**
	 * Entry c holds the entries index of the first node starting at or after c * 16384; chunks
	 * past the last segment start hold the end node's index.
	 */
	int[] chunkToLine;
	/**
	 * Entry c holds the index of the last label-file line walked before the walk passed sample c *
	 * 16384.
	 */
	int[] lineToChunk;

	FskUtil.Annotation[] loops;

	/**
	 * Index 0 is the header line and 1 to n are the segments in file order with their start
	 * samples; the last element is an end node whose position is the sum of all lengths.
	 */
	List entries;    ///// Node
	List markers;    ///// MarkedEntry
	List masks;      ///// PositionEntry
	List extras;

	/**
	 * Index of the first entry starting after the selected sample, so the selected segment is
	 * entries[currentIndex - 1]; the value 2 selects the first segment.
	 */
	int currentIndex;
	/**
	 * Sample bounds of the selected segment; rangeEnd is exclusive.
	 */
	int rangeStart;
	int rangeEnd;

	/**
	 * Set by importEdits and checked by save; save does not clear it.
	 */
	boolean modified;

	FskSequence sequence;
	EditorListener listener;


	////////////////////////////////////////////////////////////////////////
	// Constructors

	public FskEditor(File file, File edit, File label)
	{
		// Only stores the files; nothing is opened until load runs.
		this.audioFile = file;
		this.editFile = edit;
		this.labelFile = label;
	}



	////////////////////////////////////////////////////////////////////////
	// Loading data

	public final int load(EditorListener listener)
	{
		try
		{
			// Selects the first segment; rangeEnd is filled in once the segment positions are
			// known.
			currentIndex = 2;
			rangeStart = 0;
			int chunkIndex = 0;
			int nextChunk = 0;
			WavPulseInputStream wavin = null;
			BufferedReader reader = null;

			try
			{
				// The file is read as Shift_JIS, and its first line is the header that sets the
				// sample rate and the decoder settings.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(editFile), "SJIS"));
				entries = new ArrayList();
				markers = new ArrayList();
				masks = new ArrayList();
				extras = new ArrayList();
				FskUtil.Node node;

				String line = reader.readLine();
				// The header is kept as entry 0, so segment line n becomes entry n and writeLabels
				// can write the header back first.
				entries.add(new FskUtil.Node(line));
				FskUtil.FileHeader header = new FskUtil.FileHeader(line);

				sampleRate = header.sampleRate;
				// At sample rate 44100, unitSize is 220500 for phase 2 and 441000 otherwise.
				unitSize = header.phase == 2 ? sampleRate * 5 : sampleRate * 10;

				wavin = new WavPulseInputStream(new BufferedInputStream(new FileInputStream(audioFile)), header);
				pcmData = new byte[(int) wavin.getFrameLength()];
				// j is one percent of the sample count, and progress is reported every 2^20
				// samples; with 5,000,000 samples j is 50000, so i = 1048576 reports 20.
				int j = pcmData.length / 100;
				for(int i = 0; i < pcmData.length; i++)
				{
					// Checked on every sample so that a long read stops promptly.
					if(canceled) throw new ReportException("Canceled by User");
					pcmData[i] = (byte) wavin.read();
					if((i & 0x000fffff) == 0) listener.onProgress(i / j);
				}
				listener.onProgress(100);
				sampleCount = pcmData.length;
				// One slot per 16384-sample chunk plus one, so pos >>> 14 of the last sample stays
				// in range; 40000 samples give 3 slots.
				chunkToLine = new int[(pcmData.length >>> 14) + 1];
				int nextPos = 0;
				int lastMark = -1;
				int markCount = 1;
				int count = 0;

				// count is the 1-based segment line number, which is also the entries index of
				// that line's node.
				while((line = reader.readLine()) != null)
				{
					count++;
					String annotation;
					{
						int c = line.indexOf('[');
						// The annotation runs from the first '[' to the end of the line, or is
						// null when the line has no '['.
						annotation = c == -1 ? null : line.substring(c, line.length());
					}

					StringTokenizer st = new StringTokenizer(line, "\t");
					// A line without a tab or with a non-numeric length throws here, and load then
					// returns -1.
					String text = FskUtil.normalizeLabel(st.nextToken());
					int length = Integer.parseInt(st.nextToken());
					// A node's start is the sum of all the lengths before it.
					entries.add(node = new FskUtil.Node(text, annotation, nextPos));

					if(node.hint != null)
					{
						if(count - lastMark > 1)// starts a new marker group
							markers.add(new FskUtil.MarkedEntry(node, count + 1, length, markCount++));
						else// continues the previous marker
							markers.add(new FskUtil.MarkedEntry(node, count + 1, length, -1));
						lastMark = count;
					}

					if(FskUtil.isDataLine(node.text))
					{
						masks.add(new FskUtil.PositionEntry(node, count + 1, length));
					}

					// Gives every chunk whose boundary is at or before this node's start this
					// node's index; with starts 0 and 20000, chunk 0 maps to 1 and chunk 1 maps to
					// 2.
					while(nextPos >= nextChunk)
					{
						chunkToLine[chunkIndex++] = count;
						nextChunk += 0x4000;
					}

					nextPos += length;
				}

				// The end node gives the last segment an end for locateSample and supplies
				// writeLabels with the last length.
				entries.add(new FskUtil.Node(nextPos));
				Arrays.fill(chunkToLine, chunkIndex, chunkToLine.length, count + 1);
				// With no segment lines, entries has two elements, so this get throws and load
				// returns -1.
				rangeEnd = ((FskUtil.Node) entries.get(2)).pos;

				if(canceled) throw new ReportException("Canceled by User");
			}
			finally
			{
				// Close failures are only logged, so they don't change the load result.
				if(wavin != null)
				{
					try { wavin.close(); }
					catch(IOException e) { Log.warn("FskEditor", e); }
				}
				if(reader != null)
				{
					try { reader.close(); }
					catch(IOException e) { Log.warn("FskEditor", e); }
				}
			}

			// Runs after both files are closed; it needs entries and pcmData and may lower
			// sampleCount.
			parseLabels();
		}
		catch(Exception e)
		{
			// Any failure, cancellation included, makes load return -1.
			e.printStackTrace();
			Log.error("FskEditor", e);
			sampleCount = -1;
		}
		catch(OutOfMemoryError e)
		{
			// pcmData holds the whole recording, so a long file can exhaust the heap; that case
			// also returns -1.
			Log.error("FskEditor", e);
			sampleCount = -1;
		}

		Log.print("\n");
		Log.flush();

		// Either the sample count, possibly lowered by parseLabels, or -1.
		return sampleCount;
	}


	/**
	 * Reads the label file into LogLine objects and walks the entries in step with each positioned
	 * line to resolve them and fill lineToChunk, then builds lines and loops. The read ends when a
	 * position reaches sampleCount or when an error block takes the rest of the file.
	 */
	private void parseLabels() throws Exception
	{
		lineToChunk = new int[(pcmData.length >>> 14) + 1];
		int nextChunk = 0;
		int lastLine = 0;
		ArrayList v = new ArrayList();
		lines = null;
		BufferedReader reader = null;

		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(labelFile), "SJIS"));
			String line;
			FskUtil.LogLine log = null;
			int lineCount = 0;
			int nextPos = 0;
			int loopCount = 0;
			int flag = 0;
			int nodeIndex = 0;
			// j is the 0-based line index; it becomes lastLine, which the entries and lineToChunk
			// record.
			for(int j = 0; (line = reader.readLine()) != null; j++)
			{
				// Positioned lines hold their position in the first 20 columns; a line shorter
				// than 20 characters throws, and load returns -1.
				String content = line.substring(20);

				// The first five lines are kept with no position.
				if(j < 5)
				{
					log = new FskUtil.LogLine(content, 0, -1, -1);
					v.add(log);
					continue;
				}

				// A skip line carries its own position and tags the entry it reaches with flag 4.
				if(content.startsWith("skip"))
				{
					log = new FskUtil.LogLine(content, 1, Integer.parseInt(line.substring(0, 20).trim()), -1);
					v.add(log);
					nextPos = log.pos;
					flag = 4;
				}
				else if(content.charAt(9) != '|')
				{
					if(content.startsWith("[Start:"))
					{
						log = new FskUtil.LogLine(content, 2);
						v.add(log);
						continue;
					}
					else if(content.charAt(9) == '+')
					{	log = new FskUtil.LogLine(content, 0, log.pos, -1);
						v.add(log);
						continue;
					}
					else if(line.startsWith("[** ERROR"))
					{
						loopCount++;
						// readBlock consumes the rest of the file; setting nextPos to sampleCount
						// makes the walk resolve every node up to the end and then stop.
						readBlock(v, reader, line);
						nextPos = sampleCount;
					}
					else
					{
						log = new FskUtil.LogLine(content, 0, -1, -1);
						v.add(log);
						continue;
					}
				}
				else
				{
					switch(content.charAt(11))
					{
						case ' ':
							// A continuation line takes the previous line's position, or that
							// line's endPos - 1 when it is type 4.
							if(log.type == 4)
							{
								log = new FskUtil.LogLine(content, 0, log.endPos - 1, -1);
							}
							else
							{
								log = new FskUtil.LogLine(content, 0, log.pos, -1);
							}
							v.add(log);
							continue;

						case '*':
							log = new FskUtil.LogLine(content, 4);
							v.add(log);
							// A '*' line with flag 5 cuts sampleCount to its endPos, which is
							// where the walk stops later.
							if(++loopCount > 0 && log.flag == 5)
							{
								sampleCount = log.endPos;
							}
							continue;

						default:
							// Any other '|' line is positioned by its first 20 columns and tags
							// its entry with flag 8.
							log = new FskUtil.LogLine(content, line.substring(0, 20).trim());
							v.add(log);
							nextPos = log.pos;
							flag = 8;
							break;
					}
				}

				// advance over the entries that end before this log position
				for(FskUtil.Node node; (node = (FskUtil.Node) entries.get(nodeIndex)).pos < nextPos;)
				{
					// Each chunk boundary up to the next node's start gets lastLine, the line
					// walked before this one, and the node being passed resolves to that same
					// line.
					for(FskUtil.Node next = (FskUtil.Node) entries.get(++nodeIndex); nextChunk <= next.pos; nextChunk += 0x4000)
					{
						lineToChunk[lineCount++] = lastLine;
					}
					node.resolveValue(lastLine);
				}
				// lastLine only moves on lines that reach the walk, so header and continuation
				// lines are never recorded.
				lastLine = j;
				// Once a position reaches sampleCount, the rest of the file is not read.
				if(nextPos == sampleCount) break;
				((FskUtil.Node) entries.get(nodeIndex)).flags |= flag;
			}

			// Every entry not yet passed, the end node included, resolves to the last walked line.
			while(entries.size() > ++nodeIndex)
			{
				((FskUtil.Node) entries.get(nodeIndex - 1)).resolveValue(lastLine);
			}
			((FskUtil.Node) entries.get(nodeIndex - 1)).resolveValue(lastLine);

			// Chunks past the final walk point also map to that line.
			Arrays.fill(lineToChunk, lineCount, lineToChunk.length, lastLine);
			int len = v.size();

			lines = new FskUtil.LogLine[len];
			loops = new FskUtil.Annotation[loopCount];
			int loopIndex = 0;
			// headerIndex tracks the latest type 2 line (-1 before any) and state starts at 1,
			// rising after each type 4 line whose flag is below 6; both values go into each loop's
			// Annotation.
			for(int i = 0, state = 1, headerIndex = -1; i < len; i++)
			{
				lines[i] = (FskUtil.LogLine) v.get(i);

				switch(lines[i].type)
				{
					case 2:
						headerIndex = i;
						break;

					case 4:
						loops[loopIndex++] = new FskUtil.Annotation(v, i, headerIndex, state);
						if(lines[i].flag < 6) state++;
						break;

					case 5:
						// A type 5 line fills the next loops slot without advancing loopIndex,
						// copies every remaining line and ends the scan; i-- offsets the for
						// loop's increment.
						loops[loopIndex] = new FskUtil.Annotation(lines[i], i);
						while(i < len)
						{
							lines[i] = (FskUtil.LogLine) v.get(i++);
						}
						i--;
						break;
				}
			}

			if(canceled) throw new ReportException("Canceled by User");
		}
		finally
		{
			if(reader != null)
			{
				try { reader.close(); }
				catch(IOException e) { Log.warn("FskEditor", e); }
			}
		}
	}

	/**
	 * Adds the error line and every remaining line of the file to v, all stamped with the final
	 * sampleCount; the third argument is false only for the error line itself.
	 */
	private void readBlock(ArrayList v, BufferedReader reader, String line) throws IOException
	{
		ArrayList s = new ArrayList();
		s.add(line);

		while((line = reader.readLine()) != null)
		{
			// Read only while sampleCount still equals the full sample count, so an earlier flag 5
			// cut takes precedence. "\tSample(1200-1300)" gives 1200, the digits from index 8 up
			// to the first '-' after index 9.
			if(sampleCount == pcmData.length && line.startsWith("\tSample("))
			{
				sampleCount = Integer.parseInt(line.substring(8, line.indexOf('-', 9)));
			}
			s.add(line);
		}

		for(int i = 0; i < s.size(); i++)
		{
			v.add(new FskUtil.LogLine((String) s.get(i), sampleCount, i > 0));
		}
	}


	/**
	 * Returns the first loop whose line ends at or after the given line's position; it returns -1
	 * for index -1, for a skip line (type 1), or when no loop matches.
	 */
	public final int findLoopIndex(int logIndex)
	{
		if(logIndex == -1 || lines[logIndex].type == 1) return -1;

		int endPos = lines[logIndex].pos;
		for(int i = 0; i < loops.length; i++)
		{
			if(lines[loops[i].index].endPos >= endPos) return i;
		}
		return -1;
	}


	////////////////////////////////////////////////////////////////////////
	// Operations

	public final int locateSample(int pos)
	{
		// The chunk table gives the first node starting at or after the chunk boundary, and the
		// walk moves forward to the first node past pos. For pos 17000 with starts 0 and 20000,
		// the walk begins at entry 2 and stops at once, giving currentIndex 2 and the range 0 to
		// 20000. pos must lie below the end node's position.
		int i = chunkToLine[pos >>> 14];
		FskUtil.Node node;
		while((node = (FskUtil.Node) entries.get(i++)).pos <= pos);
		currentIndex = i - 1;
		rangeEnd = node.pos;
		rangeStart = ((FskUtil.Node) entries.get(i - 2)).pos;
		return currentIndex;
	}


	/**
	 * The label of the segment that holds the located sample.
	 */
	public final String getPrevLabel()
	{
		FskUtil.Node node = (FskUtil.Node) entries.get(currentIndex - 1);
		return node.text;
	}


	/**
	 * The rate is unitSize over the range length, integer-divided before the division by 10.0.
	 * With a sample rate of 44100 outside phase 2 and a 37-sample range, 441000 / 37 = 11918,
	 * shown as 1191.8Hz.
	 */
	public final String describeRange()
	{
		return new StringBuffer("pcm : ")
			.append(rangeStart).append(" - ").append(rangeEnd - 1).append(" [")
			.append(rangeEnd - rangeStart).append(" | ")
			.append(unitSize / (rangeEnd - rangeStart) / 10.0)
			.append("Hz]").toString();

	}


	/**
	 * Handles a located label made only of M tokens or only of S tokens, and reports where its
	 * tokens sit in the unbroken run of that letter across neighbouring labels, as " MARK : first
	 * - last / run length"; any other label gives "". Each comma-separated token is judged by its
	 * first character, case-insensitively, and '-' and '/' tokens are skipped.
	 */
	public final String getMarkSpaceInfo()
	{
		int mark = 0;
		int space = 0;
		String s = getPrevLabel();
		int m = 0;
		char c;

		// The loop reads the first character of each token; indexOf(',', m) + 1 moves m past the
		// next comma, and the loop ends when no comma is left.
		do
		{
			switch(c = s.charAt(m))
			{
				case '-':
					continue;

				case '/':
					System.out.println("/");
					continue;

				default:
					// c & 0xdf clears the lowercase bit, so 'm' counts as 'M'.
					switch(c & 0xdf)
					{
						case 'M':
							mark++;
							break;

						case 'S':
							space++;
							break;
					}
					continue;
			}
		}
		while((m = s.indexOf(',', m) + 1) > 1);

		int total = mark + space;

		// A label that mixes M and S tokens, or has neither, gives no report.
		if(total == 0 || space * mark != 0)
		{
			return "";
		}

		int bottom = entries.size() - 1;
		int symbol = mark > 0 ? 'M' : 'S';
		int before = 0;
		int after = 0;


		// count the matching tokens at the end of the preceding labels
		{
			// Walks back from the segment before the current one toward entry 1, counting matching
			// tokens from the end of each label. A label that matches throughout adds all its
			// tokens and the walk goes on; otherwise its trailing matches are added and the walk
			// stops. With earlier labels "S,M,M" then "M" and symbol M, before becomes 1 + 2 = 3.
			int currNode = currentIndex - 2;
			while(currNode > 0)
			{
				FskUtil.Node curr = (FskUtil.Node) entries.get(currNode--);
				String text = curr.text;
				int prev = 0;

				m = text.length();
				scan:
				do
				{
					// lastIndexOf returns -1 when no comma remains, so the first token is checked
					// at text.charAt(0) and then the loop ends.
					m = text.lastIndexOf(',', m - 1);
					switch(c = text.charAt(m + 1))
					{
						case '-':
							continue;

						case '/':
							System.out.println("/");
							continue;

						default:
							if((c & 0xdf) == symbol)
							{
								prev++;
							}
							else
							{
								// A negative prev marks a mismatch while keeping the count, which
								// -(prev + 1) recovers.
								prev = -prev - 1;
								break scan;
							}
							continue;
					}
				}
				while(m >= 0);

				if(prev < 0)
				{
					before -= prev + 1;
					break;
				}
				else
				{
					before += prev;
				}
			}
		}


		// count the matching tokens at the start of the following labels
		{
			// Walks forward from the next segment, stopping before the end node, and counts
			// matches from the start of each label in the same way.
			int currNode = currentIndex;
			while(currNode < bottom)
			{
				FskUtil.Node curr = (FskUtil.Node) entries.get(currNode++);
				String text = curr.text;
				int prev = 0;

				m = -1;
				scan:
				do
				{
					// m + 1 is the first character of a token; the next search starts at m + 2,
					// past the comma and that character.
					switch(c = text.charAt(m + 1))
					{
						case '-':
							continue;

						case '/':
							System.out.println("/");
							continue;

						default:
							if((c & 0xdf) == symbol)
							{
								prev++;
							}
							else
							{
								prev = -prev - 1;
								break scan;
							}
							continue;
					}
				}
				while((m = text.indexOf(',', m + 2)) >= 0);

				if(prev < 0)
				{
					after -= prev + 1;
					break;
				}
				else
				{
					after += prev;
				}
			}
		}

		// With before 3, total 2 and after 1, the result is " MARK : 4 - 5 / 6"; a single token
		// gives " MARK : 4 / 5".
		if(total <= 1)
		{
			return new StringBuffer()
				.append(mark > 0 ? " MARK : " : " SPACE : ")
				.append(before + 1).append(" / ").append(before + total + after)
				.toString();
		}
		else
		{
			return new StringBuffer()
				.append(mark > 0 ? " MARK : " : " SPACE : ")
				.append(before + 1).append(" - ").append(before + total).append(" / ")
				.append(before + total + after)
				.toString();
		}
	}


	public final int getRangeLength()
	{
		return rangeEnd - rangeStart;
	}


	/**
	 * Prefixes every comma-separated token with '-' unless it already has one: "M,-S,M" gives
	 * "-M,-S,-M". An empty string has no token and gives "error".
	 */
	static final String toNegativeList(String prev)
	{
		String result = "error";
		try
		{
			StringTokenizer st = new StringTokenizer(prev, ",");
			prev = st.nextToken();
			prev = prev.startsWith("-") ? prev : new StringBuffer("-").append(prev).toString();
			do
			{
				result = prev;
				if(!st.hasMoreTokens()) break;
				String next = st.nextToken();
				next = next.startsWith("-") ? next : new StringBuffer("-").append(next).toString();
				prev = new StringBuffer(result).append(",").append(next).toString();
			}
			while(true);
		}
		catch(NoSuchElementException e) { }

		return result;
	}


	/**
	 * Returns true when nothing was modified or the label file could not be written. Otherwise
	 * writes the label file, plus the .msk file if any mask entries exist, and returns false.
	 */
	public final boolean save()
	{
		if(modified)
		{
			BufferedWriter writer = null;
			try
			{
				// Overwrites the edit file in the layout that load reads.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(editFile, false), "SJIS"));
				writeLabels(writer, entries);
				writer.flush();
			}
			catch(IOException e)
			{
				Log.error("FskEditor", e);
				// A write failure returns true, as if nothing had changed, and skips the mask
				// file.
				return true;
			}
			finally
			{
				if(writer != null)
				{
					try { writer.close(); }
					catch(IOException e) { Log.warn("FskEditor", e); }
				}
			}

			// Mask write failures are only logged and don't change the result.
			if(masks.size() > 0)
			{
				writeMasks(new File(Log.replaceSuffix(editFile.getPath(), ".msk")));
			}

			return false;
		}
		return true;
	}


	/**
	 * Writes entry 0's text alone, then one line per segment, with its length recomputed as the
	 * next node's start minus its own and its hint after a tab when present. The end node only
	 * supplies the last length, so starts 0, 120 and 300 with an end at 450 write 120, 180 and
	 * 150.
	 */
	private static final void writeLabels(BufferedWriter writer, List v) throws IOException
	{
		FskUtil.Node curr, next;
		int last = v.size() - 1;

		curr = (FskUtil.Node) v.get(0);
		writer.write(curr.text);
		writer.write("\n");

		next = (FskUtil.Node) v.get(1);
		for(int i = 1; i < last; i++)
		{
			curr = next;
			next = (FskUtil.Node) v.get(i + 1);
			writer.write(curr.text);
			writer.write(new StringBuffer("\t").append(next.pos - curr.pos).toString());

			if(curr.hint != null)
			{
				writer.write("\t");
				writer.write(curr.hint);
			}

			writer.write("\n");
		}
	}


	/**
	 * Writes one line for each '/' in every mask entry's label: its pe.pos, a tab, and the text
	 * from the '/' up to the next comma, so "M,/a,S,/b" yields "/a" and "/b". When no label has a
	 * '/', no file is written and any existing one is left as it is.
	 */
	private void writeMasks(File file)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < masks.size(); i++)
		{
			FskUtil.PositionEntry pe = (FskUtil.PositionEntry) masks.get(i);
			FskUtil.Node curr = pe.node;
			String text = curr.text;
			int s = 0;
			int b;

			while((b = text.indexOf('/', s)) != -1)
			{
				sb.append(pe.pos).append('\t');
				if((s = text.indexOf(',', b + 1)) == -1)
				{
					sb.append(text.substring(b)).append('\n');
					break;
				}

				sb.append(text.substring(b, s)).append('\n');
				s++;
			} 
		}
		if(sb.length() == 0) return;

		BufferedWriter writer = null;
		try
		{
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "SJIS"));
			writer.write(sb.toString());
			writer.flush();
		}
		catch(IOException e) { Log.error("FskEditor", e); }
		finally
		{
			if(writer != null)
			{
				try { writer.close(); }
				catch(IOException e) { Log.warn("FskEditor", e); }
			}
		}
	}


	/**
	 * Reads lines of position, tab and text, the layout that writeMasks writes, and appends
	 * ",text" to the label of the segment holding each position, making sure that segment has a
	 * mask entry. Reading stops at the first position outside pcmData, and any exception is
	 * printed and ends the import with the earlier lines still applied.
	 */
	public final void importEdits(File file)
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "SJIS"));
			String line;
			FskUtil.PositionEntry pe;
			FskUtil.Node node;
			int maskIndex = 0;
			for(int i = 0; (line = reader.readLine()) != null;)
			{
				i = line.indexOf('\t');
				int pos = Integer.parseInt(line.substring(0, i));
				if(pos >= pcmData.length) break;
				String text = line.substring(i + 1);
				modified = true;

				// After this walk, node is the following segment and entries.get(i - 2) is the
				// segment holding pos, as in locateSample.
				i = chunkToLine[pos >>> 14] - 1;
				while((node = (FskUtil.Node) entries.get(i++)).pos <= pos);
				int next = node.pos;
				FskUtil.Node currNode = (FskUtil.Node) entries.get(i - 2);
				int curr = currNode.pos;

				currNode.text = new StringBuffer(currNode.text).append(",").append(text).toString();
				// maskIndex is not reset between input lines, so the insertion order follows the
				// input only when the positions ascend. Masks before the segment are skipped; a
				// segment with no entry gets one inserted before the first later mask, and a
				// segment that already has one gets none.
				while(masks.size() > 0 && maskIndex < masks.size())
				{
					pe = (FskUtil.PositionEntry) masks.get(maskIndex);
					if(pe.pos < curr)
					{
						maskIndex++;
						continue;
					}

					if(pe.pos != curr)
					{
						// i - 1 is the entries index after the segment, matching load's count + 1.
						masks.add(maskIndex, new FskUtil.PositionEntry(currNode, i - 1, next - curr));
					}
					curr = -1;
					break;
				}

				// curr stays non-negative only when every mask lies before the segment, so the new
				// entry goes at the end.
				if(curr >= 0)
				{
					masks.add(new FskUtil.PositionEntry(currNode, i - 1, next - curr));
				}
			}
		}
		catch(Exception e) { System.out.println(e); }
		finally
		{
			if(reader != null)
			{
				try { reader.close(); }
				catch(IOException e) { Log.warn("FskEditor", e); }
			}
		}
	}



	////////////////////////////////////////////////////////////////////////
	// Console

	public static void printFileInfo(String action, File output, File source)
	{
		// Prints the action, the source and the output name, marking a directory with "<Dir>".
		printHeader(action);
		printSource(source);

		Log.print("\n#     OBJ : ");
		Log.print(output.getName());
		if(output.isDirectory()) Log.print("<Dir>");
	}


	/**
	 * Joins the names of the non-null outputs with ", " on one OBJ line, adding "<Dir>" after each
	 * directory.
	 */
	public static void printFilesInfo(String action, File[] outputs, File source)
	{
		printHeader(action);
		printSource(source);

		String s = null;
		for(int i = 0; i < outputs.length; i++)
		{
			if(outputs[i] == null) continue;
			if(s == null)
			{
				s = outputs[i].getName();
			}
			else
			{
				s = new StringBuffer(s).append(", ").append(outputs[i].getName()).toString();
			}
			if(outputs[i].isDirectory())
			{
				s = new StringBuffer(s).append("<Dir>").toString();
			}
		}
		Log.print(new StringBuffer("\n#     OBJ : ").append(s).toString());
	}


	public static void printHeader(String action)
	{
		Log.println(new StringBuffer("# ").append(action).toString());
	}


	/**
	 * A directory source prints its path on one line; a file prints its absolute parent folder and
	 * then its name.
	 */
	public static void printSource(File src)
	{
		if(src.isDirectory())
		{
			Log.print("#     SRC : ");
			Log.print(src.getPath());
			Log.print("<Dir>");
			return;
		}

		Log.print("#     DIR : ");
		Log.println(src.getParentFile().getAbsolutePath());
		Log.print("#     SRC : ");
		Log.print(src.getName());
	}


	/**
	 * null prints nothing and "" prints " [OK]"; text starting with '[' goes on the current line,
	 * and anything else goes on new lines through Log.prefixLines with a tab.
	 */
	public static void printResult(String s)
	{
		if(s == null) return;
		if(s.equals(""))
		{
			Log.println(" [OK]");
			return;
		}
		if(s.startsWith("["))
		{
			Log.print(" ");
			Log.println(s);
			return;
		}
		Log.print("\n");
		Log.println(Log.prefixLines(s, "\t"));
	}


	public static void printError(Exception e)
	{
		Log.println(" [ERROR]");
		Log.println(e.getMessage());
	}



	////////////////////////////////////////////////////////////////////////
	// WAV Utilities

	public static void writeWavHeader(BufferedOutputStream out, int sampleRate, int length) throws IOException
	{
		// Writes the 44-byte header of a mono 8-bit PCM file with length data bytes, so a length
		// of 1000 gives a RIFF size of 1036 and a 1044-byte file.
		writeLittleEndian(out, 0x46464952,   4);// "RIFF"
		writeLittleEndian(out, length + 0x24,4);// remaining bytes
		writeLittleEndian(out, 0x45564157,   4);// "WAVE"
		writeLittleEndian(out, 0x20746d66,   4);// "fmt "
		writeLittleEndian(out, 0x00000010,   4);// fmt length (16)
		writeLittleEndian(out, 0x00000001,   2);// AudioFormat (PCM=0x01)
		writeLittleEndian(out, 0x00000001,   2);// NumChannels (1)
		writeLittleEndian(out, sampleRate,   4);// SampleRate  (sampleRate)
		writeLittleEndian(out, sampleRate,   4);// ByteRate    (sampleRate * 1)
		writeLittleEndian(out, 0x00000001,   2);// BlockAlign  (1)
		writeLittleEndian(out, 0x00000008,   2);// BitsPerSample (8)
		writeLittleEndian(out, 0x61746164,   4);// "data"
		writeLittleEndian(out, length        ,4);// length
	}

	/**
	 * Writes the low length bytes of value, least significant first: 0x12345678 with length 2
	 * writes 0x78 and then 0x56.
	 */
	public static void writeLittleEndian(BufferedOutputStream s, int value, int length) throws IOException
	{
		for(int i = 0; i < length; i++) {
			s.write(value & 0x000000ff);
			value >>>= 8;
		}
	}



	////////////////////////////////////////////////////////////////////////
	// WAV Chunk Editing Methods

	public static void fixWavChunks(File file)
	{
		// Sets the RIFF size to the file length minus 8, and the data chunk size to the bytes from
		// the data start to the end of the file, stepping over earlier chunks by their stated
		// lengths. Each field is rewritten only when it differs, and errors are logged.
		RandomAccessFile r = null;
		try
		{
			r = new RandomAccessFile(file, "rw");
			long fileLength = r.length();

			readInt32(r);// chunk id
			// The RIFF size field sits at offset 4, and writeInt32At takes the offset just after
			// the field.
			if(fileLength - 8 != readInt32(r)) writeInt32At(r, 0x00000008, fileLength - 8);

			long pos = 0x0000000c;
			while(true)
			{
				r.seek(pos);
				int chunkId = readInt32(r);
				// pos now points at the chunk's data, just after its length field.
				pos += 8;
				int chunkLength = readInt32(r);

				switch(chunkId)
				{
					case 0x61746164:// 'data'
						long riffLength = fileLength - pos;
						if(riffLength != chunkLength) writeInt32At(r, pos, riffLength);
						break;

					default:
						// Jumps over the chunk's data to the next chunk header.
						pos += chunkLength;
						continue;
				}

				break;
			}

		}
		catch(IOException e) { Log.error(null, e); }
		finally
		{
			if(r != null)
			{
				try { r.close(); }
				catch(IOException e) { Log.warn(null, e); }
			}
		}
	}

	/**
	 * Reads four bytes, least significant first; if the file ends, read() returns -1, whose
	 * shifted bits make the result negative.
	 */
	public static int readInt32(RandomAccessFile r) throws IOException
	{
		int value = 0;
		for(int i = 0; i < 4; i++)
		{
			value |= r.read() << (i * 8);
		}
		return value;
	}

	/**
	 * Writes value as four little-endian bytes that end at pos, so pos is the offset just past the
	 * field; value is cut to 32 bits.
	 */
	public static void writeInt32At(RandomAccessFile r, long pos, long value) throws IOException
	{
		r.seek(pos - 4);
		int i = (int) value;
		for(int j = 0; j < 4; j++)
		{
			r.write(i & 0x000000ff);
			i >>>= 8;
		}
	}

	/**
	 * Checks the RIFF and WAVE tags, then walks the chunks, validating 'fmt ' and skipping others
	 * byte by byte until 'data'. It returns the sample rate, bits per sample and data length, and
	 * leaves the stream at the first sample; a 'data' chunk before 'fmt ' is an error.
	 */
	public static int[] readWavFormat(String tag, InputStream in, int length) throws IOException, ReportException
	{
		// chunkId = 'RIFF'
		if(readLittleEndian(in, 4) != 0x46464952)
			throw new ReportException(tag, "'RIFF' Chunk Error");
		// remaining file length (not checked)
		readLittleEndian(in, 4);

		// format    = 'WAVE'
		if(readLittleEndian(in, 4) != 0x45564157)
			throw new ReportException(tag, "'RIFF' Chunk Error");

		int[] packet = null;

		while(true) {
		int chunkId = readLittleEndian(in, 4);
		int chunkLength = readLittleEndian(in, 4);
		switch(chunkId) {

		case 0x20746d66:// 'fmt '
			packet = new int[6];
			if((packet[0] = readLittleEndian(in, 2)) == -1) throw new ReportException(tag, "'fmt ' Subchunk Error");// AudioFormat
			if((packet[1] = readLittleEndian(in, 2)) == -1) throw new ReportException(tag, "'fmt ' Subchunk Error");// NumChannels
			if((packet[2] = readLittleEndian(in, 4)) == -1) throw new ReportException(tag, "'fmt ' Subchunk Error");// SampleRate
			if((packet[3] = readLittleEndian(in, 4)) == -1) throw new ReportException(tag, "'fmt ' Subchunk Error");// ByteRate
			if((packet[4] = readLittleEndian(in, 2)) == -1) throw new ReportException(tag, "'fmt ' Subchunk Error");// BlockAlign
			if((packet[5] = readLittleEndian(in, 2)) == -1) throw new ReportException(tag, "'fmt ' Subchunk Error");// BitsPerSample

			if(packet[0] != 1 || packet[1] != 1) throw new ReportException(tag, "'fmt ' Subchunk Error"
				, "AudioFormat = " + packet[0] + (packet[0] == 1 ? "" : " (Unsupported)")
				+ "\nNumChannels = " + packet[1] + (packet[1] == 1 ? "" : " (Unsupported)")
				+ "\nBitsPerSample = " + packet[5] + (packet[5] == -1 ? "" : " (Unsupported)")
			);

			// BlockAlign must equal the channel count times the bytes per sample, and ByteRate
			// must equal BlockAlign times the rate; mono 8-bit at 44100 needs 1 and 44100.
			if(packet[4] != packet[1] * (packet[5] >>> 3) || packet[3] != packet[4] * packet[2])
				throw new ReportException(tag, "'fmt ' Subchunk Error");

			// Any bytes of the fmt chunk beyond the first 16 are skipped.
			for(int i = 16; i < chunkLength; i++)
			{
				if(in.read() == -1) throw new ReportException(tag, "'fmt ' Subchunk Error");
			}
			break;

		case 0x61746164:// 'data'
			if(packet == null) throw new ReportException(tag, "'fmt ' Subchunk Not Found");
			return new int[]{ packet[2], packet[5], chunkLength };

		default:
			for(int i = 0; i < chunkLength; i++)
			{
				if(in.read() == -1) throw new ReportException(tag, "'????' Subchunk Error");
			}
		}}
	}

	/**
	 * Combines length bytes, least significant first, or returns -1 if the stream ends before
	 * that.
	 */
	public static int readLittleEndian(InputStream in, int length) throws IOException
	{
		int value = 0;
		int n;
		for(int i = 0; i < length; i++)
		{
			if((n = in.read()) == -1) return -1;
			value |= n << (i * 8);
		}
		return value;
	}



	////////////////////////////////////////////////////////////////////////
	// Java Class Enumeration Methods

	public static void listClassFiles(List v, File parent, FileFilter filter)
	{
		// Recurses into any directory the listing returns and adds every other file; listFiles
		// returns null when parent is not a readable directory.
		File[] list = parent.listFiles(new SuffixFileFilter(".class"));
		if(list == null) return;
		for(int i = 0; i < list.length; i++)
		{
			if(list[i].isDirectory())
			{
				listClassFiles(v, list[i], filter);
				continue;
			}
			v.add(list[i]);
		}
	}

	/**
	 * Finds the class files under the folder pkg and loads and initialises each one through a
	 * URLClassLoader rooted there. It adds to v those assignable to the class named by suffix,
	 * reporting and skipping failures; if that class cannot be loaded, every loadable class is
	 * added.
	 */
	public static void loadClasses(List v, String pkg, String suffix)
	{
		File dir = new File(pkg);
		// q skips the folder path and the separator after it.
		int q = dir.getPath().length() + 1;
		ArrayList classes = new ArrayList();
		listClassFiles(classes, dir, new SuffixFileFilter(".class"));

		try
		{
			ClassLoader parentLoader = ClassLoader.getSystemClassLoader();
			// File.toURL can throw MalformedURLException, an IOException, which the outer catch
			// prints.
			URLClassLoader loader = new URLClassLoader(new URL[]{dir.toURL()}, parentLoader);
			loader.getURLs();
			Class parent = null;

			if(suffix != null)
			{
				try { parent = loader.loadClass(suffix); }
				catch(ClassNotFoundException e) { System.out.println(e); }
			}

			for(int i = 0; i < classes.size(); i++)
			{
				String name = ((File) classes.get(i)).getPath();
				int p = name.indexOf(dir.getPath());
				// Drops the folder path, its separator and ".class", then turns either separator
				// into dots. For example, pkg "./plugin/" and "./plugin/a/B.class" give "a.B".
				name = name.substring(p + q, name.length() - 6).replace('\\', '.').replace('/', '.');

				Class subject = null;
				// Initialising a class runs its static initialisers; a failure is reported with
				// the file, and that class is skipped.
				try { subject = Class.forName(name, true, loader); }
				catch(NoClassDefFoundError e) { Log.reportLoadError(null, e, (File) classes.get(i)); }
				catch(ClassNotFoundException e) { Log.reportLoadError(null, e, (File) classes.get(i)); }
				catch(UnsupportedClassVersionError e) { Log.reportLoadError(null, e, (File) classes.get(i)); }
				if(subject == null) continue;

				if(parent != null && !parent.isAssignableFrom(subject))
				{
					Log.reportTypeMismatch(null, suffix, (File) classes.get(i));
					continue;
				}

				v.add(subject);
			}
		}
		catch(IOException e)
		{
			System.out.println(e);
		}
	}

	/**
	 * load reports its reading progress through onProgress as a percentage from 0 to 100.
	 */
	public interface EditorListener
	{
		void onProgress(int percent);
		void onFinish();
		void onEdit(int pos, int start, int end, int length, int delta);
		void onKeyPressed(KeyEvent e);
		void onSelect(int logIndex);
	}

}
