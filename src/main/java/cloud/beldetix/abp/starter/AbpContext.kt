/*
 * Holds the ApplicationContext statically so that non-bean code can call getBean. Reading the
 * context before Spring sets it throws UninitializedPropertyAccessException.
 */
package cloud.beldetix.abp.starter

import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware

class AbpContext : ApplicationContextAware {

  override fun setApplicationContext(applicationContext: ApplicationContext) {
    context = applicationContext
  }

  companion object {
    lateinit var context: ApplicationContext
      private set

    @Suppress("UNUSED")
    inline fun <reified T : Any> getBean(): T {
      return context.getBean(T::class.java)
    }
  }
}
