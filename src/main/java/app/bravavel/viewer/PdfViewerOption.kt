/*
 * Declaration order sets the ordinals: Cloud is 0, OutsidePdf 1, Zipped 2 and NonCloud 3.
 */
package app.bravavel.viewer

// Where the viewed file comes from; the viewer's "option" extra is its ordinal.
enum class PdfViewerOption {
    Cloud, OutsidePdf, Zipped, NonCloud
}
