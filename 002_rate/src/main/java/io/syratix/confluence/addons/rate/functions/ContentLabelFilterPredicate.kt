/*
 * Decides whether a rating category applies to a piece of content by matching the category's
 * comma-separated content label filter against the content's labels, which are read once when the
 * predicate is built.
 */
package io.syratix.confluence.addons.rate.functions

import com.atlassian.confluence.core.ContentEntityObject
import com.atlassian.confluence.labels.Label

import io.syratix.confluence.addons.rate.ao.CategoryEntity

import java.util.Locale
import java.util.function.Predicate

class ContentLabelFilterPredicate(private val contentEntityObject: ContentEntityObject) : Predicate<CategoryEntity> {

    private val contentLabels: List<Label> = contentEntityObject.labels

    override fun test(category: CategoryEntity) =
            when {
                category.contentLabelFilter.isNullOrBlank() -> true
                else -> category.contentLabelFilter
                        .split(Regex("\\s*,+\\s*"))
                        .any { filterLabel ->
                            contentLabels.any {
                                // Only the content label names are lowercased, so for example the
                                // filter "draft, review" passes content labelled "Review".
                                filterLabel == it.name.toLowerCase(Locale.getDefault())
                            }
                        }
            }

}
