/*
 * Renders a ranking macro through a Velocity template. The template receives the full parameter
 * map, every TimeFrame value and the chosen time frame, with a page size of 20 and a time frame of
 * MONTH filled in when missing.
 */
package io.syratix.confluence.addons.awards.macros;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import io.syratix.confluence.addons.awards.TimeFrame;

import java.util.Map;

public class AwardsRankingMacro extends BaseMacro {
    public static final String PARAMETER_PAGESIZE = "pagesize";
    public static final String PARAMETER_USERS = "users";
    private static final String MACRO_TEMPLATE = "/vm/karmarankingmacro.vm";

    private static final int DEFAULT_RANKING_ELEMENTCOUNT = 20;
    private static final TimeFrame DEFAULT_TIMEFRAME = TimeFrame.MONTH;
    public static final String PARAMETER_TIMEFRAME = "timeframe";

    @Override
    public String execute(Map parameters, String body, RenderContext context) throws MacroException {
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();

        // Defaults are written into the caller's map because the template reads them from the
        // parameters entry; the page size default is stored as an Integer, not as text.
        parameters.putIfAbsent(PARAMETER_PAGESIZE, DEFAULT_RANKING_ELEMENTCOUNT);
        parameters.putIfAbsent(PARAMETER_TIMEFRAME, DEFAULT_TIMEFRAME);
        // String concatenation turns either a supplied text value or the default enum constant
        // into text for valueOf; an unknown name throws IllegalArgumentException.
        TimeFrame timeframe = TimeFrame.valueOf("" + parameters.get(PARAMETER_TIMEFRAME));
        velocityContext.put("timeframes", TimeFrame.values());
        velocityContext.put(PARAMETER_TIMEFRAME, timeframe);
        velocityContext.put("parameters", parameters);

        return VelocityUtils.getRenderedTemplate(MACRO_TEMPLATE, velocityContext);
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public boolean hasBody() {
        return false;
    }
}
