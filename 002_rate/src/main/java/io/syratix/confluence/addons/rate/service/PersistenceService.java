/*
 * Saves and loads the app's Settings object under a single "settings" key through
 * RateBandanaManager. Saving is refused in read-only access mode, but reading is not. showAverage
 * derives a yes-or-no answer from the stored mode.
 */
package io.syratix.confluence.addons.rate.service;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.sal.api.message.I18nResolver;

import io.syratix.confluence.addons.rate.bandana.RateBandanaManager;
import io.syratix.confluence.addons.rate.rest.pojo.Settings;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class PersistenceService {

  private final RateBandanaManager rateBandanaManager;
  private final I18nResolver i18nResolver;
  private final AccessModeService accessModeService;
  private static final String SETTINGS_KEY = "settings";

  @Inject
  public PersistenceService(RateBandanaManager rateBandanaManager, I18nResolver i18nResolver, AccessModeService accessModeService) {
    this.rateBandanaManager = rateBandanaManager;
    this.i18nResolver = i18nResolver;
    this.accessModeService = accessModeService;
  }

  /**
   * Sets the new app settings
   *
   * @param settings App settings
   */
  public void setSettings(final Settings settings) {
    // Throws with a localized message in read-only mode, so nothing is written.
    if (this.accessModeService.isReadOnlyAccessModeEnabled()) {
      throw new ReadOnlyException(this.i18nResolver.getText("io.syratix.confluence.addons.rate.read.only.mode.settings.save.banner.message"));
    }
    // The whole Settings object replaces the stored one under the same key.
    rateBandanaManager.setValue(SETTINGS_KEY, settings);
  }

  public Settings getSettings() {
    return rateBandanaManager.getValue(SETTINGS_KEY, Settings.class);
  }

  /**
   * True only for KNOB mode; it calls getMode on the loaded settings, so it expects getSettings to
   * return non-null.
   */
  public boolean showAverage() {
    final Settings.Mode mode = getSettings().getMode();
    return Settings.Mode.KNOB.equals(mode);
  }
}
