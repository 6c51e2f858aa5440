// Stand-in for AndroidPdfViewer's OnLoadCompleteListener (the renderer's listener; see PDFView).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
  void loadComplete(int nbPages);
}
