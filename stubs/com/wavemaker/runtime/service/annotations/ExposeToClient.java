// Stand-in for the WaveMaker runtime's ExposeToClient, which no registry serves: a plain marker.
package com.wavemaker.runtime.service.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ExposeToClient {
}
