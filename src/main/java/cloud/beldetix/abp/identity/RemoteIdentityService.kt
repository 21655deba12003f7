/*
 * Fetches users, roles, departments and granted policies from a remote identity API and keeps each
 * result in a named Spring cache keyed by the method arguments. Paged endpoints are read 100
 * entries at a time. The first response supplies totalCount, and further requests follow with skip
 * values 100, 200 and so on up to totalCount, their items appended in order. Failed responses
 * become ForbiddenException. A RabbitMQ listener for user-updated events clears or evicts these
 * caches so that later calls query the API again.
 */
package cloud.beldetix.abp.identity

import cloud.beldetix.abp.remote.HttpClient
import cloud.beldetix.abp.remote.PagedList
import cloud.beldetix.abp.webcore.ForbiddenException

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper

import org.slf4j.LoggerFactory
import org.springframework.amqp.rabbit.annotation.Exchange
import org.springframework.amqp.rabbit.annotation.Queue
import org.springframework.amqp.rabbit.annotation.QueueBinding
import org.springframework.amqp.rabbit.annotation.RabbitListener
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.cache.CacheManager
import org.springframework.cache.annotation.Cacheable
import org.springframework.stereotype.Repository

import retrofit2.HttpException

@Repository
class RemoteIdentityService(httpClient: HttpClient) {
    /**
     * Built once at construction and shared by every method; each call runs synchronously through
     * execute() on the caller's thread.
     */
    private val remoteIdentityApi: RemoteIdentityApi = httpClient.create(RemoteIdentityApi::class.java)

    @Autowired
    private lateinit var cacheManager: CacheManager

    @Autowired
    private lateinit var objectMapper: ObjectMapper

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * With a single argument the cache key is userId itself. A failed response throws before
     * anything is cached, but a successful response with no body fails on !! with a
     * NullPointerException.
     */
    @Cacheable(CACHE_NAME_USER)
    fun getUserById(userId: String): AbpUser {
        return remoteIdentityApi.getUserById(userId).execute().apply {
            if (!isSuccessful) throw ForbiddenException("获取用户信息失败！", HttpException(this))
        }.body()!!
    }

    @Cacheable(CACHE_NAME_ROLE_BY_USER)
    fun getRolesByUserId(userId: String): List<AbpRole> {
        // A successful response with no body or no page yields an empty list, and that empty list
        // is cached like any other result.
        return remoteIdentityApi.getRoleByUserId(userId).execute().apply {
            if (!isSuccessful) throw ForbiddenException("获取用户角色/岗位失败！", HttpException(this))
        }.body()?.items ?: emptyList()
    }

    @Cacheable(CACHE_NAME_ORG_BY_USER)
    fun getDepartmentsByUserId(userId: String): List<AbpDepartment> {
        return remoteIdentityApi.getDepartmentsByUserId(userId).execute().apply {
            if (!isSuccessful) throw ForbiddenException("获取用户所在部门失败！", HttpException(this))
        }.body() ?: emptyList()
    }

    /**
     * A failure here throws, so nothing is stored under this departmentId.
     */
    @Cacheable(CACHE_NAME_ORG_BY_ID)
    fun getDepartmentById(departmentId: String): AbpDepartment {
        return remoteIdentityApi.getDepartmentById(departmentId).execute().apply {
            if (!isSuccessful) throw ForbiddenException("获取部门信息失败！", HttpException(this))
        }.body()!!
    }

    @Cacheable(CACHE_NAME_ORG_BY_TENANT)
    fun getDepartmentsByTenantId(tenantId: String): List<AbpDepartment> {
        // tenantId is never sent to the API; it only forms the cache key. Example: totalCount 250
        // gives skips 100 and 200, so three requests collect all 250 departments.
        val departmentPaged = remoteIdentityApi.getDepartments(0, 100).execute()
        if (!departmentPaged.isSuccessful) throw ForbiddenException("获取部门数据失败！")
        departmentPaged.body()?.let {
            val departmentList = it.items.toMutableList()
            val totalCount = it.totalCount
            // remaining pages, 100 entries each
            val skipIterator = 100L..totalCount step 100L
            // Later pages are checked only for a missing body, not for isSuccessful. The exception
            // raised then wraps the first page's response.
            skipIterator.forEach { skip ->
                remoteIdentityApi.getDepartments(skip, 100).execute().body()?.let { departmentPagedItems ->
                    departmentList.addAll(departmentPagedItems.items)
                } ?: throw ForbiddenException("获取部门数据失败！", HttpException(departmentPaged))
            }
            return departmentList
        } ?: throw ForbiddenException("获取部门数据失败！", HttpException(departmentPaged))
    }

