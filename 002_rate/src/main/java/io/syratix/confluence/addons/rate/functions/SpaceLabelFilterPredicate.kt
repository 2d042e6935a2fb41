/*
 * Decides whether a rating category applies to content by matching the category's comma-separated
 * space label filter against the labels of the content's space, taken from the space description
 * once at construction.
 */
package io.syratix.confluence.addons.rate.functions

import com.atlassian.confluence.core.SpaceContentEntityObject

import io.syratix.confluence.addons.rate.ao.CategoryEntity

import java.util.Locale
import java.util.function.Predicate

class SpaceLabelFilterPredicate(contentEntityObject: SpaceContentEntityObject) : Predicate<CategoryEntity> {

    private val spaceLabels = contentEntityObject
            .space
            .description
            .labels

    override fun test(category: CategoryEntity) =
            when {
                // A null or blank filter accepts every category; otherwise one matching entry is
                // enough.
                category.spaceLabelFilter.isNullOrBlank() -> true
                else -> category.spaceLabelFilter
                        .split(Regex("\\s*,\\s*"))
                        .any { filterLabel ->
                            spaceLabels.any {
                                filterLabel == it.name.toLowerCase(Locale.getDefault())
                            }
                        }
            }
}
