// Stand-in for AndroidPdfViewer's OnErrorListener (the renderer's listener; see PDFView).
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
  void onError(Throwable t);
}
