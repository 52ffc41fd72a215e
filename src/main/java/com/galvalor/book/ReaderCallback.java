/*
 * Declares the callbacks a reader receives while loading, formatting and exporting a document and
 * when its image cache is cleared; the progress methods return a boolean to the caller.
 */
package com.galvalor.book;

public interface ReaderCallback {
	// document loading
	void OnLoadFileStart( String filename );
	String OnLoadFileFormatDetected( DocumentFormat fileFormat );
	void OnLoadFileEnd();
	void OnLoadFileError( String message );
	void OnLoadFileFirstPagesReady();
	
	// formatting and rendering
	void OnFormatStart();
	void OnFormatEnd();
	boolean OnLoadFileProgress( int percent );
	boolean OnFormatProgress( int percent );
	void OnExternalLink( String url, String nodeXPath );
	boolean OnExportProgress( int percent );
	void OnImageCacheClear();
}
