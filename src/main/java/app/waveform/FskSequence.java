/*
 * Walks the comma-separated tags of the editor's entries with a play head and lets the caller
 * rewrite tags it has already passed through a second, record head. read() moves the play head,
 * splitting each entry's text into currentTags. seek() and the edit methods move the record head
 * back over tags already read, and commitEdit writes the rejoined line into the entry. position,
 * updateRange and autoOffset link the two heads, and checkOffset keeps each seek and edit between
 * the play head and the last edited tag, otherwise throwing a report of both heads. reset() must
 * run before reading, and update() afterwards rebuilds the document's masks.
 */
package app.waveform;

import java.util.ArrayList;
import java.util.List;

import hal8999.cas.FskUtil;
import hal8999.util.Log;

public final class FskSequence
{
	// 初期化時に渡される
	private final FskEditor document;
	/**
	 * This is the editor's own entry list, so commitEdit's text changes land in the document and
	 * loadFrame sees them.
	 */
	private final List frames;
	/**
	 * Last index that read() visits: reading starts at index 1 and ends at size - 2, so the first
	 * and last entries are never split. With 4 entries it is 2.
	 */
	private final int lastFrame;
	
	// 外部実行時に渡される
	private boolean skipSystemTags;
	private boolean omitCommaInReplace;
	
	// プロセッサ内部から現在のデータを取得
	private FskUtil.Node currentFrame;
	private int frameIndex;
	private final ArrayList currentTags;
	private int tagIndex;
	private int lastTagIndex;
	private String tag;
	/**
	 * 0 after reset, 1 after the end, otherwise the current tag's first character. Every accessor
	 * and edit refuses code <= 1.
	 */
	private char code;
	
	// プロセッサ内部から指定されたオフセットのデータを取得
	private ArrayList recordTags;
	private int recordFrame;
	private int recordIndex;
	private String recordTag;
	
	// このタグ位置に戻って編集操作ができる
	private int fixedFrame;
	private int fixedOffset;
	
	// 編集操作が可能なタグ範囲
	private int updateRange;
	
	private int position;
	/**
	 * Step added to the next seek or edit: 0 after read or seek, 1 after any edit, so repeated
	 * edits move forward one tag each.
	 */
	private int autoOffset;
	
	private boolean canceled;
	
	////////////////////////////////////////////////////////////////////////////
	//
	// システムエラーメッセージ用のヘルパーステートメント
	//
	////////////////////////////////////////////////////////////////////////////
	
