/*
 * Bundles nine host Confluence and SAL components into one injectable bean so other classes can
 * receive them through a single constructor parameter. Each component is imported from the host
 * with @ComponentImport, and @Named with @Inject lets the Spring scanner create and wire this
 * bean; the class holds no state beyond these references.
 */
package io.syratix.confluence.addons.rate.service

import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.bandana.BandanaManager
import com.atlassian.confluence.labels.SpaceLabelManager
import com.atlassian.confluence.pages.PageManager
import com.atlassian.confluence.search.v2.SearchManager
import com.atlassian.confluence.security.PermissionManager
import com.atlassian.confluence.spaces.SpaceManager
import com.atlassian.confluence.user.UserAccessor
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport
import com.atlassian.sal.api.user.UserManager

import javax.inject.Inject
import javax.inject.Named

@Named
class ConfluenceServices @Inject constructor(
        @ComponentImport val activeObjects: ActiveObjects,
        @ComponentImport val bandanaManager: BandanaManager,
        @ComponentImport val userAccessor: UserAccessor,
        @ComponentImport val userManager: UserManager,
        @ComponentImport val searchManager: SearchManager,
        @ComponentImport val permissionManager: PermissionManager,
        @ComponentImport val spaceManager: SpaceManager,
        @ComponentImport val spaceLabelManager: SpaceLabelManager,
        @ComponentImport val pageManager: PageManager
)
