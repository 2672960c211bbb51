/*
 * Reads the platform config: "[section]" lines open a section, and "key=value" lines inside one
 * set its values. Blank lines and lines outside a section are skipped.
 */
package com.qihoo360.mobilesafe.dualphonesdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class SectionParser {

    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    void load(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        Map<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            int equals = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                section = new HashMap<String, String>();
                sections.put(line.substring(1, line.length() - 1).trim(), section);
            } else if (section != null && equals > 0) {
                section.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
    }

    /**
     * The value of key in section, or null when either is missing.
     */
    String value(String section, String key) {
        Map<String, String> values = sections.get(section);
        return values == null ? null : values.get(key);
    }

    /**
     * The section names in file order.
     */
    Iterator<String> keys() {
        return sections.keySet().iterator();
    }
}
