/*
 * Maps project titles, the keys that the tagging code receives paired with commit ids, to GitLab
 * repository paths in group/name form.
 */
package io.zennenex.project;

import java.util.HashMap;
import java.util.Map;

public class InceptorProjects {
    public static Map<String, String> inceptorProjects = new HashMap<>();

    /**
     * Refills the shared static map on every call and returns that same instance; since put
     * overwrites, repeated calls keep the same 13 entries rather than growing the map.
     */
    public static Map<String, String> getInceptorProjects() {
        inceptorProjects.put("Spark Project Core", "Inceptor2g/CoreEngine");
        inceptorProjects.put("Zennenex Project Stargate", "Inceptor2g/StargateBase");
        inceptorProjects.put("Zennenex IDBC core", "Inceptor2g/StargateIDBC");
        inceptorProjects.put("Zennenex Project Holodesk", "framework/Holodesk");
        inceptorProjects.put("Inceptor Batch Operator", "Inceptor2g/batch_operator");
        inceptorProjects.put("Inceptor Beeline", "Inceptor2g/beeline");
        inceptorProjects.put("Inceptor Metastore", "Inceptor2g/metastore");
        inceptorProjects.put("Hive HBase Handler", "Inceptor2g/hive-hbase-handler");
        inceptorProjects.put("Palladium Profiler", "Inceptor2g/palladium");
        inceptorProjects.put("windrunner-core", "WindRunner/WindRunner");
        // These two titles point at one repository, which is why the tagger tracks repositories it
        // has already tagged.
        inceptorProjects.put("Inceptor Query Language", "Inceptor2g/hive-0.12.0-zennenex");
        inceptorProjects.put("Hive Query Language", "Inceptor2g/hive-0.12.0-zennenex");
        inceptorProjects.put("Zennenex Inceptor","Inceptor2g/ngmr-1.7-zennenex");
        return inceptorProjects;
    }
}
