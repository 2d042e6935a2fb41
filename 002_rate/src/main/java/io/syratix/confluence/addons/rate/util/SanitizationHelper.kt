/*
 * Normalizes user-entered criterion data: text fields are trimmed, label filters are stripped of
 * disallowed characters and lowercased, and criterion copies are built from the results.
 */
package io.syratix.confluence.addons.rate.util

import io.syratix.confluence.addons.rate.rest.pojo.Criterion

import java.util.Locale

class SanitizationHelper {

    companion object {

        private val INVALID_LABEL_CHARACTERS = arrayOf(
                ":", ";", ".", "?", "&", "[", "]", "(", ")", "#", "^", "*", "@", "!", "<", ">", " "
        )

        /**
         * Null becomes empty; for example " Foo Bar,Baz! " is trimmed, loses the space and "!",
         * and comes out as "foobar,baz".
         */
        fun sanitizeLabels(labels: String?) =
                INVALID_LABEL_CHARACTERS.fold(trim(labels)) { sanitizedLabels, invalidCharacter ->
                    sanitizedLabels.replace(invalidCharacter, "")
                }.toLowerCase(Locale.ROOT)

        /**
         * Returns a new Criterion rather than changing the argument; null text fields come back as
         * empty strings.
         */
        fun sanitizeCriterion(criterion: Criterion) =
                Criterion().apply {
                    id = criterion.id
                    isEnabled = criterion.isEnabled
                    order = criterion.order
                    name = trim(criterion.name)
                    description = trim(criterion.description)
                    fontawesome = trim(criterion.fontawesome)
                    spaceLabelFilter = sanitizeLabels(criterion.spaceLabelFilter)
                    contentLabelFilter = sanitizeLabels(criterion.contentLabelFilter)
                }

        private fun trim(content: String?): String = content?.trim() ?: ""
    }
}
