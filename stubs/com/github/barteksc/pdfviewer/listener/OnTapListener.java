// Stand-in for AndroidPdfViewer's OnTapListener (the renderer's listener; see PDFView).
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {
  boolean onTap(MotionEvent e);
}
