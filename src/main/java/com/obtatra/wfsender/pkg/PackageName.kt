package com.obtatra.wfsender.pkg

/**
 * What makes a package name safe to use: 1 to 50 letters, digits, spaces,
 * underscores or hyphens. A slash cannot escape the folder and a leading dot
 * cannot hide the file.
 */
object PackageName {
    const val EXTENSION = ".hdpkg"

    private val ALLOWED = Regex("^[A-Za-z0-9 _-]{1,50}$")

    /**
     * The sanitised name, or null when nothing usable is left. Input is
     * whatever the field holds; surrounding blanks and the extension, in any
     * case, are stripped.
     */
    fun clean(input: String): String? {
        // Trimmed twice, so `Friday .HDPKG` loses both the extension and the blank left before it,
        // giving `Friday`.
        val name = withoutExtension(input.trim()).trim()
        // A name over 50 characters or with any other character gives null, never a shortened
        // name.
        return name.takeIf { ALLOWED.matches(it) }
    }

    fun fileName(cleanName: String): String = "$cleanName$EXTENSION"

    fun hasExtension(fileName: String): Boolean =
        fileName.endsWith(EXTENSION, ignoreCase = true)

    fun withoutExtension(fileName: String): String =
        if (hasExtension(fileName)) fileName.dropLast(EXTENSION.length) else fileName
}
