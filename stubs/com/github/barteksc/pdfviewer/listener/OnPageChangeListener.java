// Stand-in for AndroidPdfViewer's OnPageChangeListener (the renderer's listener; see PDFView).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
  void onPageChanged(int page, int pageCount);
}
