/*
 * Starts the example web application through Spring Boot auto-configuration and component scanning
 * of this package.
 */
package cloud.beldetix.example

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class ExampleApplication

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args)
}
