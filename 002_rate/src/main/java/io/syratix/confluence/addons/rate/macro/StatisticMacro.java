/*
 * Renders the statistic view by filling a default Velocity context and rendering the statistic
 * template. It adds the rating categories, whether the rating average is shown and whether the
 * current user may reset ratings. Settings are read from the persistence service at render time,
 * so changes show on the next render.
 */
package io.syratix.confluence.addons.rate.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import io.syratix.confluence.addons.rate.rest.pojo.Settings;
import io.syratix.confluence.addons.rate.service.CategoryService;
import io.syratix.confluence.addons.rate.service.PersistenceService;

import java.util.Map;

public class StatisticMacro implements Macro {

	private final PermissionManager permissionManager;
	private final SpaceManager spaceManager;
	private final PersistenceService persistenceService;
	private final CategoryService categoryService;

	public StatisticMacro(PersistenceService persistenceService, SpaceManager spaceManager,
			CategoryService categoryService, PermissionManager permissionManager) {
		this.persistenceService = persistenceService;
		this.spaceManager = spaceManager;
		this.categoryService = categoryService;
		this.permissionManager = permissionManager;
	}

	@Override
	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) {
		Map<String, Object> context = MacroUtils.defaultVelocityContext();

		context.put("ratingCategories", categoryService.getCategories(true));

		final Settings settings = persistenceService.getSettings();
		final Settings.Mode mode = settings.getMode();
		// The average is shown only in KNOB mode. Calling equals on the constant is null-safe, so
		// a null mode gives false.
		context.put("showRatingAverage", Settings.Mode.KNOB.equals(mode));

		// Reset is offered only when the settings allow resetting space statistics and the current
		// user has ADMINISTER permission on the space named by the spaceKey parameter. The &&
		// short-circuits, so the permission check is skipped when resetting is off.
		context.put("canResetRatings", persistenceService.getSettings().isResettableSpaceStatistic()
				&& permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER,
						spaceManager.getSpace(parameters.get("spaceKey"))));

		return VelocityUtils.getRenderedTemplate("syratix-content-rating-vm/macro/statistic.vm", context);
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
