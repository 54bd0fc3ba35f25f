package hal8999.cas;

import hal8999.util.Log;
import hal8999.util.ReportException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the tape image: the data bytes of every block of a CasBuffer, block after block, one byte
 * each. The offsets that CasUtil.save names in the .cas run over this very file.
 */
final public class ConversionLog {
	//.	指定ファイルにＣＡＳバッファのデータを出力する。
	//.	@param	file	出力先ファイル
	//.	@param	cbuf	ＣＡＳバッファ
	static public void write(File file, CasBuffer cbuf) throws ReportException {
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file, false));
			for (int i = 0; i < cbuf.getBlockCount(); i ++) {
				int[] data = cbuf.getBlockData(i);
				for (int j = 0; j < data.length; j ++) {
					out.write(data[j]);
				}
			}
			out.flush();
		}
		catch (IOException e) {
			throw new ReportException("ConversionLog", e);
		} finally {
			if (out != null) {
				try {out.close();}
				catch (IOException e) {Log.error("ConversionLog", e);}
			}
		}
	}
}
