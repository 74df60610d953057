/*
 * Parses JSON text into Kotlin values by recursive descent: objects become maps, arrays lists,
 * strings String, true/false Boolean, null null and integers Long. One Reader holds a single
 * cursor, pos, which each helper moves past the token it consumes, so the next helper starts where
 * the last one stopped. Any syntax error throws the private Failure, which unwinds through all
 * nested calls to parse and becomes a null result.
 */
package com.obtatra.wfsender.waqt

/** Minimal JSON parser; numbers are read as whole [Long] values only. Returns null on malformed input. */
internal object Json {

    fun parse(text: String): Any? = try {
        val reader = Reader(text)
        reader.value().also {
            reader.space()
            // Only whitespace may follow the top-level value, so input such as "1 2" fails here.
            if (reader.pos != text.length) throw Failure()
        }
    } catch (_: Failure) {
        null
    }

    private class Failure : Exception()

    private class Reader(val s: String) {
        var pos = 0

        fun space() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        fun value(): Any? {
            space()
            if (pos >= s.length) throw Failure()
            // Any character that does not start a structure, string or literal is tried as a
            // number, which fails if no digits follow.
            return when (s[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun obj(): Map<String, Any?> {
            pos++
            val map = mutableMapOf<String, Any?>()
            space()
            // The empty case is handled before the loop because the loop demands a key, so a
            // trailing comma as in {"a":1,} fails.
            if (s.getOrNull(pos) == '}') {
                pos++
                return map
            }
            while (true) {
                space()
                if (s.getOrNull(pos) != '"') throw Failure()
                // A repeated key overwrites the earlier value.
                val key = string()
                space()
                if (s.getOrNull(pos) != ':') throw Failure()
                pos++
                map[key] = value()
                space()
                when (s.getOrNull(pos)) {
                    ',' -> pos++
                    '}' -> {
                        pos++
                        return map
                    }
                    else -> throw Failure()
                }
            }
        }

        private fun array(): List<Any?> {
            pos++
            val list = mutableListOf<Any?>()
            space()
            if (s.getOrNull(pos) == ']') {
                pos++
                return list
            }
            while (true) {
                // A trailing comma as in [1,] fails because value() reads ']' as a number with no
                // digits.
                list += value()
                space()
                when (s.getOrNull(pos)) {
                    ',' -> pos++
                    ']' -> {
                        pos++
                        return list
                    }
                    else -> throw Failure()
                }
            }
        }

        private fun string(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                // Reaching the end of input before the closing quote fails.
                val c = s.getOrNull(pos++) ?: throw Failure()
                if (c == '"') break
                if (c != '\\') {
                    out.append(c)
                    continue
                }
                when (val e = s.getOrNull(pos++) ?: throw Failure()) {
                    '"', '\\', '/' -> out.append(e)
                    'b' -> out.append('\b')
                    'f' -> out.append('\u000c')
                    'n' -> out.append('\n')
                    'r' -> out.append('\r')
                    't' -> out.append('\t')
                    'u' -> {
                        val hex = s.substring(pos, minOf(pos + 4, s.length))
                        // Exactly four hex digits are required; the substring is clamped to the
                        // end of the text, so a short escape yields fewer than four and fails.
                        // Each escape becomes one UTF-16 unit.
                        val cp = hex.toIntOrNull(16)?.takeIf { hex.length == 4 } ?: throw Failure()
                        out.append(cp.toChar())
                        pos += 4
                    }
                    else -> throw Failure()
                }
            }
            return out.toString()
        }

        private fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, pos)) throw Failure()
            pos += w.length
            return v
        }

        /**
         * Only an optional minus and digits are consumed: for "1.5" it returns 1 and leaves '.',
         * which the caller then rejects; a lone "-" or a value beyond the Long range fails.
         */
        private fun number(): Long {
            val start = pos
            if (s.getOrNull(pos) == '-') pos++
            while (pos < s.length && s[pos].isDigit()) pos++
            return s.substring(start, pos).toLongOrNull() ?: throw Failure()
        }
    }
}
