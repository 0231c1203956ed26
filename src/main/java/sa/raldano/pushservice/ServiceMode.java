/*
 * Marker annotation for parameters, kept in source only and dropped at compile time.
 */
package sa.raldano.pushservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface ServiceMode {
}