    @Cacheable(CACHE_NAME_ROLES_BY_ORG)
    fun getRolesByDepartmentId(departmentId: String): List<AbpRole> {
        var rolePaged = remoteIdentityApi.getRolesByDepartmentId(departmentId, 0, 100).execute()
        if (!rolePaged.isSuccessful) throw ForbiddenException("获取部门下的角色/岗位失败！", HttpException(rolePaged))
        // Unlike the tenant listing, a missing body on the first page fails on !! rather than with
        // ForbiddenException.
        val rolePagedItems: PagedList<AbpRole> = rolePaged.body()!!
        // Narrowed to Int because this endpoint's skip parameter is built from an Int range.
        val totalCount = rolePagedItems.totalCount.toInt()
        val skipIterator = 100..totalCount step 100
        val roleList = rolePagedItems.items.toMutableList()
        skipIterator.forEach {
            // Each page overwrites rolePaged, so the exception thrown on failure describes the
            // page that failed.
            rolePaged = remoteIdentityApi.getRolesByDepartmentId(departmentId, it, 100).execute()
            if (!rolePaged.isSuccessful) throw ForbiddenException("获取部门下的角色/岗位失败！", HttpException(rolePaged))
            roleList.addAll(rolePaged.body()!!.items)
        }
        return roleList
    }

    @Cacheable(CACHE_NAME_USERS_BY_ORG)
    fun getUsersByDepartmentId(departmentId: String): List<AbpUser> {
        var userPaged = remoteIdentityApi.getUsersByDepartmentId(departmentId, 0, 100).execute()
        if (!userPaged.isSuccessful) throw ForbiddenException("获取部门下的用户失败！", HttpException(userPaged))
        val userPagedItems: PagedList<AbpUser> = userPaged.body()!!
        val totalCount = userPagedItems.totalCount.toInt()
        // Same paging as roles: totalCount 120 gives one extra request at skip 100.
        val skipIterator = 100..totalCount step 100
        val userList = userPagedItems.items.toMutableList()
        skipIterator.forEach {
            userPaged = remoteIdentityApi.getUsersByDepartmentId(departmentId, it, 100).execute()
            if (!userPaged.isSuccessful) throw ForbiddenException("获取部门下的用户失败！", HttpException(userPaged))
            userList.addAll(userPaged.body()!!.items)
        }
        return userList
    }

    /**
     * The token is not passed to the API call and serves only as the cache key. The result is the
     * list of keys of the grantedPolicies map.
     */
    @Cacheable(CACHE_NAME_AUTH_BY_USER)
    fun getGrantedAuthorities(token: String): List<String> {
        val userConfig = remoteIdentityApi.getUserConfiguration().execute()
        if (!userConfig.isSuccessful) throw ForbiddenException("获取权限数据失败！", HttpException(userConfig))
        // A body with no auth section or no grantedPolicies is treated as a failure rather than as
        // an empty list.
        return userConfig.body()?.auth?.grantedPolicies?.map { it.key } ?: throw ForbiddenException(
            "获取权限数据失败！",
            HttpException(userConfig)
        )
    }

