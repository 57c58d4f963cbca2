/*
 * Copies the Spring-injected VersionValidator into a static field after injection, so code outside
 * Spring can reach it through getInstance.
 */
package com.ixrotia.sam.nss.app.version;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VersionValidatorFactory {

    @Autowired
    private VersionValidator versionValidator;

    private static VersionValidator versionValidatorStatic;

    @PostConstruct
    private void init() {

        versionValidatorStatic = versionValidator;

    }

    /**
     * Returns null until the container has run init.
     */
    public static VersionValidator getInstance() {

        return versionValidatorStatic;

    }
}
