/*
 * Records a decode as an ordered list of typed entries, each a {type, value} pair whose value is
 * either a raw number or an index into side tables of labels, titles and captured data blocks. A
 * decoder calls addLabel, addTitle, addBlank/addSpace/addMark, addUsart and the beginBlock, write,
 * endBlock sequence in stream order, so entry order follows call order. Bytes written between
 * beginBlock and endBlock go into one shared scratch buffer and are copied out when the block
 * ends. Errors pile up as one newline-joined string. Static helpers build speed/parity tags and
 * range labels for header text.
 */
package hal8999.cas;

import hal8999.util.Log;

final public class CasBuffer {
	/**
	 * Filled once by the static initializer; entry i is the sum of the table lookups for its high
	 * and low nibbles.
	 */
	private static int[]			parityBits;
	private int						blockCount	= 0;
	private String					error;
	/**
	 * Entry types: 0 label, 1 title, 3 blank, 4 space, 5 mark, 6 USART word, 7 data block; for 0,
	 * 1 and 7 the value is an index into the matching table.
	 */
	private int[][]					entries;
	private String[]				labels;
	/**
	 * Each title is a four-slot array; addTitle fills only slot 0, and the writer skips slots that
	 * are null.
	 */
	private String[][]				titles;
	/**
	 * blockData, blockComments, blockNames, blockSources and blockAddresses are parallel arrays
	 * indexed by block id and grown together.
	 */
	private int[][]					blockData;
	private String[]				blockComments;
	private String[]				blockNames;
	private String[]				blockSources;
	private long[]					blockAddresses;
	/**
	 * Scratch buffer reused by every block; bufferPos is -1 while no block is open, otherwise the
	 * next write index.
	 */
	private int[]					buffer;
	private int						entryCount	= 0;
	private int						titleCount	= 0;
	private int						labelCount	= 0;
	private int						bufferPos	= -1;
	/**
	 * Holds the beginBlock arguments until endBlock stores them with the data.
	 */
	private String					pendingName;
	private String					pendingSource;
	private long					pendingAddress;

