package io.github.velvonor.mc.servus.foundation.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static {@code void name(GameTestHelper)} method as a GameTest. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServusGameTest {

    /** Structure template path within the mod's namespace. */
    String template() default "empty_12x6x12";

    /** Ticks before the test fails as timed out. */
    int timeoutTicks() default 100;

    /** Batch (test environment) it runs in. */
    String batch() default "default";
}
