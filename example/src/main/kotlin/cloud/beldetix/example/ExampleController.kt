/*
 * Maps HTTP GET endpoints onto RemoteIdentityService and RemoteCommonService calls and returns
 * their results, or maps of them, for Spring to write as JSON. The user, userId and tenantId
 * parameters marked @ApiIgnore are filled from the caller's token, not from the request.
 * @ApiIgnore keeps them out of the generated springfox docs.
 */
package cloud.beldetix.example

import cloud.beldetix.abp.common.RemoteCommonService
import cloud.beldetix.abp.identity.AbpUser
import cloud.beldetix.abp.identity.RemoteIdentityService
import org.springframework.security.access.annotation.Secured
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import springfox.documentation.annotations.ApiIgnore

@RestController
class ExampleController(
    private val remoteIdentityService: RemoteIdentityService,
    private val remoteCommonService: RemoteCommonService
) {

    /**
     * Departments and roles are looked up by the token's userId, so the token decides whose data
     * comes back.
     */
    @GetMapping("/me")
    fun me(@ApiIgnore user: AbpUser, @ApiIgnore userId: String, @ApiIgnore tenantId: String) = mapOf(
        "user" to user,
        "displayName" to user.toString(),
        "userId" to userId,
        "tenantId" to tenantId,
        "departments" to remoteIdentityService.getDepartmentsByUserId(userId),
        "roles" to remoteIdentityService.getRolesByUserId(userId)
    )

    /**
     * Only callers granted the AbpIdentity.Users policy get through. An absent roleId is passed on
     * as null.
     */
    @Secured("AbpIdentity.Users")
    @GetMapping("/users")
    fun users(@RequestParam departmentId: String, @RequestParam(required = false) roleId: String?) =
        remoteIdentityService.findUsers(departmentId, roleId)

    @GetMapping("/departments")
    fun departments(@ApiIgnore tenantId: String) = mapOf(
        "departments" to remoteIdentityService.getDepartmentsByTenantId(tenantId),
        "roles" to remoteIdentityService.getRoles(tenantId)
    )

    /**
     * If the look-up cannot find the id, the call fails and the caller receives 403.
     */
    @GetMapping("/departments/{id}")
    fun department(@PathVariable id: String) = mapOf(
        "department" to remoteIdentityService.getDepartmentById(id),
        "users" to remoteIdentityService.getUsersByDepartmentId(id),
        "roles" to remoteIdentityService.getRolesByDepartmentId(id)
    )

    @GetMapping("/dictionary/{category}")
    fun dictionary(@PathVariable category: String) = remoteCommonService.getCommonData(category)

    /**
     * A value not found in the category gives an empty reply body.
     */
    @GetMapping("/dictionary/{category}/{value}")
    fun dictionaryItem(@PathVariable category: String, @PathVariable value: String) =
        remoteCommonService.getCommonDataByValue(category, value)
}
