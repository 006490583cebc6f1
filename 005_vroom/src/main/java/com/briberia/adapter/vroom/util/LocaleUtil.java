/*
 * Supplies the locales offered for selection, read from a bundled list of programmatic names such
 * as en_US and turned into Locale objects and English display names. getLocaleProgrammaticNames
 * loads the name list once and caches it. listAvailableLocaleFriendlyNames maps each name through
 * getLocaleFromProgrammaticName to an English display name and caches the sorted result, and
 * getLocaleFromFriendlyName reverses that mapping by scanning the same names. Both caches live in
 * static fields guarded by the class lock and are never reset. main prints the JVM's own locale
 * names in the one-per-line form the resource is parsed in.
 */
package com.briberia.adapter.vroom.util;

import com.briberia.commons.lang.NativeInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A util for getting the supported locale descriptions 
 * 
 *
 */
public class LocaleUtil {
    
    private static Log log = LogFactory.getLog(LocaleUtil.class);
    
    private static final String RESOURCE_NAME = "Locales";
        
    private static final String RESOURCE_EXT = ".dat";

    private static final String RESOURCE_AXO_SUFFIX = "_AXO";
    
    /**
     * Built lazily as sorted English display names; null until the first call to
     * listAvailableLocaleFriendlyNames, after which the same list object is returned to every
     * caller.
     */
    private static List<String> localeFriendlyNames = null;
    
    /**
     * Loaded lazily from the resource; once set, even to an empty list when the resource is
     * missing or unreadable, it is never reloaded.
     */
    private static List<String> localeProgrammaticNames = null;
    
    public static synchronized List<String> listAvailableLocaleFriendlyNames() {
        if (localeFriendlyNames == null) {
            localeFriendlyNames = new ArrayList<String>();

            List<String> names = getLocaleProgrammaticNames();
            for (String name : names) {
                Locale locale = getLocaleFromProgrammaticName(name);
                String localeEnglishFriendlyName = locale.getDisplayName(Locale.ENGLISH);
                
                localeFriendlyNames.add(localeEnglishFriendlyName);
            }
            
            Collections.sort(localeFriendlyNames);
        }
        return localeFriendlyNames;
    }

    public static Locale getLocaleFromFriendlyName(String englishDisplayName) {
        List<String> names = getLocaleProgrammaticNames();
        for (String name : names) {
            Locale locale = getLocaleFromProgrammaticName(name);
            String localeEnglishFriendlyName = locale.getDisplayName(Locale.ENGLISH);

            if (StringUtils.equals(localeEnglishFriendlyName, englishDisplayName)) {
                return locale;
            }
        }
        // Returned when no English display name matches, which includes a null argument, since
        // StringUtils.equals treats null as equal only to null.
        return Locale.getDefault();
    }

    private static synchronized List<String> getLocaleProgrammaticNames() {
        
        if (localeProgrammaticNames == null) {
            localeProgrammaticNames = new ArrayList<String>();

            // The name is relative, so it is resolved in this class's package: Locales.dat, or
            // Locales_AXO.dat when NativeInfo.isAXO() is true.
            String resource = RESOURCE_NAME + (NativeInfo.isAXO() ? RESOURCE_AXO_SUFFIX : "") + RESOURCE_EXT;
            InputStream resourceInputStream = LocaleUtil.class.getResourceAsStream(resource);
            if (resourceInputStream == null) {
                log.error("Resource not found: " + resource);
            } else {
                try {
                    BufferedReader file = new BufferedReader(new InputStreamReader(resourceInputStream));
                    // Lines are read while the reader reports ready, and blank lines and lines
                    // starting with # are skipped; on an IOException the names read so far stay in
                    // the list, unsorted.
                    while (file.ready()) {
                        String line = file.readLine();
                        if (line.length() != 0 && !line.startsWith("#")) {  // comment lines can start with a #
                            localeProgrammaticNames.add(line);
                        }
                    }
                    file.close();
                    Collections.sort(localeProgrammaticNames);
                } catch (IOException e) {
                    log.error("Unable to read the resource file: " + resource, e);
                }
            }
        }
        return localeProgrammaticNames;
    }
    
    public static Locale getLocaleFromProgrammaticName(String programmaticName) {
        Locale locale;
        // String.split drops trailing empty parts, so "en_" gives one part and Locale("en");
        // "en_US" gives Locale("en", "US"), and four or more parts fall back to the default
        // locale.
        String[] split = programmaticName.split("_");
        switch (split.length) {
        case 1:
            locale = new Locale(split[0]);
            break;
        case 2:
            locale = new Locale(split[0], split[1]);
            break;
        case 3:
            locale = new Locale(split[0], split[1], split[2]);
            break;
        default:
            locale = Locale.getDefault();
        }
        return locale;
    }
    
    /**
     * Lists the programmatic names of the locales available in the JVM, sorted.
     */
    private static List<String> getLocaleProgrammaticNamesFromJava() {
        Locale[] locales = Locale.getAvailableLocales();
        
        List<String> localesNames = new ArrayList<String>(locales.length);
        for (Locale locale : locales) {
            localesNames.add(locale.toString());
        }
        Collections.sort(localesNames);
        
        return localesNames;
    }
    
    public static void main(String[] args) {
        List<String> localesNames = getLocaleProgrammaticNamesFromJava();
        
        for (String localeString : localesNames) {
            System.out.println(localeString);
        }
    }
}
