/*
 * Supplies Jackson mappers that skip JSON properties with no matching Java field instead of
 * failing.
 */
package nio.lib;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelper {
    static private ObjectMapper om;
    static {
        om=new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
    /**
     * Each call builds and configures a new mapper.
     */
    public static ObjectMapper getOM() {
        ObjectMapper om=new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return om;
    }
}