	//.	各バイト値のＢＩＴ数テーブルを構築する。
	static {
		parityBits = new int[256];
		int[] parityChecks = {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};
		for (int i = 0; i < 256; i ++) {
			// Example: i = 0x35 gives parityChecks[3] + parityChecks[5] = 2 + 2 = 4.
			parityBits[i] = parityChecks[i >>> 4] + parityChecks[(i & 0x0F)];
		}
	}
	//.	ボーレートを求める。
	//.	@param	n	USARTデータ
	static final public int baudRate(int n) {
		// Code 5 and any unlisted code fall to the default, so baudRate(0) also returns 600.
		switch (n) {
		case 1:		return 110;
		case 2:		return 220;
		case 3:		return 150;
		case 4:		return 300;
		case 6:		return 1200;
		case 7:		return 2400;
		case 8:		return 450;
		case 9:		return 900;
		case 10:	return 1800;
		case 11:	return 125;
		case 12:	return 250;
		case 13:	return 500;
		case 14:	return 1000;
		default:	return 600;
		}
	}
	//.	ＣＡＳイベントブロックヘッダー用ヘルパー。
	//.	@see		#speedParityTagFor
	static public String withTag(String head, int n) {
		// Example: withTag("X", 0x0124) gives "X<300,7O>", since the low five bits are 4, bits 5-7
		// are 0x20 and bits 8-11 are 0x100.
		return new StringBuffer().append(head).append(speedParityTagFor(n)).toString();
	}
	//.	ＣＡＳイベントブロックヘッダー用ヘルパー。
	//.	@see		#speedParityTagFor
	static public String withTagAndSuffix(String head, int n, String tail) {
		return new StringBuffer().append(head).append(speedParityTagFor(n)).append(tail).toString();
	}
	//.	ＣＡＳイベントブロックヘッダー用ヘルパー。
	//.	データＢＩＴ数とパリティーのタグを返す。
	static private String parityTag(int n) {
		String	parity;
		if (n == -1) {
			// Reached only when speedParityTag is called directly with -1, because
			// speedParityTagFor maps -1 to 0.
			return "8:?>";
		}
		// Bits 5-7 pick the data-bit count; zero and the values 0x80 to 0xE0 all give 8.
		switch (n & 0x00E0) {
		case 0x0020:	parity = ",7";	break;
		case 0x0040:	parity = ",6";	break;
		case 0x0060:	parity = ",5";	break;
		default:
			parity = ",8";
		}
		// Only exactly 0x100 or 0x200 in bits 8-11 select odd or even; any other pattern,
		// including one with 0x800 set, gives N.
		switch (n & 0x0F00) {
		case 0x0100:	return new StringBuffer().append(parity).append("O>").toString();
		case 0x0200:	return new StringBuffer().append(parity).append("E>").toString();
		default:
			return new StringBuffer().append(parity).append("N>").toString();
		}
	}
	static public String speedParityTagFor(int n) {
		// -1 becomes 0, so both halves use the defaults and the result is "<*,8N>".
		int v = (n == -1) ? 0 : n;
		return speedParityTag(v, v);
	}
	static public String speedParityTag(int msp, int lsp) {
		return new StringBuffer().append(speedTag(msp)).append(parityTag(lsp)).toString();
	}
	static private String speedTag(int n) {
		if (n == -1) {
			return "<?";
		}
		// Only the low five bits count; 0 and 15 to 31 give "<*".
		switch (n & 0x001F) {
		case 1:		return "<110";
		case 2:		return "<220";
		case 3:		return "<150";
		case 4:		return "<300";
		case 5:		return "<600";
		case 6:		return "<1200";
		case 7:		return "<2400";
		case 8:		return "<450";
		case 9:		return "<900";
		case 10:	return "<1800";
		case 11:	return "<125";
		case 12:	return "<250";
		case 13:	return "<500";
		case 14:	return "<1000";
		default:
			return "<*";
		}
	}
	//.	範囲を表すラベル文字列を作る。
	static public String rangeLabel(int start, int end) {
		// end is exclusive, so the label shows end - 1; any negative end prints "????".
		return new StringBuffer(" [").append(Log.hex(start, 2)).append("-").append((end < 0) ? "????" : Log.hex(end - 1, 2)).append("]").toString();
	}
	//.	名前付きで開始位置のみのラベル文字列を作る。
	static public String namedRangeLabel(String s, int start, int end) {
		return new StringBuffer(" [").append(s).append(":").append(Log.hex(start, 2)).append("-").append("????").append("]").toString();
	}
	//.	バイト数のラベル文字列を作る。
	static public String byteCountLabel(int size) {
		return new StringBuffer(" (").append(size).append("byte)").toString();
	}
	//.	データ先頭のダンプのラベル文字列を作る。
	static public String bytesLabel(int[] data, int start) {
		return new StringBuffer(" [").append(Log.hexDump(data, start)).append("]").toString();
	}
	//.	データのダンプのラベル文字列を作る。
	static public String bytesRangeLabel(int[] data, int start, int end) {
		return new StringBuffer(" [").append(Log.hexDumpRange(data, 6, 12)).append("]").toString();
	}
	//.	ＣＡＳバッファを構築する。
	//.	@param	size	未使用（バイトデータ蓄積バッファは65536で確保する）
	private CasBuffer(int size) {
		// Initial capacities; each table is replaced through Log.grow when its count reaches its
		// length.
		entries			= new int[32][];
		labels			= new String[16];
		titles			= new String[16][];
		blockData		= new int[16][];
		blockComments	= new String[16];
		blockNames		= new String[16];
		blockSources	= new String[16];
		blockAddresses	= new long[16];
		buffer			= new int[65536];
	}
	//.	ＣＡＳバッファを構築する。
	public CasBuffer() {
		this(255);
	}
	//.	エントリ用ヘルパー。
	private void addEntry(int type, int n) {
		if (entryCount == entries.length) {
			entries = Log.grow(entries, 32);
		}
		entries[entryCount] = new int[] {type, n};
		entryCount++;
	}
	//.	直前のエントリが同じ種類なら値を加算し、そうでなければ追加する。
	private void addOrMergeEntry(int type, int n) {
		// Example: addBlank(100) then addBlank(50) leaves one type-3 entry of 150, while an
		// addSpace between them would start a new entry.
		int l = entryCount - 1;
		if (l >= 0) {
			if (entries[l][0] == type) {
				entries[l][1] += n;
				return;
			}
		}
		addEntry(type, n);
	}
	//.	ラベルエントリを追加する。
	public final void addLabel(String s) {
		if (labelCount == labels.length) {
			labels = Log.grow(labels, 16);
		}
		labels[labelCount] = s;
		// The entry value is the label's index, read before labelCount is incremented.
		addEntry(0, labelCount);
		labelCount++;
	}
	//.	デコーダによるエラーメッセージを追記する。
	//.	エラーメッセージは累積し、改行して付加されていく。
	//.	@param	message	追記するメッセージ
	public final void appendError(String message) {
		// Example: "a" then "b" yields "a\nb".
		if (error == null) {
			error = message;
		} else {
			error = new StringBuffer().append(error).append("\n").append(message).toString();
		}
	}
	//.	タイトルブロックを追加する。
	//.	@param	title	タイトル
	public final void addTitle(String title) {
		if (titleCount == titles.length) {
			titles = Log.grow(titles, 16);
		}
		titles[titleCount] = new String[4];
		titles[titleCount][0] = title;
		addEntry(1, titleCount);
		titleCount++;
	}
	//.	データブロックを開始する。
	//.	同時に複数開始できない
	//.	nameはヌル可、sourceはヌル可
	//.	@param	name	ブロック名
	//.	@param	source	ソース
	//.	@param	address	未使用（アドレスは常に-1になる）
	public final void beginBlock(String name, String source, long address) {
		// While a block is open, a second beginBlock is ignored and the first name and source are
		// kept.
		if (bufferPos >= 0) {
			return;
		}
		// Opening a block restarts writing at index 0 and overwrites the previous block's scratch
		// contents.
		bufferPos = 0;
		pendingName = name;
		pendingSource = source;
		pendingAddress = -1L;
	}
	//.	バッファにデータを書き込む
	public final void write(int n) {
		// Writes made while no block is open are dropped.
		if (bufferPos == -1) {
			return;
		}
		if (bufferPos == buffer.length) {
			buffer = Log.growInts(buffer, 32768);
		}
		buffer[bufferPos++] = n;
	}
	//.	データブロックを終了する。
	//.	@param	comment	ブロックのコメント
	public final void endBlock(String comment) {
		// Calling endBlock with no open block does nothing, so close can always call it.
		if (bufferPos == -1) {
			return;
		}
		String		name		= pendingName;
		String		source		= pendingSource;
		long		address		= pendingAddress;
		int[]		null_data	= buffer;
		int			l			= bufferPos;
		if (bufferPos != -1) {
			// A block with no writes stores nothing and adds no entry, but it is still closed
			// below.
			if (l != 0) {
				// Only the first bufferPos values are copied, so the stored block does not share
				// the scratch buffer that the next block will overwrite.
				int bytes[] = new int[bufferPos];
				for (int i = 0; i < bufferPos; i ++) {
					bytes[i] = null_data[i];
				}
				if (bytes.length != 0) {
					if (blockCount == blockData.length) {
						blockData = Log.grow(blockData, 16);
						blockComments = Log.grow(blockComments, 16);
						blockNames = Log.grow(blockNames, 16);
						blockSources = Log.grow(blockSources, 16);
						blockAddresses = Log.grow(blockAddresses, 16);
					}
					blockData[blockCount] = bytes;
					blockComments[blockCount] = comment;
					blockNames[blockCount] = name;
					blockSources[blockCount] = source;
					//.	同じ内容のソース文字列は既存のインスタンスを共有する
					if (source != null) {
						for (int i = 0; i < blockCount; i ++) {
							if (source == blockSources[i]) {
								break;
							}
							if (source.equals(blockSources[i])) {
								blockSources[blockCount] = blockSources[i];
								break;
							}
						}
					}
					blockAddresses[blockCount] = address;
					addEntry(7, blockCount);
					++blockCount;
				}
			}
		}
		// Reset on every path so a new beginBlock is accepted.
		bufferPos = -1;
	}
	//.	ＣＡＳバッファを閉じる。
	public final void close() {
		// A block ended this way is stored with a null comment.
		endBlock(null);
	}
	public final void addBlank(int tick) {
		// -1 is replaced by 4800 before merging, so these entry types store a tick count rather
		// than -1.
		if (tick == -1) {
			tick = 4800;
		}
		addOrMergeEntry(3, tick);
	}
	public final void addSpace(int tick) {
		if (tick == -1) {
			tick = 4800;
		}
		addOrMergeEntry(4, tick);
	}
	public final void addMark(int tick) {
		if (tick == -1) {
			tick = 4800;
		}
		addOrMergeEntry(5, tick);
	}
	public final void addUsart(int t) {
		// USART words are always appended as raw values, never merged.
		addEntry(6, t);
	}
	public final int getEntryCount() {
		return entryCount;
	}
	public final int getBlockCount() {
		return blockCount;
	}
	public final String getError() {
		return error;
	}
	public final int getEntryType(int id) {
		// ids must be below the matching count; slots past it are null.
		return entries[id][0];
	}
	public final int getEntryValue(int id) {
		return entries[id][1];
	}
	public final String getLabel(int id) {
		return labels[id];
	}
	public final String getTitleField(int id, int field) {
		return titles[id][field];
	}
	public final int[] getBlockData(int id) {
		// Returns the stored array itself, so changes made by the caller alter the block.
		return blockData[id];
	}
	public final int getBlockLength(int id) {
		return blockData[id].length;
	}
	public final String getBlockComment(int id) {
		return blockComments[id];
	}
	public final String getBlockName(int id) {
		return blockNames[id];
	}
	public final String getBlockSource(int id) {
		return blockSources[id];
	}
	public final long getBlockAddress(int id) {
		return blockAddresses[id];
	}
}