	private static final char[]
		lineIndent = {'\t', 'L', 'i', 'n', 'e', ':', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '},
		posIndent = {'\t', ' ', 'p', 'o', 's', ':', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '};
	
	////////////////////////////////////////////////////////////////////////////
	//
	// 初期化
	//
	////////////////////////////////////////////////////////////////////////////
	
	FskSequence(FskEditor document)
	{
		this.document = document;
		frames = document.entries;
		lastFrame = frames.size() - 1 - 1;
		
		currentTags = new ArrayList();
		recordTags = new ArrayList();
	}
	
	final void reset(
		boolean removedTag,
		boolean replaceTag,
		boolean omitComma)
	{
		Log.println("\tPRECESS_REMOVED_TAG = " + removedTag); //DEBUG
		Log.println("\tPRECESS_REPLACE_TAG = " + replaceTag); //DEBUG
		Log.println("\tOMIT_COMMA_IN_REPLACE = " + omitComma); //DEBUG
		
		skipSystemTags = !removedTag;
		omitCommaInReplace = omitComma;
		
		// Equal indices make the first read() load entry 1.
		lastTagIndex = 0;
		frameIndex = 0;
		tagIndex = 0;
		code = 0;
		
		fixedFrame = 0;
		fixedOffset = 0;
		// -1 forbids any seek or edit until the first read.
		updateRange = -1;
		position = 0;
		autoOffset = 0;
		
		canceled = false;
	}
	
	final void stop()
	{
		canceled = true;
	}
	
	/**
	 * Rebuilds document.masks. Each entry from index 1 to size - 2 whose text FskUtil.isDataLine
	 * accepts gets a mask holding i + 1 and the gap to the next entry's pos. Example: pos 100 at
	 * index 1 and 160 at index 2 give 60. Entry 1 is fetched unconditionally, so the list needs at
	 * least two entries.
	 */
	final void update()
	{
		FskUtil.Node pre, post;
		int preTime, postTime;
		int limit;
		
		document.masks.clear();
		
		limit = document.entries.size() - 1;
		pre = (FskUtil.Node)document.entries.get(1);
		preTime = pre.pos;
		
		for (int i = 1; i < limit; i++)
		{
			post = (FskUtil.Node)document.entries.get(i + 1);
			postTime = post.pos;
			if (FskUtil.isDataLine(pre.text))
			{
				document.masks.add(new FskUtil.PositionEntry(pre, i + 1, postTime - preTime));
			}
			pre = post;
			preTime = postTime;
		}
		document.modified = true;
		document.listener.onFinish();
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// 位置指定Read (Seek)
	//
	////////////////////////////////////////////////////////////////////////////
	
	public final boolean read() throws FskException
	{
		// Moves the play head to the next counted tag, splitting the next entry once the current
		// one is used up. At the end it sets code to 1 and returns false. Example with skipping
		// on: 'S,-M,m' yields S, then m.
		for (;;)
		{
			if (canceled)
			{
				throw new InterruptedException();
			}
			if (tagIndex == lastTagIndex)
			{
				if (frameIndex == lastFrame)
				{
					code = 1;
					return false;
				}
				currentFrame = (FskUtil.Node)frames.get(++frameIndex);
				String text = currentFrame.text;
				currentTags.clear();
				int start = 0;
				int index;
				while ((index = text.indexOf(',', start)) >= 0)
				{
					currentTags.add(text.substring(start, index));
					start = index + 1;
				}
				currentTags.add(text.substring(start));
				// -1 so that the pre-increment below yields index 0.
				tagIndex = -1;
				lastTagIndex = currentTags.size() - 1;
				recordTag = null;
			}
			tag = (String)currentTags.get(++tagIndex);
			code = tag.charAt(0);
			if (!skipSystemTags)
			{
				break;
			}
			if (code != '-')
			{
				break;
			}
		}
		// A record head that a seek left in an earlier entry holds that entry's tags, so the next
		// seek or edit copies the play head's tags again.
		if (recordFrame != frameIndex)
		{
			recordTag = null;
		}
		recordFrame = frameIndex;
		recordIndex = tagIndex;
		// Each read makes one more tag reachable for editing.
		updateRange++;
		position = 0;
		autoOffset = 0;
		return true;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// ReadしたカレントタグのコードをgetCode()またはgetTag()で取得できる
	//
	////////////////////////////////////////////////////////////////////////////
	
	public final String getTag() throws FskException
	{
		// code 0 selects the 'before read()' message and code 1 the 'after EOF' one.
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else
		{
			return tag;
		}
	}
	
	public final char getCode() throws FskException
	{
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else
		{
			return code;
		}
	}
	
	/**
	 * Masking with 0xdf clears the ASCII lowercase bit, so 'S' and 's' both match. isNotModified
	 * and isModified then tell the two cases apart, and TAG_SPACE and TAG_MARK are the lowercase
	 * forms.
	 */
	public final boolean isSPACE()
	{
		return (code & 0xdf) == 'S';
	}
	
	public final boolean isMARK()
	{
		return (code & 0xdf) == 'M';
	}
	
	public final boolean isNotModified()
	{
		return code == 'S' || code == 'M';
	}
	
	public final boolean isModified()
	{
		return code == 's' || code == 'm';
	}
	
	public final boolean isSystemTag()
	{
		return code == '/' || code == '-';
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// 実行時エラーメッセージ生成
	// 不正な位置への実アクセスまたは編集操作が禁止されているタグに
	// 対して編集操作を実行した場合に例外を投げる
	// checkOffset()を実行する全てのステートメントを調べること
	//
	////////////////////////////////////////////////////////////////////////////
	
	private int checkOffset(int offset) throws FskException
	{
		// The new position is index = position - offset, which must lie in 0..updateRange.
		// Example: three reads and no edit give updateRange 2 and position 0, so offsets -2..0
		// pass and -2 yields position 2. Offset 1 gives index -1 and is reported as future data.
		int index;
		
		index = position - offset;
		if (index >= 0 && index <= updateRange)
		{
			return index;
		}
		else
		{
			StringBuffer buffer;
			String tmp;
			
			buffer = new StringBuffer();
			if (index < 0)
			{
				buffer.append("attempted to access future data");
			}
			else if (index > updateRange)
			{
				buffer.append("attempted to access updated data");
			}
			buffer.append(" (offset = ").append(offset).append(")").append("\n");
			buffer.append("[再生ヘッド]").append("\n");
			tmp = joinTags(currentTags);
			appendLine(buffer, (frameIndex + 1), tmp);
			appendPositions(buffer, tagIndex, tmp);
			buffer.append("[録音ヘッド]").append("\n");
			tmp = joinTags(recordTags);
			appendLine(buffer, (recordFrame + 1), tmp);
			appendRecordMarks(buffer, recordIndex, recordTags);
			buffer.append("[最終更新行]").append("\n");
			tmp = ((FskUtil.Node)frames.get(fixedFrame)).text;
			appendLine(buffer, (fixedFrame + 1), tmp);
			appendTargetMarks(buffer, fixedOffset, tmp, false);
			// Negative before the first read, and after an edit made at the play head itself.
			if (updateRange < 0)
			{
				buffer.append("[更新不能]").append("\n");
			}
			else
			{
				buffer.append("[更新可能範囲]").append("\n");
				buffer
					.append("\toffset = ").append(position - updateRange)
					.append(" ~ ").append(position).append('\n');
			}
			throw new IllegalOperationException(buffer.toString());
		}
	}
	
	/**
	 * The first element is appended unconditionally, so the list must hold at least one tag.
	 */
	private static String joinTags(ArrayList list)
	{
		StringBuffer buffer;
		int index;
		int limit;
		
		buffer = new StringBuffer();
		index = 0;
		limit = list.size();
		for (;;)
		{
			buffer.append(list.get(index++));
			if (index == limit)
			{
				break;
			}
			buffer.append(',');
		}
		return buffer.toString();
	}
	
	private static StringBuffer appendLine(StringBuffer buffer, int position, String text)
	{
		String lineNum;
		lineNum = new StringBuffer().append(position).toString();
		buffer.append(lineIndent, 0, lineIndent.length - lineNum.length());
		return buffer.append(lineNum).append("    ").append(text).append('\n');
	}
	
	/**
	 * Puts '^' under each character of the tag numbered recordIndex in the joined line. Each comma
	 * advances the count and prints as a space.
	 */
	private static StringBuffer appendPositions(StringBuffer buffer, int recordIndex, String tag)
	{
		String num;
		int index;
		int count;
		
		num = new StringBuffer().append(recordIndex).toString();
		buffer.append(posIndent, 0, posIndent.length - num.length());
		buffer.append(num).append("->  ");
		for (index = 0, count = 0; index < tag.length(); index++)
		{
			if (tag.charAt(index) == ',')
			{
				count++;
				buffer.append(' ');
			}
			else
			{
				buffer.append(count == recordIndex ? '^' : ' ');
			}
		}
		return buffer.append("\n");
	}
	
	/**
	 * Works from the list, so a stored tag that holds commas after an edit is still marked as one
	 * unit.
	 */
	private static StringBuffer appendRecordMarks(StringBuffer buffer, int recordIndex, ArrayList recordTags)
	{
		String num;
		String attached;
		char code;
		int index;
		int limit;
		
		num = new StringBuffer().append(recordIndex).toString();
		buffer.append(posIndent, 0, posIndent.length - num.length());
		buffer.append(num).append("->  ");
		for (index = 0; index < recordTags.size(); index++)
		{
			attached = (String)recordTags.get(index);
			code = index == recordIndex ? '^' : ' ';
			limit = attached.length();
			while (limit-- > 0)
			{
				buffer.append(code);
			}
			buffer.append(' ');
		}
		return buffer.append("\n");
	}
	
	/**
	 * Counts commas from the line's end, so the marks stay right even when an edited tag holds
	 * commas. The tag fixedOffset places from the end gets '^', and everything left of it 'X'.
	 * Example: 'a,b,c,d,e' with fixedOffset 2 puts X over 'a,b' and ^ under c.
	 */
	private static StringBuffer appendTargetMarks(
		StringBuffer buffer,
		int fixedOffset,
		String tag,
		boolean skipComma)
	{
		String num;
		StringBuffer target;
		int index;
		int count;
		
		num = new StringBuffer().append(fixedOffset).toString();
		buffer.append(posIndent, 0, posIndent.length - num.length());
		buffer.append(num).append("<-  ");
		target = new StringBuffer(tag);
		for (index = tag.length() - 1, count = 0; index >= 0; index--)
		{
			if (count > fixedOffset)
			{
				if (target.charAt(index) == ',')
				{
					count++;
				}
				target.setCharAt(index, 'X');
			}
			else
			{
				if (target.charAt(index) == ',')
				{
					count++;
					target.setCharAt(index, ' ');
				}
				else
				{
					target.setCharAt(index, count == fixedOffset ? '^' : ' ');
				}
			}
		}
		buffer.append(target).append("\n");
		return buffer;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// シーク
	//
	////////////////////////////////////////////////////////////////////////////
	
	public final void seek(int offset) throws FskException
	{
		// Moves the record head by offset plus autoOffset counted tags, with negative values going
		// back and crossing into other entries through loadFrame. Without an active record head it
		// first copies the play head. checkOffset runs before the head moves. Example: after an
		// edit, seek(0) lands on the tag after the edited one.
		if (canceled)
		{
			throw new InterruptedException();
		}
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		
		new StringBuffer("seek(auto=" + autoOffset + " + " + offset + ")\n"); //DEBUG
		
		int num = offset + autoOffset;
		// Cleared so that a second seek does not add it again.
		autoOffset = 0;
		if (recordTag == null)
		{
			recordFrame = frameIndex;
			recordIndex = tagIndex;
			recordTags.clear();
			for (int i = 0; i < currentTags.size(); i++)
			{
				recordTags.add(currentTags.get(i));
			}
			recordTag = tag;
		}
		position = checkOffset(num);
		while (num > 0)
		{
			if (++recordIndex == recordTags.size())
			{
				loadFrame(++recordFrame);
				recordIndex = 0;
			}
			recordTag = (String)recordTags.get(recordIndex);
			// When skipping is on, removed '-' tags are stepped over but not counted, the same way
			// read() treats them.
			if (!skipSystemTags || recordTag.charAt(0) != '-')
			{
				num--;
			}
		}
		while (num < 0)
		{
			if (--recordIndex < 0)
			{
				loadFrame(--recordFrame);
				recordIndex = recordTags.size() - 1;
			}
			recordTag = (String)recordTags.get(recordIndex);
			if (!skipSystemTags || recordTag.charAt(0) != '-')
			{
				num++;
			}
		}
		return;
	}
	
	/**
	 * Picks the tag that the next edit overwrites. With no active record head it takes the play
	 * head's tag without moving. Otherwise it steps autoOffset tags and on to the first counted
	 * tag. autoOffset ends at 1 either way. Example: after an edit at position 2, the next write
	 * checks offset 1 and lands at position 1.
	 */
	private void saveRecord() throws FskException
	{
		int count;
		int num;
		
		count = 1;
		num = autoOffset;
		if (recordTag == null)
		{
			recordFrame = frameIndex;
			recordIndex = tagIndex;
			recordTags.clear();
			for (int i = 0; i < currentTags.size(); i++)
			{
				recordTags.add(currentTags.get(i));
			}
			recordTag = tag;
			count--;
			autoOffset = 1;
		}
		position = checkOffset(num);
		while (count > 0)
		{
			recordIndex += autoOffset;
			if (recordIndex == recordTags.size())
			{
				loadFrame(++recordFrame);
				recordIndex = 0;
			}
			autoOffset = 1;
			recordTag = (String)recordTags.get(recordIndex);
			if (!skipSystemTags || recordTag.charAt(0) != '-')
			{
				count--;
			}
		}
		return;
	}
	
	/**
	 * Splits the entry's current text, so a tag that commitEdit stored with commas comes back as
	 * separate tags.
	 */
	private void loadFrame(int frameIndex)
	{
		FskUtil.Node frame;
		int index;
		int start;
		
		frame = (FskUtil.Node)frames.get(frameIndex);
		String text = frame.text;
		recordTags.clear();
		index = 0;
		start = 0;
		while ((index = text.indexOf(',', start)) >= 0)
		{
			recordTags.add(text.substring(start, index));
			start = index + 1;
		}
		recordTags.add(text.substring(start));
	}
	
	/**
	 * Writes the new tag at the record head into the shared entry, then narrows updateRange so
	 * only tags nearer the play head stay editable. currentTags is not refreshed.
	 */
	private void commitEdit(String tag)
	{
		recordTags.set(recordIndex, tag);
		int index = 0;
		int limit = recordTags.size();
		StringBuffer buffer = new StringBuffer();
		for (;;)
		{
			buffer.append(recordTags.get(index++));
			if (index == limit)
			{
				break;
			}
			buffer.append(',');
		}
		FskUtil.Node frame = (FskUtil.Node)frames.get(recordFrame);
		frame.text = buffer.toString();
		
		//DEBUG
		new StringBuffer("\t↓       ").append(recordIndex).append("\t").append(tag).append("\n");
		new StringBuffer("\tLine:").append(recordFrame + 1).append(" = ").append(buffer.toString()).append("\n");
		//編集ポイントを更新
		fixedFrame = recordFrame;
		// Counts back from the line's end. With 5 tags and recordIndex 1 it is 2, the tag after
		// the edited one.
		fixedOffset = limit - recordIndex - 2;
		//DEBUG
		new StringBuffer("\tfixREC = ")
			.append(fixedFrame).append("\t最後に更新した位置 (Line: ").append(fixedFrame + 1).append(")\n");
		new StringBuffer("\toffREC = ")
			.append(fixedOffset).append("\t行の末尾から巻き戻せるタグの数\n");
		
		updateRange = position - 1;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// SPACEまたはMARKを編集する
	// write("SPACE")、remove()
	//
	////////////////////////////////////////////////////////////////////////////
	
	public final void write(String tag) throws FskException
	{
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else if (isEmpty(tag))
		{
			// An empty or null tag acts like remove(): the record tag gains the '-' prefix.
			saveRecord();
			commitEdit(markRemoved(recordTag));
		}
		else
		{
			saveRecord();
			commitEdit(tag);
		}
		return;
	}
	
	public final void remove() throws FskException
	{
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else
		{
			saveRecord();
			commitEdit(markRemoved(recordTag));
		}
		return;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// SPACEまたはMARKを編集する
	// replace("PCM")
	// writeと同じだが現在のタグに新しいタグを追加する点が違う
	//
	////////////////////////////////////////////////////////////////////////////
	
	public final void replace(char tag) throws FskException
	{
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else
		{
			saveRecord();
			// With omitCommaInReplace the new tag is joined to the old one without a comma and the
			// old one keeps its form. Otherwise the old one is marked removed. Example: 'p' on 's'
			// gives 'ps' or 'p,-s'.
			if (omitCommaInReplace)
			{
				commitEdit(new StringBuffer().append(tag).append(recordTag).toString());
			}
			else
			{
				commitEdit(new StringBuffer().append(tag).append(",").append(markRemoved(recordTag)).toString());
			}
		}
		return;
	}
	
	public final void replace(String tag) throws FskException
	{
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else if (isEmpty(tag))
		{
			saveRecord();
			commitEdit(markRemoved(recordTag));
		}
		else
		{
			saveRecord();
			if (omitCommaInReplace)
			{
				commitEdit(new StringBuffer().append(tag).append(recordTag).toString());
			}
			else
			{
				commitEdit(new StringBuffer().append(tag).append(',').append(markRemoved(recordTag)).toString());
			}
		}
		return;
	}
	
	///////////////////////////////////////////////////////////////////////
	//
	// SPACEまたはMARKを編集する
	// insert("PCM");
	// writeと同じだがカレントタグの前に新しいタグを追加する点が違う
	//
	///////////////////////////////////////////////////////////////////////
	
	public final void insert(char tag) throws FskException
	{
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else
		{
			saveRecord();
			// The old tag is kept unmarked after the new one, so 'p' on 's' gives 'p,s'.
			commitEdit(new StringBuffer().append(tag).append(",").append(recordTag).toString());
		}
		return;
	}
	
	public final void insert(String tag) throws FskException
	{
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else if (isEmpty(tag))
		{
			// Unlike write and replace(String), an empty tag is refused here.
			throw new IllegalOperationException(emptyTagMessage(tag));
		}
		else
		{
			saveRecord();
			commitEdit(new StringBuffer().append(tag).append(',').append(recordTag).toString());
		}
		return;
	}
	
	///////////////////////////////////////////////////////////////////////
	//
	// SPACEまたはMARKを編集する
	// append("PCM");
	// insertと同じだがカレントタグの後に新しいタグを追加する点が違う
	//
	///////////////////////////////////////////////////////////////////////
	
	public final void append(char tag) throws FskException
	{
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else
		{
			saveRecord();
			// 'p' after 's' gives 's,p'.
			commitEdit(new StringBuffer().append(recordTag).append(',').append(tag).toString());
		}
		return;
	}
	
	public final void append(String tag) throws FskException
	{
		if (code <= 1)
		{
			throw new IllegalOperationException(code);
		}
		else if (isEmpty(tag))
		{
			throw new IllegalOperationException(emptyTagMessage(tag));
		}
		else
		{
			saveRecord();
			commitEdit(new StringBuffer().append(recordTag).append(',').append(tag).toString());
		}
		return;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//
	// getTag()から取得したタグとseek()値を渡すことで現在位置に
	// SPACE-MARK編集操作を実行するための正しいタグを生成できる
	// tag : getTag()で取得した値
	// offset : seek()で渡した値
	//
	////////////////////////////////////////////////////////////////////////////
	
	public static String getTag(String tag, int offset)
	{
		String result;
		String comma;
		int index;
		
		// Repeats the tag offset times, separated by commas: getTag("s", 3) gives "s,s,s". Offsets
		// of 1 or less return it once.
		if (offset > 1)
		{
			result = tag;
			comma = new StringBuffer(",").append(tag).toString();
			for (index = offset; --index > 0;)
			{
				result = new StringBuffer().append(result).append(comma).toString();
			}
			return result;
		}
		else
		{
			return tag;
		}
	}
	
	public static String getTag(char tag, int offset)
	{
		String result;
		String comma;
		int index;
		
		result = new StringBuffer().append(tag).toString();
		if (offset > 1)
		{
			comma = new StringBuffer(",").append(tag).toString();
			for (index = offset; --index > 0;)
			{
				result = new StringBuffer().append(result).append(comma).toString();
			}
		}
		return result;
	}
	
	public final String getSourcePath()
	{
		return document.editFile.getParent();
	}
	
	public final String getSourceName()
	{
		FskEditor document;
		String name;
		int index;
		
		document = this.document;
		name = document.editFile.getName();
		index = name.lastIndexOf('.');
		// Strips the last extension: 'wave.fsk' gives 'wave'. A name without '.' is returned whole.
		return index < 0 ? name : name.substring(0, index);
	}
	
	// 削除済みタグは先頭に'-'を付けて表す
	private static String markRemoved(String tag)
	{
		return new StringBuffer("-").append(tag).toString();
	}
	
	private static boolean isEmpty(String tag)
	{
		return tag == null || tag.length() == 0;
	}
	
	private static String emptyTagMessage(String tag)
	{
		if (tag == null)
		{
			return "tag is null";
		}
		else
		{
			return "tag is \"\"";
		}
	}
	
	public static class FskException extends Exception
	{
		public FskException(String message)
		{
			super(message);
		}
	}
	
	public static final class InterruptedException extends FskException
	{
		public InterruptedException()
		{
			super("-- canceled by user --");
		}
	}
	
	public static final class IllegalOperationException extends FskException
	{
		private static final String[]
			messages =
			{"Attempted to access data before calling read().",
			 "Attempted to access data after EOF."};
		
		/**
		 * code & 1 picks message 0 for code 0 and message 1 for code 1.
		 */
		public IllegalOperationException(int code)
		{
			super(messages[code & 1]);
		}
		
		public IllegalOperationException(String message)
		{
			super(message);
		}
	}
	
	public static final char TAG_SPACE = 's';
	public static final char TAG_MARK = 'm';
}
