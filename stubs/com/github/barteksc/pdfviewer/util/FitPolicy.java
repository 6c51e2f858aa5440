// Stand-in for AndroidPdfViewer's FitPolicy (the renderer's page fit; see PDFView).
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
  /**
   * Only BOTH here; AndroidPdfViewer also has WIDTH and HEIGHT.
   */
  BOTH
}
