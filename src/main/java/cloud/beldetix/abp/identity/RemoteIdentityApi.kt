/*
 * Retrofit interface for identity endpoints covering users, roles, organization units (called
 * departments here) and the application configuration. Each method returns a Call that the caller
 * must execute. Paged endpoints take SkipCount and MaxResultCount and wrap results in PagedList.
 */
package cloud.beldetix.abp.identity

import cloud.beldetix.abp.remote.Api
import cloud.beldetix.abp.remote.PagedList
import cloud.beldetix.abp.remote.UserConfiguration

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

@Api(port = 44318)
interface RemoteIdentityApi {

    /**
     * A null roleId or departmentId leaves that query parameter out, so that filter is not
     * applied; skipCount 20 with resultCount 10 asks for the third page of ten.
     */
    @GET("api/identity/users")
    fun findUsers(@Query("RoleId") roleId: String?,
                  @Query("OrganizationUnitId") departmentId: String?,
                  @Query("SkipCount") skipCount: Long,
                  @Query("MaxResultCount") resultCount: Long): Call<PagedList<AbpUser>>

    @GET("api/identity/roles")
    fun getRoles(
        @Query("SkipCount") skip: Long,
        @Query("MaxResultCount") count: Long
    ): Call<PagedList<AbpRole>>

    @GET("api/identity/users/{id}")
    fun getUserById(@Path("id") userId: String): Call<AbpUser>

    @GET("api/identity/organization-units/{id}")
    fun getDepartmentById(@Path("id") departmentId: String): Call<AbpDepartment>


    /**
     * Returns a plain list rather than a PagedList and takes no paging parameters.
     */
    @GET("api/identity/users/{id}/organization-units")
    fun getDepartmentsByUserId(@Path("id") userId: String): Call<List<AbpDepartment>>


    @GET("api/identity/organization-units")
    fun getDepartments(
        @Query("SkipCount") skipCount: Long,
        @Query("MaxResultCount") maxResultCount: Long
    ): Call<PagedList<AbpDepartment>>


    /**
     * Despite the singular name, this returns a PagedList of roles and takes no paging parameters.
     */
    @GET("api/identity/users/{id}/roles")
    fun getRoleByUserId(@Path("id") userId: String): Call<PagedList<AbpRole>>

    /**
     * Paging values here are Int, while the other paged calls use Long.
     */
    @GET("api/identity/organization-units/{id}/roles")
    fun getRolesByDepartmentId(
        @Path("id") departmentId: String,
        @Query("SkipCount") skip: Int,
        @Query("MaxResultCount") count: Int
    ): Call<PagedList<AbpRole>>


    /**
     * Members of one organization unit are paged with Int values, in the same way as the
     * department roles call.
     */
    @GET("api/identity/organization-units/{id}/members")
    fun getUsersByDepartmentId(
        @Path("id") departmentId: String,
        @Query("SkipCount") skip: Int,
        @Query("MaxResultCount") count: Int
    ): Call<PagedList<AbpUser>>

    @GET("api/abp/application-configuration")
    fun getUserConfiguration(): Call<UserConfiguration>
}
