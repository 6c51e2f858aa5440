/*
 * Lists the actions offered for the viewed file. The label is the row text, and the constant's
 * name is the string that openFileOption sends to Dart.
 */
package app.bravavel.viewer

// What can be done with the viewed file, each with the label its row in the options list shows.
enum class PdfFileOption(val label: String) {
    Edit("Edit"),
    AddWatermark("Add watermark"),
    InvertPdf("Invert PDF"),
    RemoveCopies("Remove copies"),
    LockFile("Lock file"),
    PDF_TO_JPEG("PDF to JPEG"),
    PDF_TO_PNG("PDF to PNG"),
    PDF_TO_XLS("PDF to XLS"),
    PDF_TO_PPT("PDF to PPT"),
    PDF_TO_ZIP("PDF to ZIP"),
    PDF_TO_DOC("PDF to DOC"),
    ShareOutside("Share")
}
