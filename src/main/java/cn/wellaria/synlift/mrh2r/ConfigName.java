package cn.wellaria.synlift.mrh2r;

/**
 * Configure name
 */
public final class ConfigName {

    /**
     * Target column list, separated by comma(,).
     */
    public static final String COLUMNS = "synlift.columns";

    /**
     * Target column types, separated by comma(,).
     */
    public static final String TYPES = "synlift.types";

    /**
     * HBase contains row key. {@code true} or {@code false}
     */
    public static final String INCLUDE_KEY = "synlift.include.key";

    /**
     * Cache size when scan.
     */
    public static final String SCAN_CACHE = "synlift.scan.cache";

    /**
     * Holds only constants; the private constructor prevents instances.
     */
    private ConfigName() {
    }
}
