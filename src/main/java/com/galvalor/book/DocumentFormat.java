/*
 * A fixed set of four format constants.
 */
package com.galvalor.book;

/**
 * 리더가 알아낸 문서 형식 (ReaderCallback.OnLoadFileFormatDetected).
 */
public enum DocumentFormat {
	NONE, EPUB, TXT, HTML
}
