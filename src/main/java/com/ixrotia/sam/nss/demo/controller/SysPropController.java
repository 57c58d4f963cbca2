/*
 * Serves JVM system properties as JSON at /sysprop: all of them when no prop parameter is given,
 * otherwise a single key.
 */
package com.ixrotia.sam.nss.demo.controller;

import java.util.Properties;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SysPropController {

    @RequestMapping(value = "/sysprop", produces = "application/json;charset=UTF-8")
    public Properties getSystemProperties(@RequestParam(defaultValue = "DEF") String prop) {
        // A missing parameter defaults to DEF, and an explicit prop=DEF is treated the same way.
        if("DEF".equals(prop)){
            return System.getProperties();
        }
        String propVal = System.getProperty(prop);
        Properties propKeyVal = new Properties();
        // For example, prop=user.dir gives one entry with that key; an unset key maps to a fixed
        // message instead of null.
        propKeyVal.put(prop, (propVal == null) ? "System Property not set" : propVal );
        return  propKeyVal;
    }
}
