package cloud.beldetix.annotation

/**
 * NoArguments 标记注解 (仅保留在源码中)
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class NoArguments()
