package cloud.beldetix.annotation

/**
 * open 标记注解 (仅保留在源码中)
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class Open()
