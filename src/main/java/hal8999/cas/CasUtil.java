/*
 * Writes a CasBuffer as a tab-separated text listing. save opens the file as SJIS, writes an
 * encoding header, and then writeBlocks walks the entries in order, emitting one directive per
 * entry type (label, title, index, blank, space, mark, USART, data block), and finally appends the
 * buffer's collected errors as comment lines. A desired flag records when a separating blank line
 * is due. The current source, held in vSource, is compared by identity so that a *SRC line is
 * written only when the source changes.
 */
package hal8999.cas;

import hal8999.util.Log;
import hal8999.util.ReportException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

final public class CasUtil {
	//.	指定ファイルにＣＡＳバッファを出力する。
	//.	出力は常にSJISで行われる。
	//.	@param	file	出力先ファイル
	//.	@param	cbuf	ＣＡＳバッファ
	//.	@param	sfile	元ファイル（ヌル可）
	//.	@param	encode	未使用
	static public void save(File file, CasBuffer cbuf, File sfile, String encode) throws ReportException {
		String msg = null;
		BufferedWriter w = null;
		try {
			String charset = "SJIS";
			// The append argument is false, so an existing file is truncated.
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), charset));
			msg = new StringBuffer("//\t*encoding\t").append(charset).append("\n\n").toString();
			w.write(msg);	msg = null;
			writeBlocks(w, cbuf, sfile, null);
			w.flush();
		}
		catch (IOException e) {
			// IOExceptions become ReportException; the finally block still closes the writer.
			throw new ReportException("CasUtil", e);
		} finally {
			if (w != null) {
				// A failure on close is only logged, so save does not throw for it once the data
				// has been written and flushed.
				try {w.close();}
				catch (IOException e) {Log.error("CasUtil", e);}
			}
		}
	}
	//.	ＣＡＳバッファのブロック群を追記する。
	static private void writeBlocks(BufferedWriter w, CasBuffer cbuf, File sfile, String vSource) throws ReportException {
		String msg = null;
		String nSource = null;
		int s, l;
		String titleInfo = null;
		s = cbuf.getEntryCount();
		l = cbuf.getBlockCount();
		try {
			// Without a source file, vSource is first swapped for an equal block source instance
			// so that later == checks can match it.
			if (sfile == null) {
				if (vSource != null) {
					for (int i = 0; i < l; i ++) {
						String text = cbuf.getBlockSource(i);
						if (vSource == text) {
							break;
						}
						if (vSource.equals(text)) {
							vSource = text;
							break;
						}
					}
				}
				// nSource becomes the first non-null block source; it is cleared when it is the
				// same instance as vSource, so no *SRC line is written for it.
				for (int i = 0; i < l; i ++) {
					nSource = cbuf.getBlockSource(i);
					if (nSource != null) {
						break;
					}
				}
				if ((nSource != null) && (vSource != null) && (nSource == vSource)) {
					nSource = null;
				}
			} else {
				// With a source file, its parent directory becomes the source and every block line
				// uses the file name with running offsets instead of the block name and address.
				nSource = sfile.getParent();
				titleInfo = new StringBuffer("\t").append(sfile.getName()).append("\t").toString();
				if ((vSource != null) && (nSource.equals(vSource))) {
					nSource = null;
				}
			}
			// Set after a label or a data block line; the next title, index or space writes one
			// extra newline and clears it.
			boolean desired = false;
			// Running byte offset summed over all blocks so far.
			int bp = 0;
			for (int i = 0; i < s; i ++) {
				int n = cbuf.getEntryValue(i);
				switch (cbuf.getEntryType(i)) {
				case 0:	//.	ラベル
					msg = cbuf.getLabel(n);
					msg = new StringBuffer("##\t").append(msg).append("\n").toString();
					w.write(msg);
					msg = null;
					desired = true;
					break;
				case 1: {	//.	タイトル
					if (desired) {
						w.write("\n");
					}
					desired = false;
					// The pending source is written at most once, before the first title, and then
					// becomes vSource.
					if (nSource != null) {
						vSource = nSource;
						nSource = null;
						msg = new StringBuffer("\t*SRC\t").append(vSource).append("\n\n").toString();
						w.write(msg);
					}
					msg = cbuf.getTitleField(n, 0);
					msg = new StringBuffer("\t*TITLE\t").append(msg).append("\n").toString();
					w.write(msg);
					msg = null;
					String field = cbuf.getTitleField(n, 1);
					if (field != null) {
						// Each line of a multi-line field gets the "\t%%\t" prefix.
						msg = Log.prefixLines(field, "\t%%\t");
						w.write(new StringBuffer().append(msg).append("\n").toString()); 
						msg = null;
					}
					field = cbuf.getTitleField(n, 2);
					if (field != null) {
						msg = new StringBuffer("\t*KEY\t").append(field).append("\n").toString();
						w.write(msg);
						msg = null;
					}
					field = cbuf.getTitleField(n, 3);
					if (field != null) {
						msg = new StringBuffer("\t*PNL\t").append(field).append("\n").toString();
						w.write(msg);
						msg = null;
					}
					w.write("\n");
					break;
				}
				case 2:	//.	インデックス
					if (desired) {
						w.write("\n");
						desired = false;
					}
					w.write("\t*INDEX");
					if (n != -1) {
						msg = new StringBuffer("\t").append(n).toString();
						w.write(msg);
						msg = null;
					}
					w.write("\n\n");
					break;
				case 3:	//.	ブランク
					w.write("\t*BLANK");
					if (n != -1) {
						msg = new StringBuffer("\t").append(n).append("tick").toString();
						w.write(msg);
						msg = null;
					}
					w.write("\n\n");
					desired = false;
					break;
				case 4:	//.	スペース
					w.write("\t*SPACE");
					if (n != -1) {
						msg = new StringBuffer("\t").append(n).append("tick").toString();
						w.write(msg);
						msg = null;
					}
					w.write("\n");
					if (desired) {
						w.write("\n");
					}
					desired = false;
					break;
				case 5:	//.	マーク
					w.write("\t*MARK");
					if (n != -1) {
						msg = new StringBuffer("\t").append(n).append("tick").toString();
						w.write(msg);
						msg = null;
					}
					w.write("\n");
					break;
				case 6:	//.	USART設定
					w.write("\t*USART");
					if (n != -1) {
						// Uses the same low-five-bit speed codes as CasBuffer.speedTag; codes 0
						// and 15 to 31 write nothing.
						switch(n & 0x001F) {
						case 1:		w.write("\t-110");	break;
						case 2:		w.write("\t-220");	break;
						case 3:		w.write("\t-150");	break;
						case 4:		w.write("\t-300");	break;
						case 5:		w.write("\t-600");	break;
						case 6:		w.write("\t-1200");	break;
						case 7:		w.write("\t-2400");	break;
						case 8:		w.write("\t-450");	break;
						case 9:		w.write("\t-900");	break;
						case 10:	w.write("\t-1800");	break;
						case 11:	w.write("\t-125");	break;
						case 12:	w.write("\t-250");	break;
						case 13:	w.write("\t-500");	break;
						case 14:	w.write("\t-1000");	break;
						}
						switch(n & 0x00E0) {
						case 0x0020:	w.write("\t-7");	break;
						case 0x0040:	w.write("\t-6");	break;
						case 0x0060:	w.write("\t-5");	break;
						}
						// Example: n = 0x0904 writes "\t*USART\t-300\t//\t-odd\t*** PARITY ERROR
						// ***"; the "//" comes before the parity option.
						if ((n & 0x0800) != 0) {
							w.write("\t//");
						}
						switch(n & 0x0700) {
						case 0x0100:	w.write("\t-odd");	break;
						case 0x0200:	w.write("\t-even");	break;
						}
						if ((n & 0x0800) != 0) {
							w.write("\t*** PARITY ERROR ***");
						}
					}
					w.write("\n");
					break;
				case 7: {	//.	バイナリデータ
					// l2 is the exclusive end offset; a first block of 16 bytes gives the range
					// 0x0 to 0xF.
					int l2 = bp + cbuf.getBlockLength(n);
					String line;
					if (titleInfo != null) {
						line = new StringBuffer().append(titleInfo).append("0x").append(Integer.toHexString(bp).toUpperCase()).append("\t0x").append(Integer.toHexString(l2 - 1).toUpperCase()).toString();
					} else {
						String source = cbuf.getBlockSource(n);
						// Identity comparison; endBlock's instance sharing keeps equal sources
						// from repeating *SRC.
						if ((source != null) && (source != vSource)) {
							vSource = source;
							msg = new StringBuffer("\t*SRC\t").append(vSource).append("\n").toString();
							w.write(msg);
							msg = null;
						}
						line = new StringBuffer("\t").append(cbuf.getBlockName(n)).toString();
						long address = cbuf.getBlockAddress(n);
						// Only a non-negative address adds a start and end pair; the end is
						// address plus block length minus 1.
						if (address > -1L) {
							line = new StringBuffer().append(line).append("\t0x").append(Long.toHexString(address).toUpperCase()).append("\t0x").append(Long.toHexString(address + l2 - bp - 1).toUpperCase()).toString();
						}
					}
					// A null comment is appended as the text "null".
					line = new StringBuffer().append(line).append("\t// ").append(cbuf.getBlockComment(n)).toString();
					desired = true;
					w.write(new StringBuffer().append(line).append("\n").toString()); 
					bp = l2;
					break;
				}
				}
			}
		}
		catch (IOException e) {
			throw new ReportException("CasUtil", e);
		} finally {
			// Errors are written even after an IOException; a failure here is only logged, so it
			// does not replace the exception already thrown.
			if (w != null) {
				try {
					msg = cbuf.getError();
					if (msg != null) {
						msg = Log.prefixLines(msg, "//\t");
						w.write(new StringBuffer().append(msg).append("\n").toString()); 
						msg = null;
					}
				} catch(IOException e) {Log.error("CasUtil", e);}
			}
		}
	}
}
