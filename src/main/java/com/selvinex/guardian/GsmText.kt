package com.selvinex.guardian

import java.text.Normalizer

/**
 * Converts text to characters of the GSM-7 basic set. Folds accented letters and
 * typographic punctuation to substitutes and drops anything else.
 */
object GsmText {
    /**
     * GSM extension-table characters such as brackets and € are not in this set, which is why FOLD
     * maps them.
     */
    private const val GSM_BASIC =
        "@£\$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?" +
            "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà"
    private val GSM_SET: Set<Char> = GSM_BASIC.toHashSet()

    private val FOLD: Map<Char, String> = mapOf(
        'á' to "a", 'í' to "i", 'ó' to "o", 'ú' to "u", 'Á' to "A", 'Í' to "I", 'Ó' to "O", 'Ú' to "U",
        'À' to "A", 'È' to "E", 'Ì' to "I", 'Ò' to "O", 'Ù' to "U",
        'ã' to "a", 'õ' to "o", 'â' to "a", 'ê' to "e", 'î' to "i", 'ô' to "o", 'û' to "u",
        'Ã' to "A", 'Õ' to "O", 'Â' to "A", 'Ê' to "E", 'Î' to "I", 'Ô' to "O", 'Û' to "U",
        'ç' to "c", 'ï' to "i", 'Ï' to "I", 'ÿ' to "y", 'ý' to "y",
        '‘' to "'", '’' to "'", '“' to "\"", '”' to "\"", '–' to "-", '—' to "-", '…' to "...",
        '\u00A0' to " ", '[' to "(", ']' to ")", '{' to "(", '}' to ")", '~' to "-", '^' to "", '|' to "/",
        '€' to "EUR"
    )

    /** True if every character is in the GSM-7 basic set. */
    fun isGsm7(s: String): Boolean = s.all { it in GSM_SET }

    fun toGsm7(s: String): String {
        // Compose (NFC), keep GSM-safe chars, substitute folded ones and drop the rest,
        // then collapse runs of spaces/tabs.
        val base = Normalizer.normalize(s, Normalizer.Form.NFC)
        val sb = StringBuilder(base.length)
        for (ch in base) {
            if (ch in GSM_SET) sb.append(ch)
            else FOLD[ch]?.let { sb.append(it) }
        }
        // Collapsing comes after dropping, e.g. "a ^ b" becomes "a  b" and then "a b". Newlines
        // are not collapsed.
        return sb.toString().replace("[ \\t]{2,}".toRegex(), " ").trim()
    }
}
