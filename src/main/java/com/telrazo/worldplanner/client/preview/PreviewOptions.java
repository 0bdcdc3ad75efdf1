package com.telrazo.worldplanner.client.preview;

/**
 * Which Minecraft decoration systems the preview should imitate, plus map display options.
 */
public record PreviewOptions(boolean surfaceFeatures,
                             boolean undergroundFeatures,
                             boolean carvers,
                             boolean plannedStructures,
                             boolean vanillaStructures,
                             boolean showUnderground)
{
    /**
     * Only surface features and planned structures are on; map display starts above ground.
     */
    public static final PreviewOptions DEFAULT = new PreviewOptions(true, false, false, true, false, false);

    /** Whether two settings produce identical chunk generation, ignoring map display options. */
    public boolean sameGeneration(PreviewOptions other)
    {
        // showUnderground is left out, so toggling it changes only the display and does not
        // require regenerating chunks.
        return this.surfaceFeatures == other.surfaceFeatures
                && this.undergroundFeatures == other.undergroundFeatures
                && this.carvers == other.carvers
                && this.plannedStructures == other.plannedStructures
                && this.vanillaStructures == other.vanillaStructures;
    }
}
