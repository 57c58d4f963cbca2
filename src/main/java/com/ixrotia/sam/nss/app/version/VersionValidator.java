package com.ixrotia.sam.nss.app.version;

import org.springframework.stereotype.Component;

/**
 * The bean that {@link VersionValidatorFactory} hands out.
 */
@Component
public class VersionValidator {
}
