// Robolectric stand-in for Android's PDF renderer (PdfRenderer, native pdfium) and PDF writer (PdfDocument), handing the work to Apache PDFBox; used by tests and the start command.
package com.welmelix.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.FilterOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The three shadows, for code that installs them itself. In a test class (Kotlin annotation
 * arguments must be class literals):
 * `@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class, ShadowPdfDocument::class])`
 * PdfDocument pages hold drawn pixels only under `@GraphicsMode(GraphicsMode.Mode.NATIVE)`.
 */
val PDF_SHADOWS: Array<Class<*>> =
    arrayOf(ShadowPdfRenderer::class.java, ShadowPdfRendererPage::class.java, ShadowPdfDocument::class.java)

/** PdfRenderer: the whole file is read from the descriptor and parsed by PDFBox. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    private var input: ParcelFileDescriptor? = null
    internal var doc: PDDocument? = null
    internal lateinit var renderer: PDFRenderer
    /** The page now open; the platform allows one at a time. */
    internal var open: PdfRenderer.Page? = null

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // Positional reads, like pdfium's: the descriptor's own offset is left alone, and the
        // channel is not closed, since that would close the caller's descriptor.
        val ch = FileInputStream(input.fileDescriptor).channel
        val buf = ByteBuffer.allocate(ch.size().toInt())
        while (buf.hasRemaining() && ch.read(buf, buf.position().toLong()) >= 0) {}
        val d = Loader.loadPDF(buf.array())
        doc = d; renderer = PDFRenderer(d); this.input = input
    }

    @Implementation
    fun getPageCount(): Int = document().numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        val d = document()
        check(open == null) { "Current page not closed" }
        require(index in 0 until d.numberOfPages) { "Invalid page index" }
        val page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
        open = page
        return page
    }

    /** Like the platform, closing the renderer also closes the descriptor it was given. */
    @Implementation
    fun close() {
        doc?.close(); doc = null
        input?.close(); input = null
    }

    internal fun document(): PDDocument = checkNotNull(doc) { "Already closed" }
}

/** PdfRenderer.Page: sizes in points (rotation applied), rendering by PDFBox into the bitmap. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0
    private var closed = false

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer); this.index = index
    }

    /** Crop box size, swapped for pages turned by 90 or 270 degrees, as pdfium reports it. */
    private fun size(): Pair<Float, Float> {
        check(!closed) { "Already closed" }
        val p = owner.document().getPage(index)
        val box = p.cropBox
        return if (p.rotation % 180 != 0) box.height to box.width else box.width to box.height
    }

    @Implementation
    fun getWidth(): Int = size().first.toInt()

    @Implementation
    fun getHeight(): Int = size().second.toInt()

    /**
     * Renders the page stretched over the whole bitmap, drawn over what the bitmap already holds
     * (as pdfium does). Only a null destClip and transform are supported: the app passes no other.
     */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        if (destClip != null || transform != null) throw UnsupportedOperationException("stand-in renders whole pages only")
        val (pw, ph) = size()
        val w = destination.width; val h = destination.height
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = layer.createGraphics()
        g.background = java.awt.Color(0, 0, 0, 0) // PDFBox clears the page area with it first
        val dest = if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT else RenderDestination.VIEW
        try { owner.renderer.renderPageToGraphics(index, g, w / pw, h / ph, dest) } finally { g.dispose() }
        val px = IntArray(w * h)
        destination.getPixels(px, 0, w, 0, 0, w, h)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        out.setRGB(0, 0, w, h, px, 0, w)
        out.createGraphics().apply { drawImage(layer, 0, 0, null); dispose() }
        out.getRGB(0, 0, w, h, px, 0, w)
        destination.setPixels(px, 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() {
        check(!closed) { "Already closed" }
        closed = true
        owner.open = null
    }
}

/**
 * PdfDocument: each page's canvas draws into a white bitmap of the page size (in points) times
 * up to [SCALE]; finishPage adds that picture, losslessly compressed, as one PDFBox page of the
 * page's size, and writeTo saves the PDFBox document.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var pdf: PDDocument? = null
    private var current: PdfDocument.Page? = null
    private var pixels: Bitmap? = null

    /** Reports the page size in points, as the platform's page canvas does. */
    private class PageCanvas(bitmap: Bitmap, private val w: Int, private val h: Int) : Canvas(bitmap) {
        override fun getWidth() = w
        override fun getHeight() = h
    }

    @Implementation
    fun __constructor__() {
        pdf = PDDocument()
    }

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        checkNotNull(pdf) { "document is closed!" }
        check(current == null) { "Previous page not finished!" }
        val w = pageInfo.pageWidth; val h = pageInfo.pageHeight
        // Longest side kept within MAX_SIDE pixels, so a large "fit" page stays a modest bitmap.
        val s = min(SCALE, MAX_SIDE / max(w, h).toFloat())
        val bmp = Bitmap.createBitmap(ceil(w * s).toInt().coerceAtLeast(1), ceil(h * s).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        val canvas = PageCanvas(bmp, w, h)
        canvas.scale(bmp.width / w.toFloat(), bmp.height / h.toFloat())
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo))
        current = page; pixels = bmp
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val doc = checkNotNull(pdf) { "document is closed!" }
        require(page === current) { "invalid page" }
        val bmp = pixels!!
        val bw = bmp.width; val bh = bmp.height
        val px = IntArray(bw * bh)
        bmp.getPixels(px, 0, bw, 0, 0, bw, bh)
        val img = BufferedImage(bw, bh, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, bw, bh, px, 0, bw)
        val w = page.info.pageWidth.toFloat(); val h = page.info.pageHeight.toFloat()
        val p = PDPage(PDRectangle(w, h))
        doc.addPage(p)
        val image = LosslessFactory.createFromImage(doc, img)
        PDPageContentStream(doc, p).use { it.drawImage(image, 0f, 0f, w, h) }
        // As on the platform, a finished page has no canvas any more.
        ReflectionHelpers.setField(page, "mCanvas", null)
        bmp.recycle()
        current = null; pixels = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val doc = checkNotNull(pdf) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        // The caller's stream stays open, as with the platform.
        doc.save(object : FilterOutputStream(out) {
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun close() = flush()
        })
    }

    @Implementation
    fun close() {
        pixels?.recycle(); pixels = null; current = null
        pdf?.close(); pdf = null
    }

    companion object {
        /** Pixels per point on a page canvas. */
        const val SCALE = 2f
        const val MAX_SIDE = 4000f
    }
}
