/*
 * Shows each PdfFileOption as a text row in a RecyclerView and reports clicks to the
 * OptionClickListener. The list of options is fixed at construction.
 */
package app.bravavel.viewer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pdf.Reader.pdf.viewer.pdf.editor.pdf.go.R

// One text row per file option; a click on a row hands its option to the listener.
class PdfOptionsAdapter(
    private val context: Context,
    private val options: List<PdfFileOption>,
    private val listener: OptionClickListener
) : RecyclerView.Adapter<PdfOptionsAdapter.OptionViewHolder>() {

    interface OptionClickListener {
        fun onOptionClicked(fileOption: PdfFileOption)
    }

    class OptionViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * The item layout's root must be a TextView, or the cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OptionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pdf_option, parent, false) as TextView)

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = options[position]
        holder.textView.text = option.label
        /**
         * The click listener is set anew on each bind, so a recycled row always reports the option
         * now at its position.
         */
        holder.textView.setOnClickListener { listener.onOptionClicked(option) }
    }

    override fun getItemCount() = options.size
}
