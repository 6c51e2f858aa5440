// Stand-in for AndroidPdfViewer's PDFView, a renderer that draws with the native pdfium library, which cannot
// load on a JVM. It draws nothing: load() opens the file with PdfBox-Android and reports to the listeners on the
// main thread, a touch reports a tap, and jumpTo reports the page change.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import java.io.File;
import java.io.IOException;

public class PDFView extends View {
  private Configurator configurator;
  private int pageCount;

  public PDFView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public Configurator fromFile(File file) {
    return new Configurator(file);
  }

  /**
   * This only reports the page as given, with the loaded count; AndroidPdfViewer also moves the
   * view to that page.
   */
  public void jumpTo(int page) {
    configurator.onPageChangeListener.onPageChanged(page, pageCount);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Any touch that ends counts as a tap here, while AndroidPdfViewer's gesture handling also
    // scrolls and zooms.
    if (event.getActionMasked() == MotionEvent.ACTION_UP && configurator != null && configurator.onTapListener != null) {
      return configurator.onTapListener.onTap(event);
    }
    return true;
  }

  public class Configurator {
    private final File file;
    private String password;
    private OnLoadCompleteListener onLoadCompleteListener;
    private OnErrorListener onErrorListener;
    private OnPageChangeListener onPageChangeListener;
    private OnTapListener onTapListener;

    private Configurator(File file) {
      this.file = file;
    }

    public Configurator onLoad(OnLoadCompleteListener listener) {
      onLoadCompleteListener = listener;
      return this;
    }

    public Configurator onError(OnErrorListener listener) {
      onErrorListener = listener;
      return this;
    }

    public Configurator onPageChange(OnPageChangeListener listener) {
      onPageChangeListener = listener;
      return this;
    }

    public Configurator onTap(OnTapListener listener) {
      onTapListener = listener;
      return this;
    }

    /**
     * The policy is ignored here; in AndroidPdfViewer it sets how pages are scaled to the view.
     */
    public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
      return this;
    }

    public Configurator password(String password) {
      this.password = password;
      return this;
    }

    public void load() {
      configurator = this;
      new Handler(Looper.getMainLooper()).post(() -> {
        try (PDDocument document = PDDocument.load(file, password == null ? "" : password)) {
          pageCount = document.getNumberOfPages();
        } catch (IOException e) {
          onErrorListener.onError(e);
          return;
        }
        onLoadCompleteListener.loadComplete(pageCount);
      });
    }
  }
}