    /**
     * With two arguments the cache key combines departmentId and roleId. A null roleId is passed
     * through to the API unchanged and still forms a distinct key.
     */
    @Cacheable(CACHE_NAME_USER_SEARCH)
    fun findUsers(departmentId: String, roleId: String?): List<AbpUser> {
        var find = remoteIdentityApi.findUsers(roleId, departmentId, 0, 100).execute()
        if (!find.isSuccessful) throw ForbiddenException("获取用户列表失败！",HttpException(find))
        var userList = find.body()!!.items.toMutableList()
        var totalCount = find.body()!!.totalCount
        val skipIterator = 100L..totalCount step 100L;
        skipIterator.forEach {
            find = remoteIdentityApi.findUsers(roleId, departmentId, it, 100).execute()
            if (!find.isSuccessful) throw ForbiddenException("获取用户列表失败！", HttpException(find))
            userList.addAll(find.body()!!.items)
        }
        return userList
    }

    @Cacheable(CACHE_NAME_ROLE_BY_TENANT)
    fun getRoles(tenantId: String): List<AbpRole> {
        // tenantId only keys the cache, so every tenant value triggers the same unfiltered role
        // listing.
        var find = remoteIdentityApi.getRoles(0, 100).execute()
        if (!find.isSuccessful) throw ForbiddenException("获取用户列表失败！", HttpException(find))
        var roleList = find.body()!!.items.toMutableList()
        var totalCount = find.body()!!.totalCount
        val skipIterator = 100L..totalCount step 100L;
        skipIterator.forEach {
            find = remoteIdentityApi.getRoles(it, 100).execute()
            if (!find.isSuccessful) throw ForbiddenException("获取用户列表失败！", HttpException(find))
            roleList.addAll(find.body()!!.items)
        }
        return roleList
    }

    @RabbitListener(
        bindings = [
            QueueBinding(
                value = Queue(value = "identity_queue"),
                exchange = Exchange(value = "xh_tenants_eventbus"),
                key = ["Volo.Abp.Users.User.Updated"]
            )
        ]
    )
    /**
     * Receives the raw JSON text of a user-updated event. If readValue throws on a malformed
     * message, no cache is touched.
     */
    fun onIdentityChanged(value: String) {
        logger.info("onIdentityChanged, $value")
        val payload: UserRabbitPayload = objectMapper.readValue(value, object : TypeReference<UserRabbitPayload>() {})
        val user = payload.entity
        // organisation-wide caches and the token-keyed authorities are dropped entirely, other per-user caches only for the changed user
        cacheManager.getCache(CACHE_NAME_ORG_BY_ID)?.clear()
        cacheManager.getCache(CACHE_NAME_USERS_BY_ORG)?.clear()
        cacheManager.getCache(CACHE_NAME_ROLES_BY_ORG)?.clear()
        cacheManager.getCache(CACHE_NAME_ORG_BY_TENANT)?.clear()
        cacheManager.getCache(CACHE_NAME_ROLE_BY_TENANT)?.clear()
        cacheManager.getCache(CACHE_NAME_USER_SEARCH)?.clear()
        // These per-user caches are keyed by userId, so only the changed user's entry is evicted.
        cacheManager.getCache(CACHE_NAME_USER)?.evictIfPresent(user.id)
        cacheManager.getCache(CACHE_NAME_ORG_BY_USER)?.evictIfPresent(user.id)
        cacheManager.getCache(CACHE_NAME_AUTH_BY_USER)?.clear()
        cacheManager.getCache(CACHE_NAME_ROLE_BY_USER)?.evictIfPresent(user.id)
    }

    private companion object {
        private const val CACHE_NAME_USER = "abp_user"
        private const val CACHE_NAME_ORG_BY_USER = "abp_org_user"
        private const val CACHE_NAME_ORG_BY_ID = "abp_org_id"
        private const val CACHE_NAME_ORG_BY_TENANT = "abp_org_tenant"
        private const val CACHE_NAME_USERS_BY_ORG = "abp_user_org"
        private const val CACHE_NAME_ROLES_BY_ORG = "abp_role_org"
        private const val CACHE_NAME_ROLE_BY_USER = "abp_role_user"
        private const val CACHE_NAME_AUTH_BY_USER = "abp_auth_user"
        private const val CACHE_NAME_USER_SEARCH = "abp_user_search"
        private const val CACHE_NAME_ROLE_BY_TENANT = "abp_role_tenant"
    }

}
