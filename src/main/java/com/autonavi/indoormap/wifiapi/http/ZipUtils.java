/*
 * Unzips a stream by joining the bytes of every entry, in archive order, into one in-memory
 * buffer; entry names and the boundaries between entries are not kept.
 */
package com.autonavi.indoormap.wifiapi.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * 解压zip数据流，返回所有文件内容
	 * @param is zip数据流
	 * @return 解压后的内容
	 */
	public static ByteArrayOutputStream upZipFileStreamToStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipInputStream zis = new ZipInputStream(is);
		byte[] buffer = new byte[4096];
		while (zis.getNextEntry() != null) {
			int len;
			// read returns -1 at the end of the current entry, so this loop stops there and
			// getNextEntry moves on; an archive with no entries gives an empty buffer.
			while ((len = zis.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		}
		zis.close();
		return out;
	}
}
