// Stand-in for the uni-app host's annotation that marks a module method as callable from script.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UniJSMethod {

    boolean uiThread() default true;
}
