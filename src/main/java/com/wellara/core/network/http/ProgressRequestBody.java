/*
 * Uploads a file as a request body while reporting progress. writeTo copies the file to the sink
 * in chunks, and after each chunk it passes the listener the total size, the bytes sent, a done
 * flag and the constructor's id.
 */
package com.wellara.core.network.http;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 上传内容
 */
public class ProgressRequestBody extends RequestBody {
	
	MediaType contentType;
	Progressive listener;
	File file;
	int id;

    public ProgressRequestBody(int id, MediaType contentType, File file, Progressive listener) {
        this.id = id;
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
		long fileLength = contentLength();
		Source source = null;
        try {
			source = Okio.source(file);
			long read, uploaded = 0;
			Buffer buffer = new Buffer();
			// Each read takes up to 2048 bytes, so a 5000-byte file reports 2048, 4096 and 5000,
			// and only the last has done set to true; an empty file reports nothing.
			while ((read = source.read(buffer, 2048L)) != -1) {
                sink.write(buffer, read);
                sink.flush();
                uploaded += read;

				if (listener != null) {
					listener.onProgress(fileLength, uploaded, fileLength == uploaded, id);
				}
            }
        } catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (source != null) source.close();
		}
    }
}
