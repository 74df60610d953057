package com.obtatra.wfsender.bangla

import com.obtatra.wfsender.display.Shape
import com.obtatra.wfsender.hijri.HijriDataException
import com.obtatra.wfsender.hijri.HijriM5
import java.io.InputStream

/** The m5 template the Bangla calendar's text is read from. */
object BanglaM5 {
    private val screenBytes by lazy { read("screen.hds") }
    private val baseFile by lazy { read("base.hds") }

    /**
     * This is the cached array itself, not a copy.
     */
    val screen: ByteArray get() = screenBytes

    /**
     * The copy can be written into without changing the cached template.
     */
    fun base(): ByteArray = baseFile.clone()

    /** The Hijri digit glyphs as shapes. */
    val digits: Map<Char, Shape> by lazy {
        HijriM5.digits.mapValues { (_, glyph) -> glyph.shape() }
    }

    /**
     * A missing resource throws here, and each later access tries to read it again.
     */
    private fun read(name: String): ByteArray =
        BanglaM5::class.java.getResourceAsStream("/bangla/m5/$name")
            ?.use(InputStream::readBytes)
            ?: throw HijriDataException("$name is missing")
}
