/*
 * Retrofit interface that posts a CommonDataPayload to the base data list endpoint and returns one
 * page of CommonData entries.
 */
package cloud.beldetix.abp.common

import cloud.beldetix.abp.remote.Api
import cloud.beldetix.abp.remote.PagedList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

@Api(port = 44328)
interface RemoteCommonApi {

    @POST("api/Common/BaseData/list")
    fun getCommonData(@Body payload: CommonDataPayload): Call<PagedList<CommonData>>
}
