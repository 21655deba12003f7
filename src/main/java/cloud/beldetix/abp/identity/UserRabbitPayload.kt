/*
 * Wraps the user entity carried in a user-updated RabbitMQ event.
 */
package cloud.beldetix.abp.identity

data class UserRabbitPayload(
    var entity: AbpUser,
)
